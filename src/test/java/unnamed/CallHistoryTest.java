/*
 * Messages reach CsmsClient as 1093638 events with slot 3: code 1 stores one record, code 2 merges
 * a server list, and code 5 answers the Sink passed as item with the stored list, using the fourth
 * argument (101) as msgId and putting the list in o1. A second CsmsClient reads what the first
 * stored, so the list lives in the record stores rather than in the instance. The cpr test feeds
 * CsmsHandler one self-closed tag through a TagReader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The SMS and call history kept in the "csms" record store (CsmsClient, its messages as the
 * dispatcher delivers them) and the reply to a Smart SMS request as CsmsHandler reads it.
 */
public class CallHistoryTest {

    private static final String A = "00000000-0000-3000-8000-00000000000a";
    private static final String B = "00000000-0000-3000-8000-00000000000b";
    private static final String C = "00000000-0000-3000-8000-00000000000c";

    /** What a Navigator was last told: message id, int argument, objects. */
    private static final class Sink implements Navigator {
        int msgId;
        int value;
        Object o1, o2;

        public int handleEvent(int group, int msgId, int value, int unused, Object o1, Object o2, Object o3) {
            this.msgId = msgId;
            this.value = value;
            this.o1 = o1;
            this.o2 = o2;
            return 0;
        }

        public Object queryValue(int key, Object o) {
            return null;
        }
    }

    @Before
    public void emptyRecordStores() {
        MemoryRecordStores.install();
    }

    /**
     * Key 104 and callId carry the same id; key 100 holds the time that times() reads and the
     * lists are ordered by; key 102 holds the status.
     */
    private static CallRecord sms(String id, long time, int status) {
        CallRecord r = new CallRecord();
        r.putInt(206, 3);
        r.putString(104, id);
        r.putLong(100, time);
        r.putInt(102, status);
        r.callId = Uuid.fromString(id);
        return r;
    }

    private static long[] times(ListStore list) {
        long[] t = new long[list.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = ((CallRecord) list.elementAt(i)).getLong(100, 0L);
        }
        return t;
    }

    @Test
    public void storedSmsComeBackNewestFirst() {
        CsmsClient store = new CsmsClient();
        store.handleEvent(1093638, 1, 3, 0, sms(A, 1000L, 1), null, null);
        store.handleEvent(1093638, 1, 3, 0, sms(B, 3000L, 0), null, null);
        // Stored out of time order (1000, 3000, 2000), so the expected newest-first order cannot
        // come from insertion order alone.
        store.handleEvent(1093638, 1, 3, 0, sms(C, 2000L, 4), null, null);

        Sink screen = new Sink();
        new CsmsClient().handleEvent(1093638, 5, 3, 101, screen, null, null);
        assertEquals(101, screen.msgId);
        assertEquals("[3000, 2000, 1000]", java.util.Arrays.toString(times((ListStore) screen.o1)));
    }

    @Test
    public void syncedListKeepsOneEntryPerMessage() {
        CsmsClient store = new CsmsClient();
        store.handleEvent(1093638, 1, 3, 0, sms(A, 1000L, 1), null, null);
        store.handleEvent(1093638, 1, 3, 0, sms(B, 2000L, 1), null, null);
        ListStore fromServer = new ListStore();
        fromServer.addElement(sms(A, 1000L, 0));
        fromServer.addElement(sms(C, 4000L, 0));
        // A duplicates a stored message, so the merged list has three entries, not four. A's entry
        // at index 2 carries the server's status 0 instead of the local 1, and the -10 default
        // makes a missing status fail.
        store.handleEvent(1093638, 2, 3, 0, fromServer, null, null);

        Sink screen = new Sink();
        new CsmsClient().handleEvent(1093638, 5, 3, 101, screen, null, null);
        ListStore list = (ListStore) screen.o1;
        assertEquals("[4000, 2000, 1000]", java.util.Arrays.toString(times(list)));
        assertEquals(0, ((CallRecord) list.elementAt(2)).getInt(102, -10));
    }

    @Test
    public void smartSmsReplyReachesTheFormAndWaitsForItsStatus() throws Exception {
        CsmsHandler handler = new CsmsHandler();
        Sink form = new Sink();
        PendingRequest request = new PendingRequest(form, null, 101, 102, 0);
        request.payload = Uuid.fromString(A);
        // Registered under A so that the reply's id attribute finds it; 101 is the msgId the form
        // receives.
        PendingRequest.pending.put(A, request);
        // rm travels as Base64 of UTF-8 and must reach the form decoded.
        String remark = java.util.Base64.getEncoder().encodeToString("Insufficient balance".getBytes("UTF-8"));

        TagReader reader = new TagReader();
        reader.setInput(new ByteArrayInputStream(("<cpr id=\"" + A + "\" rc=\"4\" rm=\"" + remark + "\"/>")
                .getBytes("ISO-8859-1")), "ISO-8859-1");
        // Moves onto the cpr start tag, where readEntry expects to start.
        reader.next();
        handler.readEntry(reader);

        assertEquals(101, form.msgId);
        assertEquals(4, form.value);
        assertSame(request, form.o1);
        assertEquals("Insufficient balance", form.o2);
        // The request stays registered after the reply.
        assertSame(request, PendingRequest.pending.get(A));
    }
}
