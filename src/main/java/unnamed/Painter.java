package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing context handed to every screen with the paint event (108). MainCanvas keeps one
 * instance and sets graphics to the canvas Graphics before each paint; every call works on that
 * Graphics, so a translate or clip set here is the one the next screen draws with.
 */
public class Painter
{
    /** Header strip tile, loaded by ThemeImages. */
    public static Image headerImage;
    /** 16x16 menu icon strip, indexed by the item's group times 16. */
    public static Image scrollImage;
    /** Tile of the bar drawn under full-screen views. */
    public static Image lightTile;
    /** Tile that fills popup boxes (BorderPainter.tileImage). */
    public static Image background;

    /**
     * Must be set before any call: every method here uses it without a check.
     */
    public Graphics graphics;

    public final void setColor(int color)
    {
        this.graphics.setColor(color);
    }

    public final void setFont(Font font)
    {
        this.graphics.setFont(font);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        this.graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        this.graphics.drawRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void setClip(int x, int y, int w, int h)
    {
        this.graphics.setClip(x, y, w, h);
    }

    public final void clipRect(int x, int y, int w, int h)
    {
        this.graphics.clipRect(x, y, w, h);
    }

    public final void translate(int dx, int dy)
    {
        this.graphics.translate(dx, dy);
    }

    public final void drawImage(Image image, int x, int y, int anchor)
    {
        this.graphics.drawImage(image, x, y, anchor);
    }

    public final void drawRegion(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor)
    {
        this.graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
    }

    public final void drawString(String s, int x, int y, int anchor)
    {
        this.graphics.drawString(s, x, y, anchor);
    }

    public final void drawChars(char[] chars, int offset, int length, int x, int y, int anchor)
    {
        this.graphics.drawChars(chars, offset, length, x, y, anchor);
    }

    public final void drawSubstring(String s, int offset, int length, int x, int y, int anchor)
    {
        this.graphics.drawSubstring(s, offset, length, x, y, anchor);
    }

    /** One line at its top left corner. */
    public final void drawText(String s, int x, int y)
    {
        // No width limit; use drawFittedText to cut to a width.
        this.graphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void setClipArea(ClipRect r)
    {
        // Same as restoreClip; both replace the clip rather than intersect it.
        this.graphics.setClip(r.x, r.y, r.width, r.height);
    }

    /** Puts back a clip saved with ClipRect.fromClip or captureClip. */
    public final void restoreClip(ClipRect r)
    {
        this.graphics.setClip(r.x, r.y, r.width, r.height);
    }

    public final void fillArea(ClipRect r)
    {
        this.graphics.fillRect(r.x, r.y, r.width, r.height);
    }

    public final void drawOutline(ClipRect r)
    {
        this.graphics.drawRect(r.x, r.y, r.width, r.height);
    }

    /**
     * Draws the framed box of a list: a white box over r with a grey frame, and when title is not
     * null a title bar one font line plus 8 pixels high just above r. With filledTitle the bar is
     * the full-width blue header of a screen; without it, the grey bar of a panel.
     */
    public final void drawTitledBox(String title, ClipRect r, boolean filledTitle)
    {
        Graphics g = this.graphics;
        // The colour is saved because the fills and drawTextCore all change it; it is put back at
        // the end.
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        g.fillRect(r.x, r.y, r.width, r.height);
        if (title != null)
        {
            // Example: a 16-pixel font gives a 24-pixel bar, from r.y - 24 up to r.y, outside r.
            int barHeight = g.getFont().getHeight() + 8;
            int barY = r.y - barHeight;
            g.setColor(filledTitle ? 0x356AAB : 0xDDDDDD);
            g.fillRect(r.x, barY, r.width, barHeight);
            g.setColor(filledTitle ? 0x4488DD : 0xAAAAAA);
            g.drawLine(r.x, barY, r.x + r.width, barY);
            // The title is indented 4 pixels on each side and drawn with a shadow.
            this.drawTextCore(title, r.x + 4, barY + 4, r.width - 8, 1, filledTitle ? 0xFFFFFF : 0, filledTitle ? 0x223355 : 0xFFFFFF,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0xAAAAAA);
        // width - 1 and height - 1 because drawRect covers width + 1 by height + 1 pixels; this
        // way the frame lies inside r.
        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        g.setColor(color);
    }

    public final void drawPanel(String title, ClipRect r, boolean filledTitle)
    {
        this.drawTitledBox(title, r, filledTitle);
    }

    public final void drawTitle(String title, ClipRect r, boolean filledTitle)
    {
        this.drawTitledBox(title, r, filledTitle);
    }

    public final void drawTextInRect(String title, ClipRect r, boolean filledTitle)
    {
        this.drawTitledBox(title, r, filledTitle);
    }

    public final void drawCaption(String title, ClipRect r)
    {
        this.drawTitledBox(title, r, true);
    }

    /** One line in the current colour, cut to width with "..". */
    public final void drawFittedText(String s, int x, int y, int width)
    {
        this.drawFittedText(s, x, y, width, 0);
    }

    /** As drawFittedText; effect 1 adds a light shadow one pixel right and down. */
    public final void drawFittedText(String s, int x, int y, int width, int effect)
    {
        int color = this.graphics.getColor();
        // drawTextCore sets the colour back to color at its end, so the current colour is
        // unchanged afterwards.
        this.drawTextCore(s, x, y, width, effect, color, 0xCCCCCC, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawShadowedText(String s, int x, int y, int width, int effect)
    {
        this.drawFittedText(s, x, y, width, effect);
    }

    public final void drawClippedText(String s, int x, int y, int width, int effect, int color, int shadowColor)
    {
        this.drawTextCore(s, x, y, width, effect, color, shadowColor, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawColoredText(String s, int x, int y, int width, int effect, int color, int shadowColor, int anchor)
    {
        this.drawTextCore(s, x, y, width, effect, color, shadowColor, anchor);
    }

    /** As drawFittedText with an anchor; the flags select nothing more. */
    public final void drawTextWithFlags(String s, int x, int y, int width, int effect, long flags, int anchor)
    {
        int color = this.graphics.getColor();
        this.drawTextCore(s, x, y, width, effect, color, 0xCCCCCC, anchor);
    }

    /** As drawColoredText; without fit the text is drawn whole. */
    public final void drawTextFull(String s, int x, int y, int width, int effect, boolean fit, int color, int shadowColor, int anchor)
    {
        // Integer.MAX_VALUE makes fitText return s whole.
        this.drawTextCore(s, x, y, fit ? width : Integer.MAX_VALUE, effect, color, shadowColor, anchor);
    }

    /**
     * Cuts s to width with the current font, draws its shadow first when effect is 1, then the
     * text in color.
     */
    private void drawTextCore(String s, int x, int y, int width, int effect, int color, int shadowColor, int anchor)
    {
        // Null text draws nothing and leaves the colour as it was.
        if (s == null)
        {
            return;
        }
        String text = fitText(this.graphics.getFont(), s, width);
        // The shadow goes first so the text is drawn over it.
        if (effect == 1)
        {
            this.graphics.setColor(shadowColor);
            this.graphics.drawString(text, x + 1, y + 1, anchor);
        }
        this.graphics.setColor(color);
        // Leaves the Graphics colour at color.
        this.graphics.drawString(text, x, y, anchor);
    }

    /** s when it fits in width, else its longest head that fits with ".." after it. */
    static String fitText(Font font, String s, int width)
    {
        if (font.stringWidth(s) <= width)
        {
            return s;
        }
        // Example: with 8-pixel characters, ".." 6 pixels wide and width 30, "abcdef" (48) becomes
        // "abc.." (30).
        int dots = font.stringWidth("..");
        int n = s.length();
        while (n > 0 && font.substringWidth(s, 0, n) + dots > width)
        {
            // Can end at 0, giving ".." alone. That can be wider than width, because ".." is
            // always kept.
            n--;
        }
        return s.substring(0, n) + "..";
    }
}
