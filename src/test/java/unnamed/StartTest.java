package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the start, the log-in and the program's own screens, each once through the program as
 * it joins itself: runner.Runner in MicroEmulator against the replacement server (ProgramHarness).
 */
public class StartTest {

    private ProgramHarness h;
    /** The phone's camera picture (the camera stand-in's file); none unless a test writes it. */
    private final File cameraPicture = new File("target/start-test-camera.jpg");

    @Before
    public void start() throws Exception {
        // The picture file stays on disk between tests; deleting it gives each test no camera
        // unless the test writes one.
        cameraPicture.delete();
        System.setProperty("camera.picture.file", cameraPicture.getPath());
        h = ProgramHarness.start();
        h.server().addUser("bob", "secret1");
        h.waitForScreen("LoginScreen");
    }

    @After
    public void stop() {
        // h is null when ProgramHarness.start failed, so stop must not touch it.
        if (h != null) {
            h.stop();
        }
        // Clearing the property keeps it from reaching later tests in the same JVM.
        System.clearProperty("camera.picture.file");
    }

    /** Types the ID and the password into the log-in form and submits it (Login). */
    private void submitLogIn(String id, String password) {
        h.enterCredentials(id, password);
        h.leftSoft();
    }

    private void logInAsBob() {
        h.logIn("bob", "secret1");
        h.toHome();
    }

    @Test
    public void startShowsTheLogInForm() {
        String text = h.waitForText("Do you have an existing account?");
        assertTrue(text, text.indexOf("Mobile ID") >= 0 && text.indexOf("Password") >= 0);
    }

    @Test
    public void logInWithTheRightPasswordShowsHome() {
        logInAsBob();
        h.waitForText("unread alert(s)");
        assertEquals(1, h.server().sessionsOf("bob").size());
    }

    @Test
    public void logInWithAWrongPasswordShowsTheServersMessage() {
        h.haveAccount();
        submitLogIn("bob", "wrong");
        h.waitForText("Invalid password");
        assertNotNull(h.shown("LoginScreen"));
    }

    @Test
    public void logInWithAnEmptyIdShowsTheFormsMessage() {
        h.haveAccount();
        // The ID is left empty: down moves to the password field and fire opens it for typing.
        h.down();
        h.fire();
        h.enterText("secret1");
        h.leftSoft();
        h.waitForText("Login ID or password is empty");
        assertEquals(0, h.server().sessionsOf("bob").size());
    }

    @Test
    public void autoSignInLogsInAgainAtTheNextStart() throws Exception {
        h.haveAccount();
        h.enterCredentials("bob", "secret1");
        h.down(2);
        h.fire(); // Auto sign-in (also saves the password), with a security note
        h.waitForText("For your security");
        h.leftSoft();
        h.leftSoft();
        h.toHome();
        // the server's answer to the sync-stamp request (csq) is kept, so the next log-in does not ask again
        h.waitUntil("the sync stamp", new ProgramHarness.Condition() {
            public boolean holds() { return "0".equals(syncStamp()); }
        });
        h.restart();
        h.waitForText("Connecting in");
        h.toHome();
        // The restart's automatic log-in still leaves bob exactly one session.
        assertEquals(1, h.server().sessionsOf("bob").size());
        assertEquals("0", syncStamp());
    }

    private String syncStamp() {
        Object stamps = h.resource("cli.syncid");
        return stamps == null ? null : (String) ProgramHarness.call(stamps, "getStringOr", new Object[] {Integer.valueOf(4), ""});
    }

    @Test
    public void registerANewIdThenLogInWithIt() {
        h.waitForText("Do you have an existing account?");
        h.rightSoft(); // No: the registration form
        h.waitForScreen("RegisterForm");
        h.formField("Email Address (Mobile ID)*");
        h.enterText("carol@example.com");
        h.formField("Mobile Number*");
        h.chooseNative("Singapore (65)");
        h.formField(null);
        h.enterText("91234567");
        h.formField("Password (6-20 chars)*");
        h.enterText("carol99");
        h.formField("Confirm Password*");
        h.enterText("carol99");
        h.leftSoft(); // Register with the Name empty
        h.waitForText("One or more required field is still empty");
        // With the Name empty, nothing must reach the server.
        assertTrue(!h.server().users.exists("carol@example.com"));
        h.leftSoft(); // OK
        h.formField("Name*");
        h.enterText("Carol");
        h.leftSoft(); // Register
        h.waitForText("Registration done");
        assertTrue(h.server().users.exists("carol@example.com"));
        h.leftSoft(); // OK: back to the log-in form with the new ID
        h.waitForScreen("LoginScreen");
        // The form already holds the new ID, so only the password is typed.
        h.down();
        h.fire();
        h.enterText("carol99");
        h.leftSoft(); // Login
        h.toHome();
        assertEquals(1, h.server().sessionsOf("carol@example.com").size());
    }

    @Test
    public void renewSendsTheRequestAndShowsTheAnswer() {
        h.haveAccount();
        h.menu("Renew");
        h.waitForScreen("RenewForm");
        h.leftSoft(); // Renew with the Mobile ID empty
        h.waitForText("One or more required field is still empty");
        h.leftSoft(); // OK
        h.formField("Mobile ID*");
        h.enterText("bob");
        h.leftSoft(); // Renew
        h.waitForText("Your renewal request was");
        Hashtable renewals = h.server().users.table("bob", "renewals");
        assertEquals(1, renewals.size());
    }

    @Test
    public void switchingUserAsksThenLogsInTheOtherUser() {
        h.server().addUser("dave", "secret2");
        logInAsBob();
        h.menu("Logout");
        h.leftSoft(); // Yes
        h.waitForScreen("LoginScreen");
        submitLogIn("dave", "secret2");
        // This warning appears only when logging in as a user other than the one whose data is
        // saved.
        h.waitForText("Changing login credential will erase all saved data");
        h.leftSoft(); // Yes
        h.toHome();
        assertEquals(1, h.server().sessionsOf("dave").size());
        // bob's session ended at the log-out, so only dave's remains.
        assertEquals(0, h.server().sessionsOf("bob").size());
    }

    @Test
    public void logOutReturnsToTheLogInForm() {
        logInAsBob();
        h.menu("Logout");
        h.waitForText("Continue to logout?");
        h.leftSoft();
        h.waitForScreen("LoginScreen");
        // The server may see the log-out after the form is shown, so this waits instead of
        // asserting at once.
        h.waitUntil("the server to see the log-out", new ProgramHarness.Condition() {
            public boolean holds() { return h.server().sessionsOf("bob").size() == 0; }
        });
    }

    @Test
    public void exitEndsTheProgram() {
        h.haveAccount();
        h.menu("Exit");
        h.waitForExit();
    }

    @Test
    public void connectionSettingsAreKeptAndUsed() {
        h.haveAccount();
        h.menu("Settings");
        h.waitForScreen("SettingsScreen2");
        h.formField("Primary port");
        // With both ports set to 1, the log-in below cannot reach the server.
        h.enterText("1");
        h.formField("Secondary port");
        h.enterText("1");
        h.rightSoft(); // Back: saved
        h.waitForScreen("LoginScreen");
        Object prefs = ProgramHarness.field(ProgramHarness.field(ProgramHarness.field(h.controller(), "engine"), "app"), "transport");
        // The saved primary port is read back as 1 from the transport settings.
        assertEquals(Integer.valueOf(1), ProgramHarness.call(prefs, "getInt", new Object[] {Integer.valueOf(610), Integer.valueOf(0)}));
        submitLogIn("bob", "secret1");
        h.waitForText("Connecting");
        // An absent session cannot be waited for, so a fixed pause gives the log-in time to fail
        // before counting.
        ProgramHarness.sleep(1500);
        assertEquals(0, h.server().sessionsOf("bob").size());
    }

    @Test
    public void generalSettingsChangeTheHeartBeat() {
        logInAsBob();
        h.menu(new String[] {"Settings", "General"});
        h.waitForScreen("SettingsScreen");
        h.formField("Heart-Beat interval ");
        h.enterText("7");
        h.rightSoft(); // Back: saved
        h.waitForScreen("HomeScreen");
        Object prefs = ProgramHarness.field(ProgramHarness.field(ProgramHarness.field(h.controller(), "engine"), "app"), "transport");
        // The saved heart-beat interval is read back as 7.
        assertEquals(Integer.valueOf(7), ProgramHarness.call(prefs, "getInt", new Object[] {Integer.valueOf(3), Integer.valueOf(0)}));
    }

    @Test
    public void aboutShowsTheVersionAndTrafficTheBytes() {
        logInAsBob();
        h.menu("About");
        h.waitForScreen("AboutTrafficScreen");
        h.waitForText("Version 1.0");
        h.press(ProgramHarness.RIGHT);
        String text = h.waitForText("Download:");
        // the log-in's own traffic: "Download: " then "<current> / <total>", each in bytes or KB
        String download = text.substring(text.indexOf("Download:"));
        // Both numbers must start with 1-9, so zero traffic fails; (?s) lets the trailing .* run
        // over further lines.
        assertTrue(text, download.matches("(?s)Download: \\n[1-9][0-9.]* (bytes|KB) / [1-9][0-9.]* (bytes|KB)\\n.*"));
    }

    @Test
    public void poundOpensTheMonitorAndBackReturns() {
        logInAsBob();
        h.press(ProgramHarness.POUND);
        h.waitForScreen("MonitorScreen");
        h.menu("Update");
        h.waitForText("rms cli3 size");
        h.rightSoft(); // Back
        h.waitForScreen("HomeScreen");
    }

    /**
     * MicroEmulator cannot put a program in the background, so after Minimize the program stays
     * shown; it notices that and offers to drop the function, which turns the soft key into Open.
     */
    @Test
    public void minimizeThenRestoreKeepsHome() throws Exception {
        logInAsBob();
        h.rightSoft(); // Minimize
        h.resume(); // the phone brings the program back
        // The program's canvas is still the current screen after Minimize, which the program
        // detects.
        assertTrue(Display.getDisplay(h.midlet()).getCurrent() == h.canvas());
        h.waitForText("Minimize function might not work");
        h.leftSoft(); // Yes: remove it
        String text = h.waitForText("Open");
        // Once the function is dropped, Minimize must no longer appear on the soft key.
        assertTrue(text, text.indexOf("Minimize") < 0);
        assertNotNull(h.shown("HomeScreen"));
    }

    @Test
    public void mobileNumberValidationAcceptsTheTextedCode() {
        // as the registration keeps them: the country code chosen and, after it, the number typed
        h.server().users.put("bob", "cc", "65");
        // Stored with the country code in front, the number is texted to +6591234567.
        h.server().users.put("bob", "mobile", "6591234567");
        logInAsBob();
        h.openSection("SMS");
        h.waitForText("require mobile number validation");
        h.leftSoft(); // Yes: the server texts a code
        h.waitForScreen("ValidationCodeForm");
        // The code is read from the server's table, since the test does not see the texted message
        // on the phone.
        String code = (String) h.server().users.table("bob", "sms").get("code");
        assertNotNull(code);
        Hashtable texted = (Hashtable) h.server().users.table("bob", "outside").get("1");
        assertEquals("From validation to +6591234567: Your validation code is " + code, texted.get("text"));
        h.formField("Please enter code received:");
        h.enterText(code);
        h.formField("Submit");
        h.waitForText("Info");
        assertEquals("1", h.server().users.table("bob", "sms").get("verified"));
        h.leftSoft();
        h.waitForScreen("SmartSmsForm");
    }

    /**
     * The profile photo: My profile's only source of a picture is the camera, whose snapshot is the
     * phone's picture file (the camera stand-in). Take picture, fire, OK: it goes up to the server,
     * and another phone of the user gets it at log-in, scaled by the server to the 64x64 the program
     * asks for, in the header and in My profile.
     */
    @Test
    public void profilePhotoIsUploadedAndShownAgainAtLogIn() throws Exception {
        // 160x120 is 4:3, so fitting it into 64x64 divides by 2.5 and gives 64x48, which the end
        // of the test checks.
        final byte[] jpeg = jpeg(160, 120);
        Files.write(cameraPicture.toPath(), jpeg);
        logInAsBob();
        h.menu("My profile");
        h.waitForScreen("PicturePreviewScreen");
        h.menu("Take picture");
        h.waitForScreen("CameraScreen");
        h.fire(); // the snapshot
        h.waitForScreen("ImagePreviewCanvas");
        h.confirmNative(); // OK
        h.waitUntil("the server to keep the photo", new ProgramHarness.Condition() {
            public boolean holds() {
                // The stored photo must match the file byte for byte, so the upload passes on the
                // camera's JPEG unchanged.
                return Arrays.equals(jpeg, (byte[]) h.server().users.table("bob", "profile").get("photo"));
            }
        });
        h.restartOnNewPhone();
        logInAsBob();
        h.waitUntil("the photo in the header", new ProgramHarness.Condition() {
            public boolean holds() {
                Object avatar = staticField("ThemeImages", "avatar");
                // The placeholder photoIcon does not count as the photo, only a different avatar
                // does.
                return avatar != null && avatar != staticField("ThemeImages", "photoIcon");
            }
        });
        h.menu("My profile");
        Image picture = (Image) ProgramHarness.field(h.waitForScreen("PicturePreviewScreen"), "picture");
        assertNotNull(picture);
        assertEquals(64, picture.getWidth());
        assertEquals(48, picture.getHeight());
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The operators bind as (x*255/width) << 16 | (y*255/height) << 8, so red runs
                // 0..254 across and green 0..254 down; x=159 gives 159*255/160=253.
                image.setRGB(x, y, x * 255 / width << 16 | y * 255 / height << 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    private Object staticField(String className, String name) {
        try {
            // The class is looked up through the program's own loader, where its name carries the
            // "unnamed." prefix.
            Field f = h.programClass("unnamed." + className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            // A reflection failure ends the test as an assertion failure.
            throw new AssertionError(e);
        }
    }

    /**
     * My profile shows the user; its picture comes from the camera, which without a picture file on
     * the phone is missing, so Take picture ends in the program's own message and the profile stays shown.
     */
    @Test
    public void myProfileShowsTheUserAndTakePictureNeedsACamera() {
        logInAsBob();
        h.menu("My profile");
        h.waitForScreen("PicturePreviewScreen");
        h.waitForText("bob");
        h.menu("Take picture");
        h.waitForText("No camera function library");
        // The message is drawn on the program's canvas, with no native screen put in front of it.
        assertTrue(Display.getDisplay(h.midlet()).getCurrent() == h.canvas());
        assertNotNull(h.shown("PicturePreviewScreen"));
    }
}
