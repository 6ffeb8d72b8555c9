/*
 * Checks each reply handler against replies scripted by hand. Before each test, WireClient logs in
 * with a fixed login reply. Most tests then make a handler send its request and read that outgoing
 * request to get its id. They send back a reply with the same id and check the values the client
 * passes out through waitFor. Text fields in the replies go out base64-encoded with
 * WireClient.b64, and the tests expect them back as plain text. The last test checks that the
 * client acknowledges a pushed mail and that the same push sent again causes no second event.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each handler reading its reply off the connection (plain mode), after a log-in.
 */
public class ReplyParsingTest {

    /**
     * A new connection for each test: built and logged in by logIn, closed by close.
     */
    private WireClient w;

    @Before
    public void logIn() throws Exception {
        w = new WireClient();
        // The uname and esv values are base64; accs is a plain comma-separated list. The fu
        // element's sl="4" is what loginReply expects to read back as 4096 in client3.fumax.
        w.logIn("<login sid=\"S1\" code=\"1\" uname=\"" + WireClient.b64("bob") + "\" acc=\"A1\" eqty=\"2\" accs=\"a@x.org,b@x.org\""
                + " esv=\"" + WireClient.b64("Gmail|1\tOther|2") + "\" tz=\"+2\">"
                + "<help type=\"h.example/help\" dyn=\"1\">h.example/help</help><fu sl=\"4\">up.example/</fu></login>");
    }

    @After
    public void close() throws Exception {
        w.close();
    }

    @Test
    public void loginReply() throws Exception {
        LoginResult r = w.client.session;
        assertEquals("S1", r.sid);
        assertEquals("bob", r.username);
        assertEquals("b@x.org", r.addresses[1]);
        assertEquals("Other", r.labels[2]);
        assertEquals("-5", r.flags[5]);
        // The help element is expected to come out as an event whose slot 2 is the tag name and
        // slot 3 its text.
        Object[] help = w.waitFor(1093643, 7);
        assertEquals("help", help[2]);
        assertEquals("h.example/help", help[3]);
        assertEquals(1, ((Integer) help[0]).intValue());
        assertEquals("up.example/", Resources2.getProperty("client3.url.fu"));
        assertEquals(Integer.valueOf(4096), Resources2.getObject("client3.fumax"));
    }

    @Test
    public void pingIsAcknowledged() throws Exception {
        // The ping text is kept on the client, answered with <r/>, and leaves the session id
        // unchanged.
        w.send("<p>2</p>");
        assertEquals("<r/>", w.readUntil("<r/>"));
        assertEquals("2", w.client.pingText);
        assertEquals("S1", w.client.session.sid);
    }

    @Test
    public void mailAccountList() throws Exception {
        ((ChatRequestHandler) w.handler("ccr")).sendEmpty(w, 0);
        // Every reply must echo the id of the request it answers, so each test reads id from the
        // outgoing request first.
        String id = WireClient.attr(w.readUntil("/>"), "id");
        w.send("<ccr id=\"" + id + "\" qty=\"1\"><item type=\"0\"><an>" + WireClient.b64("Mine") + "</an><ea>me@x.org</ea>"
                + "<eu>me</eu><ep/><st>imap</st><ip>imap.x.org</ip><is>" + WireClient.b64("smtp.x.org") + "</is><il>1</il>"
                + "<ss>" + WireClient.b64("S") + "</ss><sa>1</sa><sp>25</sp><su>me</su><pw/><sl>0</sl><as>1</as><ds>0</ds><sd>1</sd></item></ccr>");
        // The single item becomes one Preferences in the Vector in slot 2; the base64 fields (an,
        // is, ss) come back decoded.
        Preferences account = (Preferences) ((Vector) w.waitFor(1093638, 48)[2]).elementAt(0);
        assertEquals("Mine", account.getString(1));
        assertEquals("-5", account.getString(3));
        assertEquals(3, account.getInt(23, -1));
        assertEquals("smtp.x.org", account.getString(5));
        assertEquals("1", account.getString(17));
    }

    @Test
    public void statusUpdate() throws Exception {
        ((MessageStatusHandler) w.handler("csu")).requestAction("usr", "u1", 1, w, 77);
        String id = WireClient.attr(w.readUntil("</csu>"), "id");
        // Each item gives its own event and the test reads them in order: "done" first, then the
        // second item with its rc 3 in slot 0.
        w.send("<csu id=\"" + id + "\"><item rc=\"0\">done</item><item rc=\"3\">no</item></csu>");
        Object[] first = w.waitFor(1093638, 77);
        assertEquals(1, ((Integer) first[1]).intValue());
        assertEquals("done", first[2]);
        assertEquals(3, ((Integer) w.waitFor(1093638, 77)[0]).intValue());
    }

    @Test
    public void mediaReply() throws Exception {
        ((MediaRequestHandler) w.handler("cmr")).requestPhoto(w, 0, "x");
        String id = WireClient.attr(w.readUntil("/>"), "id");
        w.send("<cmr id=\"" + id + "\" rc=\"0\">" + WireClient.b64("JPEG") + "</cmr>");
        // The media reply gives two results for the same pair, read in turn: the first with 2 in
        // slot 1, the second with the decoded bytes in slot 4.
        assertEquals(2, ((Integer) w.waitFor(1093638, 42)[1]).intValue());
        assertEquals("JPEG", new String((byte[]) w.waitFor(1093638, 42)[4], "UTF-8"));
    }

    @Test
    public void commonRequestReply() throws Exception {
        ((CarTagHandler) w.handler("car")).createCarElement(w, 0, "A7", 3);
        String id = WireClient.attr(w.readUntil("/>"), "id");
        w.send("<car id=\"" + id + "\" aid=\"A7\" rc=\"2\" rm=\"" + WireClient.b64("Saved") + "\"/>");
        Object[] e = w.waitFor(1093638, 54);
        assertEquals(2, ((Integer) e[0]).intValue());
        assertEquals("A7", e[3]);
        assertEquals("Saved", e[4]);
    }

    @Test
    public void directorySearch() throws Exception {
        ((ContactService) w.handler("csr")).sendSearch(w, 34, 1, "an");
        String id = WireClient.attr(w.readUntil("/>"), "id");
        w.send("<csr id=\"" + id + "\" ct=\"2\"><item cid=\"" + WireClient.b64("c1") + "\" f1=\"" + WireClient.b64("Ann")
                + "\"/><item cid=\"" + WireClient.b64("c2") + "\" f1=\"" + WireClient.b64("Andy") + "\"/></csr>");
        Vector found = (Vector) w.waitFor(1093638, 34)[2];
        assertEquals("Andy", ((Preferences) found.elementAt(1)).getString(3));
    }

    @Test
    public void pointsControl() throws Exception {
        ((AccountsHandler) w.handler("ctr")).sendControl(w, 2, "V", "1234", null, null);
        String id = WireClient.attr(w.readUntil("/>"), "id");
        // p comes back as an Integer and nb stays a String.
        w.send("<ctr id=\"" + id + "\" rc=\"0\" p=\"50\" nb=\"150\" ne=\"2030-01-01\"/>");
        Object[] e = w.waitFor(1093638, 2);
        assertEquals(50, ((Integer) e[1]).intValue());
        assertEquals("150", e[3]);
    }

    @Test
    public void pointsHistoryIsStored() throws Exception {
        // Record 1 holds the sync id (empty here) and record 2 an entry count of 0. flush reads
        // the sync id into the request, so syncid is sent empty.
        RecordDb db = new RecordDb().open("ctq");
        // as the program creates the store on its first start
        db.beginWrite().writeUTF("");
        db.writeRecord(-1);
        db.beginWrite().writeInt(0);
        db.writeRecord(-1);
        db.close();
        ItemStore store = new ItemStore("ctq");
        store.observer = w;
        store.flush();
        String request = w.readUntil("/>");
        assertEquals("", WireClient.attr(request, "syncid"));
        w.send("<ctq id=\"" + WireClient.attr(request, "id") + "\" syncid=\"7\"><item aid=\"1\" type=\"T\" o=\"9\" on=\""
                + WireClient.b64("Me") + "\" p=\"50\" dt=\"1700000000000\"/></ctq>");
        // Waiting for this event before reopening the store means the records are read after the
        // reply was handled. Afterwards record 1 holds the new syncid 7, and record 2 holds count
        // 1 followed by the entry.
        w.waitFor(1093638, 1001);
        db = new RecordDb().open("ctq");
        try {
            assertEquals("7", db.openRecord(1).readUTF());
            DataInputStream in = db.openRecord(2);
            assertEquals(1, in.readInt());
            Preferences entry = new Preferences();
            entry.readFrom(in);
            assertEquals("Me", entry.getString(14));
            assertEquals(1700000000000L, entry.getLong(18, 0));
        } finally {
            db.close();
        }
    }

    @Test
    public void pushedMailIsStoredOnceAndAcknowledged() throws Exception {
        String push = "<pushmsg><alert type=\"mail\" id=\"M1\"><f k=\"1000\">" + WireClient.b64("Ann") + "</f><f k=\"1001\">"
                + WireClient.b64("ann@x.org") + "</f><f k=\"1002\">"
                + WireClient.b64("Hello") + "</f></alert></pushmsg>";
        w.send(push);
        // The acknowledgement echoes the session id S1 and the alert's type and id.
        assertEquals("<ack i=\"1\" sid=\"S1\"><alert type=\"mail\" id=\"M1\"/></ack>", w.readUntil("</ack>"));
        Task task = (Task) w.waitFor(1093643, 11)[3];
        assertEquals("Hello", task.extra);
        assertTrue(w.client.folders.containsId(0, "M1"));
        // The second identical push is still acknowledged but gives no new event, since M1 is
        // already in folder 0.
        w.send(push);
        w.readUntil("</ack>");
        assertFalse(w.hasEvent(1093643, 11));
    }
}
