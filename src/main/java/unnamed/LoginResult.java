/*
 * Holds one account's login settings and persists them through the key store of its parent
 * Preferences class: user name, password, a comma separated address list, a count and a secure
 * flag. The count stored under key 4 fills port and also sets how many slots setAddresses splits
 * the list into, so the two have to agree. The raw list text is kept as given so writeTo can store
 * it back unchanged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LoginResult extends Preferences
{
    public String sid;
    public String accountId;
    public String[] addresses;
    public int port;
    public boolean secure;
    public String username;
    public String password;
    private String rawList;
    public long lastUpdate;
    public boolean enabled;
    public String[] labels;
    public String[] flags;

    /**
     * enabled starts true; every other field keeps its Java default until readFrom or setAddresses
     * fills it.
     */
    public LoginResult() {
        this.enabled = true;
    }

    // splits the comma separated list into the given number of addresses
    public void setAddresses(final String rawList, final int length) {
        this.rawList = rawList;
        this.addresses = new String[length];
        // A length of 0 leaves an empty array and never reads rawList.
        if (length == 0) {
            return;
        }
        int n = 0;
        final int listLength = rawList.length();
        int count = 0;
        // Each comma ends one slot. For "a,b,c" with length 3, the loop stores "a" and "b", then
        // stops when no comma is left.
        while (n < listLength) {
            final int comma = rawList.indexOf(",", n);
            if (comma == -1) {
                break;
            }
            this.addresses[count++] = rawList.substring(n, comma);
            n = comma + 1;
        }
        // The text after the last comma, or the whole list when it has none, fills the last slot
        // used, so "a,b,c" ends with "c" in slot 2.
        this.addresses[count] = rawList.substring(n);
    }

    /**
     * super.readFrom must run first so the getters below see the loaded values.
     */
    @Override
    public void readFrom(final DataInputStream dataInputStream) {
        super.readFrom(dataInputStream);
        this.username = this.getString(1);
        this.password = this.getString(2);
        final String list = this.getStringOr(3, "");
        this.port = this.getInt(4, 0);
        // port doubles as the address count, so a list of three addresses needs 3 stored under key
        // 4.
        this.setAddresses(list, this.port);
        this.secure = this.getBoolean(5, false);
    }

    /**
     * The fields are put before super.writeTo so they are part of what it writes.
     */
    @Override
    public void writeTo(final DataOutputStream dataOutputStream) {
        this.putString(1, this.username);
        this.putString(2, this.password);
        this.putString(3, this.rawList);
        this.putInt(4, this.port);
        this.putBoolean(5, this.secure);
        super.writeTo(dataOutputStream);
    }
}
