/*
 * Holds a mutable rectangle, used to snapshot a Painter's current clip so it can be restored
 * later, and to test points and vertical spans against it. All four fields are public and are
 * overwritten as a set by setBounds or captureClip.
 */
package unnamed;

public final class ClipRect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public ClipRect()
    {
    }

    public ClipRect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void captureClip(Painter painter)
    {
        this.x = painter.graphics.getClipX();
        this.y = painter.graphics.getClipY();
        this.width = painter.graphics.getClipWidth();
        this.height = painter.graphics.getClipHeight();
    }

    /**
     * Unlike captureClip, this allocates a new rectangle, so the caller keeps a separate copy to
     * restore from.
     */
    public static ClipRect fromClip(Painter painter)
    {
        ClipRect rect = new ClipRect();
        rect.x = painter.graphics.getClipX();
        rect.y = painter.graphics.getClipY();
        rect.width = painter.graphics.getClipWidth();
        rect.height = painter.graphics.getClipHeight();
        return rect;
    }

    public final boolean contains(int pointX, int pointY)
    {
        // Both edges are inclusive: x 0 with width 10 contains x 0 through 10, which is eleven
        // columns.
        return this.x <= pointX && pointX <= this.x + this.width && this.y <= pointY && pointY <= this.y + this.height;
    }

    public final void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean isVerticallyDisjoint(ClipRect other)
    {
        int heightA = this.height;
        int heightB = other.height;

        if (heightB > 0 && heightA > 0)
        {
            int aY = this.y;
            int bY = other.y;

            // Returns true when both heights are positive and the two vertical spans overlap; a
            // sum that wraps below its start counts as reaching past the other span. Example: y 0
            // h 10 against y 5 h 10 gives 15 > 0 and 10 > 5, so true.
            if ((bY + heightB < bY || bY + heightB > aY) && (aY + heightA < aY || aY + heightA > bY))
            {
                return true;
            }
        }

        return false;
    }
}
