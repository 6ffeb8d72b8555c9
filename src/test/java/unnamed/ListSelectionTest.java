package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Picking a row of a list (folders, contacts, messages): the arrow keys move the selection, the
 * window scrolls so the selected row stays visible, both ends wrap round, and fire hands the
 * selected row to the screen through its left command.
 */
public class ListSelectionTest {

    @BeforeClass
    public static void device() {
        HeadlessDevice.init();
    }

    /** Ten rows of 10 pixels; notes which row was selected when a command came. */
    static final class Model implements Navigator {
        ScrollList list;
        final Vector picked = new Vector();

        public int handleEvent(int msg, int n1, int n2, int n3, Object o1, Object o2, Object o3) {
            switch (msg) {
                case 1049603:
                    return 10;
                case 1049604:
                    return 10;
                case 1093635:
                    // Records "command@selected row", for example "77@3".
                    picked.addElement(n1 + "@" + list.selectedIndex);
                    return 0;
                default:
                    return 0;
            }
        }

        public Object queryValue(int key, Object o) {
            return o;
        }
    }

    /**
     * Each press is followed by its release, as a real key would send.
     */
    private static void press(MainCanvas canvas, int key, int times) {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    @Test
    public void arrowsScrollAndWrapAndFirePicksTheSelectedRow() {
        MainCanvas canvas = new MainCanvas();
        Model model = new Model();
        ScrollList list = new ScrollList(canvas);
        model.list = list;
        list.handleEvent(1049601, 0, 0, 0, model, null, null);
        list.data = new MenuState(model, 1, "Select", 77, "Back", 2, null, 1);
        canvas.handleEvent(202, 0, 0, 0, list, null, null);
        // four rows visible
        list.handleEvent(301, 100, 41, 0, null, null, null);

        // Five presses down from row 0 reach row 5. With four rows shown, the top row becomes 5 -
        // 4 + 1 = 2.
        press(canvas, -2, 5);
        assertEquals(5, list.selectedIndex);
        assertEquals("the selected row is the last one shown", 2, list.topIndex);

        // Up from row 5: 4, 3, 2, 1, 0, then a wrap to 9. The top row becomes 9 - 4 + 1 = 6.
        press(canvas, -1, 6);
        assertEquals("up from the first row wraps to the last", 9, list.selectedIndex);
        assertEquals(6, list.topIndex);
        press(canvas, -2, 1);
        assertEquals("down from the last row wraps to the first", 0, list.selectedIndex);
        assertEquals(0, list.topIndex);

        // Down to row 3, then fire (-5). The left command, given 77 in the MenuState, arrives with
        // row 3 still selected.
        press(canvas, -2, 3);
        press(canvas, -5, 1);
        assertEquals(1, model.picked.size());
        assertEquals("77@3", model.picked.elementAt(0));
    }
}
