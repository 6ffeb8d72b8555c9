/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * PimArea: the PIM requests of the client (see Area.java for the API), written from the client's PIM sync
 * code (PimSyncHandler, XmlRequests, ContactService, LoginResponseHandler).
 *  - Each user has four lists (contact, calendar, task, note) of items kept by their UUID. Every change
 *    gets the next sync id of its list: 12 digits, so that the client's String.compareTo orders them.
 *    A deleted item stays as a tombstone so that other devices learn of the delete.
 *  - #login  the login reply carries the newest sync id of each list (clu, llu, tlu, nlu; "0" when empty).
 *  - profile <item type="T" syncid="S"/>: the changes after S, a page of at most PAGE items, as
 *            <siu id type syncid mr><item act="Add|Update|Del" id tag>fields in the client's read order</item></siu>;
 *            mr="1" when more follow. The client acknowledges a page with <siu id="..."/>.
 *  - ciu     uploaded changes: Update and Add store the item (upsert), Del deletes it. The answer lists each
 *            item with its result code (0 stored, 1 refused) and a sync id the client may take as its own:
 *            the newest one when the client has seen every other change, else the one it had.
 *            The user's other online sessions get an <ssu><item type="T"/></ssu> push.
 *  - csr     the directory search over the server's users: name, full name, e-mail or mobile containing
 *            the key, as <csr id ct><r cid it f1 f2 f3 f4 f5 ct dt/>...</csr> (all Base64).
 * Stored values are the wire texts as the client sends them (Base64 for texts, plain for times and codes).
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PimArea implements Area {

    /** Items per siu page. */
    static final int PAGE = 20;

    static final String[] TYPES = {"contact", "calendar", "task", "note"};
    /** The login attributes carrying each list's newest sync id. */
    static final String[] LOGIN_ATTRS = {"clu", "llu", "tlu", "nlu"};
    /** The fields of each type in the order the client reads them on download. */
    static final String[][] FIELDS = {
        {"nm", "lm", "cm", "ea", "jt", "mn", "hn", "on", "os", "fn", "oa", "ci", "sp", "zp", "cr", "wa", "ia", "nt",
            "db", "an", "oi", "md"},
        {"sj", "lo", "sd", "ed", "nt", "er", "rm", "at", "oi"},
        {"sj", "sd", "ed", "pr", "st", "cp", "nt", "oi"},
        {"sj", "bd", "cd", "md", "oi"}};

    /** Per session: the siu pages sent and not yet acknowledged, response id → {type, sync id}. */
    private final Hashtable unacked = new Hashtable();

    public boolean handle(Session s, Element req) throws Exception {
        if (ProfilePhoto.handle(s, req)) {
            return true;
        }
        String n = req.name;
        if (n.equals("#login")) {
            Element reply = req.child(0);
            synchronized (s.server.users) {
                for (int t = 0; t < TYPES.length; t++) {
                    String last = lastSync(s, t);
                    reply.set(LOGIN_ATTRS[t], last.length() == 0 ? "0" : last);
                }
            }
            return false;
        }
        if (n.equals("#offline")) {
            unacked.remove(s);
            return false;
        }
        if (n.equals("profile")) {
            Element item = req.child("item");
            int type = item == null ? -1 : typeOf(item.attr("type"));
            if (type < 0) {
                return false;
            }
            sendPage(s, req.attr("id", ""), type, item.attr("syncid", "0"));
            return true;
        }
        if (n.equals("siu")) {
            acknowledge(s, req.attr("id", ""));
            return true;
        }
        if (n.equals("ciu")) {
            upload(s, req);
            return true;
        }
        if (n.equals("csr")) {
            search(s, req);
            return true;
        }
        return false;
    }

    static int typeOf(String name) {
        for (int t = 0; t < TYPES.length; t++) {
            if (TYPES[t].equals(name)) {
                return t;
            }
        }
        return -1;
    }

    /** The user's PIM table: "seq.T" (last number used), "items.T" (uuid → item), "seen.DEVICE.T". */
    private static Hashtable pim(Session s) {
        return s.server.users.table(s.user, "pim");
    }

    private static Hashtable items(Session s, int type) {
        Hashtable pim = pim(s);
        Hashtable items = (Hashtable) pim.get("items." + type);
        if (items == null) {
            items = new Hashtable();
            pim.put("items." + type, items);
        }
        return items;
    }

    /** The newest sync id of the list, "" when it never changed. */
    private static String lastSync(Session s, int type) {
        Object seq = pim(s).get("seq." + type);
        return seq == null ? "" : syncId(Long.parseLong((String) seq));
    }

    private static String nextSync(Session s, int type) {
        Hashtable pim = pim(s);
        Object seq = pim.get("seq." + type);
        long next = (seq == null ? 0 : Long.parseLong((String) seq)) + 1;
        pim.put("seq." + type, String.valueOf(next));
        return syncId(next);
    }

    static String syncId(long n) {
        String digits = String.valueOf(n);
        StringBuffer sb = new StringBuffer();
        for (int i = digits.length(); i < 12; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }

    /** A client's sync id as this server compares it: "0", empty or foreign values mean nothing seen. */
    private static String normalize(String syncid) {
        if (syncid == null || syncid.length() != 12) {
            return "";
        }
        for (int i = 0; i < 12; i++) {
            if (syncid.charAt(i) < '0' || syncid.charAt(i) > '9') {
                return "";
            }
        }
        return syncid;
    }

    /** The phone the session logged in from, which tells the user's devices apart. */
    private static String device(Session s) {
        String phone = s.login == null ? null : s.login.childText("phone");
        return phone == null ? "" : phone.trim();
    }

    private static String seenKey(Session s, int type) {
        return "seen." + device(s) + "." + type;
    }

    /** The items changed after since, ordered by their sync id. */
    private static Vector changesAfter(Session s, int type, String since) {
        Vector v = new Vector();
        Enumeration e = items(s, type).elements();
        while (e.hasMoreElements()) {
            Hashtable item = (Hashtable) e.nextElement();
            String sync = (String) item.get("sync");
            if (sync.compareTo(since) > 0) {
                int i = v.size();
                while (i > 0 && ((String) ((Hashtable) v.elementAt(i - 1)).get("sync")).compareTo(sync) > 0) {
                    i--;
                }
                v.insertElementAt(item, i);
            }
        }
        return v;
    }

    private void sendPage(Session s, String rid, int type, String clientSync) throws Exception {
        Element page;
        synchronized (s.server.users) {
            String since = normalize(clientSync);
            // the client tells what it has; that is where it stands now
            pim(s).put(seenKey(s, type), since);
            Vector changes = changesAfter(s, type, since);
            int count = Math.min(PAGE, changes.size());
            String end = count > 0 ? (String) ((Hashtable) changes.elementAt(count - 1)).get("sync") : lastSync(s, type);
            if (end.compareTo(since) < 0) {
                end = since;
            }
            page = new Element("siu").set("id", rid).set("type", TYPES[type]).set("syncid", end.length() == 0 ? "0" : end)
                    .set("mr", changes.size() > count ? "1" : "0");
            for (int i = 0; i < count; i++) {
                Hashtable item = (Hashtable) changes.elementAt(i);
                boolean deleted = item.get("del") != null;
                if (deleted && since.length() == 0) {
                    // a client that has nothing needs no deletes
                    continue;
                }
                Element e = new Element("item");
                e.set("act", deleted ? "Del" : ((String) item.get("created")).compareTo(since) > 0 ? "Add" : "Update");
                e.set("id", (String) item.get("id"));
                e.set("tag", (String) item.get("tag"));
                if (!deleted) {
                    Hashtable f = (Hashtable) item.get("f");
                    for (int k = 0; k < FIELDS[type].length; k++) {
                        String value = (String) f.get(FIELDS[type][k]);
                        e.add(FIELDS[type][k], value == null ? "" : value);
                    }
                }
                page.add(e);
            }
            s.server.users.save();
            pending(s).put(rid, new String[] {String.valueOf(type), end});
        }
        s.send(page);
    }

    private Hashtable pending(Session s) {
        synchronized (unacked) {
            Hashtable h = (Hashtable) unacked.get(s);
            if (h == null) {
                h = new Hashtable();
                unacked.put(s, h);
            }
            return h;
        }
    }

    /** The client took the page: it now stands at the page's sync id. */
    private void acknowledge(Session s, String rid) {
        String[] sent = (String[]) pending(s).remove(rid);
        if (sent == null) {
            return;
        }
        synchronized (s.server.users) {
            pim(s).put(seenKey(s, Integer.parseInt(sent[0])), sent[1]);
            s.server.users.save();
        }
    }

    private void upload(Session s, Element req) throws Exception {
        int type = typeOf(req.attr("type"));
        Element reply = new Element("ciu").set("id", req.attr("id", ""));
        Vector results = new Vector();
        int stored = 0;
        String answerSync;
        synchronized (s.server.users) {
            int listType = type < 0 ? 0 : type;
            String seenBefore = (String) pim(s).get(seenKey(s, listType));
            String before = lastSync(s, listType);
            Vector ours = new Vector();
            Vector items = req.children("item");
            for (int i = 0; i < items.size(); i++) {
                Element in = (Element) items.elementAt(i);
                String id = in.attr("id", "").trim();
                String act = in.attr("act", "Update");
                int rc = 0;
                if (type < 0 || id.length() == 0) {
                    rc = 1;
                } else {
                    Hashtable all = items(s, type);
                    String sync = nextSync(s, type);
                    Hashtable item = (Hashtable) all.get(id);
                    if (item == null) {
                        item = new Hashtable();
                        item.put("id", id);
                        item.put("created", sync);
                        all.put(id, item);
                    }
                    item.put("sync", sync);
                    item.put("tag", in.attr("tag", ""));
                    if ("Del".equals(act)) {
                        item.put("del", "1");
                        item.remove("f");
                    } else {
                        item.remove("del");
                        Hashtable f = new Hashtable();
                        for (int k = 0; k < FIELDS[type].length; k++) {
                            String value = in.childText(FIELDS[type][k]);
                            f.put(FIELDS[type][k], value == null ? "" : value.trim());
                        }
                        item.put("f", f);
                    }
                    ours.addElement(sync);
                    stored++;
                }
                results.addElement(new Element("item").set("type", type < 0 ? TYPES[0] : TYPES[type])
                        .set("rc", rc).text(id));
            }
            // The client takes the answer's sync id as its own. It may skip to the newest only when
            // it had seen everything before this upload (or the list was empty); else it keeps the
            // one it had, or "0" when that is unknown, and fetches the rest (its own changes come
            // back unchanged).
            if (before.length() == 0 || before.equals(seenBefore)) {
                answerSync = lastSync(s, listType);
            } else {
                answerSync = seenBefore == null || seenBefore.length() == 0 ? "0" : seenBefore;
            }
            if (answerSync.length() == 0) {
                answerSync = "0";
            }
            pim(s).put(seenKey(s, listType), answerSync.equals("0") ? "" : answerSync);
            s.server.users.save();
        }
        reply.set("syncid", answerSync);
        for (int i = 0; i < results.size(); i++) {
            reply.add((Element) results.elementAt(i));
        }
        s.send(reply);
        if (stored > 0) {
            Element ssu = new Element("ssu").add(new Element("item").set("type", TYPES[type]));
            Vector others = s.server.sessionsOf(s.user);
            for (int i = 0; i < others.size(); i++) {
                Session o = (Session) others.elementAt(i);
                if (o != s) {
                    try {
                        o.send(ssu);
                    } catch (Exception e) {
                        o.close();
                    }
                }
            }
        }
    }

    private void search(Session s, Element req) throws Exception {
        String key = req.attr("key", "").trim().toLowerCase();
        Vector rows = new Vector();
        synchronized (s.server.users) {
            Enumeration e = s.server.users.userKeys();
            while (e.hasMoreElements() && key.length() > 0) {
                String u = (String) e.nextElement();
                String name = s.server.users.get(u, "name");
                String full = s.server.users.get(u, "fullname");
                String email = s.server.users.get(u, "email");
                String mobile = s.server.users.get(u, "mobile");
                if (!contains(name, key) && !contains(full, key) && !contains(email, key) && !contains(mobile, key)) {
                    continue;
                }
                String shown = full != null && full.trim().length() > 0 ? full.trim() : name;
                rows.addElement(new Element("r")
                        .set("cid", Server.b64(email != null && email.length() > 0 ? email : MailArea.ownAddress(name)))
                        .set("it", Server.b64("1"))
                        .set("f1", Server.b64(shown))
                        .set("f2", Server.b64(mobile == null ? "" : mobile))
                        .set("f3", Server.b64(""))
                        .set("f4", Server.b64(name))
                        .set("f5", Server.b64(""))
                        .set("ct", Server.b64(""))
                        .set("dt", Server.b64("")));
            }
        }
        Element reply = new Element("csr").set("id", req.attr("id", "")).set("ct", rows.size());
        for (int i = 0; i < rows.size(); i++) {
            reply.add((Element) rows.elementAt(i));
        }
        s.send(reply);
    }

    private static boolean contains(String value, String key) {
        return value != null && value.toLowerCase().indexOf(key) != -1;
    }
}
