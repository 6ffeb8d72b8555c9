package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Frames of list items and tiled fills of popup boxes. initTiles makes the shared tile images
 * (Painter.background, Painter.lightTile, Painter.scrollImage) and the check mark
 * (Fonts.checkImage) once at start.
 */
public final class BorderPainter
{
    private BorderPainter()
    {
    }

    public static void initTiles()
    {
        // White at the top fading to a pale blue at the bottom.
        Painter.background = gradient(16, 16, 0xFFFFFF, 0xEEF4FA);
        Painter.lightTile = gradient(16, 4, 0xDDDDDD, 0xFFFFFF);
        // a strip of sixteen 16x16 menu icon cells, all transparent: the rows show no icon
        Painter.scrollImage = Image.createRGBImage(new int[256 * 16], 256, 16, true);
        Fonts.checkImage = checkMark(12);
    }

    /**
     * Frame of one list item in r. A highlighted item gets a two-pixel blue frame, an enabled one
     * a plain light frame; a disabled item is framed in grey.
     */
    public static void drawFrame(Painter painter, int highlight, ClipRect r, boolean enabled)
    {
        if (highlight != 0)
        {
            painter.setColor(enabled ? 0x29B8FF : 0xAAAAAA);
            // drawRect covers width + 1 pixels, hence the - 1 to stay inside r.
            painter.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            painter.setColor(enabled ? 0xCCEEFF : 0xDDDDDD);
            // The second frame sits one pixel inside the first.
            painter.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
        }
        else
        {
            painter.setColor(enabled ? 0xDDDDDD : 0xEEEEEE);
            painter.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        }
        // Leaves the colour at black for whatever the caller draws next.
        painter.setColor(0);
    }

    /** Fills the rectangle with copies of tile from its top left corner, clipped to it. */
    public static void tileImage(Painter painter, int x, int y, int w, int h, Image tile)
    {
        ClipRect saved = ClipRect.fromClip(painter);
        painter.clipRect(x, y, w, h);
        int tw = tile.getWidth();
        int th = tile.getHeight();
        // The last row and column of tiles may overhang; the clip cuts them off.
        for (int ty = y; ty < y + h; ty += th)
        {
            for (int tx = x; tx < x + w; tx += tw)
            {
                // Anchor 20 is TOP | LEFT.
                painter.drawImage(tile, tx, ty, 20);
            }
        }
        painter.restoreClip(saved);
    }

    /** An opaque tile whose rows go from top colour to bottom colour. */
    private static Image gradient(int w, int h, int top, int bottom)
    {
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++)
        {
            // Full alpha makes the tile opaque.
            int color = 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8)
            {
                int a = (top >> shift) & 0xFF;
                int b = (bottom >> shift) & 0xFF;
                // Interpolates each channel by row: row 0 is top and row h - 1 is bottom. A height
                // of 1 takes the top colour and avoids dividing by zero.
                int c = h > 1 ? a + (b - a) * row / (h - 1) : a;
                color |= c << shift;
            }
            for (int col = 0; col < w; col++)
            {
                rgb[row * w + col] = color;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** A green tick on a transparent square of the given size. */
    private static Image checkMark(int size)
    {
        int[] rgb = new int[size * size];
        int mid = size / 3;
        for (int i = 0; i < size; i++)
        {
            // the short stroke down to (mid, size-2), then the long stroke up to the right
            int y = i <= mid ? size / 2 + i - 1 : size - 2 - (i - mid) * (size - 3) / (size - 1 - mid);
            for (int t = 0; t < 2; t++)
            {
                int yy = y + t;
                // Each column is drawn two pixels thick; pixels falling outside the square are
                // skipped.
                if (yy >= 0 && yy < size)
                {
                    rgb[yy * size + i] = 0xFF1A9A1A;
                }
            }
        }
        return Image.createRGBImage(rgb, size, size, true);
    }
}
