/*
 * Holds two parallel arrays of eight int counters and persists them as sixteen ints, taking one
 * from each array per index in turn. readFrom and writeTo use the same order, so a stream written
 * by one reads back with the other. I/O errors leave as unchecked throws.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MailboxCounts implements Persistable
{
    public int[] firstValues;
    public int[] secondValues;

    public MailboxCounts() {
        this.firstValues = new int[8];
        this.secondValues = new int[8];
    }

    public void readFrom(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < 8; ++i) {
                this.firstValues[i] = dataInputStream.readInt();
                this.secondValues[i] = dataInputStream.readInt();
            }
        }
        catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    public void writeTo(final DataOutputStream dataOutputStream) {
        try {
            for (int i = 0; i < 8; ++i) {
                dataOutputStream.writeInt(this.firstValues[i]);
                dataOutputStream.writeInt(this.secondValues[i]);
            }
        }
        catch (IOException ex) {
            throw rethrowUnchecked(ex);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
