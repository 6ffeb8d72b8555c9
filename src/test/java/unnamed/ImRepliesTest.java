/*
 * Feeds XML fragments from the IM server to ImResponseHandler, then checks what it writes into a
 * Messenger and which events reach a recording Sink. setUp points the host's static instance and
 * syncQueue at a queue the test owns, so the handler's posts land there. receive parses one
 * fragment, passes it to readEntry, then drains that queue on the test thread. Replies that answer
 * a request are matched through the static PendingRequest.pending table, so tests register a
 * request first and put its key in the fragment's id attribute.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The IM server replies as ImResponseHandler reads them into the client's state: the account slots,
 * the roster with presence, and the status of the own services. The handler runs as in the program,
 * its events going through the application queue, which the test drains.
 */
public class ImRepliesTest {

    /** The application object the handler posts to; nothing of it runs but its queue. */
    static final class Host extends AppMidlet2 {
        protected void init() {
        }
    }

    /** The client-side sink: records each event that reaches it. */
    static final class Sink implements Navigator {
        /**
         * Each entry is {event as Integer, o1, o2}; the target, the int arguments and o3 are not
         * kept, and every event is answered with 0.
         */
        final Vector events = new Vector();

        public int handleEvent(int target, int event, int a, int b, Object o1, Object o2, Object o3) {
            events.addElement(new Object[] {Integer.valueOf(event), o1, o2});
            return 0;
        }

        public Object queryValue(int key, Object o) {
            return null;
        }

        /**
         * Returns the first entry with this event id, or null if there is none; later entries with
         * the same id are never seen.
         */
        Object[] find(int event) {
            for (int i = 0; i < events.size(); i++) {
                Object[] e = (Object[]) events.elementAt(i);
                if (((Integer) e[0]).intValue() == event) {
                    return e;
                }
            }
            return null;
        }
    }

    private EventQueue queue;
    private Messenger state;
    private ImResponseHandler handler;
    private Sink sink;

    @Before
    public void setUp() throws Exception {
        // The static instance is set with a null owner; without this and syncQueue, the handler's
        // posts would not reach the queue that receive drains.
        Host host = new Host();
        queue = new EventQueue("test-sync");
        set(null, "instance", host);
        set(host, "syncQueue", queue);
        MailClient mail = new MailClient();
        mail.session = new LoginResult();
        mail.session.sid = "S1";
        mail.state = new ConnectionManager(mail);
        state = new Messenger();
        handler = new ImResponseHandler(state);
        // The sink later looks for these ids: a status push comes out as 2000, a friend request as
        // 2001, a chat message as 2002.
        handler.initEventIds(2000, 2001, 2002, 2003);
        handler.handleMessage(mail);
        sink = new Sink();
        // The dispatcher is assigned after handleMessage, so the Sink is the one in place whenever
        // a fragment is read.
        handler.dispatcher = sink;
    }

    /**
     * Fields are looked up on AppMidlet2 itself, because getDeclaredField does not search
     * superclasses.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field f = AppMidlet2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * The UTF-8 bytes are encoded, so non-ASCII text such as the é in the chat test survives the
     * round trip.
     */
    private static String b64(String s) throws Exception {
        byte[] b = s.getBytes("UTF-8");
        return Base64.encode(b, 0, b.length);
    }

    /** Hands one server fragment to the handler, then runs what it queued. */
    private void receive(String xml) throws Exception {
        TagReader reader = new TagReader();
        reader.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        reader.next();
        handler.readEntry(reader);
        Message3 m;
        // Whatever readEntry queued runs only here, one message at a time, until take hands back
        // Message3.SENTINEL; assertions after receive see its effects.
        while ((m = queue.take()) != Message3.SENTINEL) {
            EventQueue.invoke(m);
        }
    }

    /**
     * The key put in the fragment's id ties the reply to this request. The params carry the event
     * ids the sink later finds, for example 1032 in the roster test and 1001 in the account test.
     */
    private PendingRequest pending(Object payload, int[] params) {
        PendingRequest r = new PendingRequest(sink, payload, params);
        PendingRequest.pending.put(r.key, r);
        return r;
    }

    @Test
    public void rosterReplyFillsTheRosterWithPresence() throws Exception {
        // Status 1 under key 51 on slot 0 lets type-0 contacts keep the status the reply gives
        // (ann's 2); type 2 has no such value, so its contacts read 0.
        state.accounts.slots[0].putInt(51, 1);
        // "gone" is put into the contact vector, the id table and a group, so the act="4" item has
        // an entry in each to take out.
        Channel gone = new Channel();
        gone.address = "gone";
        state.contacts.contacts.addElement(gone);
        state.contacts.contactsById.put(ContactList.makeKey(0, "gone"), gone);
        state.contacts.placeContact(gone);
        PendingRequest r = pending(state.contacts, new int[] {1031, 1032, 1033, 1, 1060});

        // The fragment carries three items: ann added on type 0, yo added on type 2, and gone
        // removed. Its syncid ends up in ownName.
        receive("<siru id=\"" + r.key + "\" ct=\"3\" mr=\"0\" act=\"1\" syncid=\"000000000007\">"
                + "<item act=\"1\" type=\"0\" cid=\"" + b64("ann") + "\" stat=\"2\" nick=\"" + b64("Ann")
                + "\" grp=\"" + b64("Friends") + "\" msg=\"" + b64("at lunch") + "\"/>"
                + "<item act=\"1\" type=\"2\" cid=\"" + b64("yo") + "\" stat=\"1\" nick=\"\" grp=\"\" msg=\"\"/>"
                + "<item act=\"4\" type=\"0\" cid=\"" + b64("gone") + "\"/></siru>");

        Channel ann = state.contacts.getContact(ContactList.makeKey(0, "ann"));
        assertEquals(2, ann.status);
        assertEquals("Ann", ann.getName());
        assertEquals("at lunch", ann.statusText);
        assertEquals("Friends", ann.groupName);
        // groupName keeps the grp text, while group is a separate group that is named Online here
        // for stat 2.
        assertEquals("Online", ann.group.name);
        // service 2 has no signed-in account, so its contacts show offline
        assertEquals(0, state.contacts.getContact(ContactList.makeKey(2, "yo")).status);
        assertNull(state.contacts.getContact(ContactList.makeKey(0, "gone")));
        assertFalse(state.contacts.contacts.contains(gone));
        assertEquals("000000000007", state.contacts.ownName);
        assertNotNull(sink.find(1032));
    }

    @Test
    public void statusPushSetsTheServiceStatus() throws Exception {
        // P9 is not in the pending table, yet the push is still reported as event 2000 with the
        // slot and the id.
        receive("<sisu id=\"P9\" ct=\"1\"><item acc=\"" + b64("me") + "\" type=\"0\" stat=\"4\" msg=\""
                + b64("busy now") + "\"/></sisu>");

        ConnectionSettings own = state.accounts.slots[0];
        assertEquals(4, own.getInt(51, 0));
        // The one stat value lands in two places: under key 51 and in bits.
        assertEquals(4, own.bits);
        assertEquals("busy now", own.getString(6));
        Object[] e = sink.find(2000);
        assertTrue(e[1] == own);
        assertEquals("P9", e[2]);
    }

    @Test
    public void accountListFillsTheSlots() throws Exception {
        // Slot 2 starts with a value under key 8 and locked set, so the test can see the reply
        // replace it: key 8 comes back empty and locked false.
        ConnectionSettings old = new ConnectionSettings();
        old.putInt(2, 2);
        old.putString(8, "secret");
        old.locked = true;
        state.accounts.slots[2] = old;
        PendingRequest r = pending(state.accounts, new int[] {1001, 0, 0});

        // The account lands in slots[2], matching its type 2; the as element's ar attribute ends
        // up under key 52 and its text under key 3.
        receive("<cicr id=\"" + r.key + "\" ct=\"1\"><item><acc>" + b64("me@yahoo") + "</acc><type>2</type>"
                + "<as ar=\"0\">1</as><nick>" + b64("Me") + "</nick><stat>0</stat><msg/></item></cicr>");

        ConnectionSettings slot = state.accounts.slots[2];
        assertEquals("me@yahoo", slot.getString(1));
        assertEquals(2, slot.type);
        assertEquals("0", slot.getString(52));
        assertEquals("1", slot.getString(3));
        assertEquals("Me", slot.getString(4));
        assertEquals("", slot.getString(8));
        assertFalse(slot.locked);
        assertNotNull(sink.find(1001));
    }

    @Test
    public void chatAndFriendRequestReachTheClient() throws Exception {
        // The sender's decoded fa lands in host and the decoded message text in user.
        receive("<sims id=\"P1\" fa=\"" + b64("ann") + "\" ft=\"0\" fn=\"" + b64("Ann") + "\" fnt=\"0\" mt=\"1\" act=\"1\">"
                + "<msg>" + b64("hello \u00e9") + "</msg></sims>");
        // Decoded cid, nick and msg land under keys 9, 4 and 6, and stat 1 is read back as an int
        // under key 7.
        receive("<sirr id=\"P2\" type=\"0\" act=\"1\"><cid>" + b64("bob") + "</cid><stat>1</stat><nick>"
                + b64("Bob") + "</nick><grp/><msg>" + b64("add me") + "</msg></sirr>");

        AccountInfo chat = (AccountInfo) sink.find(2002)[1];
        assertEquals("ann", chat.host);
        assertEquals(0, chat.port);
        assertEquals("hello \u00e9", chat.user);
        Preferences request = (Preferences) sink.find(2001)[1];
        assertEquals("bob", request.getString(9));
        assertEquals("Bob", request.getString(4));
        assertEquals("add me", request.getString(6));
        assertEquals(1, request.getInt(7, -1));
    }
}
