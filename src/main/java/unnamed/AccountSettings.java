/*
 * Holds account credentials and connection options as typed fields and moves them to and from
 * numbered keys of the inherited Preferences store. load copies keys into the fields and save
 * copies the fields back. readFrom fills the store from a stream and then calls load, so the
 * fields match what was read. writeTo calls save first so the store is current, then overrides
 * some keys before the superclass writes the store out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistent account settings.
 */
public final class AccountSettings extends Preferences {


    public String username, password, domain;
    public boolean rememberMe, savePassword;
    public int timeoutSeconds;
    public boolean autoConnect, useProxy;


    public AccountSettings() {
        username = "";
        password = "";
        domain = "";
    }


    public final void load() {
        username = getStringOr(1, "");
        password = getStringOr(2, "");
        domain = getStringOr(3, "");
        timeoutSeconds = getInt(7, 0);
        getInt(6, 0);
        getInt(8, 0);
        rememberMe = getBoolean(4, false);
        savePassword = getBoolean(5, false);
        useProxy = getBoolean(9, false);
    }


    public final void save() {
        putString(1, username);
        putString(2, password);
        putString(3, domain);
        // Keys 6 and 8 hold the hash codes of the username and domain, not their text.
        putInt(6, username.hashCode());
        putInt(7, timeoutSeconds);
        putInt(8, domain.hashCode());
        putBoolean(4, rememberMe);
        putBoolean(5, savePassword);
        putBoolean(9, useProxy);
    }


    public final void readFrom(DataInputStream stream) {
        super.readFrom(stream);
        load();
    }


    public final void writeTo(DataOutputStream stream) {
        save();
        // Password and timeout are only written when the password is to be saved
        putString(2, savePassword ? password : "");

        putInt(7, savePassword ? timeoutSeconds : 0);
        putInt(8, domain != null ? domain.hashCode() : 0);

        super.writeTo(stream);
    }
}
