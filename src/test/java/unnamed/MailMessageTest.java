/*
 * Builds MailMessage objects in reply-all, forward, new and reopened-draft modes on an
 * AlertManager backed by in-memory record stores, then follows a draft through
 * MailActions.saveDraft and MailActions.sendAndReturn. setUp gives every test a fresh store and
 * contact list, so folder counts and recents start empty whatever order the tests run in.
 * received() supplies the stored message that the reply-all and forward cases read from.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a message is built by: reply all and forward from a stored message, the recipient
 * address rules, a draft saved to the store and reopened, and the Sent copy once the server
 * acknowledges it.
 */
public class MailMessageTest {

    private AlertManager store;

    @Before
    public void setUp() throws Exception {
        // In-memory record stores are installed and the contact singleton is reset before the
        // AlertManager is created and initialised, so nothing saved by an earlier test is still
        // there.
        MemoryRecordStores.install();
        ContactStore2.reset();
        store = new AlertManager(new MailboxCounts());
        store.init();
    }

    private static AlertHandle received() {
        AlertHandle h = new AlertHandle();
        h.putString(101, "m7");
        h.putString(102, "mail");
        h.putString(1000, "Bob");
        h.putString(1001, "bob@localhost");
        h.putString(1002, "Plans");
        h.putString(1003, "See you");
        h.putString(1004, "01/02/2020");
        h.putString(1100, "me@example.org, carol@example.org");
        h.putString(1101, "dave@example.org");
        h.putString(1152, "me@example.org");
        // Two tab-separated attachment entries, each holding five pipe-separated fields; the
        // forward case expects both back as FilePath objects.
        h.putString(1153, "YS50eHQ=|text/plain|2|01/02/2020|1\tYi5wbmc=|image/png|5|01/02/2020|1");
        return h;
    }

    @Test(timeout = 10000)
    public void replyAllLeavesOutTheOwnAddressAndForwardKeepsTheAttachments() {
        // Mode 2 gives a reply all. The sender becomes the first recipient, quoted with its
        // display name. The own address is dropped from the original To list, and Cc is carried
        // over unchanged.
        MailMessage all = new MailMessage(2, received());
        assertEquals("qr", all.queueType);
        assertEquals("Re: Plans", all.subject);
        assertEquals("\"Bob\" <bob@localhost>, carol@example.org", all.toLine);
        assertEquals("dave@example.org", all.ccLine);
        assertTrue(all.quotedText.startsWith("-----Original Message-----"));
        assertTrue(all.quotedText.endsWith("See you"));
        assertFalse(all.invalidRecipients);

        // Mode 3 gives a forward. To starts empty, and the stored entries become dirty FilePath
        // attachments. The second entry's size field 5 is expected back as 5 << 10 = 5120 in
        // lastModified.
        MailMessage fw = new MailMessage(3, received());
        assertEquals("qf", fw.queueType);
        assertEquals("Fw: Plans", fw.subject);
        assertEquals("", fw.toLine);
        assertEquals(2, fw.attachments.size());
        FilePath first = (FilePath) fw.attachments.elementAt(0);
        assertTrue(first.dirty);
        assertEquals("*a.txt", first.getFile());
        assertEquals(5 << 10, ((FilePath) fw.attachments.elementAt(1)).lastModified);
    }

    @Test(timeout = 10000)
    public void recipientAddressRules() throws Exception {
        // The own address is removed from the To line. A quoted display name that contains a comma
        // stays one recipient, so two addresses remain rather than three.
        MailMessage m = new MailMessage("me@example.org", "me@example.org, \"Smith, J\" <j@example.org>, ann@example.org");
        assertFalse(m.invalidRecipients);
        assertEquals("\"Smith, J\" <j@example.org>, ann@example.org", m.toLine);
        // A single entry that is not an address flags the whole line as invalid.
        assertTrue(new MailMessage("me@example.org", "ann@example.org, not an address").invalidRecipients);
        assertFalse(Contact2.isValidAddress("a@", true));
        assertTrue(Contact2.isValidAddress("a.b@example.org", false));

        // sending keeps the recipients as recent contacts
        ContactStore2.getInstance().load();
        ContactStore2.getInstance().save(m);
        // Resetting and reloading the singleton checks that the recents were written to the store.
        // The two contacts exclude the own address, and the quoted name is kept without its
        // quotes.
        ContactStore2.reset();
        ContactStore2.getInstance().load();
        Vector recents = ContactStore2.getInstance().getRecents();
        assertEquals(2, recents.size());
        assertEquals("Smith, J", ((Contact2) recents.elementAt(0)).name);
    }

    @Test(timeout = 10000)
    public void aDraftIsSavedReopenedAndMovedToSentWhenAcknowledged() throws Exception {
        MailMessage draft = new MailMessage("me@example.org", "ann@example.org");
        draft.subject = "Agenda";
        draft.body = "Points";
        draft.importance = 0;
        FilePath file = new FilePath("/docs/", "plan.txt");
        file.fileSystem = RmsFileSystem.getInstance();
        file.lastModified = 300;
        draft.attachments.addElement(file);
        // A contact card (type 0, uid in contentType) is stored with the draft alongside the file
        // attachment.
        AttachmentEntry card = new AttachmentEntry();
        card.type = 0;
        card.contentType = "uid-1";
        card.name = "Ann.vcf";
        draft.attachments.addElement(card);
        MailActions.saveDraft(draft, store);

        // The saved draft appears as one header in folder 3, carrying the recipients in text and
        // the subject in extra.
        assertEquals(1, store.folderItems(3).size());
        Task header = (Task) store.folderItems(3).elementAt(0);
        assertEquals("ann@example.org", header.text);
        assertEquals("Agenda", header.extra);

        AlertHandle h = new AlertHandle();
        assertEquals(0, store.fillHandle(header, h));
        // The filled handle also gets the stored header as its summary before mode 4 reopens it.
        // The reopened message must report fromDraft and queue type "qc".
        h.summary = header;
        MailMessage reopened = new MailMessage(4, h);
        assertTrue(reopened.fromDraft);
        assertEquals(0, reopened.kind);
        assertEquals("qc", reopened.queueType);
        assertEquals("ann@example.org", reopened.toLine);
        assertEquals("Agenda", reopened.subject);
        assertEquals("Points", reopened.body);
        assertEquals(2, reopened.attachments.size());
        assertEquals("/docs/plan.txt", ((FilePath) reopened.attachments.elementAt(0)).path);
        assertEquals("uid-1", ((AttachmentEntry) reopened.attachments.elementAt(1)).contentType);

        final Vector events = new Vector();
        // Records the second argument of every event the screen receives, so the outcome of the
        // send can be checked.
        Navigator screen = new AbstractEventHandler() {
            public int handleEvent(int a, int b, int c, int d, Object o1, Object o2, Object o3) {
                events.addElement(new Integer(b));
                return 0;
            }
        };
        DialogFactory session = new DialogFactory(screen, reopened);
        assertEquals(1, session.items.size());
        // After the acknowledgement, the first event must be 4002 and the draft must leave folder
        // 3. A copy must land in folder 4 with its attachment names joined by commas.
        MailActions.sendAndReturn(session, store, session.sessionId);
        assertEquals(new Integer(4002), events.elementAt(0));
        assertEquals(0, store.folderItems(3).size());
        assertEquals(1, store.folderItems(4).size());
        AlertHandle sent = new AlertHandle();
        store.fillHandle((Task) store.folderItems(4).elementAt(0), sent);
        assertEquals("plan.txt,Ann.vcf", sent.getString(1153));
        assertEquals("sent", sent.getString(102));
    }
}
