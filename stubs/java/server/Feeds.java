/*
 * Stand-in for the outside sources of the Feeds and Admin folders (the subscribed feeds and the operator's
 * notices, which the vendor's server gets from outside the program): part of a small working replacement
 * server. A person puts a text file (UTF-8, its first line the title, the rest the text) in the server's data
 * folder for a user: DATA/USER/feeds/NAME.txt for a feed item, DATA/USER/admin/NAME.txt for a notice, USER the
 * user's ID in lower case. At the user's log-in and on the server's 30-second check while he is online, each
 * such file is taken (and deleted) and becomes one of his messages (MailArea), pushed as an alert of type "usr"
 * (Feeds, folder 1) or "sys" (Admin, folder 2), its body fetched as a mail body is. Its sender is "Feeds" or
 * "Admin", its category (account) that and the file's NAME: "Feeds/NAME".
 */
package server;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

public class Feeds {

    /** Sub-folder, alert type and sender of each source. */
    static final String[][] SOURCES = {{"feeds", "usr", "Feeds"}, {"admin", "sys", "Admin"}};

    /** Delivers the user's files waiting in the data folder; none without a data folder. */
    static synchronized void deliver(Server server, String user) {
        for (int i = 0; server.dataDir != null && i < SOURCES.length; i++) {
            File[] files = new File(server.dataDir, UserStore.key(user) + File.separator + SOURCES[i][0]).listFiles();
            if (files != null) {
                Arrays.sort(files);
            }
            for (int k = 0; files != null && k < files.length; k++) {
                String name = files[k].getName();
                if (!name.endsWith(".txt")) {
                    continue;
                }
                name = name.substring(0, name.length() - 4);
                try {
                    String text = new String(Files.readAllBytes(files[k].toPath()), "UTF-8").replace("\r", "");
                    int nl = text.indexOf('\n') < 0 ? text.length() : text.indexOf('\n');
                    Hashtable m = new Hashtable();
                    m.put("type", SOURCES[i][1]);
                    m.put("from", SOURCES[i][2]);
                    m.put("fromName", "");
                    m.put("to", "");
                    m.put("cc", "");
                    m.put("subj", text.substring(0, nl).trim());
                    m.put("body", text.substring(nl).trim());
                    m.put("pf", "");
                    m.put("date", String.valueOf(System.currentTimeMillis()));
                    m.put("atts", new Vector());
                    m.put("feed", name);
                    if (files[k].delete()) {
                        MailArea.deliver(server, user, SOURCES[i][2] + "/" + name, m);
                    }
                } catch (Exception e) {
                    Server.log("cannot deliver " + files[k] + ": " + e);
                }
            }
        }
    }
}
