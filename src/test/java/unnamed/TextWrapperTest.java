package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text wrapping, which every message, dialog and note view lays out with: lines break after a
 * space and at a newline, no line is wider than the width, a word wider than a line is cut into
 * pieces, and every character lands on exactly one line.
 */
public class TextWrapperTest {

    @BeforeClass
    public static void device() {
        HeadlessDevice.init();
    }

    /** The lines of a wrap result, cut from text by their lengths. */
    private static String[] lines(String text, TextWrapper w) {
        String[] lines = new String[w.lineCount];
        int start = 0;
        for (int i = 0; i < w.lineCount; i++) {
            lines[i] = text.substring(start, start + w.lineEnds[i]);
            start += w.lineEnds[i];
        }
        assertEquals("every character is on one line", text.length(), start);
        return lines;
    }

    private static int width(String s) {
        return Fonts.smallFont.stringWidth(s.trim());
    }

    @Test
    public void breaksAfterSpacesAndAtNewlines() {
        String text = "alpha beta gamma delta\nepsilon";
        int width = Fonts.smallFont.stringWidth("gamma delta");
        String[] lines = lines(text, TextWrapper.wrapText(null, text, width, Integer.MAX_VALUE, null, null));

        assertEquals("alpha beta ", lines[0]);
        assertEquals("gamma delta\n", lines[1]);
        assertEquals("epsilon", lines[2]);
        assertEquals(3, lines.length);
    }

    @Test
    public void cutsAWordWiderThanTheLine() {
        String text = "abcdefghijklmnopqrstuvwxyz end";
        int width = Fonts.smallFont.stringWidth("abcdefgh");
        String[] lines = lines(text, TextWrapper.wrapText(null, text, width, Integer.MAX_VALUE, null, null));

        assertTrue(lines.length >= 4);
        for (int i = 0; i < lines.length; i++) {
            assertTrue("line " + i + " '" + lines[i] + "' too wide", width(lines[i]) <= width);
        }
    }

    @Test
    public void aPrefixTakesRoomOnTheFirstLineOnly() {
        String text = "one two three four";
        int width = Fonts.smallFont.stringWidth("one two three ");
        String[] plain = lines(text, TextWrapper.wrapText(null, text, width, Integer.MAX_VALUE, null, null));
        String[] prefixed = lines(text, TextWrapper.wrapText("Bob:", text, width, Integer.MAX_VALUE, null, null));

        assertEquals("one two three ", plain[0]);
        assertEquals("four", plain[1]);
        assertEquals("one two ", prefixed[0]);
        assertEquals("three four", prefixed[1]);
    }

    /** A link after plain text on its line is hit where it is drawn, not from the line's start. */
    @Test
    public void aLinksHitAreaStartsWhereTheLinkIsDrawn() {
        String text = "see www.example.com now";
        TextWrapper w = TextWrapper.wrapText(null, text, 1000, Integer.MAX_VALUE, null, null);
        Event link = new Event(4, 19, 0, false);
        ListItem area = (ListItem) TextWrapper.layoutSpans(w, new Event[] {link}, text, 0).elementAt(0);

        assertEquals(Fonts.fonts[0].stringWidth("see "), area.bounds.x);
    }
}
