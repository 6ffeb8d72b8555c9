package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.Element;
import server.Server;

/**
 * The jobs of instant messaging, each once through the program as it joins itself: runner.Runner in
 * MicroEmulator against the replacement server (ProgramHarness), driven with keys and menus. The
 * user "bob" logs in through the program; the other users are plain connections to the server
 * (ImServerTest.Client), as a second phone would be.
 */
public class ImJobsTest {

    private ProgramHarness h;
    /**
     * Every client opened is kept here so that stop closes it even when a test fails partway.
     */
    private final Vector clients = new Vector();

    @Before
    public void start() throws Exception {
        h = ProgramHarness.start();
        String[] users = {"bob", "ann", "kim", "joe"};
        for (int i = 0; i < users.length; i++) {
            // All four users exist on the server before any test; each test uses only the ones it
            // needs.
            h.server().addUser(users[i], "pw");
        }
        // Tests begin only once the login screen is showing.
        h.waitForScreen("LoginScreen");
    }

    @After
    public void stop() throws Exception {
        for (int i = 0; i < clients.size(); i++) {
            ((ImServerTest.Client) clients.elementAt(i)).close();
        }
        // h stays null if start failed, and then there is nothing to stop.
        if (h != null) {
            h.stop();
        }
    }

    // ------------------------------------------------------------------ the way there

    /** Logs bob in through the log-in form and answers the home screen's e-mail question with No. */
    private void logIn() {
        h.logIn("bob", "pw");
        h.toHome();
    }

    /** Logs in and opens IM: the first time it shows the services, whose Back leads to the roster. */
    private void logInToRoster() {
        logIn();
        h.openSection("Mobile IM");
        h.waitForText("Available IM Services");
        // The right soft key is Back here.
        h.rightSoft();
        h.waitForText("Recent Chat");
    }

    /** Another user's phone: a plain connection to the server, logged in. */
    private ImServerTest.Client client(String user) throws Exception {
        ImServerTest.Client c = new ImServerTest.Client(h.server().getPort(), user);
        // Recorded so that stop closes it.
        clients.addElement(c);
        return c;
    }

    /** bob and ann become contacts of each other. */
    private ImServerTest.Client annAsBobsContact() throws Exception {
        return contactOf("bob", "ann");
    }

    /** The two users (the first on a connection of his own, closed again) become contacts of each other. */
    private ImServerTest.Client contactOf(String user, String other) throws Exception {
        ImServerTest.Client first = client(user);
        ImServerTest.Client second = client(other);
        // The first user asks to add the second, into the group Friends; the second sees it as a
        // sirr and answers with act 3.
        first.request("cirr", "type=\"0\" act=\"1\"", "<acc/><cid>" + Server.b64(other) + "</cid><nick/><grp>"
                + Server.b64("Friends") + "</grp><msg/>");
        second.expect("sirr");
        second.request("cirr", "type=\"0\" act=\"3\"", "<acc/><cid>" + Server.b64(user) + "</cid><nick/><grp/><msg/>");
        second.roster(""); // answered after the accept is done
        // The first connection is closed here and dropped from clients, so stop does not close it
        // a second time.
        first.close();
        clients.removeElement(first);
        return second;
    }

    /** Logs bob in to the roster; ann, kim and joe ask to add him: ann is accepted from her dialog, kim and joe are listed. */
    private void kimAndJoeInTheRequestList() throws Exception {
        ImServerTest.Client ann = client("ann");
        ImServerTest.Client kim = client("kim");
        ImServerTest.Client joe = client("joe");
        logInToRoster();
        String request = "<acc/><cid>" + Server.b64("bob") + "</cid><nick/><grp/><msg/>";
        ann.request("cirr", "type=\"0\" act=\"1\"", request);
        h.waitForText("ann request to add you");
        kim.request("cirr", "type=\"0\" act=\"1\"", request); // held while ann's dialog shows
        // Waiting until the phone holds two pending requests makes sure kim's request arrived
        // before ann is accepted, so the list later opens with kim and joe.
        final Object pending = ProgramHarness.field(h.resource("ext.im"), "buddies");
        h.waitUntil("kim's request on the phone", new ProgramHarness.Condition() {
            public boolean holds() { return ((Integer) ProgramHarness.call(pending, "size", new Object[0])).intValue() == 2; }
        });
        h.fire(); // Accept ann
        joe.request("cirr", "type=\"0\" act=\"1\"", request); // two pending: the request list opens
        h.waitForText("Request list");
    }

    /** A chat message (act 1) or buzz (act 3) from a user's connection to bob. */
    private static void say(ImServerTest.Client from, String user, String act, String text) throws Exception {
        // A null text sends an empty msg element, as for a buzz.
        from.request("cims", "fa=\"" + Server.b64(user) + "\" ft=\"0\" ta=\"" + Server.b64("bob")
                + "\" tt=\"0\" mt=\"1\" act=\"" + act + "\"", text == null ? "<msg/>" : "<msg>" + Server.b64(text) + "</msg>");
    }

    /** Types into the program's message editor (a native form) and chooses Send. */
    private void typeMessage(String text) {
        h.waitUntil("the message editor", new ProgramHarness.Condition() {
            // The editor shows up asynchronously; the cast below is only done once it is a Form.
            public boolean holds() { return h.nativeScreen() instanceof Form; }
        });
        ((TextField) ((Form) h.nativeScreen()).get(0)).setString(text);
        h.confirmNative();
    }

    // ------------------------------------------------------------------ what the server holds

    private Object imValue(String user, String path) {
        // The nested tables are walked under the users table's lock.
        synchronized (h.server().users) {
            Object o = h.server().users.table(user, "im");
            // Each path segment is a key into the next Hashtable, e.g. "roster/0|ann/grp" goes
            // roster, then "0|ann", then grp; a missing key gives null and ends the walk.
            String[] keys = path.split("/");
            for (int i = 0; i < keys.length && o != null; i++) {
                o = ((Hashtable) o).get(keys[i]);
            }
            return o;
        }
    }

    private void waitForServer(final String user, final String path, final Object value) {
        h.waitUntil(user + "'s " + path + " = " + value, new ProgramHarness.Condition() {
            public boolean holds() {
                Object v = imValue(user, path);
                // A null value means waiting until the entry is gone.
                return value == null ? v == null : value.equals(v);
            }
        });
    }

    private void waitForDrawn(final String text) {
        h.waitUntil("\"" + text + "\" drawn", new ProgramHarness.Condition() {
            public boolean holds() { return h.drawnStrings().contains(text); }
        });
    }

    private static Element rosterItem(Element siru, String cid) {
        for (int i = 0; i < siru.children.size(); i++) {
            // cid is base64 on the wire, so it is decoded before the comparison; with no match the
            // result is null.
            if (cid.equals(Server.unb64(siru.child(i).attr("cid")))) {
                return siru.child(i);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void firstOpenConfiguresAServiceAccount() {
        logIn();
        h.openSection("Mobile IM");
        h.waitForText("Available IM Services");
        h.down();
        h.fire(); // Open on the empty Windows Live row: a new account
        h.waitForText("Windows Live ID");
        h.fire();
        h.enterText("bob@live.com");
        h.down();
        h.fire();
        h.enterText("pw1");
        h.menu("Next");
        h.waitForText("Do you want to sign in");
        h.leftSoft(); // Yes
        // The wait is on server state, since the sign-in is only done once the server has stored
        // it.
        waitForServer("bob", "accounts/1/stat", "1");
        assertEquals("bob@live.com", imValue("bob", "accounts/1/acc"));
        h.waitForText("bob@live.com");

        h.menu("Sign Out");
        waitForServer("bob", "accounts/1/stat", "0");

        h.fire(); // Open: the service's details
        h.waitForText("Offline - Offline");
        h.fire(); // Edit: the password is asked again
        h.fire();
        h.enterText("bob2@live.com");
        h.down();
        h.fire();
        h.enterText("pw2");
        h.menu("Next");
        h.waitForText("Do you want to sign in");
        h.rightSoft(); // No
        waitForServer("bob", "accounts/1/acc", "bob2@live.com");
        assertEquals("pw2", imValue("bob", "accounts/1/pwd"));

        h.menu("Remove service");
        h.waitForText("Remove this service?");
        h.leftSoft();
        // null means the whole account entry was removed, not just cleared.
        waitForServer("bob", "accounts/1", null);
        h.waitForText("Not configured");
        h.rightSoft(); // Back: the roster
        h.waitForText("Recent Chat");
    }

    @Test
    public void rosterShowsTheContactsPresence() throws Exception {
        ImServerTest.Client ann = annAsBobsContact();
        ann.status(1, "");
        logInToRoster();
        h.waitForText("Online (1)");
        // Going offline empties the Online count; signing in again counts ann once more.
        h.menu(new String[] {"Set Global Status", "Offline/Sign out"});
        h.waitForText("Online (0)");
        h.menu(new String[] {"Set Global Status", "Online/Sign In"}); // ann is shown online again
        h.waitForText("Online (1)");
        h.down(2); // ann: her row shows her status
        waitForDrawn("Online");
        assertTrue(h.drawnStrings().contains("ann"));
        ann.status(2, "at lunch");
        h.waitForText("at lunch");
        ann.close();
        h.waitForText("Offline (1)");
        // Her closed connection moves ann from the Online group to the Offline group.
        assertFalse(h.shows("Online (1)"));
    }

    @Test
    public void chatInTabsSendsReceivesBuzzesSwitchesAndCloses() throws Exception {
        ImServerTest.Client ann = annAsBobsContact();
        ann.status(1, "");
        ImServerTest.Client kim = client("kim");
        logInToRoster();
        h.waitForText("Online (1)");
        h.down(2);
        h.fire(); // Chat with ann: her tab
        h.waitForText("Close Chat");
        h.fire(); // Chat: the message editor
        typeMessage("hello ann");
        Element sims = ann.expect("sims");
        assertEquals("bob", Server.unb64(sims.attr("fa")));
        assertEquals("hello ann", Server.unb64(sims.childText("msg")));

        say(ann, "ann", "1", "hi bob");
        h.waitForText("hi bob");
        h.menu("Send Buzz");
        assertEquals("3", ann.expect("sims").attr("act"));
        say(ann, "ann", "3", null);
        waitForDrawn("Buzz");

        say(kim, "kim", "1", "kim here"); // a second tab opens beside ann's
        waitForDrawn("kim");
        // The new tab opens without switching to it, so kim's text is not shown yet.
        assertFalse(h.shows("kim here"));
        h.press(ProgramHarness.RIGHT);
        h.waitForText("kim here");
        h.rightSoft(); // Close Chat: back to ann's tab
        h.waitForText("hi bob");
        // Closing kim's tab also removes its title from the screen.
        assertFalse(h.drawnStrings().contains("kim"));
        h.press(ProgramHarness.LEFT); // left of the first tab: the roster
        h.waitForText("Online (1)");
    }

    @Test
    public void addAndRemoveAContact() throws Exception {
        logInToRoster();
        h.menu(new String[] {"Contact", "Add IM Contact"});
        h.formField("Services");
        h.chooseNative("Postline IM: bob");
        h.formField("Username");
        h.enterText("ann");
        h.leftSoft(); // Invite
        h.waitForText("Invitation to add ann has been sent.");
        waitForServer("bob", "roster/0|ann/grp", "Friends");
        // The invitation ends up in ann's request list on the server.
        assertEquals(1, ((Vector) imValue("ann", "requests")).size());
        h.leftSoft(); // OK
        h.waitForText("Offline (1)");

        h.down(2);
        h.fire(); // expand the Offline group
        h.down(); // ann
        h.menu(new String[] {"Contact", "Remove"});
        h.waitForText("Are you sure to remove this contact?");
        h.leftSoft(); // Yes
        // Removal marks the roster entry with del rather than deleting it.
        waitForServer("bob", "roster/0|ann/del", "1");
        h.waitForText("Offline (0)");
    }

    @Test
    public void friendRequestsAreAcceptedIgnoredAndRejected() throws Exception {
        ImServerTest.Client ann = client("ann");
        ImServerTest.Client kim = client("kim");
        ImServerTest.Client joe = client("joe");
        logInToRoster();
        String request = "<acc/><cid>" + Server.b64("bob") + "</cid><nick/><grp/><msg/>";

        ann.request("cirr", "type=\"0\" act=\"1\"", request);
        h.waitForText("ann request to add you");
        h.fire(); // Accept
        waitForServer("bob", "roster/0|ann/grp", "Friends");
        h.waitForText("Offline (1)");

        kim.request("cirr", "type=\"0\" act=\"1\"", request);
        h.waitForText("kim request to add you");
        h.rightSoft(); // Ignore
        h.waitUntil("kim's request dropped", new ProgramHarness.Condition() {
            // Ignoring drops the request without adding kim to the roster.
            public boolean holds() { return ((Vector) imValue("bob", "requests")).isEmpty(); }
        });
        assertNull(imValue("bob", "roster/0|kim"));

        joe.request("cirr", "type=\"0\" act=\"1\"", request);
        h.waitForText("joe request to add you");
        h.leftSoft(); // More: the request's form
        h.formField("Reject");
        // Rejecting marks bob as deleted in joe's roster, and joe never enters bob's.
        waitForServer("joe", "roster/0|bob/del", "1");
        assertNull(imValue("bob", "roster/0|joe"));
        h.waitForText("Recent Chat");
        h.leftSoft(); // Options
        // The Options menu is open at this point; the next right soft key closes it.
        assertFalse("answered requests are no longer listed", h.shows("Request list"));
        h.rightSoft();
    }

    @Test
    public void friendRequestsAreAcceptedAllAtOnce() throws Exception {
        kimAndJoeInTheRequestList();
        h.fire(); // Mark kim
        h.menu("Accept all");
        waitForServer("bob", "roster/0|kim/grp", "Friends");
        h.waitForText("joe"); // the request left
        assertFalse(h.shows("kim"));
        h.fire(); // Mark joe
        h.menu("Accept all"); // none left: the roster
        // Three offline contacts: ann, accepted from her dialog, plus kim and joe.
        h.waitForText("Offline (3)");
        h.leftSoft(); // Options
        assertFalse(h.shows("Request list"));
        h.rightSoft();
    }

    @Test
    public void friendRequestsAreAnsweredOneByOneFromTheList() throws Exception {
        kimAndJoeInTheRequestList();
        h.down(); // joe, the bottom row
        h.menu("View");
        h.leftSoft(); // Accept
        waitForServer("bob", "roster/0|joe/grp", "Friends");
        h.waitForText("Mark");
        h.fire(); // Mark: the row left is selected
        h.menu("View");
        h.waitForText("kim request to add you");
        h.rightSoft(); // Back: ignored
        h.waitUntil("kim's request dropped", new ProgramHarness.Condition() {
            public boolean holds() { return ((Vector) imValue("bob", "requests")).isEmpty(); }
        });
        assertNull(imValue("bob", "roster/0|kim"));
    }

    /** After a change of ID the roster holds the new user's contacts, fetched in full, none of the last user's. */
    @Test
    public void aChangeOfIdFetchesTheNewUsersRoster() throws Exception {
        annAsBobsContact().status(1, ""); // bob's roster stamp moves past kim's
        logInToRoster();
        h.waitForText("Online (1)");
        h.menu(new String[] {"Navigate to", "Home"});
        h.waitForScreen("HomeScreen");
        h.menu("Logout");
        h.leftSoft(); // Yes
        h.waitForScreen("LoginScreen");
        // kim's contact is made while the phone is logged out, so the phone can only learn of it
        // from a full fetch of kim's roster.
        contactOf("kim", "joe");
        h.enterCredentials("kim", "pw");
        h.leftSoft(); // Login
        // A new user ID asks to erase the saved data; Yes drops bob's contacts from the phone.
        h.waitForText("Changing login credential will erase all saved data");
        h.leftSoft(); // Yes
        h.toHome();
        h.openSection("Mobile IM");
        // kim's only contact, joe, is not connected.
        h.waitForText("Offline (1)");
        h.menu(new String[] {"Navigate to", "Last item"});
        h.fire(); // expand the Offline group
        waitForDrawn("joe");
        // None of bob's contacts may remain after the change.
        assertFalse(h.drawnStrings().contains("ann"));
    }

    @Test
    public void globalAndCustomStatusReachTheContacts() throws Exception {
        ImServerTest.Client ann = annAsBobsContact();
        logInToRoster();
        h.menu(new String[] {"Set Global Status", "Away"});
        // Away is stored on the server as status 2.
        waitForServer("bob", "accounts/0/stat", "2");

        h.menu(new String[] {"Set Global Status", "Custom"});
        h.formField("Please Select");
        h.chooseNative("Do not disturb");
        h.formField("Custom status message");
        h.enterText("in a meeting");
        h.leftSoft(); // Next
        waitForServer("bob", "accounts/0/msg", "in a meeting");
        Element bob = rosterItem(ann.roster(""), "bob");
        // ann's roster shows the chosen Do not disturb as status 4, along with the custom message.
        assertEquals("4", bob.attr("stat"));
        assertEquals("in a meeting", Server.unb64(bob.attr("msg")));
    }

    @Test
    public void quickTextIsAddedThenSentInAChat() throws Exception {
        ImServerTest.Client ann = annAsBobsContact();
        ann.status(1, "");
        logInToRoster();
        h.menu("Quicktext List");
        h.menu("Add");
        h.enterText("On my way");
        h.waitForText("On my way");
        assertTrue("each row shows its own text", h.shows("Busy right now, brb"));
        h.rightSoft(); // Back
        h.waitForText("Online (1)");
        h.down(2);
        h.fire(); // Chat with ann
        h.menu("Send Quicktext");
        h.chooseNative("On my way"); // into the message editor
        h.confirmNative(); // Send
        assertEquals("On my way", Server.unb64(ann.expect("sims").childText("msg")));
        h.waitForText("On my way");
    }

    @Test
    public void profileShowsTheContactsAvatar() throws Exception {
        ImServerTest.Client ann = annAsBobsContact();
        ann.status(1, "");
        logInToRoster();
        h.waitForText("Online (1)");
        h.down(2);
        h.menu("View Profile");
        // The profile is the controller's background screen.
        final Object profile = ProgramHarness.field(h.shown("FriendsController"), "background");
        assertEquals("AvatarInfoScreen", profile.getClass().getSimpleName());
        // The picture arrives after the screen opens, so the test waits until a photo name is set.
        h.waitUntil("ann's picture", new ProgramHarness.Condition() {
            public boolean holds() {
                Object contact = ProgramHarness.field(profile, "contact");
                String photo = (String) ProgramHarness.field(contact, "photoName");
                return photo != null && photo.length() > 0;
            }
        });
        // the server's 64x64 picture, not the 32x32 default icon
        assertEquals(64, ((Image) ProgramHarness.field(profile, "avatarImage")).getWidth());
        // The contact's name is drawn with a trailing space.
        assertTrue(h.drawnStrings().contains("ann "));
        h.rightSoft(); // Back
        h.waitForText("Recent Chat");
    }
}
