/*
 * Each test installs new in-memory record stores, so it starts with no stored mail, and then
 * drives an AlertManager whose MailboxCounts it reads back per folder. A restart is simulated by
 * reopen(), which builds a second AlertManager and counts object over the same stores without
 * reinstalling them, so only what was written to the stores survives. receive() adds a mail the
 * way a pushed alert is stored, and its timestamp sets the mail's place in the folder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The local mail store (AlertManager) over record stores kept in memory: folders with their
 * unread/total counts, read state, moves and deletes, search, and the status changes kept while
 * offline, each surviving a restart of the store.
 */
public class MailStoreTest {

    private MailboxCounts counts;
    private AlertManager store;

    @Before
    public void setUp() throws Exception {
        // Done again for each test, before the store is built and initialised, so no mail from an
        // earlier test remains.
        MemoryRecordStores.install();
        counts = new MailboxCounts();
        store = new AlertManager(counts);
        store.init();
    }

    /** A pushed message as NetworkHandler stores it. */
    private Task receive(String id, String subject, String attachments, long time) {
        AlertHandle fields = new AlertHandle();
        fields.putString(101, id);
        fields.putString(102, "mail");
        fields.putString(1000, "Bob");
        fields.putString(1001, "bob@localhost");
        fields.putString(1002, subject);
        fields.putString(1003, "body of " + id);
        fields.putString(1152, "me@example.org");
        fields.putString(1153, attachments);
        Task task = new Task(fields);
        // The timestamp decides the order: folderItems holds the oldest first, so of 1000 and 2000
        // the mail at 1000 is element 0.
        task.timestamp = time;
        store.addEntry(task.type, task, fields);
        return task;
    }

    private AlertManager reopen() throws Exception {
        // counts is replaced too, so assertions after a reopen read only what the new store's init
        // rebuilt.
        counts = new MailboxCounts();
        AlertManager again = new AlertManager(counts);
        again.init();
        return again;
    }

    @Test(timeout = 10000)
    public void foldersCountsAndReadStateSurviveARestart() throws Exception {
        receive("m1", "Hello", "0", 1000L);
        Task newer = receive("m2", "Invoice", "aW52LnBkZg==|application/pdf|3|01/01/2020|0", 2000L);
        Task old = (Task) store.folderItems(0).elementAt(0);
        store.setRead(old, 1);
        // With m1 read and m2 unread, folder 0 shows firstValues 1 and secondValues 2.
        assertEquals(1, counts.firstValues[0]);
        assertEquals(2, counts.secondValues[0]);
        // the list shows the newest first: element size-1 is row 0
        assertSame(newer, store.folderItems(0).lastElement());

        // Moving the unread m2 to folder 7 takes it out of folder 0's total and adds it to both of
        // folder 7's counts.
        store.moveTo(newer, 7);
        assertEquals(1, counts.secondValues[0]);
        assertEquals(1, counts.secondValues[7]);
        assertEquals(1, counts.firstValues[7]);

        AlertManager again = reopen();
        assertEquals(1, again.folderItems(0).size());
        Task read = (Task) again.folderItems(0).elementAt(0);
        assertEquals("m1", read.title);
        assertEquals(1, read.mode);
        // Folder 0 now holds only the read m1, so after the restart its first value is 0.
        assertEquals(0, counts.firstValues[0]);
        Task moved = (Task) again.folderItems(7).elementAt(0);
        assertEquals(7, moved.type);
        assertEquals(1, moved.state);
        assertTrue(again.containsId(7, "m2"));
        AlertHandle body = new AlertHandle();
        // fillHandle returns 0 here and fills body; loadFields then parses those fields into
        // bodyText and attachments.
        assertEquals(0, again.fillHandle(moved, body));
        body.loadFields();
        assertEquals("body of m2", body.bodyText);
        assertEquals("inv.pdf", body.attachments[0].name);

        // a deleted message is gone after the next restart too
        again.remove(moved);
        assertEquals(0, reopen().folderItems(7).size());
    }

    @Test(timeout = 10000)
    public void searchDeleteAllAndFolderLimit() throws Exception {
        receive("a", "Lunch today", "0", 1000L);
        receive("b", "Report", "cmVwLnR4dA==|text/plain|1|01/01/2020|1", 2000L);
        receive("c", "lunch menu", "0", 3000L);
        // Element 2 is c, the newest of the three, so a and b stay unread.
        store.setRead((Task) store.folderItems(0).elementAt(2), 1);

        // The lower-cased term matches both "Lunch today" and "lunch menu"; c of those was read,
        // so the search stats show 1 and 2.
        Vector found = store.searchFolder(0, 4, "LUNCH".toLowerCase());
        assertEquals(2, found.size());
        assertEquals(1, store.searchStats.firstValues[0]);
        assertEquals(2, store.searchStats.secondValues[0]);
        assertEquals("b", ((Task) store.searchFolder(0, 5, null).elementAt(0)).title);
        assertEquals(2, store.searchFolder(0, 6, null).size());

        // a limit of 2 drops the oldest message
        store.applySetting(0, 2);
        assertEquals(2, store.folderItems(0).size());
        assertTrue(!store.containsId(0, "a"));
        // row 0 is the newest
        store.removeAt(0, 0);
        assertTrue(!store.containsId(0, "c"));

        receive("d", "x", "0", 4000L);
        // b and d remain; the returned Draft lists their ids in folder order and carries order 3.
        Draft all = store.removeAll(0);
        assertEquals("b,d", all.label);
        assertEquals(3, all.order);
        assertEquals(0, store.folderItems(0).size());
        assertEquals(0, counts.secondValues[0]);
    }

    @Test(timeout = 10000)
    public void offlineStatusChangesAreQueuedPerFolderUntilConfirmed() throws Exception {
        // The two action-1 changes for folder 0 are expected back as one draft labelled m1,m2, and
        // m3 with action 3 as the next draft.
        store.updateStatus(0, 1, "m1");
        store.updateStatus(0, 1, "m2");
        store.updateStatus(0, 3, "m3");
        // an unchanged state (action 0) is nothing to send
        store.updateStatus(0, 0, "m4");

        AlertManager again = reopen();
        Draft first = again.getDraft(0);
        assertEquals(1, first.order);
        assertEquals("m1,m2", first.label);
        assertEquals(0, first.offset);
        assertTrue(first.token != null);
        // Folder 2 got no changes, so its draft has no token.
        assertNull(again.getDraft(2).token);

        // confirming the first under its key gives the next one
        Draft next = again.getDraft(first.token, 0);
        assertEquals(3, next.order);
        assertEquals("m3", next.label);
        assertNull(again.getDraft(next.token, 0).token);
        // The confirmations were stored, so a freshly opened store has nothing left for folder 0.
        assertNull(reopen().getDraft(0).token);
    }
}
