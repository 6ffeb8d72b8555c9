/*
 * Keeps settings as an ordered list of SettingKey entries on top of Vector, reading typed values
 * by scanning for the first entry with a matching key. Puts always append, so one key can appear
 * many times and the oldest entry wins on lookup. readFrom and writeTo use an int count followed
 * by int-key and UTF-value pairs, the same layout Preferences uses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class ListStore extends Vector implements SettingsStore {

    /**
     * Copies the other list's backing slots straight in after capacity is ensured, bypassing
     * addElement.
     */
    public final void appendAll(ListStore other) {
        ensureCapacity(size() + other.size());

        System.arraycopy(other.elementData, 0, elementData, size(), other.size());
        elementCount += other.size();
    }

    /**
     * Drops the first count entries by sliding the remaining ones down to index 0.
     */
    public final synchronized void removeLeading(int from, int count) {
        System.arraycopy(elementData, count + 0, elementData, 0, size() - count);
        elementCount -= count;
    }

    public final Object[] getElementData() {
        return elementData;
    }

    public ListStore(int capacity) {
        super(capacity);
    }

    public ListStore() {
        super(20);
    }

    public final void clear() {
        removeAllElements();
    }

    public final Cursor2 openCursor() {
        return new Cursor2(this);
    }

    public final void putString(int key, String value) {
        if (!AppUtils2.isNotEmpty(value)) {
            value = "";
        }

        addElement(new SettingKey(key, value));
    }

    public final void putInt(int key, int value) {
        addElement(new SettingKey(key, String.valueOf(value)));
    }

    public final void putLong(int key, long value) {
        addElement(new SettingKey(key, String.valueOf(value)));
    }

    /**
     * Linear scan in insertion order; returns null when no entry has the key.
     */
    public final String getString(int key) {
        for (int i = 0; i < elementCount; ++i) {
            SettingKey setting = (SettingKey) elementData[i];
            if (setting.keyId == key) {
                return setting.text;
            }
        }

        return null;
    }

    public final int getInt(int key, int def) {
        String value = getString(key);

        return AppUtils2.parseInt(value, def);
    }

    public final long getLong(int key, long def) {
        String value = getString(key);

        return AppUtils2.parseLongOr(value, def);
    }

    /**
     * Reads the value as an int with -1 as fallback: "1" gives true, the fallback or a stored "-1"
     * gives def, and any other number such as "0" gives false.
     */
    public final boolean getBoolean(int key, boolean def) {
        int value = getInt(key, -1);

        if (value == -1) {
            return def;
        }

        if (value == 1) {
            return true;
        }

        return false;
    }

    /**
     * A value that AppUtils2.isNotEmpty rejects also falls back to def, not only a missing one.
     */
    public final String getStringOr(int key, String def) {
        String value = this.getString(key);

        if (AppUtils2.isNotEmpty(value)) {
            return value;
        } else {
            return def;
        }
    }

    public final boolean hasText(int key) {
        for (int i = 0; i < this.elementCount; ++i) {
            SettingKey item = (SettingKey) elementData[i];

            if (item.keyId == key && AppUtils2.isNotEmpty(item.text)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends after any existing entries rather than replacing them, so earlier entries for the
     * same key keep winning lookups.
     */
    public final void readFrom(DataInputStream in) {
        try {
            int count = in.readInt();
            for (int i = 0; i < count; ++i) {
                putString(in.readInt(), in.readUTF());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void writeTo(DataOutputStream out) {
        try {
            out.writeInt(this.size());

            for (int i = 0; i < this.elementCount; ++i) {
                SettingKey setting = (SettingKey) elementData[i];

                out.writeInt(setting.keyId);
                out.writeUTF(setting.text);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Grows the backing array as needed and sets the count directly, without touching the slots
     * themselves.
     */
    public final void setSize(int newSize) {
        ensureCapacity(newSize);
        elementCount = newSize;
    }

    /**
     * Rethrows any Throwable unchecked: the cast to T is erased, and the declared return type lets
     * callers write throw sneakyThrow(e) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
