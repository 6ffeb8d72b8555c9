package unnamed;

import java.awt.Graphics2D;
import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the program for a test the way the program joins itself: the replacement server
 * ({@code server.Server}) in this JVM on free loopback ports, and the MIDlet {@code runner.Runner}
 * in MicroEmulator, headless (no window, no display needed), in class mode with the JAD
 * src/main/jad/client.jad for its application properties.
 * <p>
 * MicroEmulator loads the program's classes with its own class loader on every start, so each start
 * is a fresh program (static state included) and the test reaches it only by reflection: screens
 * are named by their simple class name ("LoginScreen"). Record stores live in memory and are kept by
 * {@link #restart()}, so a second start sees what the first one saved. The program's server address
 * is a setting, so each start points it at the test server's ports (see pointAtServer).
 * <p>
 * Typical use:
 * <pre>
 *   ProgramHarness h = ProgramHarness.start();          // server + program
 *   try {
 *     h.server().addUser("bob", "secret1");
 *     h.waitForText("Do you have an existing account?");
 *     h.leftSoft();                                     // Yes
 *     h.fire(); h.enterText("bob");                     // the ID field: the native editor
 *     h.down(); h.fire(); h.enterText("secret1");
 *     h.leftSoft();                                     // Login
 *     h.waitForScreen("HomeScreen");
 *     h.menu(new String[] {"Settings", "General"});     // Options menu by its digit shortcuts
 *   } finally { h.stop(); }
 * </pre>
 * Keys: {@link #press(int)} with the MIDP key codes (soft keys -6/-7, arrows -1..-4, fire -5,
 * '#' 35, '*' 42, digits '0'..'9'); {@link #menu(String[])} opens the screen's menu and picks entries;
 * {@link #formField(String)} moves a form's cursor to a field and selects it. Text entry: the program
 * edits text in a native TextBox, which {@link #enterText(String)} fills and confirms; choices come in
 * a native List ({@link #chooseNative(String)}). {@link #screens()} / {@link #waitForScreen(String)}
 * see the canvas control, its popup and their overlays; {@link #shownText()} paints the canvas
 * off-screen and returns every string drawn. {@link #sendToController} and {@link #sendToCanvas}
 * send events as the program's parts do. Run with -Dharness.verbose=true to see the emulator's and the
 * program's output.
 */
public final class ProgramHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, POUND = 35, STAR = 42;

    /** Time limit of every wait, in ms. */
    public static long timeout = 15000;

    private final String midletClass;
    private final File jad;
    private server.Server server;
    private RecordStoreManager recordStores;
    private MIDlet midlet;
    /**
     * Held in a Vector because the program may add to it from its own threads while the test reads
     * it.
     */
    private final List platformRequests = new Vector();
    /**
     * The phone's memory card: a directory whose subdirectories the program sees as the roots of
     * the file API (JSR-75 FileConnection, MicroEmulator's implementation); null for a phone
     * without one. Set before the program starts.
     */
    public File memoryCard;

    public ProgramHarness(String midletClass, File jad) {
        this.midletClass = midletClass;
        this.jad = jad;
        // Set here so no AWT class is used before the JVM is headless.
        System.setProperty("java.awt.headless", "true");
    }

    /** Starts the replacement server and then the program. */
    public static ProgramHarness start() throws Exception {
        ProgramHarness h = new ProgramHarness("runner.Runner", new File("src/main/jad/client.jad"));
        h.startServer();
        h.startProgram();
        return h;
    }

    // ------------------------------------------------------------------ server

    /** Starts the replacement server on free loopback ports, its users in memory. */
    public server.Server startServer() throws Exception {
        server = new server.Server(0, 0, null);
        server.start();
        return server;
    }

    public server.Server server() {
        return server;
    }

    /** Gives the user a local e-mail account on the server (NAME, USER@localhost), as if he had set it up earlier. */
    public void localMailAccount(String user, String name) {
        Hashtable account = new Hashtable();
        account.put("an", name);
        account.put("ea", user + "@localhost");
        account.put("st", "local");
        Vector accounts = new Vector();
        accounts.addElement(account);
        server.users.table(user, "mail").put("accounts", accounts);
    }

    // ------------------------------------------------------------------ program

    /** Starts the program in MicroEmulator and points it at the server as soon as its controller exists. */
    public void startProgram() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }

            public InputStream getResourceAsStream(String name) {
                // Resources are read through the current MIDlet's class, so they come from the
                // program's own class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // The URL is only recorded. Returning false tells the program it need not exit before
            // the request is handled.
            public boolean platformRequest(String url) {
                platformRequests.add(url);
                return false;
            }
        };
        Common common = new Common(context);
        List params = new ArrayList();
        if (!Boolean.getBoolean("harness.verbose")) {
            // Set -Dharness.verbose=true to see the emulator's and the program's output.
            params.add("--quiet");
        }
        params.add("--rms");
        params.add("memory");
        params.add("--propertiesjad");
        params.add(jad.getAbsolutePath());
        params.add(midletClass);
        // A phone with the PIM package (JSR-75) reports its version; the program's contact import
        // asks for it. The address book is the vCard file of the property pim.contacts.file.
        System.setProperty("microedition.pim.version", "1.0");
        // The PIM version property is set before initParams, and Phone.class makes the emulator's
        // device a Phone, which vibrations() relies on.
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), Phone.class);
        // The file system must be registered before initMIDlet so the program finds the file API
        // when it starts.
        if (memoryCard != null) {
            java.util.Map config = new java.util.HashMap();
            config.put("fsRoot", memoryCard.getAbsolutePath());
            common.registerImplementation("org.microemu.cldc.file.FileSystem", config, false);
        }
        // The first start takes the emulator's in-memory record stores, and later starts hand the
        // same manager back, so saved records survive restart().
        if (recordStores == null) {
            recordStores = common.getRecordStoreManager();
        } else {
            common.setRecordStoreManager(recordStores);
        }
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A different or missing current MIDlet means the emulator did not start this class, for
        // example after a failed start.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new AssertionError("the program did not start: " + midlet);
        }
        if (server != null) {
            pointAtServer();
        }
    }

    /**
     * The program's server address and port are settings (Connection settings, prefs 600/601 and
     * 610/611, host from the JAD's Server1); the ports the test server got are free ones, so they
     * are set here before the first connection, as a user would in Connection settings. The HTTP
     * addresses in build.prop (registration 404, renewal 503) get the server's HTTP port likewise.
     */
    private void pointAtServer() {
        long end = System.currentTimeMillis() + timeout;
        Object prefs = null;
        // Each link of controller, engine, app and transport may still be null while the program
        // starts; any null link means try again in 5 ms until the timeout.
        while (prefs == null && System.currentTimeMillis() < end) {
            Object controller = field(midlet, "controller");
            Object engine = controller == null ? null : field(controller, "engine");
            Object app = engine == null ? null : field(engine, "app");
            prefs = app == null ? null : field(app, "transport");
            if (prefs == null) {
                sleep(5);
            }
        }
        if (prefs == null) {
            throw new AssertionError("the program's controller did not come up; shown: " + describe());
        }
        // Both port settings get the one port the test server listens on.
        Integer port = Integer.valueOf(server.getPort());
        call(prefs, "putString", new Object[] {Integer.valueOf(600), "127.0.0.1"});
        call(prefs, "putString", new Object[] {Integer.valueOf(601), "127.0.0.1"});
        call(prefs, "putInt", new Object[] {Integer.valueOf(610), port});
        call(prefs, "putInt", new Object[] {Integer.valueOf(611), port});
        Object buildProp = resource("build.prop");
        if (buildProp != null) {
            int[] urlKeys = {404, 503};
            for (int i = 0; i < urlKeys.length; i++) {
                String url = (String) call(buildProp, "getString", new Object[] {Integer.valueOf(urlKeys[i]), null});
                if (url != null) {
                    url = url.replaceFirst("^http://127\\.0\\.0\\.1(:\\d+)?/", "http://127.0.0.1:" + server.getHttpPort() + "/");
                    call(buildProp, "putEntry", new Object[] {Byte.valueOf((byte) 0), Integer.valueOf(urlKeys[i]), url});
                }
            }
        }
    }

    /** Ends the program (without asking it) and starts it again on the same record stores. */
    public void restart() throws Exception {
        stopProgram();
        startProgram();
    }

    /** Ends the program and starts it again on empty record stores, as on another phone of the same user. */
    public void restartOnNewPhone() throws Exception {
        stopProgram();
        // With no manager kept, startProgram takes a new empty one from the emulator.
        recordStores = null;
        startProgram();
    }

    /** Stops program and server. */
    public void stop() {
        stopProgram();
        if (server != null) {
            server.stop();
        }
    }

    private void stopProgram() {
        if (midlet == null) {
            return;
        }
        // A program that already called notifyDestroyed has nothing left to stop.
        if (!exited()) {
            // The emulator cannot stop the program's threads, so the program first ends its
            // connection itself (as at log-out); then its MIDlet context ends.
            try {
                call(field(controller(), "engine"), "stop", new Object[0]);
                // This gives the program's threads time to close the connection before its context
                // ends.
                sleep(300);
            } catch (Throwable ignored) {
                // a program that did not come up has nothing to stop
            }
            try {
                MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
            } catch (Throwable ignored) {
                // a program that is broken enough to fail here is reported by the test itself
            }
        }
        // With midlet null, a second stop does nothing.
        midlet = null;
        if (memoryCard != null) {
            // the file API stays registered in the emulator: the next program must not see it
            org.microemu.app.util.MIDletSystemProperties.clearProperty("microedition.io.file.FileConnection.version");
        }
    }

    /** The emulator's device, which also keeps the vibrations the program asked for. */
    public static class Phone extends J2SEDevice {
        /**
         * A Vector, since the program may vibrate from any of its threads.
         */
        final List vibrations = new Vector();
        private org.microemu.device.ui.UIFactory ui;

        /**
         * The device's UI, with one change to its event thread: MicroEmulator's dispatch loop clears the
         * pending paint under its repaint lock while put() reads it twice under another lock, so a
         * repaint from a program thread can fail with a NullPointerException. Here put() queues the
         * event anew when that happens.
         */
        public org.microemu.device.ui.UIFactory getUIFactory() {
            // The wrapper is made once, so every display gets its dispatcher from the same
            // factory.
            if (ui == null) {
                final org.microemu.device.ui.UIFactory base = super.getUIFactory();
                ui = new org.microemu.device.ui.UIFactory() {
                    public org.microemu.device.ui.EventDispatcher createEventDispatcher(Display display) {
                        org.microemu.device.ui.EventDispatcher d = new SerialDispatcher();
                        // A daemon thread, so a dispatcher left running does not keep the JVM
                        // alive.
                        Thread t = new Thread(d, "event-thread");
                        t.setDaemon(true);
                        t.start();
                        return d;
                    }
                    public org.microemu.device.ui.AlertUI createAlertUI(javax.microedition.lcdui.Alert a) { return base.createAlertUI(a); }
                    public org.microemu.device.ui.CanvasUI createCanvasUI(javax.microedition.lcdui.Canvas c) { return base.createCanvasUI(c); }
                    public org.microemu.device.ui.CommandUI createCommandUI(Command c) { return base.createCommandUI(c); }
                    public org.microemu.device.ui.FormUI createFormUI(javax.microedition.lcdui.Form f) { return base.createFormUI(f); }
                    public org.microemu.device.ui.ListUI createListUI(javax.microedition.lcdui.List l) { return base.createListUI(l); }
                    public org.microemu.device.ui.TextBoxUI createTextBoxUI(TextBox t) { return base.createTextBoxUI(t); }
                };
            }
            return ui;
        }

        public boolean vibrate(int duration) {
            vibrations.add(Integer.valueOf(duration));
            return true;
        }
    }

    static class SerialDispatcher extends org.microemu.device.ui.EventDispatcher {
        /**
         * Only one retry is made; a second NullPointerException reaches the caller.
         */
        public void put(org.microemu.device.ui.EventDispatcher.Event event) {
            try {
                super.put(event);
            } catch (NullPointerException e) {
                // the loop took the pending paint between put's two reads of it: queue the event anew
                super.put(event);
            }
        }
    }

    /** The durations (ms) of the vibrations the program asked for (Display.vibrate), in order. */
    public List vibrations() {
        // The device is a Phone because startProgram passes Phone.class to initParams.
        return ((Phone) org.microemu.device.DeviceFactory.getDevice()).vibrations;
    }

    /** Brings the program back to the front after it paused itself, as the phone does (startApp). */
    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle();
    }

    /** True once the program called notifyDestroyed (the emulator then shows its launcher). */
    public boolean exited() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public void waitForExit() {
        waitUntil("the program ends", new Condition() {
            public boolean holds() { return exited(); }
        });
    }

    /** URLs the program asked the phone to open (platformRequest). */
    public List platformRequests() {
        return platformRequests;
    }

    // ------------------------------------------------------------------ the program's objects

    public MIDlet midlet() {
        return midlet;
    }

    /** The controller (ClientScreen), the field Runner keeps it in. */
    public Object controller() {
        return field(midlet, "controller");
    }

    public Object canvas() {
        return field(midlet, "canvas");
    }

    /** The object the program registered under this key (Resources2.getObject). */
    public Object resource(String key) {
        return callStatic("unnamed.Resources2", "getObject", new Object[] {key});
    }

    /** Loads a program class by name (from the program's own class loader). */
    public Class programClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public Object callStatic(String className, String method, Object[] args) {
        return invoke(programClass(className), null, method, args);
    }

    /** The native Displayable shown instead of the canvas (a TextBox or List of the editor), or null. */
    public Displayable nativeScreen() {
        Displayable d = Display.getDisplay(midlet).getCurrent();
        return d == canvas() ? null : d;
    }

    /**
     * What is shown, front first: a native screen, the canvas popup and its overlays, then the canvas
     * control and its overlays (LayeredScreen.overlay).
     */
    public List screens() {
        List list = new ArrayList();
        Displayable d = nativeScreen();
        if (d != null) {
            list.add(d);
        }
        Object canvas = canvas();
        if (canvas != null) {
            addWithOverlays(list, field(canvas, "popup"));
            addWithOverlays(list, field(canvas, "control"));
        }
        return list;
    }

    private static void addWithOverlays(List list, Object screen) {
        List chain = new ArrayList();
        // The chain follows each screen's overlay and stops at the first screen already in it, so
        // a cycle of overlays cannot loop forever.
        for (Object s = screen; s != null && !chain.contains(s); s = field(s, "overlay")) {
            chain.add(s);
        }
        // The chain is added last-first, so the topmost overlay comes before the screen it covers,
        // keeping the list front first.
        for (int i = chain.size() - 1; i >= 0; i--) {
            list.add(chain.get(i));
        }
    }

    /** The shown screen of this simple class name, or null. */
    public Object shown(String simpleName) {
        List list = screens();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClass().getSimpleName().equals(simpleName)) {
                return list.get(i);
            }
        }
        return null;
    }

    /** Waits until a screen of this simple class name is shown (see {@link #screens()}) and returns it. */
    public Object waitForScreen(final String simpleName) {
        waitUntil("screen " + simpleName, new Condition() {
            public boolean holds() { return shown(simpleName) != null; }
        });
        // The screen is looked up again, so this can be null if it left between the wait and here.
        return shown(simpleName);
    }

    // ------------------------------------------------------------------ input

    public void press(int keyCode) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        // Press and release are sent together, then settle waits until the display has handled
        // both.
        settle();
    }

    /** Waits until the display has handled every key and paint queued before this call. */
    public void sync() {
        onDisplayThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Runs the task on the display's event thread, after everything queued there, and waits for it
     * (at most the timeout; false if it did not run). The program takes keys and paints on that
     * thread only, with one shared Painter, so the test paints there too.
     */
    private boolean onDisplayThread(final Runnable task) {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        final RuntimeException[] failed = new RuntimeException[1];
        // The task runs after every event queued before it, so a no-op task is enough to wait for
        // the queue.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // The failure is kept and rethrown on the waiting thread, so a test sees it.
                    // Only RuntimeExceptions are caught; an Error leaves ran unset, and the wait
                    // then ends at the timeout with false.
                    failed[0] = e;
                }
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + timeout;
        synchronized (done) {
            // Waiting in 50 ms steps bounds each wait even if the notify is missed. On timeout the
            // task may still run later on the display thread.
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        // failed[0] is written before the synchronized block that sets ran, so once ran is seen
        // true the failure is visible here too.
        if (failed[0] != null) {
            throw failed[0];
        }
        return ran[0];
    }

    /** Presses the key and holds it for ms milliseconds (key repeat). */
    public void hold(int keyCode, long ms) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        access.keyPressed(keyCode);
        // Between press and release the key stays down for ms, which the program may take as key
        // repeat.
        sleep(ms);
        access.keyReleased(keyCode);
        settle();
    }

    public void leftSoft() { press(LEFT_SOFT); }
    public void rightSoft() { press(RIGHT_SOFT); }
    public void fire() { press(FIRE); }
    public void up() { press(UP); }
    public void down() { press(DOWN); }

    public void down(int times) {
        for (int i = 0; i < times; i++) {
            down();
        }
    }

    /** Presses the key until the condition holds (at most times presses). */
    public void pressUntil(int keyCode, int times, Condition condition) {
        // The condition is checked before every press, so a condition that already holds costs no
        // press.
        for (int i = 0; i < times && !condition.holds(); i++) {
            press(keyCode);
        }
        if (!condition.holds()) {
            throw new AssertionError("key " + keyCode + " did not get there; shown: " + describe());
        }
    }

    /**
     * Moves the cursor of the front form (a FormCanvas: the front screen's background) down to the
     * field with this label and selects it (fire), as the user does to edit it.
     */
    public void formField(final String label) {
        final Object form = frontForm();
        pressUntil(DOWN, 30, new Condition() {
            public boolean holds() {
                Object[] items = (Object[]) field(form, "items");
                // A selected index outside the items reads as the empty text, so it never matches
                // a real label. A null label matches a field whose text is null.
                int i = ((Integer) field(field(form, "layout"), "selectedIndex")).intValue();
                Object text = i >= 0 && i < items.length ? field(items[i], "text") : "";
                return label == null ? text == null : label.equals(text);
            }
        });
        fire();
    }

    private Object frontForm() {
        List list = screens();
        for (int i = 0; i < list.size(); i++) {
            // the form may stand a few backgrounds down (a screen shown inside another one)
            Object background = field(list.get(i), "background");
            // The search goes at most four backgrounds down from each shown screen.
            for (int depth = 0; background != null && depth < 4; depth++) {
                if (background.getClass().getSimpleName().equals("FormCanvas")) {
                    return background;
                }
                background = field(background, "background");
            }
        }
        throw new AssertionError("no form is shown; shown: " + describe());
    }

    /**
     * Chooses the entry of the native choice list the program opened (a List) with this label and
     * confirms it.
     */
    public void chooseNative(String label) {
        waitUntil("a choice list", new Condition() {
            public boolean holds() { return nativeScreen() instanceof javax.microedition.lcdui.List; }
        });
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) nativeScreen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                Vector commands = (Vector) invoke(Displayable.class, list, "getCommands", new Object[0]);
                boolean hasOk = false;
                for (int c = 0; c < commands.size(); c++) {
                    hasOk |= ((Command) commands.elementAt(c)).getCommandType() == Command.OK;
                }
                if (hasOk) {
                    confirmNative();
                } else {
                    // an implicit list: choosing the row is the selection (its own select command, if set)
                    final CommandListener listener = (CommandListener) invoke(Displayable.class, list, "getCommandListener", new Object[0]);
                    final Command select = (Command) field(list, "selCommand");
                    final javax.microedition.lcdui.List chosen = list;
                    onDisplayThread(new Runnable() {
                        public void run() {
                            listener.commandAction(select != null ? select : javax.microedition.lcdui.List.SELECT_COMMAND, chosen);
                        }
                    });
                    settle();
                }
                return;
            }
        }
        throw new AssertionError("no choice " + label + " in " + list.getTitle());
    }

    /** The soft keys and menu of the front screen (its MenuState), as the canvas asks for them. */
    public Object menuState() {
        Object canvas = canvas();
        Object front = field(canvas, "popup");
        if (front == null) {
            front = field(canvas, "control");
        }
        return front == null ? null : call(front, "queryValue", new Object[] {Integer.valueOf(1097737), null});
    }

    /**
     * Chooses a menu entry as the user does: opens the screen's Options menu with its soft key, then
     * presses the digit shown before each entry on the way (a submenu first, then its entry).
     */
    public void menu(String[] path) {
        Object state = menuState();
        Object root = field(state, "rootItems");
        if (root == null) {
            throw new AssertionError("the screen has no menu; shown: " + describe());
        }
        // The soft key is pressed only while the menu is closed; pressing it on an open menu would
        // act on the menu instead.
        if (!((Boolean) field(root, "selected")).booleanValue()) {
            // alignment 2 keeps the menu on the right soft key, 1 on the left one
            press(((Integer) field(state, "alignment")).intValue() == 2 ? RIGHT_SOFT : LEFT_SOFT);
        }
        Object items = root;
        for (int p = 0; p < path.length; p++) {
            drawnStrings();
            Object[] children = (Object[]) field(items, "children");
            int length = ((Integer) call(items, "getLength", new Object[0])).intValue();
            int index = -1;
            // With duplicate labels the last matching entry wins. Only the first getLength()
            // children count, however long the array is.
            for (int i = 0; i < length; i++) {
                if (path[p].equals(field(children[i], "label"))) {
                    index = i;
                }
            }
            // Entries are chosen by the digits 1 to 9, so only the first nine, indexes 0 to 8, can
            // be reached.
            if (index < 0 || index > 8) {
                throw new AssertionError("no menu entry " + path[p] + "; shown: " + describe());
            }
            // Index 0 is key '1' (49) and index 2 is key '3' (51).
            press('1' + index);
            items = children[index];
        }
    }

    public void menu(String label) {
        menu(new String[] {label});
    }

    /**
     * Sends an event to the canvas as the program's own parts do (MainCanvas.handleEvent), e.g. 202
     * to show a screen.
     */
    public int sendToCanvas(int code, int arg1, int arg2, int arg3, Object o1, Object o2, Object o3) {
        return ((Integer) call(canvas(), "handleEvent", new Object[] {Integer.valueOf(code), Integer.valueOf(arg1),
                Integer.valueOf(arg2), Integer.valueOf(arg3), o1, o2, o3})).intValue();
    }

    /** Sends an event to the controller, as screens do with 1093638 commands. */
    public int sendToController(int code, int arg1, int arg2, int arg3, Object o1, Object o2, Object o3) {
        return ((Integer) call(controller(), "handleEvent", new Object[] {Integer.valueOf(code), Integer.valueOf(arg1),
                Integer.valueOf(arg2), Integer.valueOf(arg3), o1, o2, o3})).intValue();
    }

    /**
     * Waits for the native text editor (a TextBox) the program opened, sets its text and confirms it
     * with its OK/first command, as the user would.
     */
    public void enterText(String text) {
        waitUntil("a text editor", new Condition() {
            public boolean holds() { return nativeScreen() instanceof TextBox; }
        });
        TextBox box = (TextBox) nativeScreen();
        box.setString(text);
        confirmNative();
    }

    /** Chooses the native screen's command of type OK (else the first one). */
    public void confirmNative() {
        Displayable d = nativeScreen();
        if (d == null) {
            throw new AssertionError("no native screen is shown; shown: " + describe());
        }
        Vector commands = (Vector) invoke(Displayable.class, d, "getCommands", new Object[0]);
        Command chosen = null;
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // The first command is taken, then replaced only by the first command of type OK. With
            // [Back, OK1, OK2], OK1 wins.
            if (chosen == null || c.getCommandType() == Command.OK && chosen.getCommandType() != Command.OK) {
                chosen = c;
            }
        }
        if (chosen == null) {
            throw new AssertionError("the native screen has no command");
        }
        final Displayable shown = d;
        final Command command = chosen;
        final CommandListener listener = (CommandListener) invoke(Displayable.class, d, "getCommandListener", new Object[0]);
        // as on a phone, a command reaches its listener on the display's event thread
        onDisplayThread(new Runnable() {
            public void run() {
                listener.commandAction(command, shown);
            }
        });
        settle();
    }

    // ------------------------------------------------------------------ the way in

    /** Answers the first start's "Do you have an existing account?" with Yes (left soft key). */
    public void haveAccount() {
        waitForText("Do you have an existing account?");
        leftSoft();
    }

    /** Types the ID and the password into the log-in form (the ID field is selected first). */
    public void enterCredentials(String id, String password) {
        // This relies on the form opening with the ID field selected; DOWN then moves to the
        // password field.
        fire();
        enterText(id);
        down();
        fire();
        enterText(password);
    }

    /** Logs this user in from the first start's form (Yes, ID, password, Login) and waits for the home screen. */
    public void logIn(String id, String password) {
        haveAccount();
        enterCredentials(id, password);
        leftSoft();
        waitForScreen("HomeScreen");
    }

    /** Waits for the home screen and answers its "setup an e-mail account now?" with No. */
    public void toHome() {
        waitForScreen("HomeScreen");
        waitForText("You have not setup any email");
        rightSoft();
    }

    /** Selects the home screen's section with this label (arrow keys along the grid) and opens it. */
    public void openSection(String label) {
        Object home = waitForScreen("HomeScreen");
        Object grid = field(home, "menu");
        int[] visible = (int[]) field(home, "visibleItems");
        String[] labels = (String[]) field(home, "labels");
        // After 20 presses without finding the label, the section is taken as not shown.
        for (int presses = 0; presses < 20; presses++) {
            int i = ((Integer) call(grid, "getSelectedIndex", new Object[0])).intValue();
            // The grid's index counts only visible items; visibleItems maps it to the index into
            // labels.
            if (label.equals(labels[visible[i]])) {
                fire();
                return;
            }
            press(RIGHT);
            // A selected index lower than before after RIGHT means the grid wrapped to the start
            // of the row, so DOWN moves to the next row.
            if (((Integer) call(grid, "getSelectedIndex", new Object[0])).intValue() < i) {
                down(); // the row ended: on to the next one
            }
        }
        throw new AssertionError("no section " + label + "; shown: " + describe());
    }

    // ------------------------------------------------------------------ output

    /** Paints the canvas off-screen and returns the strings it drew, in drawing order. */
    public List drawnStrings() {
        Object canvas = canvas();
        int w = ((Integer) call(canvas, "getWidth", new Object[0])).intValue();
        int h = ((Integer) call(canvas, "getHeight", new Object[0])).intValue();
        J2SEMutableImage image = new J2SEMutableImage(w, h);
        final List strings = new ArrayList();
        Graphics2D g2d = (Graphics2D) image.getImage().getGraphics();
        // The clip covers the whole image, so the canvas paints everything it would show.
        g2d.setClip(0, 0, w, h);
        Graphics g = new J2SEDisplayGraphics(g2d, image) {
            public void drawString(String str, int x, int y, int anchor) {
                strings.add(str);
                super.drawString(str, x, y, anchor);
            }
        };
        final Object target = canvas;
        final Graphics graphics = g;
        // The paint runs on the display thread, where the program paints, so it does not share its
        // painter with a paint already running there.
        boolean painted = onDisplayThread(new Runnable() {
            public void run() {
                call(target, "paint", new Object[] {graphics});
            }
        });
        // A timed-out paint may still draw later into the list returned here, so it is refused.
        if (!painted) {
            throw new IllegalStateException("the display thread is busy");
        }
        return strings;
    }

    /** Everything the canvas shows as text, one drawn string per line; a native screen's title and text too. */
    public String shownText() {
        StringBuffer sb = new StringBuffer();
        Displayable d = nativeScreen();
        if (d != null) {
            // A native screen without a title appends "null".
            sb.append(d.getTitle()).append('\n');
            if (d instanceof TextBox) {
                sb.append(((TextBox) d).getString()).append('\n');
            }
        }
        List strings;
        try {
            strings = drawnStrings();
        } catch (RuntimeException e) {
            strings = new ArrayList();
            strings.add("<paint failed: " + e + ">");
        }
        for (int i = 0; i < strings.size(); i++) {
            sb.append(strings.get(i)).append('\n');
        }
        return sb.toString();
    }

    /** True if the text is shown, also when the program wrapped it over several lines. */
    public boolean shows(String text) {
        String shown = shownText();
        // The second test joins the drawn lines with no separator, so it matches text broken
        // inside a word or after a kept trailing space, not text whose breaking space was dropped.
        return shown.indexOf(text) >= 0 || shown.replace("\n", "").indexOf(text) >= 0;
    }

    /** Waits until the shown text contains this text (see {@link #shows}); returns the shown text. */
    public String waitForText(final String text) {
        waitUntil("text \"" + text + "\"", new Condition() {
            public boolean holds() { return shows(text); }
        });
        return shownText();
    }

    /** The shown screens and text, for failure messages. */
    public String describe() {
        StringBuffer sb = new StringBuffer();
        // Without a running program there are no screens to list.
        List list = midlet == null ? new ArrayList() : screens();
        for (int i = 0; i < list.size(); i++) {
            sb.append(i == 0 ? "[" : ", ").append(list.get(i).getClass().getSimpleName());
        }
        // This gives "[]" for no screens; otherwise it closes the list opened by the first name.
        sb.append(list.isEmpty() ? "[]" : "]");
        // Text is read only while the program runs; painting a finished program's canvas would
        // fail.
        if (midlet != null && !exited()) {
            sb.append(" text: ").append(shownText().replace('\n', '|'));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ waiting

    public interface Condition {
        boolean holds();
    }

    /**
     * The condition is polled every 20 ms. Exceptions it throws count as "not yet", and the last
     * one becomes the cause of the timeout error.
     */
    public void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + timeout;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                last = e;
            }
            sleep(20);
        }
        AssertionError error = new AssertionError("timed out waiting for " + what + "; shown: " + describe());
        if (last != null) {
            error.initCause(last);
        }
        throw error;
    }

    /** Lets the display handle what was just sent, then gives the program's own threads a moment. */
    public void settle() {
        // The display queue is drained first; the 60 ms afterwards is only time for the program's
        // own threads and proves nothing about them.
        sync();
        sleep(60);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so the sleep ends early but callers can still see
            // the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ reflection

    /** A field's value (any visibility, superclasses too), or null if the object has no such field. */
    public static Object field(Object target, String name) {
        // A null target gives null, so chained lookups pass a missing link on as null. A field of
        // a subclass hides one of the same name further up, and static fields are read without the
        // target.
        if (target == null) {
            return null;
        }
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** Sets a field (any visibility, superclasses too). */
    public static void setField(Object target, String name, Object value) {
        // Unlike field, a missing field is an error here, and a null target fails at once.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + target.getClass());
    }

    /** Calls a method by name and argument count (boxed arguments), any visibility. */
    public static Object call(Object target, String name, Object[] args) {
        return invoke(target.getClass(), target, name, args);
    }

    /**
     * The search runs from the given class up through its superclasses. The first method found
     * with this name, argument count and fitting arguments is the one called, so two overloads of
     * the same count that both fit are told apart only by the order getDeclaredMethods returns
     * them in.
     */
    private static Object invoke(Class type, Object target, String name, Object[] args) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length && fits(m.getParameterTypes(), args)) {
                    // A method handle, not Method.invoke: after a few calls Method.invoke generates
                    // accessor classes, which MicroEmulator's class loader refuses to define.
                    try {
                        m.setAccessible(true);
                        MethodHandle handle = MethodHandles.lookup().unreflect(m);
                        if (!Modifier.isStatic(m.getModifiers())) {
                            handle = handle.bindTo(target);
                        }
                        // Unchecked exceptions and errors from the called method reach the caller
                        // unchanged; checked ones arrive wrapped in a RuntimeException.
                        return handle.invokeWithArguments(args);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length + " in " + type);
    }

    /**
     * An argument fits a primitive parameter only as that primitive's own wrapper, with no
     * widening: int takes an Integer, char a Character, byte a Byte, long a Long, and so on. An
     * Integer never fits a long parameter, which is why callers pass Byte.valueOf((byte) 0) where
     * a byte is wanted. A null argument fits any reference type but never a primitive.
     */
    private static boolean fits(Class[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (t.isPrimitive()) {
                String boxed = args[i].getClass().getName();
                if (!boxed.equals("java.lang." + (t == int.class ? "Integer" : t == char.class ? "Character"
                        : Character.toUpperCase(t.getName().charAt(0)) + t.getName().substring(1)))) {
                    return false;
                }
            } else if (!t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
