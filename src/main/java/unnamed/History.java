/*
 * Keeps two-slot arrays of sync and backup times and limits, and persists the limits through the
 * key store of the parent Preferences class. writeTo puts each limit under its own key before the
 * parent writes the store. readFrom lets the parent load first, then copies the keys back,
 * defaulting to 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class History extends Preferences
{
    public long[] syncTimes;
    public long[] syncLimits;
    public long[] backupTimes;
    public long[] backupLimits;

    /**
     * Each array has slots 0 and 1, paired with the keys 20/21 for sync limits and 40/41 for
     * backup limits.
     */
    public History() {
        this.syncTimes = new long[2];
        this.syncLimits = new long[2];
        this.backupTimes = new long[2];
        this.backupLimits = new long[2];
    }

    /**
     * super.readFrom runs first. Only the limits are restored; the time arrays stay zero.
     */
    @Override
    public void readFrom(final DataInputStream dataInputStream) {
        super.readFrom(dataInputStream);
        this.syncLimits[0] = this.getLong(20, 0L);
        this.syncLimits[1] = this.getLong(21, 0L);
        this.backupLimits[0] = this.getLong(40, 0L);
        this.backupLimits[1] = this.getLong(41, 0L);
    }

    /**
     * Limits are put before super.writeTo so they are included.
     */
    @Override
    public void writeTo(final DataOutputStream dataOutputStream) {
        this.putLong(20, this.syncLimits[0]);
        this.putLong(21, this.syncLimits[1]);
        this.putLong(40, this.backupLimits[0]);
        this.putLong(41, this.backupLimits[1]);
        super.writeTo(dataOutputStream);
    }
}
