/*
 * Holds an order number and a label that persist as an int then a UTF string. It also holds a
 * token that copyFrom shares between source and copy.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Draft implements Persistable {
    public int order;
    public String label = "";
    public String token;

    public int offset;

    /**
     * Reads fields in the order writeTo writes them. Token and offset are not stored, so they keep
     * their current values.
     */
    public void readFrom(DataInputStream input) {
        try {
            this.order = input.readInt();
            this.label = input.readUTF();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void writeTo(DataOutputStream output) {
        try {
            output.writeInt(this.order);
            output.writeUTF(this.label);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void copyFrom(Draft other) {
        this.order = other.order;
        this.label = other.label;
        // A fresh key replaces the source's token first, so afterwards both objects hold the same
        // new key.
        other.token = MessageRecord.createKey();
        this.token = other.token;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
