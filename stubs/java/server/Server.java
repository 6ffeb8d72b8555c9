/*
 * Stand-in replacing the vendor's server (not available): a small working replacement server for the
 * client, written from the client's own code. One TCP port on 127.0.0.1 speaks the client's protocol
 * (plain, or secure: start/proc key agreement, AES, zlib, Base64 lines); an HTTP port on 127.0.0.1 serves
 * the side channels (registration, renewal, attachment upload). Users and their data live in memory and
 * in the file users.dat of the data folder; each user's feed items and notices come from files (Feeds.java).
 *
 * Start:  java -cp target/classes server.Server [--port 2948] [--http 8088] [--data data]
 * Users:  created by the registration side channel, or with  --user NAME:PASSWORD  (repeatable).
 */
package server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class Server implements Runnable {

    public static final String HOST = "127.0.0.1";

    /** The users and their data. */
    public final UserStore users;
    /** The data folder (users.dat, and each user's files of Feeds.java); null: memory only. */
    public File dataDir;
    /** The request areas, asked in this order (see Area). */
    public final Vector areas = new Vector();

    private final int port;
    private final int httpPort;
    private ServerSocket serverSocket;
    private Http http;
    private final Vector sessions = new Vector();
    private volatile boolean running;
    private int sidCounter;
    /** Minutes between the server's pings (the client drops a connection silent for 30 minutes). */
    int pingMinutes = 10;

    /**
     * A server on the given ports of 127.0.0.1 (0 = any free port) keeping its users in dataDir (null =
     * memory only). Call start().
     */
    public Server(int port, int httpPort, File dataDir) {
        this.port = port;
        this.httpPort = httpPort;
        this.users = new UserStore(dataDir);
        this.dataDir = dataDir;
        areas.addElement(new MailArea());
        areas.addElement(new ImArea());
        areas.addElement(new SmsArea());
        areas.addElement(new PimArea());
    }

    public static void main(String[] args) throws Exception {
        int port = 2948;
        int httpPort = 8088;
        String data = "data";
        Vector newUsers = new Vector();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--http")) {
                httpPort = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = args[i + 1];
            } else if (args[i].equals("--user")) {
                newUsers.addElement(args[i + 1]);
            } else {
                System.err.println("usage: server.Server [--port 2948] [--http 8088] [--data DIR] [--user NAME:PASSWORD]");
                System.exit(2);
            }
        }
        Server s = new Server(port, httpPort, new File(data));
        for (int i = 0; i < newUsers.size(); i++) {
            String u = (String) newUsers.elementAt(i);
            int c = u.indexOf(':');
            if (c > 0 && s.users.addUser(u.substring(0, c), u.substring(c + 1))) {
                log("user " + u.substring(0, c) + " added");
            }
        }
        s.start();
        log("listening on " + HOST + ":" + s.getPort() + ", http on " + HOST + ":" + s.getHttpPort()
                + ", data in " + new File(data).getAbsolutePath());
    }

    /** Opens both ports and starts accepting. */
    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        http = new Http(this, httpPort);
        running = true;
        Thread t = new Thread(this, "server-accept");
        t.start();
        Thread p = new Thread(new Runnable() {
            public void run() {
                pingLoop();
            }
        }, "server-ping");
        p.setDaemon(true);
        p.start();
    }

    /** Closes the ports and every connection. */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        if (http != null) {
            http.stop();
        }
        Vector all = (Vector) sessions.clone();
        for (int i = 0; i < all.size(); i++) {
            ((Session) all.elementAt(i)).close();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.getPort();
    }

    public void run() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Session s = new Session(this, socket);
                sessions.addElement(s);
                Thread t = new Thread(s, "server-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void pingLoop() {
        while (running) {
            try {
                Thread.sleep(30 * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            Vector all = (Vector) sessions.clone();
            for (int i = 0; i < all.size(); i++) {
                Session s = (Session) all.elementAt(i);
                if (s.isOnline()) {
                    Feeds.deliver(this, s.user);
                }
                if (s.isOnline() && now - s.lastSend > pingMinutes * 60 * 1000L) {
                    try {
                        s.send("<p>2</p>");
                    } catch (IOException e) {
                        s.close();
                    }
                }
            }
        }
    }

    /** Handles one request of a client. */
    void dispatch(Session s, Element req) throws IOException {
        log("<< " + (s.user == null ? "?" : s.user) + " " + req.toXml());
        String n = req.name;
        if (n.equals("start")) {
            startSecure(s, req);
        } else if (n.equals("login")) {
            login(s, req);
        } else if (n.equals("r")) {
            s.pingAnswers++;
        } else if (n.equals("logout")) {
            s.close();
        } else if (s.user == null) {
            log("request before log-in ignored: " + n);
        } else if (n.equals("csq")) {
            // the sync stamp: field 3 of the log-in reply's plu, which this server keeps at "0"
            s.send(new Element("csq").set("id", req.attr("id", "")).set("syncid", "0"));
        } else if (n.equals("up")) {
            // the alert settings: this server pushes every alert, so they are taken and not kept
        } else {
            for (int i = 0; i < areas.size(); i++) {
                try {
                    if (((Area) areas.elementAt(i)).handle(s, req)) {
                        return;
                    }
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    log("error in " + areas.elementAt(i).getClass().getName() + " on " + n + ": " + e);
                    e.printStackTrace();
                    return;
                }
            }
            log("unhandled request: " + n);
        }
    }

    /** The start/proc key agreement: answers proc in plain text, then the session turns secure. */
    private void startSecure(Session s, Element req) throws IOException {
        String name = req.attr("name", "");
        if (!"aes128".equals(req.attr("type"))) {
            s.sendRaw("<proc code=\"1\"/>");
            return;
        }
        String[] reply = new String[3];
        String hex;
        try {
            hex = Wire.agree(name, new String[] {req.attr("dh1"), req.attr("dh2"), req.attr("dh3")}, reply);
        } catch (Exception e) {
            log("key agreement failed: " + e);
            s.sendRaw("<proc code=\"1\"/>");
            return;
        }
        // no newline: the client reads on with a new parser over the decrypting stream right after it
        s.sendRaw(new Element("proc").set("code", "0").set("dh1", reply[0]).set("dh2", reply[1])
                .set("dh3", reply[2]).toXml());
        s.wire = new Wire(hex);
    }

    /** The log-in: checks the password, answers the reply the client reads (LoginResponseHandler). */
    private void login(Session s, Element req) throws IOException {
        String name = req.childText("name");
        String pass = req.childText("pass");
        if (name == null) {
            name = "";
        }
        if (pass == null) {
            pass = "";
        }
        if (s.isSecure() && pass.length() > 0) {
            try {
                pass = s.wire.decryptPassword(pass);
            } catch (Exception e) {
                log("password not decryptable: " + e);
                pass = "";
            }
        }
        String user = users.get(name.trim(), "name");
        if (user == null || !users.checkPassword(user, pass)) {
            s.send(new Element("login").set("sid", "0").set("code", "2")
                    .set("msg", b64(user == null ? "Unknown user ID" : "Invalid password")));
            log("log-in refused for " + name.trim());
            return;
        }
        s.user = user;
        s.login = req;
        s.sid = newSid();
        // attributes on <login>, then the URL children with no whitespace between them
        Element login = new Element("login");
        login.set("sid", s.sid).set("code", "1").set("b64", b64(user)).set("acc", user)
                .set("eqty", "0").set("accs", "").set("iv", "1")
                .set("mea", "5").set("mua", "5").set("maa", "0")
                .set("pc", "1,1,1,1,0,0,0,0,1").set("pa", "").set("da", "").set("ca", "")
                .set("plu", "0,0,0,0,0,0,0,0,0").set("tz", "+0");
        String web = HOST + ":" + getHttpPort() + "/";
        String[] pages = {"murl", "curl", "surl", "help", "tone", "setup", "write", "sent", "call", "cd", "econn"};
        for (int i = 0; i < pages.length; i++) {
            String url = web + "page/" + pages[i];
            login.add(new Element(pages[i]).set("type", url).set("dyn", "0").text(url));
        }
        login.add(new Element("fu").set("type", "").set("dyn", "0").set("sl", "2048").text(web + "upload?"));
        notifyAreas(s, new Element("#login").add(login));
        s.send(login);
        s.online = true;
        log("user " + user + " logged in, " + s);
        notifyAreas(s, new Element("#online"));
    }

    private void notifyAreas(Session s, Element event) {
        for (int i = 0; i < areas.size(); i++) {
            try {
                ((Area) areas.elementAt(i)).handle(s, event);
            } catch (Exception e) {
                log("error in " + areas.elementAt(i).getClass().getName() + " on " + event.name + ": " + e);
            }
        }
    }

    private synchronized String newSid() {
        sidCounter++;
        return Long.toString(System.currentTimeMillis(), 36) + sidCounter;
    }

    /** Called by a session when its connection ended. */
    void closed(Session s) {
        sessions.removeElement(s);
        if (s.online) {
            log("user " + s.user + " offline");
            notifyAreas(s, new Element("#offline"));
        }
    }

    /** The online sessions of a user. */
    public Vector sessionsOf(String user) {
        Vector v = new Vector();
        String k = UserStore.key(user);
        Vector all = (Vector) sessions.clone();
        for (int i = 0; i < all.size(); i++) {
            Session s = (Session) all.elementAt(i);
            if (s.isOnline() && UserStore.key(s.user).equals(k)) {
                v.addElement(s);
            }
        }
        return v;
    }

    /** The online session with that session id (a Vector of at most one). */
    public Vector sessionsOfSid(String sid) {
        Vector v = new Vector();
        Vector all = (Vector) sessions.clone();
        for (int i = 0; i < all.size(); i++) {
            Session s = (Session) all.elementAt(i);
            if (s.isOnline() && sid != null && sid.equals(s.sid)) {
                v.addElement(s);
            }
        }
        return v;
    }

    /** Adds a user (false if the name is taken); the same as users.addUser. */
    public boolean addUser(String name, String password) {
        return users.addUser(name, password);
    }

    /** Sends to every online session of the user; false when none got it. */
    public boolean push(String user, Element e) {
        return push(user, e.toXml());
    }

    public boolean push(String user, String xml) {
        Vector v = sessionsOf(user);
        boolean sent = false;
        for (int i = 0; i < v.size(); i++) {
            try {
                ((Session) v.elementAt(i)).send(xml);
                sent = true;
            } catch (IOException e) {
                ((Session) v.elementAt(i)).close();
            }
        }
        return sent;
    }

    /** An attachment the user uploaded over HTTP, by its id; null if none. */
    public byte[] attachment(String user, String id) {
        synchronized (users) {
            Hashtable t = users.table(user, "attachments");
            return t == null || id == null ? null : (byte[]) t.get(id);
        }
    }

    /**
     * Records what would go to an outside network (other mail hosts, IM networks, phone network): kept in
     * the user's "outside" table under a running number, and logged.
     */
    public void record(String user, String kind, String text) {
        synchronized (users) {
            Hashtable t = users.table(user, "outside");
            if (t != null) {
                Hashtable item = new Hashtable();
                item.put("kind", kind);
                item.put("text", text);
                item.put("time", String.valueOf(System.currentTimeMillis()));
                t.put(String.valueOf(t.size() + 1), item);
                users.save();
            }
        }
        log("outside " + kind + " from " + user + ": " + text);
    }

    /** Base64 of the UTF-8 bytes (the client's "b64" fields). */
    public static String b64(String s) {
        try {
            return base64Encode(s.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Text from Base64 of UTF-8; null on bad input. */
    public static String unb64(String s) {
        try {
            return new String(base64Decode(s.trim()), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static String base64Encode(byte[] b) {
        return java.util.Base64.getEncoder().encodeToString(b);
    }

    public static byte[] base64Decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static synchronized void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [server] " + line);
    }
}
