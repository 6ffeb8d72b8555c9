package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.MailArea;
import server.Server;

/**
 * The jobs of the PIM area (contacts, phone book import, calendar, reminders, notes, tasks,
 * directory search, sync, PIM items attached to e-mail), each once through the program as it joins
 * itself: runner.Runner in MicroEmulator against the replacement server (ProgramHarness), driven by
 * keys and menus from the home screen. Every change is checked in the server's PIM store, which
 * the program updates after each change. Changes from the server come from bob's other phone, a
 * plain connection that uploads as the program does.
 */
public class PimJobsTest {

    private static final int CONTACT = 0, CALENDAR = 1, TASK = 2, NOTE = 3;

    private ProgramHarness h;
    /** bob's other phone's connection (see otherPhoneLogIn). */
    private Socket otherPhone;
    private BufferedReader fromServer;
    /** The phone's address book, a vCard file, for the import. */
    private File addressBook;

    @Before
    public void start() throws Exception {
        h = ProgramHarness.start();
        h.server().addUser("bob", "secret1");
        h.waitForScreen("LoginScreen");
    }

    @After
    public void stop() throws Exception {
        if (otherPhone != null) {
            otherPhone.close();
        }
        if (addressBook != null) {
            System.clearProperty("pim.contacts.file");
            addressBook.delete();
        }
        if (h != null) {
            h.stop();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Logs bob in from the first start's form; answers "set up an e-mail account now?" with Yes or No. */
    private void logIn(boolean setUpMail) {
        h.logIn("bob", "secret1");
        h.waitForText("You have not setup any email");
        h.press(setUpMail ? ProgramHarness.LEFT_SOFT : ProgramHarness.RIGHT_SOFT);
    }

    /** Moves along the home screen's grid to the section with this label, opens it and waits for its list. */
    private void openSection(String label) {
        Object home = h.waitForScreen("HomeScreen");
        Object grid = ProgramHarness.field(home, "menu");
        int[] visible = (int[]) ProgramHarness.field(home, "visibleItems");
        String[] labels = (String[]) ProgramHarness.field(home, "labels");
        int target = -1;
        for (int i = 0; i < visible.length && target < 0; i++) {
            target = label.equals(labels[visible[i]]) ? i : -1;
        }
        for (int presses = 0; presses < 20; presses++) {
            int i = selectedCell(grid);
            if (i == target) {
                h.fire();
                h.waitUntil("the section loaded", new ProgramHarness.Condition() {
                    public boolean holds() { return h.shown("HomeScreen") == null && h.shown("FooterText") == null; }
                });
                return;
            }
            // along the row; where it wraps, on to the next (previous) row
            h.press(target > i ? ProgramHarness.RIGHT : ProgramHarness.LEFT);
            if (target > i && selectedCell(grid) < i) {
                h.down();
            } else if (target < i && selectedCell(grid) > i) {
                h.up();
            }
        }
        throw new AssertionError("no section " + label + "; shown: " + h.describe());
    }

    private static int selectedCell(Object grid) {
        return ((Integer) ProgramHarness.call(grid, "getSelectedIndex", new Object[0])).intValue();
    }

    /** The form in front: the background of the shown screen (a few levels down) or its editor. */
    private Object form() {
        Object s = ProgramHarness.field(h.canvas(), "control");
        for (int depth = 0; depth < 5 && s != null; depth++) {
            if (s.getClass().getSimpleName().equals("FormCanvas")) {
                return s;
            }
            if (ProgramHarness.field(s, "editor") != null) {
                return ProgramHarness.field(s, "editor");
            }
            s = ProgramHarness.field(s, "background");
        }
        throw new AssertionError("no form is shown; shown: " + h.describe());
    }

    /** Moves the form's cursor down to the field with this label and selects it, as the user does. */
    private void field(final String label) {
        final Object form = form();
        h.pressUntil(ProgramHarness.DOWN, 30, new ProgramHarness.Condition() {
            public boolean holds() {
                Object[] items = (Object[]) ProgramHarness.field(form, "items");
                int i = ((Integer) ProgramHarness.field(ProgramHarness.field(form, "layout"), "selectedIndex")).intValue();
                return i >= 0 && i < items.length && label.equals(ProgramHarness.field(items[i], "text"));
            }
        });
        h.fire();
    }

    /** Sets the native date editor the program opened to this time and confirms it. */
    private void pickTime(long millis) {
        h.waitUntil("a date editor", new ProgramHarness.Condition() {
            public boolean holds() { return h.nativeScreen() instanceof Form; }
        });
        ((DateField) ((Form) h.nativeScreen()).get(0)).setDate(new Date(millis));
        h.confirmNative();
    }

    /** Moves the list of the shown browser (contacts, notes, tasks) to the item whose text starts so. */
    private void selectItem(final String text) {
        final Object list = ProgramHarness.field(ProgramHarness.field(h.canvas(), "control"), "itemList");
        h.pressUntil(ProgramHarness.DOWN, 10, new ProgramHarness.Condition() {
            public boolean holds() {
                Vector items = (Vector) ProgramHarness.field(list, "items");
                boolean filtered = ((Boolean) ProgramHarness.field(list, "filtered")).booleanValue();
                int row = ((Integer) ProgramHarness.field(ProgramHarness.field(list, "list"), "selectedIndex")).intValue();
                int i = filtered ? row : row - 1;
                return i >= 0 && i < items.size() && ((String) ProgramHarness.field(items.elementAt(i), "text")).startsWith(text);
            }
        });
    }

    /** The background of the shown screen, the form a browser shows in front of its list. */
    private String shownForm() {
        return ProgramHarness.field(ProgramHarness.field(h.canvas(), "control"), "background").getClass().getSimpleName();
    }

    /** True while the Options menu of the front screen is open. */
    private boolean menuOpen() {
        Object root = ProgramHarness.field(h.menuState(), "rootItems");
        return root != null && ((Boolean) ProgramHarness.field(root, "selected")).booleanValue();
    }

    /** True if the front screen's Options menu has an entry with this label at its top level. */
    private boolean menuHas(String label) {
        Object root = ProgramHarness.field(h.menuState(), "rootItems");
        Object[] children = (Object[]) ProgramHarness.field(root, "children");
        int length = ((Integer) ProgramHarness.call(root, "getLength", new Object[0])).intValue();
        for (int i = 0; i < length; i++) {
            if (label.equals(ProgramHarness.field(children[i], "label"))) {
                return true;
            }
        }
        return false;
    }

    /** bob's items of the type in the server's store (uuid → item; the fields under "f", as sent). */
    private Hashtable serverItems(int type) {
        Hashtable items = (Hashtable) h.server().users.table("bob", "pim").get("items." + type);
        return items == null ? new Hashtable() : items;
    }

    /** Waits until the server holds a live item of the type whose field has this value and returns it. */
    private Hashtable serverItem(final int type, final String key, final String value) {
        final Hashtable[] found = new Hashtable[1];
        h.waitUntil("the server's " + key + "=" + value, new ProgramHarness.Condition() {
            public boolean holds() {
                for (Enumeration e = serverItems(type).elements(); e.hasMoreElements();) {
                    Hashtable item = (Hashtable) e.nextElement();
                    Hashtable f = (Hashtable) item.get("f");
                    if (item.get("del") == null && f != null && value.equals(f.get(key))) {
                        found[0] = item;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private void waitForServerDelete(final int type, final String uuid) {
        h.waitUntil("the server's delete of " + uuid, new ProgramHarness.Condition() {
            public boolean holds() { return "1".equals(((Hashtable) serverItems(type).get(uuid)).get("del")); }
        });
    }

    private static String text(Hashtable item, String key) {
        return (String) ((Hashtable) item.get("f")).get(key);
    }

    /** Today at the hour, local time. */
    private static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }

    // ------------------------------------------------------------------ bob's other phone

    /** Logs bob in from another phone over a plain connection; returns its session id. */
    private String otherPhoneLogIn() throws Exception {
        otherPhone = new Socket("127.0.0.1", h.server().getPort());
        otherPhone.setSoTimeout(10000);
        fromServer = new BufferedReader(new InputStreamReader(otherPhone.getInputStream(), "UTF-8"));
        GrowableOutputStream login = XmlRequests.buildLogin("bob", "secret1", "0790009999", "41", "1.0", true, false, false, false, "");
        sendFromOtherPhone(new String(login.buffer, 0, login.count, "UTF-8"));
        String reply = otherPhoneExpects("<login");
        int at = reply.indexOf("sid=\"") + 5;
        return reply.substring(at, reply.indexOf('"', at));
    }

    private void sendFromOtherPhone(String xml) throws Exception {
        OutputStream out = otherPhone.getOutputStream();
        out.write((xml + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private String otherPhoneExpects(String start) throws Exception {
        for (String line; (line = fromServer.readLine()) != null;) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("the other phone got no " + start);
    }

    /** The other phone stores a note as the program's upload does and waits for the answer. */
    private void otherPhoneAddsNote(String sid, String uuid, String body) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String b64 = Server.b64(body);
        sendFromOtherPhone("<ciu sid=\"" + sid + "\" id=\"o" + uuid.charAt(0) + "\" type=\"note\"><item act=\"Update\" id=\""
                + uuid + "\" tag=\"C\"><sj/><bd cs=\"" + b64.length() + "\">" + b64 + "</bd><cd>" + now + "</cd><md>" + now
                + "</md><oi/></item></ciu>");
        otherPhoneExpects("<ciu");
    }

    // ------------------------------------------------------------------ jobs

    /**
     * Jobs: the contact list, add (New, Save), detail (Open), edit and delete, each change on the
     * server at once. The list's menu is closed after Save (SoftMenu closes a menu before its command
     * runs, which here swaps the list's menu).
     */
    @Test
    public void contactsAddOpenEditDeleteReachTheServer() {
        logIn(false);
        openSection("Contact");
        h.waitForText("Contacts (0)");
        h.menu("New");
        field("First Name: ");
        h.enterText("Ann");
        field("Email: ");
        h.enterText("ann@example.org");
        field("Home: ");
        h.enterText("5551234");
        h.menu("Save");
        assertTrue(h.waitForText("Contacts (1)"), h.shows("Ann"));
        assertFalse("the menu is shown open after Save", menuOpen());
        Hashtable ann = serverItem(CONTACT, "nm", Server.b64("Ann"));
        assertEquals(Server.b64("ann@example.org"), text(ann, "ea"));

        selectItem("Ann");
        h.fire(); // Open
        h.waitForText("ann@example.org");
        assertTrue(h.waitForText("Smart Call Home"), h.shows("Options")); // the Home row and the soft keys drawn
        assertEquals("ContactListScreen2", shownForm());
        h.rightSoft(); // Back

        h.menu(new String[] {"Contact", "Edit"});
        field("Last name");
        h.enterText("Lee");
        h.menu("Save");
        h.waitForText("Ann Lee");
        assertEquals(ann.get("id"), serverItem(CONTACT, "lm", Server.b64("Lee")).get("id"));

        h.menu(new String[] {"Contact", "Delete"});
        h.waitForText("Confirm to permanently delete");
        h.leftSoft(); // OK
        h.waitForText("Contacts (0)");
        waitForServerDelete(CONTACT, (String) ann.get("id"));
    }

    /** Job: the last row of the list deleted; the selection moves to the row left, and an edit keeps it on its item. */
    @Test
    public void deleteTheLastContactAndEditOne() {
        logIn(false);
        openSection("Contact");
        for (int i = 0; i < 3; i++) {
            h.menu(i == 0 ? new String[] {"New"} : new String[] {"Contact", "New"});
            field("First Name: ");
            h.enterText(new String[] {"Amy", "Bea", "Zed"}[i]);
            h.menu("Save");
            h.waitForText("Contacts (" + (i + 1) + ")");
        }
        selectItem("Zed");
        h.menu(new String[] {"Contact", "Delete"});
        h.waitForText("Confirm to permanently delete");
        h.leftSoft(); // OK
        h.waitForText("Contacts (2)");
        h.fire(); // Open
        h.waitForText("Bea");
        assertEquals("ContactListScreen2", shownForm());
        h.rightSoft(); // Back
        h.up();
        h.menu(new String[] {"Contact", "Edit"});
        field("Last name");
        h.enterText("Lee");
        h.menu("Save");
        h.waitForText("Amy Lee");
        assertEquals(1, ((Integer) ProgramHarness.field(ProgramHarness.field(ProgramHarness.field(
                ProgramHarness.field(h.canvas(), "control"), "itemList"), "list"), "selectedIndex")).intValue());
    }

    /** Job: search the contacts; a search that finds none leaves a list the keys still move in. */
    @Test
    public void searchTheContacts() {
        logIn(false);
        openSection("Contact");
        h.menu("New");
        field("First Name: ");
        h.enterText("Amy");
        h.menu("Save");
        h.waitForText("Contacts (1)");
        h.menu("Search");
        h.enterText("zed");
        h.waitForText("(No item)");
        h.down();
        h.rightSoft(); // Back: the whole list again
        h.waitForText("Amy");
        h.menu("Search");
        h.enterText("am");
        assertTrue(h.waitForText("Contacts (1)"), h.shows("Amy"));
    }

    /** Job: import the phone's contacts (its address book) into the Phonebook tab; they stay on the phone. */
    @Test
    public void importThePhonesContacts() throws Exception {
        addressBook = File.createTempFile("contacts", ".vcf");
        OutputStream out = new FileOutputStream(addressBook);
        out.write(("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Jones;Carl;;;\r\nFN:Carl Jones\r\nTEL;TYPE=CELL:+6591112222\r\n"
                + "EMAIL:carl@example.org\r\nEND:VCARD\r\n").getBytes("UTF-8"));
        out.close();
        System.setProperty("pim.contacts.file", addressBook.getPath());
        logIn(false);
        openSection("Contact");
        h.waitForText("Contacts (0)");
        h.menu("Import phonebook");
        h.waitUntil("the import to end", new ProgramHarness.Condition() {
            public boolean holds() { return !h.shows("importing"); }
        });
        h.press(ProgramHarness.RIGHT); // the Phonebook tab
        h.waitForText("Carl Jones");
        selectItem("Carl Jones");
        h.fire(); // Open
        String detail = h.waitForText("+6591112222");
        assertTrue(detail, detail.indexOf("carl@example.org") >= 0);
        assertEquals(0, serverItems(CONTACT).size());
    }

    /**
     * Jobs: the calendar's day and month views, and an appointment added, opened, edited and
     * deleted, each change on the server at once.
     */
    @Test
    public void calendarViewsAndAnAppointmentAddedEditedDeleted() {
        logIn(false);
        openSection("Calendar");
        h.waitForText("Upcoming appointments from today");
        h.menu("New");
        field("Subject: ");
        h.enterText("Dentist");
        field("Location: ");
        h.enterText("Main St");
        long noon = today(12);
        field("Start: ");
        pickTime(noon);
        field("End: ");
        pickTime(noon + 3600000L);
        h.menu("Save");
        assertTrue(h.waitForText("Calendar (1)"), h.shows("Dentist"));
        Hashtable dentist = serverItem(CALENDAR, "sj", Server.b64("Dentist"));
        assertEquals(String.valueOf(noon / 1000), text(dentist, "sd"));
        assertEquals(Server.b64("Main St"), text(dentist, "lo"));

        h.fire(); // Open
        h.waitForText("Main St");
        h.menu("Edit");
        field("Location: ");
        h.enterText("High St");
        h.menu("Save");
        h.waitForText("High St");
        assertEquals(dentist.get("id"), serverItem(CALENDAR, "lo", Server.b64("High St")).get("id"));
        h.rightSoft(); // Back to the day view

        h.menu(new String[] {"View as", "Month view"});
        h.waitForText(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(new Date()));
        h.menu(new String[] {"View as", "Day view"}); // today's
        Calendar c = Calendar.getInstance();
        h.waitForText("Appointments on " + c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR));
        assertTrue(h.shownText(), h.shows("Dentist"));

        h.menu(new String[] {"Calendar", "Delete"});
        h.waitForText("Confirm to permanently delete");
        h.leftSoft(); // OK
        h.waitForText("Calendar (0)");
        waitForServerDelete(CALENDAR, (String) dentist.get("id"));
    }

    /**
     * Job: a reminder goes off while the program runs. The appointment starts a minute and a few
     * seconds from now with its reminder a minute before, so it is due a few seconds after Save (the
     * date editor is given the seconds a phone's picker would round off).
     */
    @Test
    public void aReminderGoesOffWhileTheProgramRuns() {
        logIn(false);
        openSection("Calendar");
        h.waitForText("Upcoming appointments from today");
        h.menu("New");
        field("Subject: ");
        h.enterText("Call mum");
        field("Start: ");
        pickTime(System.currentTimeMillis() + 60000L + 6000L);
        field("Minutes before: ");
        h.enterText("1");
        h.menu("Save");
        h.waitForText("Calendar (1)");
        assertNull(h.shown("ReminderListScreen"));
        h.waitForScreen("ReminderListScreen");
        h.waitForText("Call mum");
    }

    /** Jobs: notes added, viewed, edited and deleted, each change on the server at once. */
    @Test
    public void notesAddViewEditDelete() {
        logIn(false);
        openSection("Note");
        h.waitForText("Notes (0)");
        h.menu("New");
        field("Notes: ");
        h.enterText("Buy milk");
        h.menu("Save");
        h.waitForText("Notes (1)");
        Hashtable note = serverItem(NOTE, "bd", Server.b64("Buy milk"));

        selectItem("Buy milk");
        h.fire(); // Open
        h.waitForText("Buy milk");
        assertEquals("NoteViewScreen", shownForm());
        h.menu("Edit");
        field("Notes: ");
        h.enterText("Buy oat milk");
        h.menu("Save");
        h.waitForText("Buy oat milk");
        assertEquals(note.get("id"), serverItem(NOTE, "bd", Server.b64("Buy oat milk")).get("id"));
        h.rightSoft(); // Back

        selectItem("Buy oat milk");
        h.menu(new String[] {"Note", "Delete"});
        h.waitForText("Confirm to permanently delete");
        h.leftSoft(); // OK
        h.waitForText("Notes (0)");
        waitForServerDelete(NOTE, (String) note.get("id"));
    }

    /** Jobs: tasks added, viewed, completed (status and completion) and deleted, each change on the server. */
    @Test
    public void tasksAddViewCompleteDelete() {
        logIn(false);
        openSection("Task");
        h.waitForText("Tasks (0)");
        // an empty list offers New at the top of its menu once a key reached it, else under Task
        h.menu(menuHas("New") ? new String[] {"New"} : new String[] {"Task", "New"});
        field("Subject: ");
        h.enterText("File taxes");
        h.menu("Save");
        h.waitForText("Tasks (1)");
        Hashtable task = serverItem(TASK, "sj", Server.b64("File taxes"));
        assertEquals("", text(task, "st"));

        selectItem("File taxes");
        h.fire(); // Open
        h.waitForText("Priority: ");
        assertEquals("TaskDetailView", shownForm());
        h.menu("Edit");
        field("Status: ");
        h.chooseNative("Completed");
        field("Completion: ");
        h.enterText("100");
        h.menu("Save");
        h.waitForText("100%");
        assertEquals("3", text(serverItem(TASK, "cp", "100"), "st"));
        h.rightSoft(); // Back

        selectItem("File taxes");
        h.menu(new String[] {"Task", "Delete"});
        h.waitForText("Confirm to permanently delete");
        h.leftSoft(); // OK
        h.waitForText("Tasks (0)");
        waitForServerDelete(TASK, (String) task.get("id"));
    }

    /** Job: a task's due date made on bob's other phone comes down as its due date and survives an edit here. */
    @Test
    public void aTasksDueDateThroughSync() throws Exception {
        String sid = otherPhoneLogIn();
        long due = today(9) / 1000 + 86400;
        sendFromOtherPhone("<ciu sid=\"" + sid + "\" id=\"o1\" type=\"task\"><item act=\"Update\" id=\"33333333-2222-3333-4444-"
                + "555555555555\" tag=\"C\"><sj>" + Server.b64("Pay rent") + "</sj><sd>0</sd><ed>" + due
                + "</ed><pr>1</pr><st/><cp>0</cp><nt/><oi/></item></ciu>");
        otherPhoneExpects("<ciu");
        logIn(false);
        openSection("Task");
        h.waitForText("Pay rent");
        selectItem("Pay rent");
        h.fire(); // Open
        String detail = h.waitForText("End time: ");
        assertTrue(detail, detail.indexOf("Competion date") < 0);
        h.menu("Edit");
        field("Completion: ");
        h.enterText("50");
        h.menu("Save");
        assertEquals(String.valueOf(due), text(serverItem(TASK, "cp", "50"), "ed"));
    }

    /** Job: the directory search over the server's users, and a result's detail. */
    @Test
    public void directorySearchAndItsDetail() {
        h.server().addUser("ann", "secret2");
        h.server().users.put("ann", "fullname", "Ann Example");
        h.server().users.put("ann", "email", "ann@example.org");
        h.server().users.put("ann", "mobile", "0790001122");
        logIn(false);
        openSection("Contact");
        h.waitForText("Contacts (0)");
        h.menu("Global List Search");
        h.enterText("example");
        h.waitForText("Ann Example");
        h.fire(); // Open
        String detail = h.waitForText("0790001122");
        assertTrue(detail, detail.indexOf("ann@example.org") >= 0);
        h.down(); // the mobile's call row
        h.menu("Send text");
        h.waitForScreen("SendMessageForm");
    }

    /**
     * Job: two-way sync. A note bob made on his other phone comes down at log-in; one made there
     * while the program runs is pushed (ssu) and comes down at once; one made in the program reaches
     * the server and is pushed to the other phone.
     */
    @Test
    public void syncAtLogInAndBothWaysWhileRunning() throws Exception {
        String sid = otherPhoneLogIn();
        otherPhoneAddsNote(sid, "11111111-2222-3333-4444-555555555555", "Made before log-in");
        logIn(false);
        openSection("Note");
        h.waitForText("Made before log-in");
        otherPhoneAddsNote(sid, "22222222-2222-3333-4444-555555555555", "Pushed while open");
        h.waitForText("Pushed while open");
        assertTrue(h.shows("Notes (2)"));

        h.menu("New");
        field("Notes: ");
        h.enterText("Made in the program");
        h.menu("Save");
        serverItem(NOTE, "bd", Server.b64("Made in the program"));
        assertTrue(otherPhoneExpects("<ssu").indexOf("type=\"note\"") > 0);
    }

    /**
     * Job: attach a contact and an event to an e-mail. The mail account is set up first through the
     * program (its first question at the home screen); the server builds the vCard and the iCalendar
     * of the attached items from its PIM store.
     */
    @Test
    public void attachAContactAndAnEventToAnEmail() {
        h.server().addUser("ann", "secret2");
        logIn(true);
        h.waitForScreen("AccountListScreen");
        h.waitUntil("the account list", new ProgramHarness.Condition() {
            public boolean holds() { return !h.shows("Downloading configuration"); }
        });
        h.menu("Add");
        field("Mail Account");
        h.chooseNative("Mail on this server");
        field("Next");
        field("Email Address");
        h.enterText("bob@localhost");
        field("Password");
        h.enterText("secret1");
        field("Next");
        h.waitForText("Update to server completed");
        h.leftSoft(); // OK
        h.rightSoft(); // Back
        assertEquals(1, ((Vector) h.server().users.table("bob", "mail").get("accounts")).size());

        openSection("Contact");
        h.waitForText("Contacts (0)");
        h.menu("New");
        field("First Name: ");
        h.enterText("Carl");
        field("Email: ");
        h.enterText("carl@example.org");
        h.menu("Save");
        selectItem("Carl");
        h.menu(new String[] {"Contact", "Send Contact via Email"});
        sendToAnn();
        assertTrue(attachmentToAnn(".vcf").indexOf("EMAIL;INTERNET:carl@example.org") >= 0);
        h.rightSoft(); // Back to the home screen

        openSection("Calendar");
        h.waitForText("Upcoming appointments from today");
        h.menu("New");
        field("Subject: ");
        h.enterText("Dentist");
        h.menu("Save");
        h.waitForText("Calendar (1)");
        h.menu(new String[] {"Calendar", "Send Appointment via Email"});
        sendToAnn();
        assertTrue(attachmentToAnn(".ics").indexOf("SUMMARY:Dentist") >= 0);
    }

    /** In the compose screen with the attachment: To ann@localhost, Send, and yes to no text and no subject. */
    private void sendToAnn() {
        h.waitForScreen("SendEmailProgressScreen");
        h.waitForText("Attachment: ");
        h.fire(); // To (selected first)
        h.waitForScreen("RecipientScreen");
        h.fire(); // Enter email address
        h.enterText("ann@localhost");
        h.menu("Send");
        h.waitForText("Send without message?");
        h.leftSoft();
        h.waitForText("Send without subject?");
        h.leftSoft();
        h.waitForText("Message Sent");
        h.leftSoft(); // Close
    }

    /** The text of the attachment (name ending so) of the newest message in ann's inbox. */
    private String attachmentToAnn(final String ending) {
        final String[] found = new String[1];
        h.waitUntil("a message to ann with a " + ending, new ProgramHarness.Condition() {
            public boolean holds() {
                for (Enumeration e = MailArea.inbox(h.server(), "ann").elements(); e.hasMoreElements();) {
                    Vector atts = (Vector) ((Hashtable) e.nextElement()).get("atts");
                    for (int i = 0; atts != null && i < atts.size(); i++) {
                        Hashtable a = (Hashtable) atts.elementAt(i);
                        if (((String) a.get("name")).endsWith(ending)) {
                            found[0] = new String((byte[]) a.get("data"), Charset.forName("UTF-8"));
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }
}
