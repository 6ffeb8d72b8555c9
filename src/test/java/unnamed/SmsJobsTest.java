package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the SMS area, each once through the program as it joins itself (ProgramHarness:
 * runner.Runner in MicroEmulator against the replacement server), driven by keys and menus from
 * the home screen: Smart SMS with its rate and status, the SMS and call history, the phone's own
 * SMS, Smart Call and a direct call, country codes of typed numbers, recent contacts and points.
 * ann's account has the mobile number 91234567 in Singapore (65). Points are answered unpaid: a
 * test that needs points gives ann a balance with the server's test call.
 */
public class SmsJobsTest {

    private ProgramHarness h;
    private File sentDir;

    @Before
    public void start() throws Exception {
        // A fresh directory for each run, so files from earlier runs never count in
        // waitForPhoneSms.
        sentDir = new File(System.getProperty("java.io.tmpdir"), "sms-jobs-sent-" + System.nanoTime());
        // Set before the program starts; sentByThePhone reads the files written here.
        System.setProperty("sms.sent.dir", sentDir.getPath());
        h = ProgramHarness.start();
        h.server().addUser("ann", "secret1");
        h.server().addUser("bob", "secret2");
        h.server().users.put("ann", "mobile", "91234567");
        // Mobile 91234567 with country code 65 gives the +6591234567 that the expected texts start
        // with.
        h.server().users.put("ann", "cc", "65");
        h.waitForScreen("LoginScreen");
    }

    @After
    public void stop() {
        // h stays null when start failed.
        if (h != null) {
            h.stop();
        }
        // The files are deleted first because File.delete removes only an empty directory.
        // listFiles is null when the directory was never created.
        File[] files = sentDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        sentDir.delete();
        // Cleared so later tests do not inherit the directory.
        System.clearProperty("sms.sent.dir");
    }

    // ------------------------------------------------------------------ helpers

    /** Logs ann in from the first start's form; home's "setup an e-mail account now?" is answered No. */
    private void logIn() {
        h.logIn("ann", "secret1");
        h.toHome();
    }

    /**
     * Opens SMS, which first asks to validate ann's mobile number: the code comes in an SMS (the
     * server's phone network records it) and is typed into the validation form.
     */
    private void openSmartSms() {
        logIn();
        openValidatedSmartSms();
    }

    /** bob used the phone first and logged out; ann's log-in (the change of ID) erases his data. */
    private void logInAfterAChangeOfId() {
        h.logIn("bob", "secret2");
        h.toHome();
        h.menu("Logout");
        h.leftSoft(); // Yes
        h.waitForScreen("LoginScreen");
        h.enterCredentials("ann", "secret1");
        h.leftSoft(); // Login
        h.waitForText("Changing login credential will erase all saved data");
        h.leftSoft(); // Yes
        h.toHome();
    }

    private void openValidatedSmartSms() {
        h.openSection("SMS");
        h.waitForText("require mobile number validation");
        h.leftSoft();
        h.waitForScreen("ValidationCodeForm");
        // The server's latest SMS to ann is the validation code.
        String text = (String) outside("sms").lastElement();
        assertTrue(text, text.startsWith("From validation to +6591234567: "));
        h.formField("Please enter code received:");
        // The code is the text's last six characters.
        h.enterText(text.substring(text.length() - 6));
        h.formField("Submit");
        h.waitForText("Your mobile number is validated.");
        h.leftSoft();
        h.waitForScreen("SmartSmsForm");
    }

    /** Fills the Smart SMS form's recipients and text. */
    private void smartSmsTo(String to, String text) {
        h.formField("Send To");
        h.enterText(to);
        h.formField("Message");
        h.enterText(text);
    }

    /** What the server's phone network was asked to do for ann (kind "sms" or "call"), in order. */
    private Vector outside(String kind) {
        Vector v = new Vector();
        // Locked like the other reads of users, since the server may write to it meanwhile.
        synchronized (h.server().users) {
            Hashtable t = h.server().users.table("ann", "outside");
            // Entries are keyed "1" up to the table's size in request order, so counting up keeps
            // that order.
            for (int i = 1; i <= t.size(); i++) {
                Hashtable item = (Hashtable) t.get(String.valueOf(i));
                if (kind.equals(item.get("kind"))) {
                    v.addElement(item.get("text"));
                }
            }
        }
        return v;
    }

    /**
     * Waits until the server's phone network reported the final status of ann's latest Smart SMS
     * (type 3) or Smart Call (type 2) and pushed it: the history then shows it.
     */
    private void waitForFinalStatus(final int type) {
        h.waitUntil("the final status", new ProgramHarness.Condition() {
            public boolean holds() {
                synchronized (h.server().users) {
                    // Histories are kept under "h" plus the type, e.g. "h3" for Smart SMS. A stat
                    // of "0" on the last entry marks the final status.
                    Vector history = (Vector) h.server().users.table("ann", "sms").get("h" + type);
                    return history != null && "0".equals(((Hashtable) history.lastElement()).get("stat"));
                }
            }
        });
        ProgramHarness.sleep(200); // the push on its way
    }

    /** Waits until no dialog or notice is shown over the screen. */
    private void noDialog() {
        h.waitUntil("no dialog", new ProgramHarness.Condition() {
            // A shown FooterText is taken as a dialog or notice.
            public boolean holds() { return h.shown("FooterText") == null; }
        });
    }

    /** Waits until the form shows its history list (the Options menu's SMS or Call History). */
    private Object history() {
        h.waitUntil("the history list", new ProgramHarness.Condition() {
            public boolean holds() { return historyList() != null; }
        });
        return historyList();
    }

    private Object historyList() {
        Object background = ProgramHarness.field(ProgramHarness.field(h.canvas(), "control"), "background");
        // Read by reflection: the history list is the control's background while that background
        // is a CallDetailScreen.
        return background != null && background.getClass().getSimpleName().equals("CallDetailScreen") ? background : null;
    }

    /** Moves the history's cursor down to the first row with this status. */
    private void selectHistoryRow(final int status) {
        final Object history = history();
        // Gives up after 10 presses.
        h.pressUntil(ProgramHarness.DOWN, 10, new ProgramHarness.Condition() {
            public boolean holds() {
                Vector records = (Vector) ProgramHarness.field(history, "records");
                int selected = ((Integer) ProgramHarness.field(ProgramHarness.field(ProgramHarness.field(history, "list"),
                        "model"), "selected")).intValue();
                // A row's status is its int 102, or 0 when absent.
                return ((Integer) ProgramHarness.call(records.elementAt(selected), "getInt",
                        new Object[] {Integer.valueOf(102), Integer.valueOf(0)})).intValue() == status;
            }
        });
    }

    /** Closes the front dialog with its first soft key (OK). */
    private void ok() {
        h.leftSoft();
    }

    /** The texts of the SMS the phone sent (the phone SMS stand-in writes one file each). */
    private Vector sentByThePhone() throws Exception {
        Vector v = new Vector();
        File[] files = sentDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            Reader in = new InputStreamReader(new FileInputStream(files[i]), "UTF-8");
            try {
                StringBuffer sb = new StringBuffer();
                for (int c = in.read(); c >= 0; c = in.read()) {
                    sb.append((char) c);
                }
                v.addElement(sb.toString());
            } finally {
                in.close();
            }
        }
        return v;
    }

    private void waitForPhoneSms(final int count) {
        h.waitUntil(count + " SMS sent by the phone", new ProgramHarness.Condition() {
            public boolean holds() {
                String[] names = sentDir.list();
                // The count must match exactly, so more files than expected never satisfy it.
                return names != null && names.length == count;
            }
        });
    }

    // ------------------------------------------------------------------ Smart SMS

    /**
     * Job: Smart SMS to one number with check rate, and its delivery status, on a phone whose log-in
     * ID changed. The rate and an
     * unpaid send are answered without sending; with points the SMS goes out, the form shows its
     * first status (sent) and the SMS history its final one (delivered), also in its detail.
     */
    @Test
    public void smartSmsToOneNumberWithCheckRateAndItsDeliveryStatus() {
        logInAfterAChangeOfId();
        openValidatedSmartSms();
        smartSmsTo("9876 5432", "Hello there");
        h.menu("Check Rate");
        // Smart SMS is priced per SMS: 5 points each.
        h.waitForText("Smart SMS: 5 points (5 points per SMS). Your balance: 0 points.");
        ok();
        h.menu("Smart SMS");
        h.waitForText("Insufficient balance: Smart SMS costs 5 points");
        ok();
        // The refused send reached no one; the one SMS is the validation code.
        assertEquals(1, outside("sms").size()); // only the validation code

        h.server().users.setBalanceForTest("ann", 20);
        h.menu("Smart SMS");
        h.waitForText("SMS Sent");
        assertEquals("From +6591234567 to +6598765432: Hello there", outside("sms").lastElement());
        // 20 - 5 points for one SMS = 15.
        assertEquals(15, h.server().users.balance("ann"));
        waitForFinalStatus(3);
        ok();

        h.menu("SMS History");
        history();
        h.waitForText("Delivered");
        // The refused attempt has its own row in the history.
        h.waitForText("Insufficient balance"); // the unpaid attempt
        selectHistoryRow(0);
        h.menu("View Detail");
        String shown = h.waitForText("Status: Delivered");
        // The detail shows the sender with '+' and the recipient without it.
        assertTrue(shown, shown.indexOf("From: +6591234567") >= 0 && shown.indexOf("To: 6598765432") >= 0);
    }

    /** Job: Smart SMS to several numbers (each with its '+'): one SMS to each. */
    @Test
    public void smartSmsToSeveralNumbers() {
        h.server().users.setBalanceForTest("ann", 20);
        openSmartSms();
        // Numbers are separated by commas; spaces inside a number are dropped.
        smartSmsTo("+65 9876 5432, +65 8765 4321", "To you both");
        h.menu("Smart SMS");
        h.waitForText("SMS Sent");
        waitForFinalStatus(3);
        Vector sms = outside("sms");
        // The validation code plus one SMS per number.
        assertEquals(3, sms.size());
        assertEquals("From +6591234567 to +6598765432: To you both", sms.elementAt(1));
        assertEquals("From +6591234567 to +6587654321: To you both", sms.elementAt(2));
        // 20 - 2 * 5 points = 10.
        assertEquals(10, h.server().users.balance("ann"));
    }

    /**
     * Job: an SMS sent from the phone, not the server: from the Smart SMS form (Direct SMS) and,
     * in the phone's SMS form, from a row of the SMS history (an unpaid Smart SMS attempt).
     */
    @Test
    public void smsFromThePhoneIsSentByThePhone() throws Exception {
        openSmartSms();
        smartSmsTo("98765432", "Straight from the phone");
        h.menu("Direct SMS");
        // Direct SMS goes through the phone: it shows up as a file in sentDir, not on the server's
        // network.
        waitForPhoneSms(1);
        String sms = (String) sentByThePhone().elementAt(0);
        assertTrue(sms, sms.indexOf("To: +6598765432\n") >= 0 && sms.endsWith("\nStraight from the phone\n"));

        h.menu("Smart SMS");
        h.waitForText("Insufficient balance");
        ok();
        h.menu("SMS History");
        history();
        h.waitForText("Insufficient balance");
        h.menu("Direct SMS");
        h.waitForScreen("SendMessageForm");
        h.waitForText("+6598765432");
        h.down();
        h.fire();
        h.enterText("Sent from the phone");
        h.leftSoft(); // Send
        waitForPhoneSms(2);
        Vector texts = sentByThePhone();
        // listFiles gives no order, so both texts are searched together.
        sms = (String) texts.elementAt(0) + texts.elementAt(1);
        assertTrue(sms, sms.indexOf("To: +6598765432\n") >= 0 && sms.indexOf("\nSent from the phone\n") >= 0);
        // Neither phone SMS passed through the server.
        assertEquals(1, outside("sms").size()); // only the validation code
    }

    // ------------------------------------------------------------------ calls

    /**
     * Job: Smart Call (call-back) with check rate and its status (the form shows the first, the
     * call history the final one), the recent call-me numbers, and the call history with its
     * detail.
     */
    @Test
    public void smartCallWithCheckRateStatusAndCallHistory() {
        logIn();
        h.openSection("Call");
        h.waitForScreen("CallBackScreen");
        h.waitForText("Call Me (Singapore)");
        h.formField("Call To");
        h.enterText("98765432");
        h.menu("Check Rate");
        // Smart Call is priced per minute: 10 points.
        h.waitForText("Smart Call: 10 points (10 points per minute). Your balance: 0 points.");
        ok();
        h.menu("Smart Call");
        h.waitForText("Insufficient balance: Smart Call costs 10 points");
        ok();
        // The refused call was never placed.
        assertEquals(0, outside("call").size());

        h.server().users.setBalanceForTest("ann", 10);
        h.menu("Smart Call");
        h.waitForText("Call initated");
        assertEquals("Call back +6591234567, then connect to +6598765432", outside("call").lastElement());
        // 10 - 10 points for the first minute = 0.
        assertEquals(0, h.server().users.balance("ann"));
        waitForFinalStatus(2);
        ok();

        h.menu("Recent call me #");
        h.waitForScreen("ValueList");
        h.waitForText("+6591234567");
        h.leftSoft(); // OK: the number is the caller
        h.waitForText("Call Me (Singapore)");

        h.menu("Call History");
        history();
        h.waitForText("Success");
        h.waitForText("Insufficient balance"); // the unpaid attempt
        selectHistoryRow(0);
        h.menu("View Detail");
        String shown = h.waitForText("Status: Success");
        assertTrue(shown, shown.indexOf("To: 6598765432") >= 0);
    }

    /**
     * Job: a direct call: the phone is asked to dial (platformRequest tel:), from the Smart Call
     * form and, after confirming the number, from a call history row.
     */
    @Test
    public void directCallAsksThePhoneToDial() {
        logIn();
        h.openSection("Call");
        h.waitForScreen("CallBackScreen");
        h.formField("Call To");
        h.enterText("98765432");
        h.menu("Direct call");
        // A direct call is one platformRequest and nothing on the server.
        assertEquals("[tel:+6598765432]", h.platformRequests().toString());

        h.menu("Smart Call");
        h.waitForText("Insufficient balance");
        ok();
        h.menu("Call History");
        history();
        h.waitForText("Insufficient balance");
        h.menu("Direct call");
        h.waitForText("Phone number:");
        // The phone's own prompt for the number is confirmed.
        h.confirmNative();
        assertEquals("[tel:+6598765432, tel:+6598765432]", h.platformRequests().toString());
        assertEquals(0, outside("call").size());
    }

    /**
     * Job: country codes of typed numbers: a local number loses its leading zeros and gets ann's
     * country code, a '+' number keeps its own country.
     */
    @Test
    public void typedNumbersGetTheirCountryCode() {
        logIn();
        h.openSection("Call");
        h.waitForScreen("CallBackScreen");
        h.formField("Call To");
        // The brackets, dash and leading zero are dropped and 65 is put in front: +6598765432.
        h.enterText("(0)9876-5432");
        String shown = h.waitForText("Call To (Singapore)");
        assertTrue(shown, shown.indexOf("+6598765432") >= 0);
        h.formField("Call To (Singapore)");
        // A '+' number keeps its own code 44, so the label changes to Great Britain.
        h.enterText("+44 20 7946 0000");
        shown = h.waitForText("Call To (Great Britain)");
        assertTrue(shown, shown.indexOf("+442079460000") >= 0);
    }

    // ------------------------------------------------------------------ recent contacts

    /**
     * Job: recent contacts: the recipients of a sent mail are listed under Contacts > Recent List,
     * and one deleted there stays deleted.
     */
    @Test
    public void recentContactsListTheMailRecipientsAndDeleteOne() {
        h.localMailAccount("ann", "Ann");
        h.logIn("ann", "secret1");
        h.openSection("Mail");
        h.waitForScreen("MailListScreen");
        h.menu("Compose");
        h.fire(); // To:
        h.fire(); // Enter email address
        h.enterText("carol@example.org");
        h.menu("Send");
        // The empty body and subject are each confirmed with Yes.
        h.waitForText("Send without message?");
        h.leftSoft();
        h.waitForText("Send without subject?");
        h.leftSoft();
        h.waitForText("Message Sent");
        h.fire();
        h.waitForScreen("MailListScreen");
        h.rightSoft(); // Back

        h.openSection("Contact");
        h.waitForScreen("ContactsScreen");
        // The menu is opened only once nothing covers the contacts screen.
        noDialog();
        h.menu("Recent List");
        h.waitForText("Recent used contact");
        h.waitForText("carol@example.org");
        h.menu("Delete");
        // Deleting the only entry leaves the list empty.
        h.waitForText("(Empty)");
        h.rightSoft(); // Back
        // Opened again to show the deletion stayed.
        h.menu("Recent List");
        h.waitForText("Recent used contact");
        assertFalse(h.shows("carol@example.org"));
        assertTrue(h.shows("(Empty)"));
    }

    // ------------------------------------------------------------------ points

    /** Job: points balance and a voucher, answered unpaid: balance 0, the voucher refused. */
    @Test
    public void pointsBalanceAndVoucherAreAnsweredUnpaid() {
        logIn();
        h.menu("Points System");
        h.waitForScreen("PointsSystemScreen");
        h.waitForText("Points Balance: 0 points");
        h.menu("Top-up");
        h.waitForScreen("VoucherScreen");
        h.formField("Voucher Code");
        h.enterText("1234-5678");
        h.waitForText("1234-5678");
        h.leftSoft(); // Submit
        h.waitForText("The voucher PIN is not valid");
        // The refused voucher adds nothing.
        assertEquals(0, h.server().users.balance("ann"));
    }

    /**
     * Job: a transfer of points and the points history, after a change of ID: refused without
     * points; with points the balance goes to the other user and the history lists the transfer.
     */
    @Test
    public void transferOfPointsAndThePointsHistory() {
        logInAfterAChangeOfId();
        h.menu("Points System");
        h.waitForText("Points Balance: 0 points");
        h.menu("Transfer Point");
        h.waitForScreen("TransferScreen");
        h.formField("Destination ID");
        h.enterText("bob");
        h.formField("Point Amount To Transfer*");
        h.enterText("5");
        h.leftSoft(); // Submit
        h.waitForText("You are going to transfer 5 to bob");
        h.leftSoft(); // OK
        h.waitForText("Insufficient balance: your balance is 0 points.");
        ok();

        h.server().users.setBalanceForTest("ann", 20);
        // The transfer form is still shown after the refusal, so it is submitted again.
        h.leftSoft(); // Submit
        h.waitForText("You are going to transfer 5 to bob");
        h.leftSoft(); // OK
        h.waitForText("Transfer successful");
        ok(); // back to the points, which are asked again
        h.waitForScreen("PointsSystemScreen");
        // 20 - 5 = 15 for ann; bob receives the 5.
        h.waitForText("Points Balance: 15 points");
        assertEquals(5, h.server().users.balance("bob"));

        h.menu("Point History");
        h.waitForScreen("PointHistoryScreen");
        h.waitForText("5 points");
        h.fire(); // the row's details
        String shown = h.waitForText("Transfer Out");
        assertTrue(shown, shown.indexOf("To:bob") >= 0 && shown.indexOf("Point: 5") >= 0);
    }
}
