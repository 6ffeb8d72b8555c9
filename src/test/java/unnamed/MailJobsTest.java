package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import server.Element;
import server.MailArea;
import server.Server;

/**
 * The jobs of the mail area, each once through the program as it joins itself: runner.Runner in
 * MicroEmulator against the replacement server (ProgramHarness), driven by keys and menus from the
 * home screen. Mail for bob comes from alice, a second user of the server, who sends it over the
 * server's own protocol.
 */
public class MailJobsTest {

    private ProgramHarness h;
    /**
     * The phone's memory card: one root, "card", with a picture and a text file. One directory
     * for the class, since the emulator keeps the first file API it was given.
     */
    private static File card;

    @BeforeClass
    public static void makeCard() throws Exception {
        card = File.createTempFile("card", "");
        card.delete();
    }

    @AfterClass
    public static void dropCard() {
        delete(card);
    }

    @Before
    public void start() throws Exception {
        delete(card);
        File root = new File(card, "card");
        root.mkdirs();
        write(new File(root, "photo.png"), png().getBytes("ISO-8859-1"));
        write(new File(root, "notes.txt"), "Notes from the card".getBytes("UTF-8"));
        h = new ProgramHarness("runner.Runner", new File("src/main/jad/client.jad"));
        h.memoryCard = card;
        h.startServer();
        h.startProgram();
        h.server().addUser("bob", "secret1");
        h.server().addUser("alice", "pw");
        // bob set up his e-mail account earlier (the mail screens need one)
        h.localMailAccount("bob", "Bob");
        h.waitForScreen("LoginScreen");
    }

    @After
    public void stop() {
        if (h != null) {
            h.stop();
        }
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    // ------------------------------------------------------------------ helpers

    /** Logs bob in from the first start's form and waits for the home screen. */
    private void logIn() {
        h.haveAccount();
        h.fire();
        h.enterText("bob");
        logInAgain();
    }

    /** At a later start the form keeps the ID: the password, then Login. */
    private void logInAgain() {
        h.waitForText("Mobile ID");
        h.down();
        h.fire();
        h.enterText("secret1");
        h.leftSoft();
        h.waitForScreen("HomeScreen");
        h.waitUntil("bob online", new ProgramHarness.Condition() {
            public boolean holds() { return h.server().sessionsOf("bob").size() == 1; }
        });
    }

    /**
     * alice sends a message over the server's protocol; attachments are name/content pairs she
     * uploaded first (the server's table of uploads).
     */
    private void mailFromAlice(String to, String subject, String body, String[] attachments) throws Exception {
        StringBuffer names = new StringBuffer();
        for (int i = 0; attachments != null && i < attachments.length; i += 2) {
            h.server().users.table("alice", "attachments").put(attachments[i], attachments[i + 1].getBytes("ISO-8859-1"));
            names.append(" a").append(i / 2 + 1).append("=\"").append(Server.b64(attachments[i])).append('"');
        }
        Socket socket = new Socket("127.0.0.1", h.server().getPort());
        try {
            socket.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            OutputStream out = socket.getOutputStream();
            out.write(("<login><name>alice</name><pass>pw</pass></login>\n").getBytes("UTF-8"));
            out.write(("<qc sid=\"x\" id=\"a1\" io=\"0\"" + names + "><from/><to>" + Server.b64(to) + "</to><cc/><bcc/><subj>"
                    + Server.b64(subject) + "</subj><msg>" + Server.b64(body) + "</msg></qc>\n").getBytes("UTF-8"));
            out.flush();
            while (!Element.parse(in.readLine()).name.equals("ack")) {
                // the log-in reply comes first
            }
        } finally {
            socket.close();
        }
    }

    /** bob's message on the server with this subject (its fields), or null. */
    private Hashtable serverMessage(String subject) {
        Hashtable inbox = MailArea.inbox(h.server(), "bob");
        for (java.util.Enumeration e = inbox.elements(); e.hasMoreElements();) {
            Hashtable m = (Hashtable) e.nextElement();
            if (subject.equals(m.get("subj"))) {
                return m;
            }
        }
        return null;
    }

    /** Waits for the new-mail popup to tell of all the mails (one: its sender) and closes it. */
    private void closeAlert(int mails) {
        h.waitForScreen("AlertScreen");
        h.waitForText(mails == 1 ? "Email from" : "You got " + mails + " new email alert");
        h.rightSoft(); // Close
    }

    /** Opens the home screen's Mail section (the first one, selected at the start). */
    private void openMail() {
        h.waitForScreen("HomeScreen");
        h.fire();
        h.waitForScreen("MailListScreen");
    }

    private void waitForServer(String what, ProgramHarness.Condition condition) {
        h.waitUntil(what, condition);
    }

    // ------------------------------------------------------------------ jobs

    /** Job: the folder list with its counts (unread/total, or items for Draft and Sent). */
    @Test
    public void folderListShowsTheCountsOfEachFolder() throws Exception {
        logIn();
        mailFromAlice("bob@localhost", "Hello one", "First body", null);
        mailFromAlice("bob@localhost", "Hello two", "Second body", null);
        closeAlert(2);
        openMail();
        h.waitForText("Mail (Inbox): 2/2");
        h.fire(); // open the newest
        h.waitForText("Second body");
        h.rightSoft(); // Back
        h.waitForText("Mail (Inbox): 1/2");
        h.press(ProgramHarness.RIGHT);
        h.waitForText("Feeds: 0/0");
        h.press(ProgramHarness.RIGHT);
        h.waitForText("Admin: 0/0");
        h.press(ProgramHarness.RIGHT);
        h.menu(new String[] {"Folders...", "Sent"});
        h.waitForText("Mail (Sent): 0 item(s)");
    }

    /**
     * Job: Feeds and Admin: a feed item and an operator's notice put in the server's data folder for
     * bob arrive with an alert and are read there.
     */
    @Test
    public void feedItemAndNoticeArriveAndAreRead() throws Exception {
        File data = new File(card + "-data");
        try {
            h.server().dataDir = data;
            new File(data, "bob/feeds").mkdirs();
            new File(data, "bob/admin").mkdirs();
            write(new File(data, "bob/feeds/market.txt"), "Market news\nPrices went up today.".getBytes("UTF-8"));
            write(new File(data, "bob/admin/upkeep.txt"), "Service window\nDown on Sunday night.".getBytes("UTF-8"));
            logIn();
            String alerts = h.waitForText("You got 1 new admin alert");
            assertTrue(alerts, alerts.indexOf("You got 1 new feed alert") >= 0);
            h.leftSoft(); // Open the feed alert
            h.waitForText("Feeds: 1/1");
            h.waitForText("Market news");
            h.fire();
            h.waitForText("Prices went up today.");
            h.rightSoft(); // Back
            h.press(ProgramHarness.RIGHT);
            h.waitForText("Admin: 1/1");
            h.waitForText("Service window");
            h.fire();
            h.waitForText("Down on Sunday night.");
        } finally {
            delete(data);
        }
    }

    /**
     * Job: the message list: open a message, mark it unread and read, mark one as spam, move one
     * to Saved, delete one (to Deleted) and delete all; the server records each change.
     */
    @Test
    public void messageListOpensMarksMovesAndDeletes() throws Exception {
        mailFromAlice("bob@localhost", "m one", "Body one", null);
        mailFromAlice("bob@localhost", "m two", "Body two", null);
        mailFromAlice("bob@localhost", "m three", "Body three", null);
        mailFromAlice("bob@localhost", "m four", "Body four", null);
        logIn();
        closeAlert(4);
        openMail();
        h.waitForText("Mail (Inbox): 4/4");
        h.fire(); // open "m four"
        h.waitForText("Body four");
        waitForServer("m four read", new ProgramHarness.Condition() {
            public boolean holds() { return "1".equals(serverMessage("m four").get("read")); }
        });
        h.rightSoft(); // Back to the list
        h.menu(new String[] {"Edit", "Unread"});
        h.waitForText("Mail (Inbox): 4/4");
        waitForServer("m four unread", new ProgramHarness.Condition() {
            public boolean holds() { return "0".equals(serverMessage("m four").get("read")); }
        });
        h.menu(new String[] {"Edit", "Read"});
        h.waitForText("Mail (Inbox): 3/4");
        waitForServer("m four read again", new ProgramHarness.Condition() {
            public boolean holds() { return "1".equals(serverMessage("m four").get("read")); }
        });

        h.menu(new String[] {"Edit", "Spam"}); // "m four" is the selected row
        h.waitForText("Mail (Inbox): 3/3");
        waitForServer("m four spam", new ProgramHarness.Condition() {
            public boolean holds() { return serverMessage("m four") == null; }
        });
        assertTrue(h.server().users.table("bob", "mail").get("spam").toString().indexOf("alice@localhost") >= 0);

        h.menu(new String[] {"Edit", "Saved"}); // "m three" to Saved
        h.waitForText("Mail (Inbox): 2/2");
        waitForServer("m three saved", new ProgramHarness.Condition() {
            public boolean holds() { return "1".equals(serverMessage("m three").get("saved")); }
        });

        h.menu(new String[] {"Edit", "Delete"}); // "m two" to Deleted
        h.waitForText("Confirm to permanently delete this item?");
        h.leftSoft(); // Yes
        h.waitForText("Mail (Inbox): 1/1");
        waitForServer("m two deleted", new ProgramHarness.Condition() {
            public boolean holds() { return serverMessage("m two") == null; }
        });

        h.menu(new String[] {"Edit", "Delete all"});
        h.waitForText("Are you sure you want to permanently delete all items?");
        h.leftSoft(); // Yes
        h.waitForText("Mail (Inbox): 0/0");
        waitForServer("m one deleted", new ProgramHarness.Condition() {
            public boolean holds() { return serverMessage("m one") == null; }
        });

        h.menu(new String[] {"Folders...", "Saved"});
        String saved = h.waitForText("Mail (Saved): ");
        assertTrue(saved, saved.indexOf("m three") >= 0);
        h.menu(new String[] {"Folders...", "Deleted"});
        String deleted = h.waitForText("Mail (Deleted): ");
        assertTrue(deleted, deleted.indexOf("m two") >= 0 && deleted.indexOf("m one") >= 0);
    }

    /** The id of the reader's selected item (1001 "Read more", 1000 the attachments), or -1. */
    private int readerItem() {
        Object reader = ProgramHarness.field(h.shown("MailScreen"), "listView");
        if (ProgramHarness.field(reader, "overlay") != null) {
            return -1; // a dialog of the reader ("Applying") is shown
        }
        Object list = ProgramHarness.field(reader, "list");
        Object[] items = (Object[]) ProgramHarness.field(list, "items");
        int i = ((Integer) ProgramHarness.field(list, "selectedIndex")).intValue();
        return i >= 0 && i < items.length ? ((Integer) ProgramHarness.field(items[i], "itemId")).intValue() : -1;
    }

    /** A small PNG image (its bytes as ISO-8859-1 text, to travel as an attachment). */
    private static String png() throws Exception {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return new String(out.toByteArray(), "ISO-8859-1");
    }

    /** Job: read a message, with "read more" (the rest of a long body) and attachment previews. */
    @Test
    public void readingFetchesTheRestAndPreviewsAttachments() throws Exception {
        StringBuffer body = new StringBuffer("Start of the letter.");
        while (body.length() < 1200) {
            body.append(" filler");
        }
        body.append(" THE-END");
        mailFromAlice("bob@localhost", "Long one", body.toString(), new String[] {"note.txt", "Notes inside the file",
            "pic.png", png()});
        logIn();
        closeAlert(1);
        openMail();
        h.fire();
        h.waitForText("Start of the letter.");
        assertTrue(h.shownText().indexOf("THE-END") < 0);
        // down through the sender, attachment and subject to "Read more"
        h.pressUntil(ProgramHarness.DOWN, 40, new ProgramHarness.Condition() {
            public boolean holds() { return readerItem() == 1001; }
        });
        h.waitForText("Read more");
        h.fire();
        h.waitUntil("the rest of the body", new ProgramHarness.Condition() {
            public boolean holds() { return readerItem() != 1001 && h.shown("ForwardingPanel") == null; }
        });
        h.pressUntil(ProgramHarness.DOWN, 20, new ProgramHarness.Condition() {
            public boolean holds() { return h.shows("THE-END"); }
        });

        h.menu("View attachment");
        h.waitForScreen("AttachmentScreen");
        h.waitForText("note.txt");
        h.leftSoft(); // Open
        String preview = h.waitForText("Notes inside the file");
        assertTrue(preview, preview.indexOf("note.txt") >= 0); // the preview's title
        h.rightSoft(); // Back to the attachment list
        h.waitForScreen("AttachmentScreen");
        h.down();
        h.leftSoft(); // Open pic.png
        final Object viewer = ProgramHarness.field(h.shown("MailScreen"), "replyView");
        h.waitUntil("the picture", new ProgramHarness.Condition() {
            public boolean holds() { return ProgramHarness.field(viewer, "scaledImage") != null; }
        });
    }

    /** Job: save a vCard or an iCal attachment to the organizer. */
    @Test
    public void cardAndCalendarAttachmentsAreSavedToTheOrganizer() throws Exception {
        mailFromAlice("bob@localhost", "Cards", "See attached", new String[] {
            "carol.vcf", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Card;Carol\r\nTEL;CELL:+6591230000\r\nEND:VCARD\r\n",
            "meet.ics", "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Team meeting\r\nDTSTART:20300101T090000Z\r\n"
                + "DTEND:20300101T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"});
        logIn();
        closeAlert(1);
        openMail();
        h.fire();
        h.waitForText("See attached");
        h.menu("View attachment");
        h.waitForText("carol.vcf");
        h.leftSoft(); // Open: the card's text
        h.waitForText("N:Card;Carol");
        h.leftSoft(); // Save to organizer
        h.waitForText("Item has been saved");
        h.waitUntil("the contact on the server", new ProgramHarness.Condition() {
            public boolean holds() { return organizer(0).size() == 1; }
        });
        assertEquals("Carol", organizerField(0, "nm"));
        assertEquals("+6591230000", organizerField(0, "mn"));

        h.rightSoft(); // Close
        h.menu("View attachment");
        h.down();
        h.leftSoft(); // Open meet.ics
        h.waitForText("SUMMARY:Team meeting");
        h.leftSoft(); // Save to organizer
        h.waitUntil("the event on the server", new ProgramHarness.Condition() {
            public boolean holds() { return organizer(1).size() == 1; }
        });
        assertEquals("Team meeting", organizerField(1, "sj"));
    }

    /** The organizer items (PimArea) of bob's type 0 (contacts) or 1 (events), as the server keeps them. */
    private Hashtable organizer(int type) {
        Hashtable items = (Hashtable) h.server().users.table("bob", "pim").get("items." + type);
        return items == null ? new Hashtable() : items;
    }

    /** The field of the only organizer item of that type, decoded. */
    private String organizerField(int type, String key) {
        Hashtable item = (Hashtable) organizer(type).elements().nextElement();
        return Server.unb64((String) ((Hashtable) item.get("f")).get(key));
    }

    /**
     * A contact of bob's organizer kept on the server (as a save from another device leaves it);
     * the program downloads it at the log-in and lists it among the phone's contacts.
     */
    private void organizerContact(String first, String last, String email) {
        Hashtable pim = h.server().users.table("bob", "pim");
        Hashtable items = new Hashtable();
        pim.put("items.0", items);
        pim.put("seq.0", "1");
        Hashtable f = new Hashtable();
        String[] keys = {"nm", "lm", "cm", "ea", "jt", "mn", "hn", "on", "os", "fn", "oa", "ci", "sp", "zp", "cr", "wa",
            "ia", "nt", "db", "an", "oi", "md"};
        for (int i = 0; i < keys.length; i++) {
            f.put(keys[i], "");
        }
        f.put("nm", Server.b64(first));
        f.put("lm", Server.b64(last));
        f.put("ea", Server.b64(email));
        Hashtable item = new Hashtable();
        item.put("id", "5c1d2e3f-0000-4000-8000-000000000001");
        item.put("created", "000000000001");
        item.put("sync", "000000000001");
        item.put("tag", "C");
        item.put("f", f);
        items.put(item.get("id"), item);
    }

    /** What the server recorded as mail to outside hosts from this user, all texts joined. */
    private String outsideMail(String user) {
        return String.valueOf(h.server().users.table(user, "outside"));
    }

    /** Selects the compose screen's row (0 From .. 4 Subject, 8 Message) with the arrow keys and opens it. */
    private void composeField(final int row) {
        final Object compose = ProgramHarness.field(h.waitForScreen("SendEmailProgressScreen"), "sendView");
        final Object list = ProgramHarness.field(compose, "list");
        h.pressUntil(ProgramHarness.DOWN, 12, new ProgramHarness.Condition() {
            public boolean holds() { return ((Integer) ProgramHarness.field(list, "selectedIndex")).intValue() == row; }
        });
        h.fire();
    }

    /** On the "Send to" list of the recipient screen, moves to the recent recipient of this address. */
    private void selectRecent(String address) {
        Object sendScreen = ProgramHarness.field(h.shown("RecipientScreen"), "sendScreen");
        final Object list = ProgramHarness.field(sendScreen, "list");
        Vector recents = (Vector) ProgramHarness.field(sendScreen, "items");
        int index = -1;
        for (int i = 0; i < recents.size(); i++) {
            if (address.equals(ProgramHarness.field(recents.elementAt(i), "address"))) {
                index = i;
            }
        }
        assertTrue(address + " is no recent recipient", index >= 0);
        final int row = 3 + index; // after the three fixed rows
        h.pressUntil(ProgramHarness.DOWN, 20, new ProgramHarness.Condition() {
            public boolean holds() { return ((Integer) ProgramHarness.field(list, "selectedIndex")).intValue() == row; }
        });
    }

    /**
     * Job: compose, reply, reply all and forward, with recipients from the phone's contacts and
     * from the recent ones; the server delivers to its users and records mail to other hosts.
     */
    @Test
    public void composeReplyReplyAllAndForwardReachTheRecipients() throws Exception {
        organizerContact("Dave", "Phone", "dave@example.org");
        mailFromAlice("bob@localhost, carol@example.net", "Plans", "Shall we meet?", null);
        logIn();
        closeAlert(1);
        openMail();

        // compose to a phone contact
        h.menu("Compose");
        h.waitForText("Quick Compose");
        composeField(1); // To: the "Send to" list
        h.down(); // Contacts search
        h.fire();
        h.waitForText("dave@example.org");
        h.fire(); // Mark
        h.menu("OK");
        h.waitForText("<dave@");
        composeField(4);
        h.enterText("Lunch");
        composeField(8);
        h.enterText("Lunch at noon?");
        h.menu("Send");
        h.waitForText("Message Sent");
        String outside = outsideMail("bob");
        assertTrue(outside, outside.indexOf("dave@example.org") > 0 && outside.indexOf("Lunch at noon?") > 0);
        h.leftSoft(); // OK

        // reply to alice
        h.waitForScreen("MailListScreen");
        h.menu("Reply");
        h.waitForText("Quick Reply");
        composeField(8);
        h.enterText("Yes, at noon.");
        h.menu("Send");
        h.waitForText("Message Sent");
        Hashtable reply = (Hashtable) MailArea.inbox(h.server(), "alice").get("m1");
        assertEquals("Re: Plans", reply.get("subj"));
        assertTrue((String) reply.get("body"), ((String) reply.get("body")).startsWith("Yes, at noon."));
        h.leftSoft(); // OK

        // reply all: alice and carol, who had a copy
        h.waitForScreen("MailListScreen");
        h.menu("Reply all");
        h.waitForText("Quick Reply");
        composeField(8);
        h.enterText("See you both.");
        h.menu("Send");
        h.waitForText("Message Sent");
        assertEquals(2, MailArea.inbox(h.server(), "alice").size());
        outside = outsideMail("bob");
        assertTrue(outside, outside.indexOf("carol@example.net") > 0 && outside.indexOf("See you both.") > 0);
        h.leftSoft(); // OK

        // forward to a recent recipient (dave, from the first message)
        h.waitForScreen("MailListScreen");
        h.menu("Forward");
        h.waitForText("Quick Forward");
        composeField(1);
        h.waitForText("Enter email address");
        selectRecent("dave@example.org");
        h.fire(); // Mark
        h.menu("OK");
        h.waitForText("<dave@");
        h.menu("Send");
        h.waitForText("Message Sent");
        outside = outsideMail("bob");
        assertTrue(outside, outside.indexOf("Subject: Fw: Plans") > 0);
    }

    /** Job: a recipient from the Global List Search (the server's users) marked and taken into To. */
    @Test
    public void globalListSearchPickGoesIntoTo() throws Exception {
        logIn();
        openMail();
        h.menu("Compose");
        composeField(1); // To: the "Send to" list
        h.down();
        h.down(); // Global List Search
        h.fire();
        h.enterText("alice");
        h.waitForText("alice");
        h.fire(); // Mark
        h.menu("OK");
        h.waitForText("<alice@localhost>");
    }

    /** Job: save a message to Draft, find it there after a restart, reopen it and send it. */
    @Test
    public void draftIsSavedAndReopened() throws Exception {
        logIn();
        openMail();
        h.menu("Compose");
        composeField(1);
        h.fire(); // Enter email address
        h.enterText("erin@example.com");
        h.waitForText("erin@example.com");
        composeField(4);
        h.enterText("Draft subject");
        h.rightSoft(); // Back
        h.waitForText("Save message to Draft?");
        h.leftSoft(); // Yes
        h.waitForScreen("MailListScreen");

        h.restart();
        logInAgain();
        openMail();
        h.menu(new String[] {"Folders...", "Draft"});
        h.waitForText("Mail (Draft): 1 item(s)");
        h.waitForText("Draft subject");
        h.fire(); // reopen: a new message again, as it was saved
        h.waitForText("Quick Compose");
        String draft = h.waitForText("erin@example.com");
        assertTrue(draft, draft.indexOf("Draft subject") >= 0);
        composeField(8);
        h.enterText("Written later");
        h.menu("Send");
        h.waitForText("Message Sent");
        String outside = outsideMail("bob");
        assertTrue(outside, outside.indexOf("erin@example.com") > 0 && outside.indexOf("Written later") > 0);
        h.leftSoft(); // OK
        h.waitForText("Mail (Draft): 0 item(s)");
        h.menu(new String[] {"Folders...", "Sent"});
        h.waitForText("Mail (Sent): 1 item(s)");
    }

    /** In the front file chooser: the storage (0 the memory card, 1 the program's own folder). */
    private void chooseStorage(int storage) {
        h.waitForText("Client Application Folder");
        if (storage == 1) {
            h.down();
        }
        h.fire();
    }

    /**
     * Job: send a message with attachments chosen in the file browser, one from the memory card
     * and one from the program's own files; the server delivers both.
     */
    @Test
    public void attachmentsFromTheCardAndTheProgramsFilesAreSent() throws Exception {
        logIn();
        // a file in the program's own folder: a copy of the card's notes
        h.menu("Browse files");
        chooseStorage(0);
        h.fire(); // card
        browseTo("notes.txt");
        h.menu("Copy to folder");
        chooseStorage(1);
        h.fire(); // Save
        h.rightSoft();
        h.rightSoft();
        h.rightSoft(); // Back home
        openMail();

        h.menu("Compose");
        composeField(1);
        h.fire(); // Enter email address
        h.enterText("alice@localhost");
        composeField(4);
        h.enterText("Files");
        composeField(6); // Attachment: the attachment list
        h.waitForText("Click here to add file");
        h.fire(); // Add
        chooseStorage(0);
        h.fire(); // card
        browseTo("photo.png");
        h.fire();
        h.waitForText("Click here to add file");
        h.fire(); // Add: it opens where the last one was chosen
        h.waitForText("photo.png");
        h.rightSoft(); // up to the card's roots
        h.rightSoft(); // up to the choice of storage
        chooseStorage(1);
        browseTo("notes.txt");
        h.fire();
        String chosen = h.waitForText("notes.txt");
        assertTrue(chosen, chosen.indexOf("photo.png") >= 0);
        h.rightSoft(); // Back to the message
        h.waitForText("Quick Compose");
        h.menu("Send");
        h.waitForText("Send without message?");
        h.leftSoft(); // OK
        h.waitForText("Message Sent");
        Hashtable m = (Hashtable) MailArea.inbox(h.server(), "alice").get("m1");
        Vector atts = (Vector) m.get("atts");
        assertEquals(2, atts.size());
        assertEquals("photo.png", ((Hashtable) atts.elementAt(0)).get("name"));
        assertEquals("Notes from the card", new String((byte[]) ((Hashtable) atts.elementAt(1)).get("data"), "UTF-8"));
    }

    /** The program's connection stage (4: logged in and online). */
    private int connectStage() {
        Object state = ProgramHarness.field(ProgramHarness.field(ProgramHarness.field(h.controller(), "engine"), "app"), "state");
        return ((Integer) ProgramHarness.field(state, "connectStage")).intValue();
    }

    /** The network goes down (false: the server's port cannot be reached) or comes back. */
    private void network(boolean up) {
        Object prefs = ProgramHarness.field(ProgramHarness.field(ProgramHarness.field(h.controller(), "engine"), "app"), "transport");
        Integer port = Integer.valueOf(up ? h.server().getPort() : 1);
        ProgramHarness.call(prefs, "putInt", new Object[] {Integer.valueOf(610), port});
        ProgramHarness.call(prefs, "putInt", new Object[] {Integer.valueOf(611), port});
        if (!up) {
            ((server.Session) h.server().sessionsOf("bob").elementAt(0)).close();
        }
    }

    /**
     * Job: the outbox when offline: a message sent while the phone has no connection waits on its
     * send screen ("Sending your email to server") and goes out by itself once the connection is back.
     */
    @Test
    public void mailSentOfflineGoesOutWhenTheConnectionIsBack() throws Exception {
        logIn();
        openMail();
        h.menu("Compose");
        composeField(1);
        h.fire(); // Enter email address
        h.enterText("alice@localhost");
        composeField(4);
        h.enterText("Offline");
        composeField(8);
        h.enterText("Sent when back online");
        network(false);
        h.waitUntil("the program to notice", new ProgramHarness.Condition() {
            public boolean holds() { return connectStage() < 4; }
        });
        h.menu("Send");
        h.waitForText("Sending your email to server");
        ProgramHarness.sleep(1000);
        assertTrue(MailArea.inbox(h.server(), "alice").isEmpty());
        network(true);
        h.waitForText("Message Sent");
        assertEquals("Sent when back online", ((String) ((Hashtable) MailArea.inbox(h.server(), "alice").get("m1")).get("body")).trim());
    }

    /** Moves the front file browser's cursor to the row showing this name. */
    private void browseTo(final String name) {
        h.pressUntil(ProgramHarness.DOWN, 20, new ProgramHarness.Condition() {
            public boolean holds() { return name.equals(selectedFile()); }
        });
    }

    /** The name of the file or folder selected in the front file browser, or null. */
    private String selectedFile() {
        Object browser = ProgramHarness.field(h.shown("ScreenSwitcher"), "view");
        while (ProgramHarness.field(browser, "saveBrowser") != null) {
            browser = ProgramHarness.field(browser, "saveBrowser");
        }
        Vector items = (Vector) ProgramHarness.field(browser, "items");
        int row = ((Integer) ProgramHarness.field(ProgramHarness.field(browser, "itemList"), "selectedIndex")).intValue();
        return row >= 0 && row < items.size() ? (String) ProgramHarness.call(items.elementAt(row), "getFile", new Object[0]) : null;
    }

    /**
     * Job: the file browser: preview a text and a picture of the memory card, copy the picture to
     * the program's own folder, make a folder, rename and delete a file.
     */
    @Test
    public void fileBrowserPreviewsCopiesMakesRenamesAndDeletes() throws Exception {
        write(new File(card, "card/SHOT.PNG"), png().getBytes("ISO-8859-1"));
        logIn();
        h.menu("Browse files");
        chooseStorage(0); // the memory card's roots
        h.waitForText("card");
        h.fire();
        browseTo("notes.txt");
        h.fire();
        h.waitForText("Notes from the card");
        h.rightSoft(); // Back
        browseTo("photo.png");
        h.fire();
        Object preview = ProgramHarness.field(ProgramHarness.field(h.shown("ScreenSwitcher"), "view"), "previewForm");
        assertNotNull(ProgramHarness.field(preview, "scaledImage"));
        h.rightSoft(); // Back
        browseTo("SHOT.PNG"); // a camera's upper-case name
        h.fire();
        preview = ProgramHarness.field(ProgramHarness.field(h.shown("ScreenSwitcher"), "view"), "previewForm");
        assertNotNull(ProgramHarness.field(preview, "scaledImage"));
        h.rightSoft(); // Back
        browseTo("photo.png");

        h.menu("Copy to folder");
        chooseStorage(1); // the program's own folder: its top folder, then Save
        h.waitForText("Save");
        h.fire();
        h.waitForText("Options");

        h.menu("New folder");
        h.enterText("Trips");
        h.waitForText("Trips");
        assertTrue(new File(card, "card/Trips").isDirectory());

        browseTo("notes.txt");
        h.menu("View Details");
        h.waitForText("File: notes.txt");
        h.leftSoft(); // OK, which leaves the file
        h.waitForText("Options");
        assertTrue(new File(card, "card/notes.txt").isFile());
        h.menu("Rename");
        h.enterText("memo.txt");
        h.waitForText("memo.txt");
        assertTrue(new File(card, "card/memo.txt").isFile());

        browseTo("memo.txt");
        h.menu("Delete");
        h.waitForText("Delete?");
        h.leftSoft(); // Yes
        h.waitUntil("the file gone", new ProgramHarness.Condition() {
            public boolean holds() { return !new File(card, "card/memo.txt").exists(); }
        });

        // the copy in the program's own folder
        h.rightSoft(); // Back to the card's roots
        h.rightSoft(); // Back to the choice of folders
        chooseStorage(1);
        browseTo("photo.png");
        h.fire();
        preview = ProgramHarness.field(ProgramHarness.field(h.shown("ScreenSwitcher"), "view"), "previewForm");
        assertNotNull(ProgramHarness.field(preview, "scaledImage"));
    }

    /** bob's e-mail accounts on the server: their addresses and names, "ea=an" joined. */
    private String serverAccounts() {
        Vector accounts = (Vector) h.server().users.table("bob", "mail").get("accounts");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < accounts.size(); i++) {
            Hashtable a = (Hashtable) accounts.elementAt(i);
            sb.append(i > 0 ? "," : "").append(a.get("ea")).append('=').append(a.get("an"));
        }
        return sb.toString();
    }

    /**
     * Selects a field of the account editor (its pages keep their cursor from the last time, so
     * the arrow key towards the field is pressed).
     */
    private void accountField(final String label) {
        h.waitUntil("the account editor", new ProgramHarness.Condition() {
            public boolean holds() { return h.nativeScreen() == null && ProgramHarness.field(editorPage(), "items") != null; }
        });
        final Object page = editorPage();
        Object[] items = (Object[]) ProgramHarness.field(page, "items");
        int target = -1;
        for (int i = 0; i < items.length; i++) {
            if (label.equals(ProgramHarness.field(items[i], "text")) && target < 0
                    && ((Boolean) ProgramHarness.field(((Object[]) ProgramHarness.field(page, "cells"))[i], "visible")).booleanValue()) {
                target = i;
            }
        }
        final int row = target;
        int now = ((Integer) ProgramHarness.field(ProgramHarness.field(page, "layout"), "selectedIndex")).intValue();
        h.pressUntil(row < now ? ProgramHarness.UP : ProgramHarness.DOWN, 20, new ProgramHarness.Condition() {
            public boolean holds() {
                return ((Integer) ProgramHarness.field(ProgramHarness.field(page, "layout"), "selectedIndex")).intValue() == row;
            }
        });
        h.fire();
    }

    /** The shown page (a FormCanvas) of the account editor. */
    private Object editorPage() {
        return ProgramHarness.field(ProgramHarness.field(h.shown("AccountListScreen"), "accountEditor"), "background");
    }

    /** Waits for the server's answer to an account change and closes it. */
    private void updateCompleted() {
        h.waitForText("Update to server completed");
        h.leftSoft(); // OK
    }

    /** Job: e-mail account setup: add an account, edit it and delete it; the server keeps the changes. */
    @Test
    public void emailAccountsAreAddedEditedAndDeleted() throws Exception {
        logIn();
        h.menu(new String[] {"Settings", "Emails"});
        h.waitForText("Account Management");
        h.waitUntil("the accounts from the server", new ProgramHarness.Condition() {
            public boolean holds() { return h.shown("FooterText") == null && h.shows("Bob"); }
        });

        h.menu("Add");
        accountField("Mail Account");
        h.chooseNative("Mail on this server");
        accountField("Your Name");
        h.enterText("Work");
        accountField("Next");
        accountField("Email Address");
        h.enterText("bob@work.example");
        accountField("Password");
        h.enterText("pw2");
        accountField("Next");
        updateCompleted();
        assertEquals("bob@localhost=Bob,bob@work.example=Work", serverAccounts());

        h.down(); // the new account ("Bob" sorts first)
        h.menu("Edit");
        accountField("Your Name");
        h.enterText("Office");
        accountField("Next");
        accountField("Next");
        updateCompleted();
        assertEquals("bob@localhost=Bob,bob@work.example=Office", serverAccounts());

        h.down(); // the list starts at the top again
        h.menu("Remove");
        updateCompleted();
        assertEquals("bob@localhost=Bob", serverAccounts());
        String list = h.shownText();
        assertTrue(list, list.indexOf("Work") < 0 && list.indexOf("Office") < 0);

        // an address the server refuses: its message, and the list as it was
        h.menu("Add");
        accountField("Mail Account");
        h.chooseNative("Mail on this server");
        accountField("Next");
        accountField("Email Address");
        h.enterText("bob@localhost");
        accountField("Next");
        h.waitForText("This email account already exists");
        h.leftSoft(); // OK: back in the editor
        h.pressUntil(ProgramHarness.RIGHT_SOFT, 3, new ProgramHarness.Condition() {
            public boolean holds() { return h.shows("Account Management"); }
        });
        list = h.shownText();
        assertTrue(list, list.indexOf("Bob") >= 0 && list.indexOf("bob - ") < 0);
        assertEquals("bob@localhost=Bob", serverAccounts());
    }

    /**
     * alice mails bob; waits for the new-mail popup and closes it, then returns the vibrations so
     * far (the program vibrates right after it shows the popup).
     */
    private List newMailAlert(String subject) throws Exception {
        mailFromAlice("bob@localhost", subject, "text", null);
        h.waitForScreen("AlertScreen");
        h.rightSoft(); // Close
        ProgramHarness.sleep(300);
        return h.vibrations();
    }

    /** Opens Settings > General and sets the "Notify gesture". */
    private void notifyGesture(String gesture) {
        h.menu(new String[] {"Settings", "General"});
        h.waitForScreen("SettingsScreen");
        h.formField("Notify gesture");
        h.chooseNative(gesture);
    }

    /** Selects the row of the Settings "Silent" page and activates it. */
    private void silentRow(final int row) {
        final Object grid = ProgramHarness.field(h.shown("SettingsScreen"), "itemGrid");
        h.pressUntil(ProgramHarness.DOWN, 12, new ProgramHarness.Condition() {
            public boolean holds() { return ((Integer) ProgramHarness.field(grid, "selectedIndex")).intValue() == row; }
        });
        h.fire();
    }

    /**
     * Job: new-mail alerts: the popup with the tone and vibration the "Notify gesture" asks for,
     * and silence in the quiet hours ("smart silent") of the day.
     */
    @Test
    public void newMailAlertsFollowTheGestureAndTheQuietHours() throws Exception {
        logIn();
        int before = h.vibrations().size(); // the emulator's device outlives the program
        assertEquals("[1000]", newMailAlert("First").subList(before, before + 1).toString()); // the default: sound and vibrate
        assertNotNull(h.programClass("runner.Runner").getResourceAsStream("/tone/mail.mid")); // the tone it plays

        notifyGesture("Sound only");
        h.rightSoft(); // Back: saved
        assertEquals(before + 1, newMailAlert("Second").size());

        notifyGesture("Vibrate only");
        h.waitForText("Vibrate only");
        newMailAlertQuiet(before + 1);
    }

    /** Sets quiet hours around the present hour, every day (Settings, Silent page), and checks one alert. */
    private void newMailAlertQuiet(int vibrations) throws Exception {
        for (int i = 0; i < 6; i++) {
            h.press(ProgramHarness.RIGHT); // the tabs: to "Silent"
        }
        h.waitForText("Enable smart silent");
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        silentRow(0); // Enable smart silent
        for (int day = 1; day <= 7; day++) {
            silentRow(day); // Sunday to Saturday
        }
        silentRow(8);
        h.chooseNative(PresenceConstants.hourLabels[(hour + 22) % 24]);
        silentRow(9);
        h.chooseNative(PresenceConstants.hourLabels[(hour + 2) % 24]);
        h.waitForText("Silent for 4 hour(s)");
        h.rightSoft(); // Back: saved
        assertEquals(vibrations, newMailAlert("Third").size());
    }

    /** Job: mail search by keyword, by e-mail account, for attachments and for unread mail. */
    @Test
    public void searchFindsByKeywordAccountAttachmentAndUnread() throws Exception {
        Hashtable work = new Hashtable();
        work.put("an", "Work");
        work.put("ea", "bob@work.example");
        work.put("st", "local");
        ((Vector) h.server().users.table("bob", "mail").get("accounts")).addElement(work);
        mailFromAlice("bob@localhost", "Budget report", "numbers", new String[] {"report.txt", "figures"});
        mailFromAlice("bob@work.example", "Holiday plans", "beach", null);
        mailFromAlice("bob@localhost", "Budget meeting", "at ten", null);
        logIn();
        closeAlert(3);
        openMail();
        h.waitForText("Mail (Inbox): 3/3");
        h.fire(); // read "Budget meeting"
        h.waitForText("at ten");
        h.rightSoft(); // Back

        h.menu(new String[] {"Search", "By Keyword"});
        h.enterText("budget");
        String found = h.waitForText("Search result: 1/2");
        assertTrue(found, found.indexOf("Budget report") >= 0 && found.indexOf("Holiday") < 0);
        h.rightSoft(); // Back: the whole folder again
        h.waitForText("Mail (Inbox): 2/3");

        h.menu(new String[] {"Search", "Email Account"});
        h.waitForText("bob@work.example");
        h.down();
        h.fire();
        found = h.waitForText("Search result: 1/1");
        assertTrue(found, found.indexOf("Holiday plans") >= 0);
        h.rightSoft();

        h.menu(new String[] {"Search", "Has Attachment"});
        found = h.waitForText("Search result: 1/1");
        assertTrue(found, found.indexOf("Budget report") >= 0);
        h.rightSoft();

        h.menu(new String[] {"Search", "Unread Message"});
        found = h.waitForText("Search result: 2/2");
        assertTrue(found, found.indexOf("Budget meeting") < 0);
    }
}
