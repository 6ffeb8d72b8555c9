/*
 * Runs a server.Server per test and drives it over plain sockets with the client's own request
 * builders and reply readers. Phone logs in as ann and pulls reply lines by prefix. upload() turns
 * the fixture's pending summaries into a ciu packet, and reader() hands replies to the client
 * handlers positioned as they expect. The tests cover per-item upload confirmation, paged download
 * with a pushed delete, and directory search.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The PIM sync with the replacement server, as the client's own requests and readers make it:
 * uploads (ciu) answered per item and taken off the pending list, download pages (siu) in the
 * order the client reads, and the directory search (csr).
 */
public class PimSyncTest {

    @Rule
    public final PimFixture pim = new PimFixture();
    /**
     * Started before each test and stopped after it; its port is read with getPort() when a phone
     * connects.
     */
    private server.Server hub;

    @Before
    public void setUp() throws Exception {
        hub = new server.Server(0, 0, null);
        hub.start();
        // The profile fields set here are what the directory search test expects back.
        hub.users.addUser("ann", "secret");
        hub.users.put("ann", "fullname", "Ann Example");
        hub.users.put("ann", "email", "ann@example.org");
        hub.users.put("ann", "mobile", "0790001122");
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    /** A plain connection logged in as ann from the given phone. */
    private final class Phone {
        final Socket socket;
        final BufferedReader in;
        String sid;
        String loginReply;

        /**
         * Connects, logs in, and keeps the login reply and the sid parsed from it, which every
         * later request carries.
         */
        Phone(String number) throws Exception {
            socket = new Socket("127.0.0.1", hub.getPort());
            // With a read timeout, a missing reply makes readLine throw after 10 s instead of
            // hanging until the JUnit timeout.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            send(XmlRequests.buildLogin("ann", "secret", number, "41", "1.0", true, false, false, false, ""));
            loginReply = expect("<login");
            // The +5 skips the five characters of sid=". In <login sid="abc" ...> the substring
            // runs from a up to the next quote, giving abc.
            int at = loginReply.indexOf("sid=\"") + 5;
            sid = loginReply.substring(at, loginReply.indexOf('"', at));
        }

        void send(GrowableOutputStream packet) throws Exception {
            OutputStream out = socket.getOutputStream();
            // Only buffer[0..count) is written, because the growable buffer may hold unused space;
            // a newline then follows each packet.
            out.write(packet.buffer, 0, packet.count);
            out.write('\n');
            out.flush();
        }

        /**
         * Skips lines that do not start with the prefix, such as pushes meant for other requests.
         * If the stream ends, it fails with an AssertionError naming the prefix.
         */
        String expect(String start) throws Exception {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
            throw new AssertionError("no " + start);
        }
    }

    /** The reply as the client's protocol handlers read it: positioned on its first tag. */
    private static TagReader reader(String xml) throws Exception {
        TagReader reader = new TagReader();
        reader.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        reader.next();
        return reader;
    }

    /** The upload packet PimSyncHandler builds for the pending items of a type. */
    private GrowableOutputStream upload(Phone phone, int type) {
        // Each pending item is expanded from its stored record and appended as Del when its op is
        // 3, otherwise as Update; the packet stays open so closed() can finish it.
        GrowableOutputStream packet = XmlRequests.buildItemUpdate(phone.sid, "u1", type);
        Vector pending = pim.locator.getSummaries(type, 2);
        for (int i = 0; i < pending.size(); i++) {
            Contact3 item = (Contact3) pending.elementAt(i);
            Preferences data = new Preferences();
            pim.locator.saveSyncMap(item.type, 1, item.recordId, data);
            XmlRequests.appendItem(packet, type, data, item.op == 3 ? "Del" : "Update", data.getInt(3, 2));
        }
        return packet;
    }

    private static GrowableOutputStream closed(GrowableOutputStream packet) {
        XmlRequests.endItemUpdate(packet);
        return packet;
    }

    @Test(timeout = 30000)
    public void uploadIsConfirmedPerItemAndLeavesThePendingList() throws Exception {
        Phone phone = new Phone("0790001122");
        // Before any upload, the login reports clu="0".
        assertTrue(phone.loginReply.indexOf("clu=\"0\"") > 0);
        Contact3 jane = pim.add(0, PimFixture.contact("Jane", "Doe", "jane@example.org", "0791234567"));
        phone.send(closed(upload(phone, 0)));
        String reply = phone.expect("<ciu");
        // The server confirms each item separately: rc="0" followed by the item's uuid as element
        // text.
        assertTrue(reply, reply.indexOf("rc=\"0\">" + jane.uuid + "<") > 0);

        PimSyncHandler handler = new PimSyncHandler(null);
        handler.bind(new AbstractEventHandler() {
            public int handleEvent(int e, int c, int a, int b, Object o1, Object o2, Object o3) {
                return 0;
            }
        }, 0, 0, 0, 0);
        // Reading the ciu reply empties the type-0 pending list and records change id 000000000001
        // under sync state key 101.
        handler.readEntry(reader(reply));
        assertEquals(0, pim.locator.getSummaries(0, 4).size());
        assertEquals("000000000001", pim.locator.getSyncState().getString(101));

        // the next log-in reports the list's newest change
        assertTrue(new Phone("0790001122").loginReply.indexOf("clu=\"000000000001\"") > 0);
    }

    @Test(timeout = 30000)
    public void downloadPagesFollowTheClientsReadOrder() throws Exception {
        Phone first = new Phone("0790001122");
        Contact3 gone = pim.add(1, PimFixture.event("gone", 1767261600000L, 1767265200000L, 15));
        // With "gone", 22 events are uploaded, taking change ids 1 to 22.
        for (int i = 0; i < 21; i++) {
            pim.add(1, PimFixture.event("meeting " + i, 1767261600000L + i * 3600000L, 1767265200000L + i * 3600000L, 15));
        }
        first.send(closed(upload(first, 1)));
        first.expect("<ciu");

        Phone second = new Phone("0790009999");
        // A second phone on another number asks for calendar changes from syncid "0". The first
        // page ends at 20 with mr="1", meaning more remain.
        second.send(XmlRequests.buildProfileItem(second.sid, "p1", 1, "0"));
        String page = second.expect("<siu");
        assertTrue(page, page.startsWith("<siu id=\"p1\" type=\"calendar\" syncid=\"000000000020\" mr=\"1\">"));
        // The subject is base64-encoded by server.Server.b64, and times are sent in seconds:
        // 1767261600000 ms becomes 1767261600.
        assertTrue(page, page.indexOf("<item act=\"Add\" id=\"" + gone.uuid + "\" tag=\"C\"><sj>" + server.Server.b64("gone")
                + "</sj><lo/><sd>1767261600</sd><ed>1767265200</ed><nt/><er>1</er><rm>15</rm><at/><oi/></item>") > 0);
        // Page p1 is acknowledged before the next page is asked for from syncid 20; that page ends
        // at 22 with mr="0".
        second.send(XmlRequests.buildItemRef("p1"));
        second.send(XmlRequests.buildProfileItem(second.sid, "p2", 1, "000000000020"));
        String rest = second.expect("<siu");
        assertTrue(rest, rest.startsWith("<siu id=\"p2\" type=\"calendar\" syncid=\"000000000022\" mr=\"0\">"));

        // a delete reaches the device that has the item as Del, and its confirmation drops the record
        pim.locator.getSummaries(1, 2).removeAllElements();
        pim.locator.deleteRecord(1, 1, gone);
        first.send(closed(upload(first, 1)));
        new PimSyncHandler(null).readEntry(reader(first.expect("<ciu")));
        Preferences stored = new Preferences();
        pim.locator.saveSyncMap(1, 1, gone.recordId, stored);
        // Once the delete is confirmed, the stored record no longer has a value under key 300.
        assertEquals(null, stored.getString(300));
        // The server pushes an ssu naming the calendar type to the other logged-in phone. Syncing
        // from 22 then returns a single Del for the item under change id 23.
        assertTrue(second.expect("<ssu").indexOf("type=\"calendar\"") > 0);
        second.send(XmlRequests.buildProfileItem(second.sid, "p3", 1, "000000000022"));
        assertEquals("<siu id=\"p3\" type=\"calendar\" syncid=\"000000000023\" mr=\"0\"><item act=\"Del\" id=\""
                + gone.uuid + "\" tag=\"C\"/></siu>", second.expect("<siu"));
    }

    @Test(timeout = 30000)
    public void directorySearchFindsUsersByNameOrNumber() throws Exception {
        Phone phone = new Phone("0790001122");
        final Vector[] found = new Vector[1];
        // The handler captures the Vector that the search result delivers.
        PendingRequest request = new PendingRequest(new AbstractEventHandler() {
            public int handleEvent(int e, int c, int a, int b, Object list, Object o2, Object o3) {
                found[0] = (Vector) list;
                return 0;
            }
        }, null, 133);
        // The request is registered under its key, which is also sent as the csr id, so the reply
        // can be matched back to this request.
        PendingRequest.pending.put(request.key, request);
        GrowableOutputStream csr = XmlRequests.newWriter();
        csr.appendUtf8("<csr");
        XmlRequests.appendAttr(csr, "sid", phone.sid);
        XmlRequests.appendAttr(csr, "id", request.key);
        XmlRequests.appendIntAttr(csr, "it", 1);
        // The key "example" matches ann, whose full name and email both contain it.
        XmlRequests.appendAttr(csr, "key", "example");
        XmlRequests.appendIntAttr(csr, "ws", 3);
        csr.appendUtf8("/>");
        phone.send(csr);
        // ContactService reads the csr reply into Preferences entries: full name under 3, email
        // under 1 and mobile under 4.
        new ContactService().readEntry(reader(phone.expect("<csr")));
        assertEquals(1, found[0].size());
        Preferences ann = (Preferences) found[0].elementAt(0);
        assertEquals("Ann Example", ann.getString(3));
        assertEquals("ann@example.org", ann.getString(1));
        assertEquals("0790001122", ann.getString(4));
    }
}
