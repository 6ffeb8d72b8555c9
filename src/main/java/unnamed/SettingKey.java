/*
 * Int-keyed setting entry; equals and hashCode depend only on keyId, so a key built from just an
 * id finds entries whatever their text.
 */
package unnamed;

final class SettingKey {

    int keyId;
    String text;

    SettingKey(int id) {
        this.keyId = id;
    }

    SettingKey(int id, String value) {
        this.keyId = id;
        this.text = value;
    }

    public final boolean equals(Object other) {
        if ((this == other) || (this.keyId == ((SettingKey) other).keyId)) {
            return true;
        }

        return false;
    }

    public final int hashCode() {
        return keyId;
    }
}
