package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class History extends Preferences
{
    public long[] syncTimes;
    public long[] syncLimits;
    public long[] backupTimes;
    public long[] backupLimits;

    public History() {
        this.syncTimes = new long[2];
        this.syncLimits = new long[2];
        this.backupTimes = new long[2];
        this.backupLimits = new long[2];
    }

    /**
     * super.read runs first. Only the limits are restored; the time arrays stay zero.
     */
    @Override
    public void read(final DataInputStream dataInputStream) {
        super.read(dataInputStream);
        this.syncLimits[0] = this.getInt(20, 0);
        this.syncLimits[1] = this.getInt(21, 0);
        this.backupLimits[0] = this.getInt(40, 0);
        this.backupLimits[1] = this.getInt(41, 0);
    }

    /**
     * Limits are put before super.write so they are included.
     */
    @Override
    public void write(final DataOutputStream dataOutputStream) {
        this.putLong(20, this.syncLimits[0]);
        this.putLong(21, this.syncLimits[1]);
        this.putLong(40, this.backupLimits[0]);
        this.putLong(41, this.backupLimits[1]);
        super.write(dataOutputStream);
    }
}
