/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * UserStore: the server's users (name, password, profile fields) and each user's data tables, kept in memory
 * and saved to the file "users.dat" in the data folder (Java serialization of Hashtables, Vectors and Strings).
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class UserStore {

    /** Table name and key of the points balance (billing). */
    public static final String BILLING = "billing";
    public static final String BALANCE = "balance";

    private final File file;
    /** user name (lower case) → user record: a Hashtable of table name → Hashtable. */
    private Hashtable users = new Hashtable();

    public UserStore(File dataDir) {
        if (dataDir != null) {
            dataDir.mkdirs();
            file = new File(dataDir, "users.dat");
            load();
        } else {
            file = null;
        }
    }

    /** The user key: the name trimmed and lower-cased. */
    public static String key(String user) {
        return user == null ? "" : user.trim().toLowerCase();
    }

    public synchronized boolean exists(String user) {
        return users.containsKey(key(user));
    }

    /** Adds a user; false if the name is taken or empty. */
    public synchronized boolean addUser(String user, String password) {
        String k = key(user);
        if (k.length() == 0 || users.containsKey(k)) {
            return false;
        }
        Hashtable rec = new Hashtable();
        Hashtable account = new Hashtable();
        account.put("name", user.trim());
        account.put("password", password == null ? "" : password);
        account.put("created", String.valueOf(System.currentTimeMillis()));
        rec.put("account", account);
        users.put(k, rec);
        save();
        return true;
    }

    /** True when the user exists and the password is his. */
    public synchronized boolean checkPassword(String user, String password) {
        Hashtable acc = table(user, "account");
        return acc != null && password != null && password.equals(acc.get("password"));
    }

    public synchronized void setPassword(String user, String password) {
        Hashtable acc = table(user, "account");
        if (acc != null) {
            acc.put("password", password);
            save();
        }
    }

    /** A field of the user's "account" table (name, password, email, mobile, fullname, ...), or null. */
    public synchronized String get(String user, String field) {
        Hashtable acc = table(user, "account");
        return acc == null ? null : (String) acc.get(field);
    }

    public synchronized void put(String user, String field, String value) {
        Hashtable acc = table(user, "account");
        if (acc != null && value != null) {
            acc.put(field, value);
            save();
        }
    }

    /**
     * The user's data table of that name, created empty on first use; null for an unknown user.
     * Values put in it must be serializable (String, Integer, Vector, Hashtable, byte[]). After changing it,
     * hold the store's lock (synchronized (store)) and call save().
     */
    public synchronized Hashtable table(String user, String name) {
        Hashtable rec = (Hashtable) users.get(key(user));
        if (rec == null) {
            return null;
        }
        Hashtable t = (Hashtable) rec.get(name);
        if (t == null) {
            t = new Hashtable();
            rec.put(name, t);
        }
        return t;
    }

    /** Names (keys) of all users. */
    public synchronized java.util.Enumeration userKeys() {
        return ((Hashtable) users.clone()).keys();
    }

    /** The points balance; 0 (unpaid) unless a test set one. */
    public synchronized int balance(String user) {
        Hashtable t = table(user, BILLING);
        Object v = t == null ? null : t.get(BALANCE);
        return v == null ? 0 : Integer.parseInt(v.toString());
    }

    /** Test-only hook: the server never pays itself; only a test's own call sets a balance. */
    public synchronized void setBalanceForTest(String user, int points) {
        Hashtable t = table(user, BILLING);
        if (t != null) {
            t.put(BALANCE, String.valueOf(points));
            save();
        }
    }

    /** Writes all users to the data file (no-op without a data folder). */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            File tmp = new File(file.getPath() + ".tmp");
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
            try {
                out.writeObject(users);
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
        } catch (IOException e) {
            Server.log("save failed: " + e);
        }
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                users = (Hashtable) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Server.log("cannot read " + file + ": " + e);
        }
    }
}
