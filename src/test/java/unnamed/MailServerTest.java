/*
 * Starts a fresh Server before each test, adds alice and bob with password pw, and stops it
 * afterwards, so every test begins with empty mailboxes. Each Client opens a socket, logs in, and
 * then exchanges one XML element per line. Its next() reads lines until an element of the wanted
 * name arrives. The static field() helper pulls one numbered field out of a pushed alert, so
 * decoded values can be compared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.Element;
import server.MailArea;
import server.Server;

/**
 * The replacement server's mail delivery, spoken to over its plain protocol: mail between its own
 * users lands in the inbox and is pushed, mail to other hosts is recorded, and the reader's
 * requests (read more, status changes) work on the delivered copy.
 */
public class MailServerTest {

    /**
     * Replaced in setUp for every test; Client reads its port from here, so a Client can only be
     * built after setUp has started the server.
     */
    private Server server;

    /** One logged-in connection. */
    private final class Client {
        final Socket socket;
        final BufferedReader in;
        final OutputStream out;
        final Element login;

        Client(String user) throws Exception {
            socket = new Socket("127.0.0.1", server.getPort());
            // Without a read timeout, a reply that never comes would block readLine until the
            // test's own timeout; with it, the read fails after five seconds.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = socket.getOutputStream();
            send("<login><name>" + user + "</name><pass>pw</pass></login>");
            // The login reply is kept so a test can read its attributes later; a code other than 1
            // fails the constructor, so every Client in use is logged in.
            login = next("login");
            assertEquals("1", login.attr("code"));
        }

        void send(String xml) throws Exception {
            // Each request is one line; the newline ends it, and flush sends it before the caller
            // waits for an answer.
            out.write((xml + "\n").getBytes("UTF-8"));
            out.flush();
        }

        /** The next reply or push of that name (others are skipped). */
        Element next(String name) throws Exception {
            // Loops until a match, so a push arriving before the awaited reply, or a reply before
            // the awaited push, is dropped rather than misread; a name that never comes ends in
            // the socket's read timeout.
            while (true) {
                Element e = Element.parse(in.readLine());
                if (e.name.equals(name)) {
                    return e;
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new Server(0, 0, null);
        server.start();
        server.addUser("alice", "pw");
        server.addUser("bob", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Compares each child's k attribute with the key in decimal and returns that child's text
     * base64-decoded; with no such child it returns null, which fails any assertEquals against a
     * string.
     */
    private static String field(Element alert, int key) {
        for (int i = 0; i < alert.children.size(); i++) {
            Element f = (Element) alert.children.elementAt(i);
            if (String.valueOf(key).equals(f.attr("k"))) {
                return Server.unb64(f.text);
            }
        }
        return null;
    }

    @Test(timeout = 20000)
    public void mailToAUserOfTheServerIsPushedAndMailToOtherHostsIsRecorded() throws Exception {
        Client alice = new Client("alice");
        Client bob = new Client("bob");
        // The starting text is 40 characters and each append adds 10, so the loop stops at exactly
        // 1500 characters after 146 appends.
        StringBuffer body = new StringBuffer("Call +4412345678 or see www.example.org ");
        while (body.length() < 1500) {
            body.append("more text ");
        }
        alice.send("<qc sid=\"x\" id=\"s1\" io=\"0\"><from/><to>" + Server.b64(", \"Bob\" <bob@localhost>, far@example.net")
                + "</to><cc/><bcc/><subj>" + Server.b64("Hi") + "</subj><msg>" + Server.b64(body.toString())
                + "</msg></qc>");
        assertEquals("s1", alice.next("ack").text);

        Element alert = bob.next("pushmsg").child("alert");
        assertEquals("mail", alert.attr("type"));
        assertEquals("alice@localhost", field(alert, 1001));
        assertEquals("Hi", field(alert, 1002));
        assertEquals("1", field(alert, 106));
        // The alert carries only the first 1000 of the 1500 characters; read more below must
        // return the other 500.
        assertEquals(1000, field(alert, 1003).length());
        assertEquals("bob@localhost", field(alert, 1152));
        assertEquals("0", field(alert, 1153));
        // Offsets count from the body's start: "Call " is 5 characters, so the 11-character number
        // spans 5 to 16; " or see " adds 8, so the address starts at 24, and its 15 characters end
        // at 39.
        assertEquals("5,16,mobile,+4412345678\t24,39,URL,http://www.example.org", field(alert, 1150));
        assertTrue(server.users.table("alice", "outside").toString().indexOf("far@example.net") > 0);

        // read more gives the rest of the body and says it is the last part
        String id = alert.attr("id");
        bob.send("<cmr sid=\"x\" id=\"r1\" aid=\"" + id + "\" type=\"body\" idx=\"0\" p=\"0\"/>");
        Element more = bob.next("cmr");
        assertEquals("0", more.attr("rc"));
        // substring(1000) is exactly the 500 characters the push left out.
        assertEquals(body.substring(1000), Server.unb64(more.text));

        // not acknowledged: pushed again at the next log-in; acknowledged: not any more
        bob.socket.close();
        Client again = new Client("bob");
        assertEquals(id, again.next("pushmsg").child("alert").attr("id"));
        // The ack and the read change go back to back; next("csu") skips anything pushed in
        // between, and the waiting list must be empty afterwards.
        again.send("<ack i=\"1\" sid=\"x\"><alert type=\"mail\" id=\"" + id + "\"/></ack>");
        again.send("<csu sid=\"x\" id=\"c1\"><item type=\"mail\" act=\"read\">" + id + "</item></csu>");
        assertEquals("0", again.next("csu").child("item").attr("rc"));
        Hashtable inbox = MailArea.inbox(server, "bob");
        assertEquals("1", ((Hashtable) inbox.get(id)).get("read"));
        assertEquals(0, ((java.util.Vector) server.users.table("bob", "mail").get("waiting")).size());

        again.send("<csu sid=\"x\" id=\"c2\"><item type=\"mail\" act=\"del\">" + id + "</item></csu>");
        again.next("csu");
        // A del action removes the entry from the inbox itself, not just its flags.
        assertTrue(MailArea.inbox(server, "bob").isEmpty());
    }

    @Test(timeout = 20000)
    public void accountsAreListedChangedAndDeliveredTo() throws Exception {
        Client bob = new Client("bob");
        bob.send("<ccu sid=\"x\" id=\"u1\" type=\"mail\" info=\"bob@work.example\" act=\"Add\"><an>" + Server.b64("Work")
                + "</an><ea>bob@work.example</ea><eu>bob</eu><st>local</st><ep pc=\"1\">secret</ep><pw pc=\"1\">secret</pw></ccu>");
        assertEquals("0", bob.next("ccu").attr("rc"));
        // This second Add names the same address and must be refused with rc 1, so the list that
        // follows still holds one account.
        bob.send("<ccu sid=\"x\" id=\"u2\" type=\"mail\" info=\"\" act=\"Add\"><an/><ea>bob@work.example</ea></ccu>");
        assertEquals("1", bob.next("ccu").attr("rc"));
        bob.send("<ccr sid=\"x\" id=\"l1\" type=\"mail\" info=\"\"/>");
        Element list = bob.next("ccr");
        assertEquals("1", list.attr("qty"));
        Element item = list.child("item");
        assertEquals("Work", Server.unb64(item.childText("an")));
        // The stored password comes back empty in the list.
        assertEquals("", item.childText("ep"));

        Client alice = new Client("alice");
        // Mail from alice to bob's added address counts as local: bob gets the push naming that
        // address, and alice's outside table exists but stays empty.
        alice.send("<qr sid=\"x\" id=\"s2\" io=\"1\"><from>" + Server.b64("alice@localhost") + "</from><to>"
                + Server.b64("bob@work.example") + "</to><subj>" + Server.b64("Re: x") + "</subj><msg>"
                + Server.b64("ok") + "</msg></qr>");
        alice.next("ack");
        Element alert = bob.next("pushmsg").child("alert");
        assertEquals("bob@work.example", field(alert, 1152));
        assertNotNull(server.users.table("alice", "outside"));
        assertTrue(server.users.table("alice", "outside").isEmpty());

        // the log-in reply names the accounts
        Client again = new Client("bob");
        // A fresh login after the Add reports one account and names its address in accs.
        assertEquals("1", again.login.attr("eqty"));
        assertEquals("bob@work.example", again.login.attr("accs"));
        again.socket.close();
        // The Del goes over bob's first connection, which is still open after the second socket
        // closed.
        bob.send("<ccu sid=\"x\" id=\"u3\" type=\"mail\" info=\"bob@work.example\" act=\"Del\"></ccu>");
        assertEquals("0", bob.next("ccu").attr("rc"));
        assertTrue(((java.util.Vector) server.users.table("bob", "mail").get("accounts")).isEmpty());
    }
}
