package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The soft-key menu every screen offers its commands through, driven by key presses on the
 * canvas: the left soft key opens it, the arrows move the highlight round the ends, fire sends
 * the highlighted item's command and closes it, and while it is open no key reaches the screen.
 */
public class MenuSelectionTest {

    @BeforeClass
    public static void device() {
        // Runs once per class; all tests here share the device set-up.
        HeadlessDevice.init();
    }

    /** A screen that offers the menu and notes the keys and commands it gets. */
    static final class Control extends Screen {
        final Vector keys = new Vector();
        final Vector commands = new Vector();

        Control(MainCanvas canvas) {
            super(canvas);
            // The three root items are Update, Clear and Send; Send, at index 2, is the one fired
            // below.
            this.data = new MenuState(this, 3, "Options", 1, "Back", 2, new MenuItem("Options", new MenuItem[] {
                    new MenuItem("Update", 105), new MenuItem("Clear", 103), new MenuItem("Send", 106) }), 1);
        }

        public int handleEvent(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
            if (msg == 1049089) {
                // Recorded only when the message reaches the screen; the test counts these to show
                // that an open menu keeps keys from the screen.
                keys.addElement(new Integer(n1));
            } else if (msg == 1093635) {
                commands.addElement(new Integer(n1));
            }
            // Passing the event on keeps Screen's own handling.
            return super.handleEvent(msg, n1, n2, n3, o1, o2, o3);
        }
    }

    /**
     * A full press and release, as a real key stroke gives.
     */
    private static void press(MainCanvas canvas, int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    @Test
    public void openMoveRoundTheEndsAndSelect() {
        MainCanvas canvas = new MainCanvas();
        Control control = new Control(canvas);
        // The control is handed to the canvas before any key is pressed; every press below is
        // checked against it.
        canvas.handleEvent(202, 0, 0, 0, control, null, null);

        press(canvas, -6);
        assertTrue("left soft key opens the menu", control.data.rootItems.selected);
        press(canvas, -2);
        press(canvas, -1);
        press(canvas, -1);
        // After the three presses the highlight has passed the first row and wrapped to index 2,
        // the last of three items.
        assertEquals("up from the first row goes to the last", 2, control.data.rootIndex);
        assertEquals("keys stay in the open menu", 0, control.keys.size());

        press(canvas, -5);
        assertEquals(1, control.commands.size());
        // 106 is the command given to Send, the item at index 2.
        assertEquals(new Integer(106), control.commands.elementAt(0));
        assertFalse("the menu closes after a command", control.data.rootItems.selected);

        press(canvas, -2);
        assertEquals("with the menu closed keys reach the screen", 1, control.keys.size());
    }
}
