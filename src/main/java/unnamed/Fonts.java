package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The fonts every screen draws with, chosen by the user's text size and set through applyFonts,
 * and the check mark image drawn beside chosen rows (made by BorderPainter.initTiles).
 */
public final class Fonts
{
    public static Font smallFont;
    public static Font boldFont;
    public static Font underlineFont;
    public static Font boldUnderlineFont;
    /** [0] plain, [1] bold, [2] underlined (a selected field of the reader), [3] bold underlined: the font table of TextWrapper and TextFlow. */
    public static Font[] fonts = new Font[2];
    /** Height of smallFont, the line height of the whole UI. */
    public static int fontHeight;
    public static Image checkImage;

    private Fonts()
    {
    }

    /** Sets the plain and bold fonts, their underlined forms, the font table and the line height. */
    public static void applyFonts(Font plain, Font bold)
    {
        smallFont = plain;
        boldFont = bold;
        // Same face and size with the underline bit added; the bold font keeps its bold bit.
        underlineFont = Font.getFont(plain.getFace(), plain.getStyle() | Font.STYLE_UNDERLINED, plain.getSize());
        boldUnderlineFont = Font.getFont(bold.getFace(), bold.getStyle() | Font.STYLE_UNDERLINED, bold.getSize());
        // This new array replaces the two-entry one, whose slots are null until this runs. Code
        // that kept the old array keeps its fonts.
        fonts = new Font[] { plain, bold, underlineFont, boldUnderlineFont };
        // The line height follows the plain font only.
        fontHeight = plain.getHeight();
    }
}
