/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * ImArea: the IM requests of the client (see Area.java for the API), written from the client's IM code
 * (ImClient, ImResponseHandler).
 *  - cicr  the user's IM service accounts, one <item> per account: acc, type, as (ar), nick, stat, msg.
 *  - cicu  add, edit or delete (act add|edit|del) one account. Deleting drops that service's contacts.
 *  - cisu  set the status of accounts (act 1, one <item> per account) or the global custom status (act 3,
 *          the own service). Answered, then confirmed by one sisu push per account; signing in to the own
 *          service marks the contacts that are online changed in his roster and announces it (sirq).
 *  - cisr  status resync: answered, then one sisu per account carrying the request's id.
 *  - cirq  the roster since the client's syncid: siru with one <item> per changed contact (act 1 add or
 *          update with its group, act 4 delete). Changes are announced by a sirq push.
 *  - cirr  contact operations: 1 add (a friend request to the other user), 2 remove, 3 accept, 4 reject,
 *          5 ignore a request. Requests reach the other user as sirr pushes, now or at his next log-in.
 *  - cims  a chat message or buzz (act 3), passed to the other user as a sims push, now or at his log-in.
 *  - cmr   type "imp": a contact's avatar picture (64x64 PNG); hid "0" when the client has it already.
 *  - sisu, siru, sirq, sirr, sims from the client are its acknowledgements of the pushes.
 * Service type 0 is the server's own IM network: its account is the user himself, its contacts are the
 * server's users, and chat, presence and friend requests pass between them for real. A contact's presence
 * shows only when both have each other in their rosters. Types 1..9 are outside IM networks, which are not
 * reached: their sign-ins, requests and messages are recorded (Server.record) and their contacts stay
 * offline.
 * Per user, table "im": seq (the roster's change counter), accounts (type -> Hashtable acc, pwd, as, ar,
 * nick, msg, stat), roster ("type|cid" -> Hashtable type, cid, nick, grp, sync, del), requests (Vector of
 * pending friend requests: Hashtables from, type, nick, grp, msg), inbox (Vector of chat messages waiting
 * for the log-in: Hashtables from, type, act, text).
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ImArea implements Area {

    /** Service type of the server's own IM network. */
    static final int OWN = 0;
    /** Number of service types the client knows (0..9). */
    static final int TYPES = 10;

    private static int pushCounter;

    public boolean handle(Session s, Element req) throws Exception {
        String n = req.name;
        if (n.equals("#login")) {
            login(s, req.child(0));
            return false;
        }
        if (n.equals("#online")) {
            online(s);
            return false;
        }
        if (n.equals("#offline")) {
            offline(s);
            return false;
        }
        if (n.equals("cicr")) {
            accountList(s, req);
        } else if (n.equals("cicu")) {
            accountUpdate(s, req);
        } else if (n.equals("cisu")) {
            status(s, req);
        } else if (n.equals("cisr")) {
            statusResync(s, req);
        } else if (n.equals("cirq")) {
            roster(s, req);
        } else if (n.equals("cirr")) {
            contact(s, req);
        } else if (n.equals("cims")) {
            chat(s, req);
        } else if (n.equals("cmr") && "imp".equals(req.attr("type"))) {
            avatar(s, req);
        } else if (n.equals("sisu") || n.equals("siru") || n.equals("sirq") || n.equals("sirr") || n.equals("sims")) {
            // the client's acknowledgement of a push
        } else {
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ log-in

    /** The log-in reply carries the roster's syncid (ilu) and the digest of the user's accounts (im). */
    private void login(Session s, Element reply) {
        UserStore users = s.server.users;
        StringBuffer digest = new StringBuffer();
        String sync;
        synchronized (users) {
            Hashtable im = users.table(s.user, "im");
            Hashtable own = account(im, OWN, true);
            if (own.get("acc") == null) {
                own.put("acc", s.user);
                own.put("nick", s.user);
                own.put("as", "1");
                own.put("ar", "1");
                own.put("msg", "");
                users.save();
            }
            Hashtable accounts = table(im, "accounts");
            for (int t = 1; t < TYPES; t++) {
                Hashtable a = (Hashtable) accounts.get(String.valueOf(t));
                if (a != null) {
                    digest.append(t).append('|').append(a.get("acc")).append('\t');
                }
            }
            sync = syncid(im);
        }
        reply.set("ilu", sync);
        reply.set("im", Server.b64(digest.toString()));
    }

    /** A new session: its services start signed out; waiting friend requests and messages are pushed. */
    private void online(Session s) throws Exception {
        UserStore users = s.server.users;
        Vector pushes = new Vector();
        synchronized (users) {
            Hashtable im = users.table(s.user, "im");
            signOut(im);
            Vector requests = list(im, "requests");
            for (int i = 0; i < requests.size(); i++) {
                pushes.addElement(requestPush(s.server, (Hashtable) requests.elementAt(i)));
            }
            Vector inbox = list(im, "inbox");
            for (int i = 0; i < inbox.size(); i++) {
                Hashtable m = (Hashtable) inbox.elementAt(i);
                pushes.addElement(chatPush(s.server, (String) m.get("from"), (String) m.get("type"),
                        (String) m.get("act"), (String) m.get("text")));
            }
            inbox.removeAllElements();
            users.save();
        }
        for (int i = 0; i < pushes.size(); i++) {
            s.send((Element) pushes.elementAt(i));
        }
    }

    /** The last session of a user ended: his services go offline and his contacts see it. */
    private void offline(Session s) {
        if (s.server.sessionsOf(s.user).size() > 0) {
            return;
        }
        synchronized (s.server.users) {
            signOut(s.server.users.table(s.user, "im"));
        }
        presenceChanged(s.server, s.user);
    }

    private static void signOut(Hashtable im) {
        Hashtable accounts = table(im, "accounts");
        for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
            ((Hashtable) e.nextElement()).put("stat", "0");
        }
    }

    // ------------------------------------------------------------------ accounts

    /** cicr: the account list. */
    private void accountList(Session s, Element req) throws Exception {
        Element r = new Element("cicr").set("id", req.attr("id"));
        int count = 0;
        synchronized (s.server.users) {
            Hashtable im = s.server.users.table(s.user, "im");
            for (int t = 0; t < TYPES; t++) {
                Hashtable a = account(im, t, false);
                if (a == null) {
                    continue;
                }
                r.add(new Element("item").add("acc", Server.b64(str(a, "acc"))).add("type", String.valueOf(t))
                        .add(new Element("as").set("ar", str(a, "ar")).text(str(a, "as")))
                        .add("nick", Server.b64(str(a, "nick"))).add("stat", stat(a))
                        .add("msg", Server.b64(str(a, "msg"))));
                count++;
            }
        }
        r.set("ct", count);
        s.send(r);
    }

    /** cicu: adds, edits or deletes an account. */
    private void accountUpdate(Session s, Element req) throws Exception {
        String act = req.attr("act", "");
        int type = number(req.childText("type"), -1);
        String acc = text(req, "acc");
        Vector notify = new Vector();
        if (type >= 0 && type < TYPES) {
            synchronized (s.server.users) {
                Hashtable im = s.server.users.table(s.user, "im");
                if (act.equals("del")) {
                    if (type != OWN) {
                        table(im, "accounts").remove(String.valueOf(type));
                        Hashtable roster = table(im, "roster");
                        for (Enumeration e = roster.elements(); e.hasMoreElements();) {
                            Hashtable c = (Hashtable) e.nextElement();
                            if (number((String) c.get("type"), -1) == type && !deleted(c)) {
                                c.put("del", "1");
                                touch(im, c);
                            }
                        }
                        notify.addElement(s.user);
                    }
                } else {
                    Hashtable a = account(im, type, true);
                    a.put("acc", type == OWN ? s.user : acc);
                    a.put("pwd", text(req, "pwd"));
                    Element as = req.child("as");
                    a.put("as", as == null ? "1" : as.text);
                    a.put("ar", as == null ? "1" : as.attr("ar", "1"));
                    a.put("nick", text(req, "nick"));
                    a.put("msg", text(req, "msg"));
                    if (a.get("stat") == null) {
                        a.put("stat", "0");
                    }
                }
                s.server.users.save();
            }
            if (type != OWN) {
                s.server.record(s.user, "im", "service " + type + " account " + act + ": " + acc);
            }
        }
        s.send(answer(req));
        announce(s.server, notify);
    }

    // ------------------------------------------------------------------ status

    /** cisu: sets the status of the listed accounts (act 1) or the global custom status (act 3). */
    private void status(Session s, Element req) throws Exception {
        Vector items = req.children("item");
        Vector confirm = new Vector();
        Vector notify = new Vector();
        boolean own = false;
        synchronized (s.server.users) {
            Hashtable im = s.server.users.table(s.user, "im");
            for (int i = 0; i < items.size(); i++) {
                Element it = (Element) items.elementAt(i);
                int type = "3".equals(req.attr("act")) ? OWN : number(it.attr("type"), -1);
                Hashtable a = type >= 0 && type < TYPES ? account(im, type, false) : null;
                if (a == null) {
                    continue;
                }
                String was = stat(a);
                a.put("stat", String.valueOf(number(it.attr("stat"), 1)));
                String msg = Server.unb64(it.attr("msg", ""));
                a.put("msg", msg == null ? "" : msg);
                confirm.addElement(Integer.valueOf(type));
                if (type == OWN) {
                    own = true;
                    if (was.equals("0") && !stat(a).equals("0")) {
                        touchOnline(s.server, im);
                        notify.addElement(s.user);
                    }
                } else {
                    s.server.record(s.user, "im", "service " + type + " status " + a.get("stat"));
                }
            }
            s.server.users.save();
        }
        s.send(answer(req));
        for (int i = 0; i < confirm.size(); i++) {
            s.send(statusPush(s, pushId(), ((Integer) confirm.elementAt(i)).intValue()));
        }
        announce(s.server, notify);
        if (own) {
            presenceChanged(s.server, s.user);
        }
    }

    /** cisr: answered, then the status of every account under the request's id. */
    private void statusResync(Session s, Element req) throws Exception {
        s.send(answer(req));
        for (int t = 0; t < TYPES; t++) {
            Element e = statusPush(s, req.attr("id"), t);
            if (e != null) {
                s.send(e);
            }
        }
    }

    /** One sisu for the account of that type, or null when there is none. */
    private Element statusPush(Session s, String id, int type) {
        synchronized (s.server.users) {
            Hashtable a = account(s.server.users.table(s.user, "im"), type, false);
            if (a == null) {
                return null;
            }
            return new Element("sisu").set("id", id).set("ct", 1).add(new Element("item")
                    .set("acc", Server.b64(str(a, "acc"))).set("type", type).set("stat", stat(a))
                    .set("msg", Server.b64(str(a, "msg"))));
        }
    }

    // ------------------------------------------------------------------ roster

    /** cirq: the contacts changed since the client's syncid (all of them on a first or full fetch). */
    private void roster(Session s, Element req) throws Exception {
        String since = req.attr("syncid", "");
        boolean full = since.length() == 0 || "1".equals(req.attr("act"));
        Element r = new Element("siru").set("id", req.attr("id"));
        int count = 0;
        String sync;
        synchronized (s.server.users) {
            Hashtable im = s.server.users.table(s.user, "im");
            Hashtable roster = table(im, "roster");
            for (Enumeration e = roster.elements(); e.hasMoreElements();) {
                Hashtable c = (Hashtable) e.nextElement();
                boolean changed = str(c, "sync").compareTo(since) > 0;
                if (deleted(c) ? since.length() > 0 && (full || changed) : full || changed) {
                    r.add(rosterItem(s.server, s.user, c));
                    count++;
                }
            }
            sync = syncid(im);
        }
        r.set("ct", count).set("mr", "0").set("act", req.attr("act", "1")).set("syncid", sync);
        s.send(r);
    }

    /** One siru item: the contact as the owner sees it. */
    private static Element rosterItem(Server server, String owner, Hashtable c) {
        String cid = str(c, "cid");
        Element it = new Element("item");
        if (deleted(c)) {
            return it.set("act", "4").set("type", str(c, "type")).set("cid", Server.b64(cid));
        }
        String stat = "0";
        String msg = "";
        String nick = str(c, "nick");
        if (number(str(c, "type"), -1) == OWN) {
            Hashtable a = account(server.users.table(cid, "im"), OWN, false);
            if (a != null) {
                if (nick.length() == 0) {
                    nick = str(a, "nick");
                }
                if (mutual(server, owner, cid) && server.sessionsOf(cid).size() > 0) {
                    stat = stat(a);
                    msg = stat.equals("0") ? "" : str(a, "msg");
                }
            }
        }
        return it.set("act", "1").set("type", str(c, "type")).set("cid", Server.b64(cid)).set("stat", stat)
                .set("nick", Server.b64(nick)).set("grp", Server.b64(str(c, "grp"))).set("msg", Server.b64(msg));
    }

    /** Marks changed the own-network contacts in a roster that have a session now. */
    private static void touchOnline(Server server, Hashtable im) {
        for (Enumeration e = table(im, "roster").elements(); e.hasMoreElements();) {
            Hashtable c = (Hashtable) e.nextElement();
            if (live(c) && number(str(c, "type"), -1) == OWN && server.sessionsOf(str(c, "cid")).size() > 0) {
                touch(im, c);
            }
        }
    }

    /** True when both users have each other in their own-network rosters. */
    private static boolean mutual(Server server, String a, String b) {
        return live(entry(server.users.table(a, "im"), OWN, b)) && live(entry(server.users.table(b, "im"), OWN, a));
    }

    /** A user's own-network status changed: every roster that holds him is told. */
    private static void presenceChanged(Server server, String user) {
        Vector notify = new Vector();
        synchronized (server.users) {
            for (Enumeration e = server.users.userKeys(); e.hasMoreElements();) {
                String other = (String) e.nextElement();
                if (UserStore.key(other).equals(UserStore.key(user))) {
                    continue;
                }
                Hashtable im = server.users.table(other, "im");
                Hashtable c = entry(im, OWN, user);
                if (live(c)) {
                    touch(im, c);
                    notify.addElement(other);
                }
            }
            server.users.save();
        }
        announce(server, notify);
    }

    /** Tells each listed user that his roster changed (sirq), when he is online. */
    private static void announce(Server server, Vector names) {
        for (int i = 0; i < names.size(); i++) {
            String u = (String) names.elementAt(i);
            String sync;
            synchronized (server.users) {
                sync = syncid(server.users.table(u, "im"));
            }
            server.push(u, new Element("sirq").set("id", pushId()).set("syncid", sync).set("act", "3"));
        }
    }

    // ------------------------------------------------------------------ contacts and friend requests

    /** cirr: a contact operation. */
    private void contact(Session s, Element req) throws Exception {
        int type = number(req.attr("type"), -1);
        int act = number(req.attr("act"), 0);
        String cid = text(req, "cid");
        String nick = text(req, "nick");
        String grp = text(req, "grp");
        String msg = text(req, "msg");
        s.send(answer(req));
        if (type < 0 || type >= TYPES || cid.length() == 0) {
            return;
        }
        UserStore users = s.server.users;
        Vector notify = new Vector();
        Element request = null;
        String target = null;
        synchronized (users) {
            Hashtable im = users.table(s.user, "im");
            if (type != OWN) {
                // outside network: the roster changes here, the request itself is only recorded
                if (act == 1) {
                    put(im, type, cid, nick, grp);
                    notify.addElement(s.user);
                } else if (act == 2) {
                    remove(im, type, cid);
                    notify.addElement(s.user);
                }
                s.server.record(s.user, "im", "service " + type + " contact " + act + ": " + cid);
            } else {
                target = users.get(cid, "name");
                if (target == null || UserStore.key(target).equals(UserStore.key(s.user))) {
                    return;
                }
                Hashtable other = users.table(target, "im");
                switch (act) {
                case 1:
                    put(im, OWN, target, nick, grp);
                    notify.addElement(s.user);
                    if (live(entry(other, OWN, s.user))) {
                        // he asked first or has me already: now both see each other
                        dropRequest(im, s.user, target);
                        touch(other, entry(other, OWN, s.user));
                        notify.addElement(target);
                    } else {
                        Hashtable r = new Hashtable();
                        r.put("from", s.user);
                        r.put("type", String.valueOf(OWN));
                        r.put("nick", str(account(im, OWN, true), "nick"));
                        r.put("grp", "");
                        r.put("msg", msg);
                        dropRequest(other, target, s.user);
                        list(other, "requests").addElement(r);
                        request = requestPush(s.server, r);
                    }
                    break;
                case 2:
                    remove(im, OWN, target);
                    notify.addElement(s.user);
                    if (live(entry(other, OWN, s.user))) {
                        touch(other, entry(other, OWN, s.user));
                        notify.addElement(target);
                    }
                    break;
                case 3:
                    dropRequest(im, s.user, target);
                    put(im, OWN, target, nick, grp.length() == 0 ? "Friends" : grp);
                    notify.addElement(s.user);
                    if (live(entry(other, OWN, s.user))) {
                        touch(other, entry(other, OWN, s.user));
                        notify.addElement(target);
                    }
                    break;
                case 4:
                    dropRequest(im, s.user, target);
                    if (live(entry(other, OWN, s.user)) && !live(entry(im, OWN, target))) {
                        remove(other, OWN, s.user);
                        notify.addElement(target);
                    }
                    break;
                case 5:
                    dropRequest(im, s.user, target);
                    break;
                default:
                    break;
                }
            }
            users.save();
        }
        if (request != null) {
            s.server.push(target, request);
        }
        announce(s.server, notify);
    }

    /** Adds or updates a roster entry. */
    private static void put(Hashtable im, int type, String cid, String nick, String grp) {
        Hashtable roster = table(im, "roster");
        String k = key(type, cid);
        Hashtable c = (Hashtable) roster.get(k);
        if (c == null) {
            c = new Hashtable();
            roster.put(k, c);
        }
        c.put("type", String.valueOf(type));
        c.put("cid", cid);
        c.put("nick", nick == null ? "" : nick);
        c.put("grp", grp == null ? "" : grp);
        c.remove("del");
        touch(im, c);
    }

    private static void remove(Hashtable im, int type, String cid) {
        Hashtable c = entry(im, type, cid);
        if (live(c)) {
            c.put("del", "1");
            touch(im, c);
        }
    }

    /** Drops the pending requests to user "owner" from user "from". */
    private static void dropRequest(Hashtable im, String owner, String from) {
        Vector requests = list(im, "requests");
        for (int i = requests.size() - 1; i >= 0; i--) {
            Hashtable r = (Hashtable) requests.elementAt(i);
            if (UserStore.key(str(r, "from")).equals(UserStore.key(from))) {
                requests.removeElementAt(i);
            }
        }
    }

    /** The sirr push of a pending friend request. */
    private static Element requestPush(Server server, Hashtable r) {
        String from = str(r, "from");
        String stat = "0";
        Hashtable a = account(server.users.table(from, "im"), OWN, false);
        if (a != null && server.sessionsOf(from).size() > 0) {
            stat = stat(a);
        }
        return new Element("sirr").set("id", pushId()).set("type", str(r, "type")).set("act", "1")
                .add("cid", Server.b64(from)).add("stat", stat).add("nick", Server.b64(str(r, "nick")))
                .add("grp", Server.b64(str(r, "grp"))).add("msg", Server.b64(str(r, "msg")));
    }

    // ------------------------------------------------------------------ chat

    /** cims: a chat message or buzz to a contact. */
    private void chat(Session s, Element req) throws Exception {
        s.send(answer(req));
        int type = number(req.attr("tt"), -1);
        String to = Server.unb64(req.attr("ta", ""));
        String act = req.attr("act", "1");
        String body = req.childText("msg");
        String text = body == null || body.length() == 0 ? "" : Server.unb64(body);
        if (to == null || to.length() == 0) {
            return;
        }
        if (type != OWN) {
            s.server.record(s.user, "im", "service " + type + " message to " + to + ": " + text);
            return;
        }
        String target = s.server.users.get(to, "name");
        if (target == null) {
            return;
        }
        Element push;
        synchronized (s.server.users) {
            push = chatPush(s.server, s.user, String.valueOf(OWN), act, text);
        }
        if (!s.server.push(target, push)) {
            synchronized (s.server.users) {
                Hashtable m = new Hashtable();
                m.put("from", s.user);
                m.put("type", String.valueOf(OWN));
                m.put("act", act);
                m.put("text", text == null ? "" : text);
                list(s.server.users.table(target, "im"), "inbox").addElement(m);
                s.server.users.save();
            }
        }
    }

    /** The sims push of a chat message; a buzz (act 3) has an empty body. */
    private static Element chatPush(Server server, String from, String type, String act, String text) {
        Hashtable a = account(server.users.table(from, "im"), OWN, false);
        String nick = a == null ? from : str(a, "nick");
        return new Element("sims").set("id", pushId()).set("fa", Server.b64(from)).set("ft", type)
                .set("fn", Server.b64(nick)).set("fnt", type).set("mt", "1").set("act", act)
                .add("msg", "3".equals(act) || text == null ? "" : Server.b64(text));
    }

    // ------------------------------------------------------------------ avatar

    /** cmr type imp: the contact's picture, unless the client's copy (hid) is current. */
    private void avatar(Session s, Element req) throws Exception {
        String aid = Server.unb64(req.attr("aid", ""));
        byte[] image = picture(s.server, aid == null ? "" : aid);
        String hid = Wire.hex(Wire.md5(image)).substring(0, 16);
        Element r = new Element("cmr").set("id", req.attr("id")).set("rc", "0");
        if (hid.equals(req.attr("hid"))) {
            r.set("hid", "0");
        } else {
            r.set("hid", hid).text(Server.base64Encode(image));
        }
        s.send(r);
    }

    /** A user's stored picture ("avatar" in his im table), else one drawn for the name. */
    static byte[] picture(Server server, String name) throws Exception {
        synchronized (server.users) {
            Hashtable im = server.users.exists(name) ? server.users.table(name, "im") : null;
            if (im != null && im.get("avatar") instanceof byte[]) {
                return (byte[]) im.get("avatar");
            }
        }
        int h = UserStore.key(name).hashCode();
        Color color = new Color(80 + (h & 127), 80 + ((h >> 8) & 127), 80 + ((h >> 16) & 127));
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 64, 64);
        g.setColor(color);
        g.fillOval(20, 8, 24, 24);
        g.fillOval(10, 36, 44, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    /** The plain answer to a request: its id and code 0. */
    private static Element answer(Element req) {
        return new Element(req.name).set("id", req.attr("id")).set("code", "0").set("msg", "");
    }

    private static synchronized String pushId() {
        pushCounter++;
        return "i" + pushCounter;
    }

    /** The roster's current syncid: its change counter as 12 digits, so that text order is number order. */
    private static String syncid(Hashtable im) {
        String z = "000000000000" + number((String) im.get("seq"), 0);
        return z.substring(z.length() - 12);
    }

    /** Marks a roster entry changed now. */
    private static void touch(Hashtable im, Hashtable c) {
        if (c == null) {
            return;
        }
        im.put("seq", String.valueOf(number((String) im.get("seq"), 0) + 1));
        c.put("sync", syncid(im));
    }

    private static String key(int type, String cid) {
        return type + "|" + (type == OWN ? UserStore.key(cid) : cid);
    }

    private static Hashtable entry(Hashtable im, int type, String cid) {
        return im == null ? null : (Hashtable) table(im, "roster").get(key(type, cid));
    }

    private static boolean deleted(Hashtable c) {
        return "1".equals(c.get("del"));
    }

    private static boolean live(Hashtable c) {
        return c != null && !deleted(c);
    }

    private static Hashtable account(Hashtable im, int type, boolean create) {
        if (im == null) {
            return null;
        }
        Hashtable accounts = table(im, "accounts");
        Hashtable a = (Hashtable) accounts.get(String.valueOf(type));
        if (a == null && create) {
            a = new Hashtable();
            a.put("stat", "0");
            accounts.put(String.valueOf(type), a);
        }
        return a;
    }

    private static Hashtable table(Hashtable im, String name) {
        Hashtable t = (Hashtable) im.get(name);
        if (t == null) {
            t = new Hashtable();
            im.put(name, t);
        }
        return t;
    }

    private static Vector list(Hashtable im, String name) {
        Vector v = (Vector) im.get(name);
        if (v == null) {
            v = new Vector();
            im.put(name, v);
        }
        return v;
    }

    private static String stat(Hashtable a) {
        return str(a, "stat").length() == 0 ? "0" : str(a, "stat");
    }

    private static String str(Hashtable t, String k) {
        Object v = t.get(k);
        return v == null ? "" : v.toString();
    }

    /** The Base64 text of a child element, decoded; "" when absent. */
    private static String text(Element req, String child) {
        String v = req.childText(child);
        if (v == null || v.length() == 0) {
            return "";
        }
        v = Server.unb64(v);
        return v == null ? "" : v;
    }

    private static int number(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
