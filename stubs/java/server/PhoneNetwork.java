/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * PhoneNetwork: stand-in for the phone network behind Smart SMS and Smart Call (and the SMS that carries
 * the mobile-number validation code). Nothing leaves the machine: every message and call it is asked for is
 * recorded with Server.record (the user's "outside" table and the log, kinds "sms" and "call"), and it
 * answers the statuses a network reports: a number of 7 to 15 digits (with its country code) is reached
 * at once, any other number is invalid.
 */
package server;

import java.util.Vector;

public class PhoneNetwork {

    /** Statuses as the client shows them (cpr rc, spu stat). */
    public static final int DELIVERED = 0, SENT = 1, INVALID_CALLER = 2, INVALID_DESTINATION = 3,
            INSUFFICIENT_BALANCE = 4;

    private final Server server;

    public PhoneNetwork(Server server) {
        this.server = server;
    }

    /** True for "+" and 7 to 15 digits, or 7 to 15 digits. */
    public static boolean valid(String number) {
        if (number == null) {
            return false;
        }
        String digits = number.startsWith("+") ? number.substring(1) : number;
        if (digits.length() < 7 || digits.length() > 15) {
            return false;
        }
        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * The numbers of a destination field: the client keeps only digits and '+', so several numbers
     * come as "+6591234567+6598765432"; each '+' starts a number.
     */
    public static Vector split(String field) {
        Vector v = new Vector();
        if (field == null) {
            return v;
        }
        int start = 0;
        for (int i = 1; i <= field.length(); i++) {
            if (i == field.length() || field.charAt(i) == '+') {
                String n = field.substring(start, i);
                if (n.length() > 0) {
                    v.addElement(n);
                }
                start = i;
            }
        }
        return v;
    }

    /** Sends one text to every number; returns DELIVERED. */
    public int sendSms(String user, String from, Vector to, String text) {
        // In this stub each text is only recorded and DELIVERED always comes back, whereas a real
        // phone network sends it and may report another status.
        for (int i = 0; i < to.size(); i++) {
            server.record(user, "sms", "From " + from + " to " + to.elementAt(i) + ": " + text);
        }
        return DELIVERED;
    }

    /** Rings the caller, then connects him to the callee; returns DELIVERED (call done). */
    public int callBack(String user, String caller, String callee) {
        server.record(user, "call", "Call back " + caller + ", then connect to " + callee);
        return DELIVERED;
    }
}
