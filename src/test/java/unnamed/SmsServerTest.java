/*
 * Starts an in-process Server, gives user "ann" a mobile number and country code, then opens a
 * socket and logs in before each test; afterwards it closes the socket and stops the server.
 * Requests are single XML lines. ask writes one and skips pushed lines until an element with the
 * request's root name arrives. next also collects the later status pushes. validate triggers the
 * validation SMS, reads the code from ann's outside table and submits it, which each test does
 * before a paid send.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.Element;
import server.Server;

/**
 * The replacement server's Smart SMS and points answers (server.SmsArea), spoken to in the client's
 * plain protocol over 127.0.0.1: the validation code arrives in the recorded SMS, Smart SMS is
 * billed (unpaid: refused for the zero balance; with a balance a test set: accepted, then the
 * statuses "SMS Sent" and "Delivered"), and points are answered unpaid.
 */
public class SmsServerTest {

    private Server server;
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;

    @Before
    public void logIn() throws Exception {
        server = new Server(0, 0, null);
        server.start();
        server.users.addUser("ann", "pw");
        server.users.put("ann", "mobile", "091234567");
        server.users.put("ann", "cc", "65");
        socket = new Socket("127.0.0.1", server.getPort());
        // Without this timeout, a reply that never arrives would block next forever; with it, the
        // read fails after five seconds.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = socket.getOutputStream();
        Element login = ask("<login><name>ann</name><pass>pw</pass></login>");
        assertEquals("0", login.attr("iv"));
        // The leading 0 of "091234567" is dropped and "65" is prefixed, giving "+6591234567", then
        // ",65".
        assertEquals("+6591234567,65", login.attr("da"));
    }

    @After
    public void stop() throws Exception {
        socket.close();
        server.stop();
    }

    /** Sends the request and returns the reply of the same name (other pushes are skipped). */
    private Element ask(String request) throws Exception {
        out.write((request + "\n").getBytes("UTF-8"));
        out.flush();
        // The reply name is the request's root element name, e.g. "ccr" for a ccr request.
        return next(Element.parse(request).name);
    }

    private Element next(String name) throws Exception {
        while (true) {
            Element e = Element.parse(in.readLine());
            if (e.name.equals(name)) {
                return e;
            }
        }
    }

    private void validate() throws Exception {
        assertEquals("0", ask("<ccr sid=\"s\" id=\"1\" type=\"trigger\" info=\"M\"/>").attr("rc"));
        String sms = null;
        Hashtable outside = server.users.table("ann", "outside");
        // Each pass overwrites sms, so the text kept is the one in whichever entry the enumeration
        // yields last.
        for (Enumeration e = outside.elements(); e.hasMoreElements();) {
            sms = (String) ((Hashtable) e.nextElement()).get("text");
        }
        assertTrue(sms, sms.indexOf("to +6591234567") > 0);
        // The code is everything after "code is ", which is 8 characters long.
        String code = sms.substring(sms.indexOf("code is ") + 8);
        assertEquals("0", ask("<ccr sid=\"s\" id=\"2\" type=\"code\" info=\"" + code + "\"/>").attr("rc"));
    }

    private static String sms(String id, String to, String rm) {
        // With rm "C" the paid test gets rc 20 and a base64 rate message back.
        return "<cpr sid=\"s\" id=\"" + id + "\" aid=\"" + id + "\" pa=\"\" type=\"3\" a=\"+6591234567\" b=\"" + to
                + "\" c=\"\" msg=\"" + Server.b64("Hello") + "\"" + (rm == null ? "" : " rm=\"" + rm + "\"") + "/>";
    }

    @Test
    public void unpaidAccountIsRefusedSmsAndVouchers() throws Exception {
        // Before validation this SMS gets rc 2; after validation, with zero balance, it gets rc 4.
        assertEquals("2", ask(sms("u1", "+6598765432", null)).attr("rc"));
        validate();
        assertEquals("4", ask(sms("u2", "+6598765432", null)).attr("rc"));
        assertEquals("0|-", Server.unb64(ask("<cmr sid=\"s\" id=\"3\" type=\"point\" idx=\"2\"/>").text));
        assertEquals("1", ask("<ctr sid=\"s\" id=\"4\" aid=\"x\" type=\"V\" o=\"1234\"/>").attr("rc"));
        server.users.addUser("bob", "pw");
        assertEquals("4", ask("<ctr sid=\"s\" id=\"5\" aid=\"y\" type=\"O\" o=\"bob\" p=\"5\"/>").attr("rc"));
    }

    @Test
    public void paidSmsToTwoNumbersIsSentThenDelivered() throws Exception {
        validate();
        server.users.setBalanceForTest("ann", 10);
        Element rate = ask(sms("r1", "+6598765432+6587654321", "C"));
        assertEquals("20", rate.attr("rc"));
        assertTrue(Server.unb64(rate.attr("rm")).indexOf("10 points") >= 0);
        // Two recipients cost the quoted 10 points, which uses up the balance of 10.
        assertEquals("0", ask(sms("p1", "+6598765432+6587654321", null)).attr("rc"));
        // The first spu push has stat 1 and the second has stat 0.
        Element sent = next("spu");
        assertEquals("p1", sent.attr("id"));
        assertEquals("1", sent.attr("stat"));
        assertEquals("0", next("spu").attr("stat"));
        assertEquals(0, server.users.balance("ann"));
        // The validation SMS and this send together leave three entries.
        assertEquals(3, server.users.table("ann", "outside").size());
    }
}
