/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * Http: the HTTP side channels the client calls through its Locator, on a loopback port:
 *   GET  /register?...&b64=1&ref=&code=&ea=&add=&cc=&no=&pwd=&nm=&rn=&pid=&idtype=&z=&sp=   (RegisterForm)
 *   GET  /renew?...&b64=1&ref=&code=&id=&rt=                                               (RenewForm)
 *   POST /upload?asid=SID  multipart body with id, id64, type="at", a=Base64(file)          (UploadHandler)
 *   GET  /page/NAME  a small page for the URLs the log-in reply names (help, setup, ...).
 * Register and renew answer "NAME\nSTATUS\nBase64(utf8 message)", status 0 = done.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Http implements HttpHandler {

    private final Server server;
    private final HttpServer http;

    Http(Server server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(Server.HOST, port), 20);
        http.createContext("/", this);
        http.start();
    }

    int getPort() {
        return http.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Hashtable q = query(ex.getRequestURI().getRawQuery());
        Server.log("http " + ex.getRequestMethod() + " " + path);
        try {
            if (path.equals("/register")) {
                reply(ex, 200, "text/plain", register(q));
            } else if (path.equals("/renew")) {
                reply(ex, 200, "text/plain", renew(q));
            } else if (path.equals("/upload")) {
                upload(ex, q);
            } else if (path.startsWith("/page/")) {
                String name = Element.escape(path.substring(6));
                reply(ex, 200, "text/html", "<html><head><title>" + name + "</title></head><body><h1>" + name
                        + "</h1><p>Page of the replacement server.</p></body></html>");
            } else {
                reply(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            Server.log("http error: " + e);
            reply(ex, 500, "text/plain", "error");
        }
    }

    /** Registration: creates the user that log-in then accepts. */
    String register(Hashtable q) {
        boolean b64 = "1".equals(q.get("b64"));
        String email = field(q, "ea", b64);
        String mobile = field(q, "no", b64);
        String password = field(q, "pwd", b64);
        String name = field(q, "nm", b64);
        String idType = (String) q.get("idtype");
        String id;
        if ("M".equals(idType)) {
            id = mobile;
        } else if ("E".equals(idType) || email.length() > 0) {
            id = email;
        } else {
            id = mobile;
        }
        if (id.length() == 0 || password.length() == 0) {
            return answer("register", 3, "Please give your ID and a password.");
        }
        if (!server.users.addUser(id, password)) {
            return answer("register", 3, "The ID " + id + " is already registered.");
        }
        server.users.put(id, "email", email);
        server.users.put(id, "mobile", mobile);
        server.users.put(id, "cc", (String) q.get("cc"));
        server.users.put(id, "fullname", name);
        server.users.put(id, "newsletter", (String) q.get("rn"));
        server.users.put(id, "addaccount", (String) q.get("add"));
        server.users.put(id, "ref", (String) q.get("ref"));
        Server.log("registered user " + id);
        return answer("register", 0, "Registration done. Your ID is " + id + ". You can log in now.");
    }

    /** Renewal: a known ID's request is recorded (nothing is paid or extended by it). */
    String renew(Hashtable q) {
        String id = field(q, "id", false);
        String user = findUser(id);
        if (user == null) {
            return answer("renew", 3, "Unknown ID " + id + ".");
        }
        synchronized (server.users) {
            Hashtable t = server.users.table(user, "renewals");
            Hashtable r = new Hashtable();
            r.put("ref", (String) q.get("ref") == null ? "" : (String) q.get("ref"));
            r.put("code", (String) q.get("code") == null ? "" : (String) q.get("code"));
            r.put("rt", (String) q.get("rt") == null ? "" : (String) q.get("rt"));
            r.put("time", String.valueOf(System.currentTimeMillis()));
            t.put(String.valueOf(t.size() + 1), r);
            server.users.save();
        }
        Server.log("renewal request of " + user);
        return answer("renew", 0, "Your renewal request was received.");
    }

    private String findUser(String id) {
        if (id.length() == 0) {
            return null;
        }
        if (server.users.exists(id)) {
            return server.users.get(id, "name");
        }
        java.util.Enumeration e = server.users.userKeys();
        while (e.hasMoreElements()) {
            String k = (String) e.nextElement();
            if (id.equals(server.users.get(k, "mobile")) || id.equalsIgnoreCase(server.users.get(k, "email"))) {
                return server.users.get(k, "name");
            }
        }
        return null;
    }

    /** Attachment upload of a logged-in session (asid): stored in the user's "attachments" table by id. */
    private void upload(HttpExchange ex, Hashtable q) throws IOException {
        String asid = (String) q.get("asid");
        Session s = null;
        Vector all = server.sessionsOfSid(asid);
        if (all.size() > 0) {
            s = (Session) all.elementAt(0);
        }
        if (s == null) {
            reply(ex, 403, "text/plain", "no session");
            return;
        }
        String body = new String(readAll(ex.getRequestBody()), "UTF-8");
        Element part = Element.parse("<part " + partAttributes(body) + "/>");
        String id = part.attr("id");
        String data = part.attr("a");
        if (id == null || data == null) {
            reply(ex, 400, "text/plain", "bad upload");
            return;
        }
        byte[] bytes = Server.base64Decode(data);
        synchronized (server.users) {
            server.users.table(s.user, "attachments").put(id, bytes);
            server.users.save();
        }
        Server.log("upload of " + s.user + ": " + id + ", " + bytes.length + " bytes");
        reply(ex, 200, "text/plain", "OK");
    }

    /** The attribute text between the multipart boundaries. */
    private static String partAttributes(String body) {
        int start = body.indexOf("\r\n");
        int end = body.lastIndexOf("\r\n--");
        if (start < 0 || end <= start) {
            return body;
        }
        return body.substring(start + 2, end);
    }

    private static String field(Hashtable q, String key, boolean b64) {
        String v = (String) q.get(key);
        if (v == null) {
            return "";
        }
        if (b64) {
            String d = Server.unb64(v);
            v = d == null ? v : d;
        }
        return v.trim();
    }

    private static String answer(String what, int status, String message) {
        return what + "\n" + status + "\n" + Server.b64(message);
    }

    static Hashtable query(String raw) {
        Hashtable q = new Hashtable();
        if (raw == null) {
            return q;
        }
        String[] parts = raw.split("&");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                // Base64 values are not URL-encoded by the client: keep '+' as it is
                String v = parts[i].substring(eq + 1).replace("+", "%2B");
                q.put(parts[i].substring(0, eq), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                q.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
