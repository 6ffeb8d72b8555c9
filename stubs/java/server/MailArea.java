/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * MailArea: the mail requests of the client (see Area.java for the API), written from the client's mail
 * code (XmlRequests, UploadHandler, NetworkHandler, MessageStatusHandler, MediaRequestHandler,
 * ChatRequestHandler, CarTagHandler, AlertHandle and PreviewEntry).
 *  - qc/qr/qf  a message to send: <from/><to/><cc/><bcc/><subj/><msg/> (Base64), attachments a1..aN (names of
 *              files uploaded over HTTP), aaf/aat/aai (an organizer item), aid (the message answered or
 *              forwarded), io (quote it), ra (its attachments left out). Answered <ack>id</ack>. A recipient
 *              that is a user of this server (his ID, ID@localhost, or one of his e-mail accounts) gets it in
 *              his inbox and a push; any other address is recorded as outside mail (Server.record).
 *  - pushmsg   <alert type="mail" id s st><f k="KEY">Base64</f>...</alert>, the keys of AlertHandle; sent at
 *              once to an online user, else at his next log-in, until the client's <ack><alert/></ack>.
 *              Type "usr" (a feed item) or "sys" (an operator's notice) for the messages of Feeds.java.
 *  - csu       status changes <item type act="read|unread|del|spam|save">id,id</item>.
 *  - cmr       type "body" (the next part of a long body, p = parts fetched so far), "txt" and "img"
 *              (attachment previews: text in parts, images whole), anything else has no preview.
 *  - car       a vCard or iCal attachment saved to the user's organizer (his PIM lists, see PimArea).
 *  - ccr/ccu   type "mail": the user's e-mail accounts, listed, added, changed and deleted.
 * Per user, table "mail": "seq" (last message number), "msgs" (id → message; "type" and "feed" for those of
 * Feeds.java), "waiting" (ids to push), "accounts" (Vector of account fields as the client sends them).
 */
package server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

public class MailArea implements Area {

    /** Domain of the server's own users' addresses (ID@localhost). */
    static final String DOMAIN = "localhost";
    /** Characters of a body sent in the push and in each "read more" part. */
    static final int BODY_PART = 1000;
    /** Characters of a text attachment in each preview part. */
    static final int TEXT_PART = 2000;
    /** Account fields in the order of the ccr item. */
    static final String[] ACCOUNT = {"an", "ea", "eu", "ep", "st", "ip", "is", "il", "ss", "sa", "sp", "su", "pw",
        "sl", "as", "ds", "sd"};

    public boolean handle(Session s, Element req) throws Exception {
        String n = req.name;
        if (n.equals("#login")) {
            login(s, req.child(0));
            return false;
        }
        if (n.equals("#online")) {
            pushWaiting(s);
            Feeds.deliver(s.server, s.user);
            return false;
        }
        if (n.equals("qc") || n.equals("qr") || n.equals("qf")) {
            send(s, req);
            return true;
        }
        if (n.equals("csu")) {
            status(s, req);
            return true;
        }
        if (n.equals("cmr")) {
            String type = req.attr("type", "");
            if (type.equals("body")) {
                readMore(s, req);
                return true;
            }
            if (type.equals("txt") || type.equals("img") || type.equals("slide")) {
                preview(s, req, type);
                return true;
            }
            return false;
        }
        if (n.equals("car")) {
            saveToOrganizer(s, req);
            return true;
        }
        if ((n.equals("ccr") || n.equals("ccu")) && "mail".equals(req.attr("type"))) {
            if (n.equals("ccr")) {
                listAccounts(s, req);
            } else {
                updateAccount(s, req);
            }
            return true;
        }
        if (n.equals("ack")) {
            Element alert = req.child("alert");
            if (alert == null || ",mail,usr,sys,".indexOf("," + alert.attr("type") + ",") < 0) {
                return false;
            }
            synchronized (s.server.users) {
                waiting(s.server, s.user).removeElement(alert.attr("id", ""));
                s.server.users.save();
            }
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ store

    static Hashtable mail(Server server, String user) {
        return server.users.table(user, "mail");
    }

    static Hashtable sub(Server server, String user, String name) {
        Hashtable mail = mail(server, user);
        Hashtable t = (Hashtable) mail.get(name);
        if (t == null) {
            t = new Hashtable();
            mail.put(name, t);
        }
        return t;
    }

    static Vector list(Server server, String user, String name) {
        Hashtable mail = mail(server, user);
        Vector v = (Vector) mail.get(name);
        if (v == null) {
            v = new Vector();
            mail.put(name, v);
        }
        return v;
    }

    static Hashtable messages(Server server, String user) {
        return sub(server, user, "msgs");
    }

    static Vector waiting(Server server, String user) {
        return list(server, user, "waiting");
    }

    static Vector accounts(Server server, String user) {
        return list(server, user, "accounts");
    }

    /** The messages a user has received and not deleted, by id (a copy; for tests and tools). */
    public static Hashtable inbox(Server server, String user) {
        synchronized (server.users) {
            return (Hashtable) messages(server, user).clone();
        }
    }

    /** The user's own address: his ID when it is an address, else ID@localhost. */
    static String ownAddress(String user) {
        return user.indexOf('@') > 0 ? user : user + "@" + DOMAIN;
    }

    /** The user of this server an address belongs to, or null for an outside address. */
    static String userOf(Server server, String address) {
        String a = address.trim().toLowerCase();
        if (a.length() == 0) {
            return null;
        }
        synchronized (server.users) {
            if (server.users.exists(a)) {
                return server.users.get(a, "name");
            }
            if (a.endsWith("@" + DOMAIN)) {
                String local = a.substring(0, a.length() - DOMAIN.length() - 1);
                return server.users.exists(local) ? server.users.get(local, "name") : null;
            }
            Enumeration e = server.users.userKeys();
            while (e.hasMoreElements()) {
                String u = (String) e.nextElement();
                Vector acc = accounts(server, u);
                for (int i = 0; i < acc.size(); i++) {
                    if (a.equalsIgnoreCase((String) ((Hashtable) acc.elementAt(i)).get("ea"))) {
                        return server.users.get(u, "name");
                    }
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ log-in

    /** The log-in reply carries the e-mail accounts and the provider list of the account editor. */
    private void login(Session s, Element reply) {
        StringBuffer accs = new StringBuffer();
        int n;
        synchronized (s.server.users) {
            Vector acc = accounts(s.server, s.user);
            n = acc.size();
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    accs.append(',');
                }
                accs.append((String) ((Hashtable) acc.elementAt(i)).get("ea"));
            }
        }
        reply.set("eqty", n).set("accs", accs.toString());
        // the provider's code is a number: the account editor reads it with getInt (-2 = none chosen)
        reply.set("esv", Server.b64("Mail on this server|1"));
    }

    private void pushWaiting(Session s) throws Exception {
        Vector alerts = new Vector();
        synchronized (s.server.users) {
            Vector w = waiting(s.server, s.user);
            Hashtable msgs = messages(s.server, s.user);
            for (int i = 0; i < w.size(); i++) {
                Hashtable m = (Hashtable) msgs.get(w.elementAt(i));
                if (m != null) {
                    alerts.addElement(alert(m));
                }
            }
        }
        if (alerts.size() > 0) {
            Element push = new Element("pushmsg");
            for (int i = 0; i < alerts.size(); i++) {
                push.add((Element) alerts.elementAt(i));
            }
            s.send(push);
        }
    }

    // ------------------------------------------------------------------ sending

    private void send(Session s, Element req) throws Exception {
        Server server = s.server;
        String from = text(req, "from");
        if (from.indexOf('@') < 0) {
            from = ownAddress(s.user);
        }
        Hashtable m = new Hashtable();
        m.put("from", from);
        m.put("fromName", s.user);
        m.put("to", recipientsText(text(req, "to")));
        m.put("cc", recipientsText(text(req, "cc")));
        m.put("subj", text(req, "subj"));
        m.put("pf", req.attr("pf", ""));
        m.put("date", String.valueOf(System.currentTimeMillis()));
        String body = text(req, "msg");
        Vector atts = new Vector();
        String aid = req.attr("aid", "");
        synchronized (server.users) {
            Hashtable original = aid.length() == 0 ? null : (Hashtable) messages(server, s.user).get(aid);
            if (original != null) {
                if ("1".equals(req.attr("io"))) {
                    body = body + "\n\n" + quote(original);
                }
                if (req.name.equals("qf")) {
                    Vector old = (Vector) original.get("atts");
                    String ra = "," + req.attr("ra", "") + ",";
                    for (int i = 0; old != null && i < old.size(); i++) {
                        if (ra.indexOf("," + i + ",") < 0) {
                            atts.addElement(old.elementAt(i));
                        }
                    }
                }
            }
            for (int i = 1; req.attr("a" + i) != null; i++) {
                String name = Server.unb64(req.attr("a" + i));
                byte[] data = server.attachment(s.user, name);
                if (data != null) {
                    atts.addElement(attachment(name, data));
                    server.users.table(s.user, "attachments").remove(name);
                }
            }
            if (req.attr("aaf") != null) {
                atts.addElement(organizerItem(server, s.user, Server.unb64(req.attr("aaf")), req.attr("aat", ""),
                        req.attr("aai", "")));
            }
            server.users.save();
        }
        m.put("body", body);
        m.put("atts", atts);

        Vector all = new Vector();
        addresses(text(req, "to"), all);
        addresses(text(req, "cc"), all);
        addresses(text(req, "bcc"), all);
        Vector outside = new Vector();
        Vector delivered = new Vector();
        for (int i = 0; i < all.size(); i++) {
            String address = (String) all.elementAt(i);
            String user = userOf(server, address);
            if (user == null) {
                outside.addElement(address);
            } else if (delivered.indexOf(UserStore.key(user)) < 0) {
                delivered.addElement(UserStore.key(user));
                deliver(server, user, address, m);
            }
        }
        if (outside.size() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("From: ").append(from).append("\nTo: ");
            for (int i = 0; i < outside.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(outside.elementAt(i));
            }
            sb.append("\nSubject: ").append(m.get("subj")).append("\nAttachments: ").append(atts.size())
                    .append("\n\n").append(body);
            server.record(s.user, "mail", sb.toString());
        }
        s.send(new Element("ack").text(req.attr("id", "")));
    }

    /** Stores a copy of the message in the user's inbox and pushes it to him if he is online. */
    static void deliver(Server server, String user, String address, Hashtable message) throws Exception {
        Hashtable m = (Hashtable) message.clone();
        Element alert;
        synchronized (server.users) {
            Hashtable mail = mail(server, user);
            int seq = Integer.parseInt((String) (mail.get("seq") == null ? "0" : mail.get("seq"))) + 1;
            mail.put("seq", String.valueOf(seq));
            String id = "m" + seq;
            m.put("id", id);
            m.put("account", address);
            m.put("read", "0");
            messages(server, user).put(id, m);
            waiting(server, user).addElement(id);
            server.users.save();
            alert = alert(m);
        }
        server.push(user, new Element("pushmsg").add(alert));
    }

    /** The push of one message: its header, the first part of its body and its attachment list. */
    static Element alert(Hashtable m) {
        String body = (String) m.get("body");
        String first = body.length() > BODY_PART ? body.substring(0, BODY_PART) : body;
        long date = Long.parseLong((String) m.get("date"));
        String type = m.get("type") == null ? "mail" : (String) m.get("type");
        Element a = new Element("alert").set("type", type).set("id", (String) m.get("id")).set("s", "0")
                .set("st", "0");
        field(a, 101, (String) m.get("id"));
        field(a, 102, type);
        field(a, 1000, (String) m.get("fromName"));
        field(a, 1001, (String) m.get("from"));
        field(a, 1002, (String) m.get("subj"));
        field(a, 1003, first);
        field(a, 106, body.length() > BODY_PART ? "1" : "0");
        field(a, 107, (String) m.get("pf"));
        field(a, 108, format("dd/MM/yyyy HH:mm", date));
        field(a, 1004, format("dd/MM/yyyy", date));
        field(a, 1006, format("hh:mm a", date));
        field(a, 1100, (String) m.get("to"));
        field(a, 1101, (String) m.get("cc"));
        field(a, 1152, (String) m.get("account"));
        field(a, 1153, attachmentList((Vector) m.get("atts"), date));
        field(a, 1150, links(first));
        if (m.get("feed") != null) {
            // an item of Feeds.java: its source as the feed's name (2002) and category (2000/2001)
            field(a, 2000, (String) m.get("from"));
            field(a, 2001, (String) m.get("feed"));
            field(a, 2002, (String) m.get("from"));
        }
        return a;
    }

    private static void field(Element alert, int key, String value) {
        alert.add(new Element("f").set("k", key).text(Server.b64(value == null ? "" : value)));
    }

    /** key 1153: Base64(name)|mime|size in KB|date|preview kind, tab-separated; "0" for none. */
    static String attachmentList(Vector atts, long date) {
        if (atts == null || atts.size() == 0) {
            return "0";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < atts.size(); i++) {
            Hashtable a = (Hashtable) atts.elementAt(i);
            String mime = (String) a.get("mime");
            byte[] data = (byte[]) a.get("data");
            // 1: a text or image preview, 5: a card the client can save to the organizer, 0: none
            int kind = mime.equals("text/x-vcard") || mime.equals("text/calendar") ? 5
                    : mime.startsWith("text/") || mime.startsWith("image/") ? 1 : 0;
            sb.append(i > 0 ? "\t" : "").append(Server.b64((String) a.get("name"))).append('|').append(mime)
                    .append('|').append((data.length + 1023) / 1024).append('|')
                    .append(format("dd/MM/yyyy", date)).append('|').append(kind);
        }
        return sb.toString();
    }

    /** key 1150: the links of the text, "start,end,URL|mobile|email,target", tab-separated. */
    static String links(String text) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || (i > 0 && !Character.isWhitespace(text.charAt(i - 1))
                    && text.charAt(i - 1) != '(' && text.charAt(i - 1) != '<')) {
                i++;
                continue;
            }
            int end = i;
            while (end < n && !Character.isWhitespace(text.charAt(end)) && "<>()\"',;".indexOf(text.charAt(end)) < 0) {
                end++;
            }
            while (end > i && ".:!?".indexOf(text.charAt(end - 1)) >= 0) {
                end--;
            }
            String word = text.substring(i, end);
            String type = null;
            String target = word;
            if (word.startsWith("http://") || word.startsWith("https://")) {
                type = "URL";
            } else if (word.startsWith("www.") && word.length() > 4) {
                type = "URL";
                target = "http://" + word;
            } else if (word.indexOf('@') > 0 && word.indexOf('.', word.indexOf('@')) > word.indexOf('@') + 1) {
                type = "email";
            } else if (word.length() >= 7 && isNumber(word)) {
                type = "mobile";
            }
            if (type != null) {
                sb.append(sb.length() > 0 ? "\t" : "").append(i).append(',').append(end).append(',').append(type)
                        .append(',').append(target);
            }
            i = Math.max(end, i + 1);
        }
        return sb.toString();
    }

    private static boolean isNumber(String word) {
        int digits = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isDigit(c)) {
                digits++;
            } else if (!(c == '+' && i == 0) && c != '-') {
                return false;
            }
        }
        return digits >= 7;
    }

    private static String quote(Hashtable original) {
        long date = Long.parseLong((String) original.get("date"));
        return "-----Original Message-----\nFrom: " + original.get("from") + "\nDate: "
                + format("dd/MM/yyyy hh:mm a", date) + "\nTo: " + original.get("to") + "\nSubject: "
                + original.get("subj") + "\n\n" + original.get("body");
    }

    /** The addresses of a list "Name" <a@b>, c@d (names and quotes dropped). */
    static void addresses(String list, Vector out) {
        Vector parts = split(list);
        for (int i = 0; i < parts.size(); i++) {
            String p = ((String) parts.elementAt(i)).trim();
            int lt = p.lastIndexOf('<');
            int gt = p.lastIndexOf('>');
            if (lt >= 0 && gt > lt) {
                p = p.substring(lt + 1, gt).trim();
            }
            if (p.length() > 0 && out.indexOf(p) < 0) {
                out.addElement(p);
            }
        }
    }

    /** The list as shown to the recipient: the entries without the empty ones. */
    static String recipientsText(String list) {
        Vector parts = split(list);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            String p = ((String) parts.elementAt(i)).trim();
            if (p.length() > 0) {
                sb.append(sb.length() > 0 ? ", " : "").append(p);
            }
        }
        return sb.toString();
    }

    /** Splits at commas outside double quotes. */
    private static Vector split(String list) {
        Vector v = new Vector();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if ((c == ',' || c == ';') && !quoted) {
                v.addElement(list.substring(start, i));
                start = i + 1;
            }
        }
        v.addElement(list.substring(start));
        return v;
    }

    static Hashtable attachment(String name, byte[] data) {
        Hashtable a = new Hashtable();
        a.put("name", name);
        a.put("mime", mimeOf(name));
        a.put("data", data);
        return a;
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase();
        String ext = n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1);
        String[][] types = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
            {"txt", "text/plain"}, {"csv", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"},
            {"vcf", "text/x-vcard"}, {"ics", "text/calendar"}, {"pdf", "application/pdf"},
            {"doc", "application/msword"}, {"zip", "application/x-zip-compressed"}};
        for (int i = 0; i < types.length; i++) {
            if (types[i][0].equals(ext)) {
                return types[i][1];
            }
        }
        return "application/octet-stream";
    }

    /** An organizer item the client attached by its id (aai): a vCard or an iCal file from the user's PIM lists. */
    private static Hashtable organizerItem(Server server, String user, String name, String kind, String uid) {
        boolean contact = "contact".equals(kind);
        Hashtable pim = server.users.table(user, "pim");
        Hashtable items = (Hashtable) pim.get("items." + (contact ? 0 : 1));
        Hashtable item = items == null ? null : (Hashtable) items.get(uid);
        Hashtable f = item == null || item.get("f") == null ? new Hashtable() : (Hashtable) item.get("f");
        StringBuffer sb = new StringBuffer();
        if (contact) {
            sb.append("BEGIN:VCARD\r\nVERSION:2.1\r\n");
            String first = pimText(f, "nm");
            String last = pimText(f, "lm");
            if (first.length() == 0 && last.length() == 0) {
                first = name.endsWith(".vcf") ? name.substring(0, name.length() - 4) : name;
            }
            sb.append("N:").append(last).append(';').append(first).append("\r\n");
            sb.append("FN:").append((first + " " + last).trim()).append("\r\n");
            line(sb, "ORG", pimText(f, "cm"));
            line(sb, "TITLE", pimText(f, "jt"));
            line(sb, "EMAIL;INTERNET", pimText(f, "ea"));
            line(sb, "TEL;CELL", pimText(f, "mn"));
            line(sb, "TEL;HOME", pimText(f, "hn"));
            line(sb, "TEL;WORK", pimText(f, "on"));
            line(sb, "NOTE", pimText(f, "nt"));
            sb.append("END:VCARD\r\n");
            if (!name.toLowerCase().endsWith(".vcf")) {
                name = name + ".vcf";
            }
        } else {
            sb.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n");
            String title = pimText(f, "sj");
            if (title.length() == 0) {
                title = name.endsWith(".ics") ? name.substring(0, name.length() - 4) : name;
            }
            sb.append("SUMMARY:").append(title).append("\r\n");
            line(sb, "LOCATION", pimText(f, "lo"));
            line(sb, "DTSTART", icalTime((String) f.get("sd")));
            line(sb, "DTEND", icalTime((String) f.get("ed")));
            line(sb, "DESCRIPTION", pimText(f, "nt"));
            sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
            if (!name.toLowerCase().endsWith(".ics")) {
                name = name + ".ics";
            }
        }
        try {
            return attachment(name, sb.toString().getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String pimText(Hashtable f, String key) {
        String v = (String) f.get(key);
        String t = v == null || v.length() == 0 ? "" : Server.unb64(v);
        return t == null ? "" : t.replace('\r', ' ').replace('\n', ' ');
    }

    private static void line(StringBuffer sb, String name, String value) {
        if (value != null && value.length() > 0) {
            sb.append(name).append(':').append(value).append("\r\n");
        }
    }

    private static String icalTime(String seconds) {
        if (seconds == null || seconds.length() == 0 || seconds.equals("0")) {
            return "";
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(Long.parseLong(seconds) * 1000L));
    }

    // ------------------------------------------------------------------ status, read more, previews

    private void status(Session s, Element req) throws Exception {
        Element reply = new Element("csu").set("id", req.attr("id", ""));
        Vector items = req.children("item");
        synchronized (s.server.users) {
            Hashtable msgs = messages(s.server, s.user);
            Vector w = waiting(s.server, s.user);
            for (int i = 0; i < items.size(); i++) {
                Element item = (Element) items.elementAt(i);
                String act = item.attr("act", "");
                Vector ids = new Vector();
                addresses(item.text, ids);
                for (int k = 0; k < ids.size(); k++) {
                    String id = (String) ids.elementAt(k);
                    Hashtable m = (Hashtable) msgs.get(id);
                    if (m == null) {
                        continue;
                    }
                    if (act.equals("read") || act.equals("unread")) {
                        m.put("read", act.equals("read") ? "1" : "0");
                    } else if (act.equals("del") || act.equals("spam")) {
                        msgs.remove(id);
                        w.removeElement(id);
                        if (act.equals("spam")) {
                            list(s.server, s.user, "spam").addElement(m.get("from"));
                        }
                    } else if (act.equals("save")) {
                        m.put("saved", "1");
                    }
                }
                reply.add(new Element("item").set("rc", "0").text("OK"));
            }
            s.server.users.save();
        }
        s.send(reply);
    }

    private static Hashtable message(Session s, String aid) {
        synchronized (s.server.users) {
            return aid == null ? null : (Hashtable) messages(s.server, s.user).get(aid);
        }
    }

    /** The next part of a long body: p parts after the one of the push. */
    private void readMore(Session s, Element req) throws Exception {
        Element reply = new Element("cmr").set("id", req.attr("id", ""));
        Hashtable m = message(s, req.attr("aid"));
        if (m == null) {
            s.send(reply.set("rc", "2").set("rm", Server.b64("The message is no longer on the server")));
            return;
        }
        String body = (String) m.get("body");
        int part = parseInt(req.attr("p"), 0) + 1;
        int start = Math.min(body.length(), part * BODY_PART);
        int end = Math.min(body.length(), start + BODY_PART);
        boolean more = end < body.length();
        reply.set("rc", more ? "1" : "0").set("np", part + 1).set("lp", more ? "0" : "1");
        s.send(reply.text(Server.b64(body.substring(start, end))));
    }

    /** An attachment preview: a text in parts (p = the part), an image whole. */
    private void preview(Session s, Element req, String type) throws Exception {
        Element reply = new Element("cmr").set("id", req.attr("id", ""));
        Hashtable m = message(s, req.attr("aid"));
        Vector atts = m == null ? null : (Vector) m.get("atts");
        int idx = parseInt(req.attr("idx"), -1);
        if (atts == null || idx < 0 || idx >= atts.size()) {
            s.send(reply.set("rc", "2").set("rm", Server.b64("The attachment is no longer on the server")));
            return;
        }
        Hashtable a = (Hashtable) atts.elementAt(idx);
        String mime = (String) a.get("mime");
        byte[] data = (byte[]) a.get("data");
        if (type.equals("img") && mime.startsWith("image/")) {
            s.send(reply.set("rc", "0").set("np", 0).set("lp", 1).text(Server.base64Encode(data)));
        } else if (type.equals("txt") && mime.startsWith("text/")) {
            String text = new String(data, "UTF-8");
            int part = Math.max(0, parseInt(req.attr("p"), 0));
            int start = Math.min(text.length(), part * TEXT_PART);
            int end = Math.min(text.length(), start + TEXT_PART);
            boolean more = end < text.length();
            reply.set("rc", more ? "1" : "0").set("np", part + 1).set("lp", more ? 0 : 1);
            s.send(reply.text(Server.b64(text.substring(start, end))));
        } else {
            s.send(reply.set("rc", "2").set("rm", Server.b64("No preview for " + a.get("name"))));
        }
    }

    /** A vCard or iCal attachment becomes a contact or an event of the user's organizer. */
    private void saveToOrganizer(Session s, Element req) throws Exception {
        Element reply = new Element("car").set("id", req.attr("id", "")).set("aid", req.attr("aid", ""));
        Hashtable m = message(s, req.attr("aid"));
        Vector atts = m == null ? null : (Vector) m.get("atts");
        int idx = parseInt(req.attr("idx"), -1);
        Hashtable a = atts == null || idx < 0 || idx >= atts.size() ? null : (Hashtable) atts.elementAt(idx);
        String mime = a == null ? "" : (String) a.get("mime");
        int type = mime.equals("text/x-vcard") ? 0 : mime.equals("text/calendar") ? 1 : -1;
        if (type < 0) {
            s.send(reply.set("rc", "1").set("rm", Server.b64("This attachment cannot be saved to the organizer")));
            return;
        }
        Hashtable card = parseCard(new String((byte[]) a.get("data"), "UTF-8"));
        Hashtable f = new Hashtable();
        for (int k = 0; k < PimArea.FIELDS[type].length; k++) {
            f.put(PimArea.FIELDS[type][k], "");
        }
        if (type == 0) {
            String[] n = split((String) card.get("N"), ';');
            String first = n.length > 1 ? n[1] : "";
            String last = n[0];
            if (first.length() == 0 && last.length() == 0) {
                first = str(card.get("FN"));
            }
            put64(f, "nm", first);
            put64(f, "lm", last);
            put64(f, "cm", str(card.get("ORG")).replace(';', ' ').trim());
            put64(f, "jt", str(card.get("TITLE")));
            put64(f, "ea", str(card.get("EMAIL")));
            put64(f, "mn", str(card.get("TEL;CELL")));
            put64(f, "hn", str(card.get("TEL;HOME")));
            put64(f, "on", str(card.get("TEL;WORK")));
            put64(f, "nt", str(card.get("NOTE")));
            if (str(card.get("TEL;CELL")).length() == 0) {
                put64(f, "mn", str(card.get("TEL")));
            }
        } else {
            put64(f, "sj", str(card.get("SUMMARY")));
            put64(f, "lo", str(card.get("LOCATION")));
            put64(f, "nt", str(card.get("DESCRIPTION")));
            f.put("sd", seconds(str(card.get("DTSTART"))));
            f.put("ed", seconds(str(card.get("DTEND"))));
        }
        synchronized (s.server.users) {
            Hashtable pim = s.server.users.table(s.user, "pim");
            Hashtable items = (Hashtable) pim.get("items." + type);
            if (items == null) {
                items = new Hashtable();
                pim.put("items." + type, items);
            }
            Object seq = pim.get("seq." + type);
            long next = (seq == null ? 0 : Long.parseLong((String) seq)) + 1;
            pim.put("seq." + type, String.valueOf(next));
            String sync = PimArea.syncId(next);
            Hashtable item = new Hashtable();
            String id = UUID.randomUUID().toString();
            item.put("id", id);
            item.put("created", sync);
            item.put("sync", sync);
            item.put("tag", "C");
            item.put("f", f);
            items.put(id, item);
            s.server.users.save();
        }
        s.send(reply.set("rc", "0").set("rm", Server.b64("Saved")));
        // every device of the user fetches the new item
        s.server.push(s.user, new Element("ssu").add(new Element("item").set("type", PimArea.TYPES[type])));
    }

    /** The properties of a vCard or iCal text by name (with its type parameters, e.g. "TEL;CELL"). */
    static Hashtable parseCard(String text) {
        Hashtable h = new Hashtable();
        String[] lines = text.replace("\r\n ", "").replace("\n ", "").split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c <= 0) {
                continue;
            }
            String name = lines[i].substring(0, c).toUpperCase();
            String value = lines[i].substring(c + 1).trim();
            if (name.startsWith("EMAIL")) {
                name = "EMAIL";
            } else if (name.startsWith("TEL")) {
                name = name.indexOf("CELL") > 0 ? "TEL;CELL" : name.indexOf("HOME") > 0 ? "TEL;HOME"
                        : name.indexOf("WORK") > 0 ? "TEL;WORK" : "TEL";
            } else if (name.indexOf(';') > 0) {
                name = name.substring(0, name.indexOf(';'));
            }
            if (!h.containsKey(name)) {
                h.put(name, value);
            }
        }
        return h;
    }

    private static String[] split(String s, char c) {
        if (s == null) {
            return new String[] {""};
        }
        Vector v = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == c) {
                v.addElement(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    private static String str(Object o) {
        return o == null ? "" : (String) o;
    }

    private static void put64(Hashtable f, String key, String value) {
        f.put(key, value.length() == 0 ? "" : Server.b64(value));
    }

    /** Seconds since 1970 of an iCal time (yyyyMMdd, yyyyMMddTHHmmss, with Z for UTC); "0" when unreadable. */
    static String seconds(String t) {
        try {
            SimpleDateFormat f;
            String v = t;
            if (v.length() == 8) {
                f = new SimpleDateFormat("yyyyMMdd");
            } else {
                f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                if (v.endsWith("Z")) {
                    f.setTimeZone(TimeZone.getTimeZone("UTC"));
                    v = v.substring(0, v.length() - 1);
                }
            }
            return String.valueOf(f.parse(v).getTime() / 1000L);
        } catch (Exception e) {
            return "0";
        }
    }

    // ------------------------------------------------------------------ e-mail accounts

    private void listAccounts(Session s, Element req) throws Exception {
        Element reply = new Element("ccr").set("id", req.attr("id", ""));
        synchronized (s.server.users) {
            Vector acc = accounts(s.server, s.user);
            reply.set("qty", acc.size());
            for (int i = 0; i < acc.size(); i++) {
                Hashtable a = (Hashtable) acc.elementAt(i);
                String st = str(a.get("st"));
                boolean manual = st.equals("pop") || st.equals("imap") || st.equals("exchange");
                Element item = new Element("item");
                for (int k = 0; k < ACCOUNT.length; k++) {
                    String key = ACCOUNT[k];
                    boolean serverPart = k >= 5 && k <= 13;
                    if (serverPart && !manual) {
                        continue;
                    }
                    String v = key.equals("ep") || key.equals("pw") ? "" : str(a.get(key));
                    if (key.equals("an") || key.equals("is") || key.equals("ss")) {
                        v = v.length() == 0 ? "" : Server.b64(v);
                    }
                    item.add(key, v);
                }
                reply.add(item);
            }
        }
        s.send(reply);
    }

    private void updateAccount(Session s, Element req) throws Exception {
        Element reply = new Element("ccu").set("id", req.attr("id", ""));
        String act = req.attr("act", "Add");
        String info = req.attr("info", "");
        Hashtable in = new Hashtable();
        for (int k = 0; k < ACCOUNT.length; k++) {
            String v = req.childText(ACCOUNT[k]);
            if (ACCOUNT[k].equals("an") && v != null && v.length() > 0) {
                v = Server.unb64(v);
            }
            in.put(ACCOUNT[k], v == null ? "" : v.trim());
        }
        String ea = (String) in.get("ea");
        String rc = "0";
        String rm = "Done";
        synchronized (s.server.users) {
            Vector acc = accounts(s.server, s.user);
            int at = indexOf(acc, info.length() > 0 ? info : ea);
            if (act.equals("Del")) {
                if (at >= 0) {
                    acc.removeElementAt(at);
                }
            } else if (ea.indexOf('@') <= 0) {
                rc = "1";
                rm = "Please give a valid email address";
            } else if (act.equals("Add") && indexOf(acc, ea) >= 0) {
                rc = "1";
                rm = "This email account already exists";
            } else {
                if (at >= 0) {
                    Hashtable old = (Hashtable) acc.elementAt(at);
                    // a password the user did not edit (pc="0") stays as it was
                    if (!"1".equals(child(req, "ep").attr("pc", "0"))) {
                        in.put("ep", str(old.get("ep")));
                    }
                    if (!"1".equals(child(req, "pw").attr("pc", "0"))) {
                        in.put("pw", str(old.get("pw")));
                    }
                    acc.setElementAt(in, at);
                } else {
                    acc.addElement(in);
                }
            }
            s.server.users.save();
        }
        s.send(reply.set("rc", rc).set("rm", Server.b64(rm)));
    }

    private static int indexOf(Vector acc, String ea) {
        for (int i = 0; i < acc.size(); i++) {
            if (ea.equalsIgnoreCase(str(((Hashtable) acc.elementAt(i)).get("ea")))) {
                return i;
            }
        }
        return -1;
    }

    private static Element child(Element e, String name) {
        Element c = e.child(name);
        return c == null ? new Element(name) : c;
    }

    // ------------------------------------------------------------------ helpers

    /** The Base64 text of a child element, decoded; "" when absent. */
    private static String text(Element req, String name) {
        String v = req.childText(name);
        if (v == null || v.trim().length() == 0) {
            return "";
        }
        String t = Server.unb64(v);
        return t == null ? "" : t;
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
