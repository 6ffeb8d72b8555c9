/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * SmsArea: the SMS, call-back and points requests of the client (see Area.java for the API).
 *  - cpr   Smart SMS (type 3) and Smart Call (type 2), or their rate (rm="C"); the phone network behind them
 *          is PhoneNetwork. Reply <cpr id rc rm/>; rc 20 carries the rate text only. An accepted request is
 *          followed by spu status pushes: 1 (SMS sent / call initiated), then 0 (delivered / success).
 *  - cpq   the user's SMS or call history since the client's syncid.
 *  - ccr   type "trigger": sends a validation code by SMS (recorded by PhoneNetwork) to the account's mobile
 *          number; type "code": checks it. The log-in then says iv="1".
 *  - cmr   type "point": "balance|expiry"; type "alist": the recent call-me numbers.
 *  - ctr   type V/T: voucher check and top-up; O: point transfer to another user.
 *  - ctq   the points history (top-ups, transfers) since the client's syncid.
 * Points are billing: this server takes no payment, so a balance is 0 (UserStore.balance) unless a test set
 * one, every voucher is refused, and a request that costs points is answered "Insufficient balance". Sending
 * and transfers spend a balance that exists.
 * Per user, table "sms": verified ("1"), code (the pending validation code), version, h2 / h3 (Vectors of
 * history records, Hashtables of the spu attributes plus "ver"), callme (Vector of recent call-me numbers),
 * points (Vector of points history entries), pversion.
 */
package server;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class SmsArea implements Area {

    /** Points per SMS segment (160 characters) and destination. */
    public static final int SMS_RATE = 5;
    /** Points per started minute of a call; a call-back is charged one minute. */
    public static final int CALL_RATE = 10;
    /** Entries of a history the client keeps. */
    static final int HISTORY_SIZE = 50;
    /** Delay of the status pushes after the reply, in ms. */
    static long statusDelay = 400;

    private static final String[] RECORD_KEYS = {"pa", "a", "ac", "an", "b", "bc", "bn", "c", "it", "sdt", "dur",
            "tc", "rt", "stat", "p", "rm"};

    private final SecureRandom random = new SecureRandom();

    public boolean handle(Session s, Element req) throws Exception {
        String n = req.name;
        if (n.equals("#login")) {
            login(s, req.child(0));
            return false;
        }
        if (n.equals("cpr")) {
            request(s, req);
            return true;
        }
        if (n.equals("cpq")) {
            history(s, req);
            return true;
        }
        if (n.equals("ccr")) {
            String type = req.attr("type", "");
            if (type.equals("trigger")) {
                trigger(s, req);
                return true;
            }
            if (type.equals("code")) {
                code(s, req);
                return true;
            }
            return false;
        }
        if (n.equals("cmr")) {
            String type = req.attr("type", "");
            if (type.equals("point")) {
                int balance = s.server.users.balance(s.user);
                String expiry;
                synchronized (s.server.users) {
                    expiry = (String) s.server.users.table(s.user, UserStore.BILLING).get("expiry");
                }
                s.send(new Element("cmr").set("id", req.attr("id")).set("rm", "0")
                        .text(Server.b64(balance + "|" + (expiry == null ? "-" : expiry))));
                return true;
            }
            if (type.equals("alist")) {
                recentNumbers(s, req);
                return true;
            }
            return false;
        }
        if (n.equals("ctr")) {
            control(s, req);
            return true;
        }
        if (n.equals("ctq")) {
            pointsHistory(s, req);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ log-in

    /** Sets iv (mobile number validated), da ("own number,country code") and plu[8] of the log-in reply. */
    private void login(Session s, Element reply) {
        String[] own = ownNumber(s);
        reply.set("iv", "1".equals(get(s, "verified")) ? "1" : "0");
        reply.set("da", own[0].length() == 0 ? "" : own[0] + "," + own[1]);
        // plu field 8: the points history version (the client syncs ctq when it is newer than its own)
        String[] plu = reply.attr("plu", "0,0,0,0,0,0,0,0,0").split(",", -1);
        if (plu.length > 8) {
            String version = get(s, "pversion");
            plu[8] = version == null ? "0" : version;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < plu.length; i++) {
                sb.append(i == 0 ? "" : ",").append(plu[i]);
            }
            reply.set("plu", sb.toString());
        }
    }

    /** The account's mobile number in international form and its country code ("" when unknown). */
    static String[] ownNumber(Session s) {
        String mobile = s.server.users.get(s.user, "mobile");
        String cc = s.server.users.get(s.user, "cc");
        if ((cc == null || cc.length() == 0) && s.login != null) {
            cc = s.login.childText("phone_ccode");
        }
        cc = digits(cc);
        mobile = mobile == null ? "" : mobile.trim();
        boolean plus = mobile.startsWith("+");
        mobile = digits(mobile);
        if (mobile.length() > 0) {
            if (plus || cc.length() > 0 && mobile.startsWith(cc) && mobile.length() > cc.length() + 6) {
                // registration keeps the number with its country code in front (RegisterForm's "no")
                mobile = "+" + mobile;
            } else if (cc.length() > 0) {
                int i = 0;
                while (i < mobile.length() && mobile.charAt(i) == '0') {
                    i++;
                }
                mobile = "+" + cc + mobile.substring(i);
            }
        }
        return new String[] {mobile, cc};
    }

    private static String digits(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ mobile-number validation

    private void trigger(Session s, Element req) throws Exception {
        String number = ownNumber(s)[0];
        Element reply = new Element("ccr").set("id", req.attr("id"));
        if (!PhoneNetwork.valid(number)) {
            s.send(reply.set("rc", "1").set("rm", Server.b64("No valid mobile number is registered for your account.")));
            return;
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        put(s, "code", code);
        Vector to = new Vector();
        to.addElement(number);
        new PhoneNetwork(s.server).sendSms(s.user, "validation", to, "Your validation code is " + code);
        s.send(reply.set("rc", "0").set("rm", Server.b64("A validation code was sent by SMS to " + number + ".")));
    }

    private void code(Session s, Element req) throws Exception {
        String code = get(s, "code");
        Element reply = new Element("ccr").set("id", req.attr("id"));
        if (code == null || !code.equals(req.attr("info", "").trim())) {
            s.send(reply.set("rc", "1").set("rm", Server.b64("The validation code is not valid.")));
            return;
        }
        synchronized (s.server.users) {
            Hashtable t = table(s);
            t.remove("code");
            t.put("verified", "1");
            s.server.users.save();
        }
        s.send(reply.set("rc", "0").set("rm", Server.b64("Your mobile number is validated.")));
    }

    // ------------------------------------------------------------------ Smart SMS and Smart Call

    private void request(final Session s, Element req) throws Exception {
        final int type = "2".equals(req.attr("type")) ? 2 : 3;
        String id = req.attr("id");
        String from = req.attr("a", "");
        String field = req.attr("b", "");
        String text = type == 3 ? Server.unb64(req.attr("msg", "")) : "";
        if (text == null) {
            text = "";
        }
        Vector to = PhoneNetwork.split(field);
        boolean rate = "C".equals(req.attr("rm"));

        int units = type == 3 ? to.size() * Math.max(1, (text.length() + 159) / 160) : 1;
        int cost = units * (type == 3 ? SMS_RATE : CALL_RATE);
        int balance = s.server.users.balance(s.user);
        String what = type == 3 ? "Smart SMS" : "Smart Call";

        int rc = 0;
        String rm = "";
        if (type == 3 && !"1".equals(get(s, "verified"))) {
            rc = PhoneNetwork.INVALID_CALLER;
            rm = "Your mobile number is not validated.";
        } else if (!PhoneNetwork.valid(from)) {
            rc = PhoneNetwork.INVALID_CALLER;
            rm = (type == 3 ? "Invalid sender number: " : "Invalid caller number: ") + from;
        } else if (to.size() == 0 || type == 2 && to.size() > 1) {
            rc = PhoneNetwork.INVALID_DESTINATION;
            rm = "Invalid destination number: " + field;
        } else {
            for (int i = 0; i < to.size(); i++) {
                if (!PhoneNetwork.valid((String) to.elementAt(i))) {
                    rc = PhoneNetwork.INVALID_DESTINATION;
                    rm = "Invalid destination number: " + to.elementAt(i);
                }
            }
        }
        if (rate && rc != PhoneNetwork.INVALID_DESTINATION) {
            String per = type == 3 ? SMS_RATE + " points per SMS" : CALL_RATE + " points per minute";
            String count = type == 3 && to.size() > 1 ? " to " + to.size() + " numbers" : "";
            s.send(new Element("cpr").set("id", id).set("rc", "20").set("rm", Server.b64(what + count + ": " + cost
                    + " points (" + per + "). Your balance: " + balance + " points.")));
            return;
        }
        if (rc == 0 && !spend(s, cost)) {
            rc = PhoneNetwork.INSUFFICIENT_BALANCE;
            rm = "Insufficient balance: " + what + " costs " + cost + " points, your balance is " + balance + " points.";
        }
        if (rate) {
            s.send(new Element("cpr").set("id", id).set("rc", String.valueOf(rc)).set("rm", Server.b64(rm)));
            return;
        }

        long now = System.currentTimeMillis();
        final Hashtable rec = new Hashtable();
        rec.put("aid", id);
        rec.put("pa", req.attr("pa", ""));
        rec.put("a", from);
        rec.put("ac", "");
        rec.put("an", "");
        rec.put("b", field);
        rec.put("bc", "");
        rec.put("bn", req.attr("bn", ""));
        rec.put("c", req.attr("c", ""));
        rec.put("it", time(now));
        rec.put("sdt", time(now));
        rec.put("dur", "0");
        rec.put("tc", rc == 0 ? String.valueOf(cost) : "0");
        rec.put("rt", String.valueOf(type == 3 ? SMS_RATE : CALL_RATE));
        rec.put("stat", String.valueOf(rc == 0 ? -10 : rc));
        rec.put("p", "");
        rec.put("rm", Server.b64(rc == 0 ? "" : rm));
        addHistory(s, type, rec);
        s.send(new Element("cpr").set("id", id).set("rc", String.valueOf(rc)).set("rm", Server.b64(rm)));
        if (rc != 0) {
            return;
        }

        final PhoneNetwork network = new PhoneNetwork(s.server);
        final String user = s.user;
        final String caller = from;
        final Vector numbers = to;
        final String body = text;
        if (type == 2) {
            remember(s, from);
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                pause();
                status(s, user, type, rec, PhoneNetwork.SENT, null);
                int stat;
                if (type == 3) {
                    stat = network.sendSms(user, caller, numbers, body);
                } else {
                    stat = network.callBack(user, caller, (String) numbers.elementAt(0));
                }
                pause();
                status(s, user, type, rec, stat, type == 2 ? "60" : null);
            }
        }, "sms-status");
        t.setDaemon(true);
        t.start();
    }

    private static void pause() {
        try {
            Thread.sleep(statusDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Updates the history record and pushes <spu> to the user's sessions. */
    private void status(Session s, String user, int type, Hashtable rec, int stat, String duration) {
        Element spu = new Element("spu").set("id", (String) rec.get("aid")).set("type", type);
        synchronized (s.server.users) {
            rec.put("stat", String.valueOf(stat));
            if (duration != null) {
                rec.put("dur", duration);
            }
            rec.put("sdt", time(System.currentTimeMillis()));
            Hashtable t = s.server.users.table(user, "sms");
            int version = Integer.parseInt((String) (t.get("version") == null ? "0" : t.get("version"))) + 1;
            t.put("version", String.valueOf(version));
            rec.put("ver", String.valueOf(version));
            s.server.users.save();
            for (int i = 0; i < RECORD_KEYS.length; i++) {
                spu.set(RECORD_KEYS[i], (String) rec.get(RECORD_KEYS[i]));
            }
        }
        s.server.push(user, spu);
    }

    /** Time as the client reads it (it, sdt): "yyyy-MM-dd HH:mm:ss", the server's time zone. */
    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private void addHistory(Session s, int type, Hashtable rec) {
        synchronized (s.server.users) {
            Hashtable t = table(s);
            Vector h = (Vector) t.get("h" + type);
            if (h == null) {
                h = new Vector();
                t.put("h" + type, h);
            }
            int version = Integer.parseInt((String) (t.get("version") == null ? "0" : t.get("version"))) + 1;
            t.put("version", String.valueOf(version));
            rec.put("ver", String.valueOf(version));
            h.addElement(rec);
            while (h.size() > HISTORY_SIZE) {
                h.removeElementAt(0);
            }
            s.server.users.save();
        }
    }

    /** <cpq syncid type/>: the history records changed since syncid, and the new syncid. */
    private void history(Session s, Element req) throws Exception {
        int type = "2".equals(req.attr("type")) ? 2 : 3;
        int since;
        try {
            since = Integer.parseInt(req.attr("syncid", ""));
        } catch (NumberFormatException e) {
            since = 0;
        }
        Element reply = new Element("cpq").set("id", req.attr("id"));
        synchronized (s.server.users) {
            Hashtable t = table(s);
            String version = (String) t.get("version");
            Vector h = (Vector) t.get("h" + type);
            Vector items = new Vector();
            for (int i = 0; h != null && i < h.size(); i++) {
                Hashtable rec = (Hashtable) h.elementAt(i);
                if (Integer.parseInt((String) rec.get("ver")) > since) {
                    Element item = new Element("i").set("aid", (String) rec.get("aid"));
                    for (int k = 0; k < RECORD_KEYS.length; k++) {
                        item.set(RECORD_KEYS[k], (String) rec.get(RECORD_KEYS[k]));
                    }
                    items.addElement(item);
                }
            }
            reply.set("syncid", version == null ? "0" : version).set("type", type).set("ct", items.size());
            for (int i = 0; i < items.size(); i++) {
                reply.add((Element) items.elementAt(i));
            }
        }
        s.send(reply);
    }

    // ------------------------------------------------------------------ recent call-me numbers

    private void remember(Session s, String number) {
        synchronized (s.server.users) {
            Hashtable t = table(s);
            Vector v = (Vector) t.get("callme");
            if (v == null) {
                v = new Vector();
                t.put("callme", v);
            }
            v.removeElement(number);
            v.insertElementAt(number, 0);
            while (v.size() > 5) {
                v.removeElementAt(v.size() - 1);
            }
            s.server.users.save();
        }
    }

    /** <cmr type="alist"/>: rm = the number of entries, text = Base64 of the numbers joined by tabs. */
    private void recentNumbers(Session s, Element req) throws Exception {
        Vector numbers = new Vector();
        synchronized (s.server.users) {
            Vector v = (Vector) table(s).get("callme");
            if (v != null) {
                numbers = (Vector) v.clone();
            }
        }
        // The client splits the text into exactly rm rows, so an empty list is one row: the own number
        // or nothing.
        if (numbers.size() == 0) {
            numbers.addElement(ownNumber(s)[0]);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < numbers.size(); i++) {
            sb.append(i == 0 ? "" : "\t").append(numbers.elementAt(i));
        }
        s.send(new Element("cmr").set("id", req.attr("id")).set("rm", numbers.size()).text(Server.b64(sb.toString())));
    }

    // ------------------------------------------------------------------ points

    /** Takes cost points from the user's balance; false (nothing taken) when the balance is lower. */
    private boolean spend(Session s, int cost) {
        synchronized (s.server.users) {
            int balance = s.server.users.balance(s.user);
            if (balance < cost) {
                return false;
            }
            s.server.users.table(s.user, UserStore.BILLING).put(UserStore.BALANCE, String.valueOf(balance - cost));
            s.server.users.save();
            return true;
        }
    }

    /** <ctr type="V|T" o=PIN/> voucher check and top-up; <ctr type="O" o=DESTID p=AMOUNT/> transfer. */
    private void control(Session s, Element req) throws Exception {
        String type = req.attr("type", "");
        Element reply = new Element("ctr").set("id", req.attr("id"));
        if (type.equals("V") || type.equals("T")) {
            s.send(reply.set("rc", "1").set("rm", Server.b64("The voucher PIN is not valid: this server sells no vouchers.")));
            return;
        }
        if (!type.equals("O")) {
            s.send(reply.set("rc", "-1").set("rm", Server.b64("Unknown request.")));
            return;
        }
        String dest = req.attr("o", "").trim();
        int amount;
        try {
            amount = Integer.parseInt(req.attr("p", "").trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        UserStore users = s.server.users;
        synchronized (users) {
            String other = users.get(dest, "name");
            int balance = users.balance(s.user);
            if (amount <= 0) {
                s.send(reply.set("rc", "1").set("rm", Server.b64("Please enter the points to transfer.")));
            } else if (other == null || UserStore.key(other).equals(UserStore.key(s.user))) {
                s.send(reply.set("rc", "2").set("rm", Server.b64("Unknown destination ID: " + dest)));
            } else if (balance < amount) {
                s.send(reply.set("rc", "4").set("rm", Server.b64("Insufficient balance: your balance is " + balance
                        + " points.")));
            } else {
                users.table(s.user, UserStore.BILLING).put(UserStore.BALANCE, String.valueOf(balance - amount));
                users.table(other, UserStore.BILLING).put(UserStore.BALANCE,
                        String.valueOf(users.balance(other) + amount));
                long now = System.currentTimeMillis();
                addPoints(users, s.user, "O", other, amount, now);
                addPoints(users, other, "I", users.get(s.user, "name"), amount, now);
                users.save();
                s.send(reply.set("rc", "0").set("p", amount).set("nb", String.valueOf(balance - amount))
                        .set("rm", Server.b64("")));
            }
        }
    }

    /** A points history entry (call with the store locked). */
    private static void addPoints(UserStore users, String user, String kind, String party, int points, long time) {
        Hashtable t = users.table(user, "sms");
        Vector v = (Vector) t.get("points");
        if (v == null) {
            v = new Vector();
            t.put("points", v);
        }
        int version = Integer.parseInt((String) (t.get("pversion") == null ? "0" : t.get("pversion"))) + 1;
        t.put("pversion", String.valueOf(version));
        Hashtable e = new Hashtable();
        e.put("id", user + "-" + version);
        e.put("kind", kind);
        e.put("party", party);
        e.put("points", String.valueOf(points));
        e.put("time", String.valueOf(time));
        e.put("ver", String.valueOf(version));
        v.addElement(e);
    }

    /** <ctq syncid type="point"/>: the points history entries since syncid (item aid type o on p dt, dt in ms). */
    private void pointsHistory(Session s, Element req) throws Exception {
        int since;
        try {
            since = Integer.parseInt(req.attr("syncid", ""));
        } catch (NumberFormatException e) {
            since = 0;
        }
        Element reply = new Element("ctq").set("id", req.attr("id"));
        synchronized (s.server.users) {
            Hashtable t = table(s);
            String version = (String) t.get("pversion");
            Vector v = (Vector) t.get("points");
            Vector items = new Vector();
            for (int i = 0; v != null && i < v.size(); i++) {
                Hashtable e = (Hashtable) v.elementAt(i);
                if (Integer.parseInt((String) e.get("ver")) > since) {
                    items.addElement(new Element("item").set("aid", (String) e.get("id")).set("type", (String) e.get("kind"))
                            .set("o", (String) e.get("party")).set("on", Server.b64(""))
                            .set("p", (String) e.get("points")).set("dt", (String) e.get("time")));
                }
            }
            reply.set("syncid", version == null ? "0" : version);
            for (int i = 0; i < items.size(); i++) {
                reply.add((Element) items.elementAt(i));
            }
        }
        s.send(reply);
    }

    // ------------------------------------------------------------------ the user's "sms" table

    private static Hashtable table(Session s) {
        return s.server.users.table(s.user, "sms");
    }

    private static String get(Session s, String key) {
        synchronized (s.server.users) {
            return (String) table(s).get(key);
        }
    }

    private static void put(Session s, String key, String value) {
        synchronized (s.server.users) {
            table(s).put(key, value);
            s.server.users.save();
        }
    }
}
