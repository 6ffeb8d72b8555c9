/*
 * Keeps settings in a Hashtable keyed by SettingKey, whose equality rests on the int id alone, so
 * each key holds one string and every put replaces the previous value. Typed getters and setters
 * convert through strings, booleans as "1" and "0". readFrom and writeTo share ListStore's
 * count-then-pairs stream layout, with pairs in hashtable enumeration order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Preferences extends Hashtable implements SettingsStore {

    public final synchronized void putBoolean(int key, boolean value) {
        put(new SettingKey(key), String.valueOf(value ? 1 : 0));
    }

    public final synchronized void putInt(int key, int value) {
        put(new SettingKey(key), String.valueOf(value));
    }

    public final synchronized void putLong(int key, long value) {
        put(new SettingKey(key), String.valueOf(value));
    }

    public final synchronized void putString(int key, String value) {
        put(new SettingKey(key), value == null ? "" : value);
    }

    /**
     * A fresh SettingKey serves as the lookup probe, since only keyId takes part in equals and
     * hashCode.
     */
    public final synchronized String getString(int key) {
        return (String) get(new SettingKey(key));
    }

    /**
     * Falls back only when the key is absent; a stored empty string is returned as is.
     */
    public final synchronized String getStringOr(int key, String def) {
        String val = (String) get(new SettingKey(key));
        if (val == null) {
            return def;
        }

        return val;
    }

    public final synchronized int getInt(int key, int def) {
        return AppUtils2.parseInt((String) get(new SettingKey(key)), def);
    }

    public final synchronized long getLong(int key, long def) {
        return AppUtils2.parseLongOr((String) get(new SettingKey(key)), def);
    }

    /**
     * getInt's -1 fallback maps a missing key to def; "1" gives true and any other number, such as
     * "0" from putBoolean(false), gives false.
     */
    public final synchronized boolean getBoolean(int key, boolean def) {
        int value = getInt(key, -1);

        if (value == -1) {
            return def;
        }

        if (value == 1) {
            return true;
        }

        return false;
    }

    public final synchronized void deleteKey(int key) {
        super.remove(new SettingKey(key));
    }

    public final synchronized boolean hasKey(int key) {
        return super.containsKey(new SettingKey(key));
    }

    public final synchronized boolean hasText(int key) {
        String value = getString(key);

        return AppUtils2.isNotEmpty(value);
    }

    /**
     * Copies every entry into target, or into a new Preferences when target is null; keys already
     * in target are overwritten and others stay. Key objects and string values are shared, not
     * cloned.
     */
    public final Preferences copyInto(Preferences target) {
        Preferences self;
        Enumeration keys;

        if (target == null) {
            self = new Preferences();
        } else {
            self = target;
        }

        keys = keys();

        while (keys.hasMoreElements()) {
            SettingKey key;
            key = (SettingKey) keys.nextElement();
            self.put(key, get(key));
        }

        return self;
    }

    /**
     * Merges into the current contents; a key read twice keeps the later value, the reverse of
     * ListStore.
     */
    public void readFrom(DataInputStream in) {
        try {
            int size = in.readInt();

            for (int idx = 0; idx < size; ++idx) {
                SettingKey key;
                key = new SettingKey(in.readInt());
                put(key, in.readUTF());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void writeTo(DataOutputStream out) {
        try {
            out.writeInt(this.size());
            Enumeration keys = this.keys();

            while (keys.hasMoreElements()) {
                SettingKey key;
                key = (SettingKey) keys.nextElement();
                String value = (String) this.get(key);

                out.writeInt(key.keyId);
                out.writeUTF(value);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
