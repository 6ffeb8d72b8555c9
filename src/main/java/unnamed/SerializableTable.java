/*
 * An IntHashtable whose values are strings tagged with a type byte, with typed getters and setters
 * and a binary form. writeTo emits threshold, loadFactor, bucket count and size, then each entry
 * as key, type and a value encoded by its type. readFrom reads the same layout back into a fresh
 * bucket array. Types 1 to 4 travel as byte, int, long and boolean, and any other type travels as
 * a UTF string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SerializableTable extends IntHashtable implements Persistable {
    public final void putChar(int key, char value) {
        // Type 0 puts the value in the stream as a one-character UTF string.
        super.putEntry((byte) 0, key, String.valueOf(value));
    }

    public final void set(int key, int value) {
        // Stores under the given key and tags the value as an int.
        super.putEntry((byte) 2, key, String.valueOf(value));
    }

    public final int getInt(int key, int defaultVal) {
        // Parsing and the fallback to defaultVal are left to AppUtils2.parseInt.
        return AppUtils2.parseInt((String) super.get(key), defaultVal);
    }

    public final char getChar(int key, char defaultVal) {
        String value = (String) super.get(key);
        if (value == null)
            return defaultVal;
        // Only the first character of the stored string is returned.
        return value.charAt(0);
    }

    public final String getString(int key, String defaultVal) {
        String value = (String) super.get(key);
        if (value == null) {
            return defaultVal;
        }
        return value;
    }

    public final void writeTo(DataOutputStream stream) {
        try {
            // The iterator is decided before the header is written, so an empty table writes just
            // the four header ints.
            HashIterator iter = (size > 0) ? new HashIterator(this) : null;
            stream.writeInt(threshold);
            stream.writeInt(loadFactor);
            stream.writeInt(table.length);
            stream.writeInt(size);
            if (iter == null) {
                return;
            }
            // Stops when the iterator has no current entry. For example, set(7, 42) is written as
            // key 7, type 2 and the int 42.
            while (iter.current != null) {
                HashEntry entry = iter.nextEntry();
                stream.writeInt(entry.key);
                stream.writeByte(entry.type);
                String value = (String) entry.value;
                switch (entry.type) {
                    case 1:
                        stream.writeByte(AppUtils2.parseInt(value, 0));
                        break;
                    case 2:
                        stream.writeInt(AppUtils2.parseInt(value, 0));
                        break;
                    case 3:
                        stream.writeLong(AppUtils2.parseLongOr(value, 0L));
                        break;
                    case 4:
                        stream.writeBoolean(AppUtils2.parseBoolean(value));
                        break;
                    default:
                        stream.writeUTF(value);
                }

            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    public final void readFrom(DataInputStream stream) {
        try {
            threshold = stream.readInt();
            loadFactor = stream.readInt();
            // Reusing the stored bucket count keeps each key & (length - 1) as it was when
            // written, and that count came from table.length, so it is a power of two.
            table = new HashEntry[stream.readInt()];
            int size = stream.readInt();
            for (int i = 0; i < size; i++) {
                String value;
                int key = stream.readInt();
                byte type = stream.readByte();
                switch (type) {
                    case 1:
                        value = String.valueOf(stream.readByte());
                        break;
                    case 2:
                        value = String.valueOf(stream.readInt());
                        break;
                    case 3:
                        value = String.valueOf(stream.readLong());
                        break;
                    case 4:
                        // Booleans come back as "1" or "0", not as the text that was written.
                        value = stream.readBoolean() ? "1" : "0";
                        break;
                    default:
                        value = stream.readUTF();
                }

                // insertEntry is used because the bucket array already has its final size and
                // needs no resize while loading.
                super.insertEntry(type, key, value);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows stream exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased type T does no check, so the original throwable propagates as is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
