/*
 * Drives a running Server over real sockets, as a client would, to test friend requests, presence,
 * chat and avatars between its users. Each Client logs in within its constructor. A daemon thread
 * queues every line the socket delivers, and expect polls that queue for the next fragment of a
 * given name, dropping any others. Requests carry sid "s" and a per-client id, K1, K2 and so on.
 * setUp adds three users who share the password "pw" and starts the server, tearDown stops it, and
 * each test connects through getPort.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.Element;
import server.Server;

/**
 * The replacement server's IM area passing friend requests, presence and chat between its own users,
 * spoken to as the client speaks (plain transport, one XML fragment per line).
 */
public class ImServerTest {

    /** One logged-in connection. */
    static final class Client {
        final Socket socket;
        final OutputStream out;
        /**
         * Filled by the reader thread and drained by expect; lines that expect skips are lost for
         * later calls.
         */
        final LinkedBlockingQueue lines = new LinkedBlockingQueue();
        int ids;

        Client(int port, String user) throws Exception {
            socket = new Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            // Ends when readLine returns null or throws, for instance after close, and ignores the
            // exception.
            Thread t = new Thread() {
                public void run() {
                    try {
                        String l;
                        while ((l = in.readLine()) != null) {
                            lines.put(l);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            // A daemon thread, so a reader left blocked does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
            send("<login app_ver=\"1\" rim=\"1\" init=\"1\" res=\"1\" sms=\"false\" mi=\"1\"><name>" + user
                    + "</name><pass>pw</pass></login>");
            // Blocks until the login reply arrives, so every later request goes out after login.
            expect("login");
        }

        void send(String xml) throws Exception {
            out.write((xml + "\n").getBytes("UTF-8"));
            out.flush();
        }

        /** Sends a request with a fresh id and returns that id. */
        String request(String name, String attrs, String body) throws Exception {
            String id = "K" + (++ids);
            send("<" + name + " sid=\"s\" id=\"" + id + "\" " + attrs + ">" + body + "</" + name + ">");
            return id;
        }

        /** The next fragment of that name, skipping others. */
        Element expect(String name) throws Exception {
            // One 10-second deadline covers all polls, however many other fragments come first.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                String l = (String) lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                // The character after the name must be a space, '>' or '/', so expect("sirq") does
                // not accept "<sirqx".
                if (l != null && l.startsWith("<" + name) && (l.charAt(name.length() + 1) == ' '
                        || l.charAt(name.length() + 1) == '>' || l.charAt(name.length() + 1) == '/')) {
                    return Element.parse(l);
                }
            }
            throw new AssertionError("no " + name + " arrived");
        }

        /** The roster since syncid; returns the siru. */
        Element roster(String syncid) throws Exception {
            // With an empty syncid the test expects the whole roster; with an earlier siru's
            // syncid, only the changes since then.
            request("cirq", "act=\"3\" n=\"1\" syncid=\"" + syncid + "\"", "");
            return expect("siru");
        }

        void status(int stat, String msg) throws Exception {
            // The message goes as base64 in the msg attribute; the call waits for the sisu reply.
            request("cisu", "act=\"1\"", "<item acc=\"\" type=\"0\" stat=\"" + stat + "\" nick=\"\" msg=\""
                    + Server.b64(msg) + "\"/>");
            expect("sisu");
        }

        void close() throws Exception {
            socket.close();
        }
    }

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = new Server(0, 0, null);
        server.users.addUser("bob", "pw");
        server.users.addUser("ann", "pw");
        server.users.addUser("kim", "pw");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Matches on the decoded cid attribute and returns null when no child has it.
     */
    private static Element item(Element siru, String cid) {
        for (int i = 0; i < siru.children.size(); i++) {
            Element it = siru.child(i);
            if (cid.equals(Server.unb64(it.attr("cid")))) {
                return it;
            }
        }
        return null;
    }

    @Test
    public void acceptedFriendRequestShowsPresenceBothWays() throws Exception {
        Client bob = new Client(server.getPort(), "bob");
        Client ann = new Client(server.getPort(), "ann");
        ann.status(1, "");

        // bob asks to add ann to his group "Friends"; every value is base64.
        bob.request("cirr", "type=\"0\" act=\"1\"", "<acc>" + Server.b64("bob") + "</acc><cid>" + Server.b64("ann")
                + "</cid><nick/><grp>" + Server.b64("Friends") + "</grp><msg/>");
        Element request = ann.expect("sirr");
        assertEquals("bob", Server.unb64(request.childText("cid")));
        // not accepted yet: ann is in bob's roster, offline to him
        assertEquals("0", item(bob.roster(""), "ann").attr("stat"));

        // act 3 from ann accepts the request; bob then gets a sirq notice.
        ann.request("cirr", "type=\"0\" act=\"3\"", "<acc/><cid>" + Server.b64("bob") + "</cid><nick/><grp/><msg/>");
        bob.expect("sirq");
        Element siru = bob.roster("");
        assertEquals("1", item(siru, "ann").attr("stat"));
        assertEquals("Friends", Server.unb64(item(siru, "ann").attr("grp")));
        assertNotNull(item(ann.roster(""), "bob"));

        ann.status(2, "at lunch");
        Element notice = bob.expect("sirq");
        Element change = item(bob.roster(siru.attr("syncid")), "ann");
        assertEquals("2", change.attr("stat"));
        assertEquals("at lunch", Server.unb64(change.attr("msg")));
        // Syncids are compared as strings: the notice's syncid must sort after the one the earlier
        // roster returned.
        assertFalse(notice.attr("syncid").compareTo(siru.attr("syncid")) <= 0);

        // Closing ann's socket must make her show as offline (stat 0) in bob's changes.
        ann.close();
        bob.expect("sirq");
        assertEquals("0", item(bob.roster(siru.attr("syncid")), "ann").attr("stat"));
    }

    @Test
    public void chatReachesTheOtherUserNowOrAtHisLogIn() throws Exception {
        Client bob = new Client(server.getPort(), "bob");
        Client ann = new Client(server.getPort(), "ann");

        // The body "hi é" checks that a non-ASCII character survives the base64 round trip.
        bob.request("cims", "fa=\"" + Server.b64("bob") + "\" ft=\"0\" ta=\"" + Server.b64("ann")
                + "\" tt=\"0\" mt=\"1\" act=\"1\"", "<msg cs=\"8\">" + Server.b64("hi \u00e9") + "</msg>");
        Element sims = ann.expect("sims");
        assertEquals("bob", Server.unb64(sims.attr("fa")));
        assertEquals("0", sims.attr("ft"));
        assertEquals("hi \u00e9", Server.unb64(sims.childText("msg")));

        // kim is not connected yet; the act 3 message must reach him once his login completes.
        bob.request("cims", "fa=\"" + Server.b64("bob") + "\" ft=\"0\" ta=\"" + Server.b64("kim")
                + "\" tt=\"0\" mt=\"1\" act=\"3\"", "<msg/>");
        Client kim = new Client(server.getPort(), "kim");
        Element buzz = kim.expect("sims");
        assertEquals("bob", Server.unb64(buzz.attr("fa")));
        assertEquals("3", buzz.attr("act"));
    }

    @Test
    public void avatarIsSentOnlyWhenTheClientLacksIt() throws Exception {
        Client bob = new Client(server.getPort(), "bob");
        bob.request("cmr", "aid=\"" + Server.b64("ann") + "\" type=\"imp\" imt=\"0\" hid=\"\" res=\"64x64\"", "");
        Element first = bob.expect("cmr");
        // The first bytes 0x89 and 'P' open the PNG signature.
        byte[] png = Server.base64Decode(first.text);
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);

        // Sending back the hid from the first reply makes the test expect hid "0", with no image
        // sent again.
        bob.request("cmr", "aid=\"" + Server.b64("ann") + "\" type=\"imp\" imt=\"0\" hid=\"" + first.attr("hid")
                + "\" res=\"64x64\"", "");
        assertEquals("0", bob.expect("cmr").attr("hid"));
    }
}
