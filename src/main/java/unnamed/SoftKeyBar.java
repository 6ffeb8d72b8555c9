/*
 * Keeps BarItems in a doubly linked list and shows the current one centred between its neighbours'
 * labels, with small arrows marking that earlier or later items exist. Key events (param2 2 or 5)
 * and taps in the left or right zone move current one step; each such move sends handler 1050881
 * with the new itemId and payload, sends owner 109 with the bar's bounds, and returns 1. Event
 * 1050882 selects by id without telling handler. Anything not consumed also reaches the
 * superclass.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class SoftKeyBar extends Screen
{
    /**
     * Must be non-null before painting or calling the getters, which needs at least one append; it
     * starts at the first item and only moves on events.
     */
    public BarItem current;
    private BarItem tail;
    /**
     * Set once by the first append; the id search starts here.
     */
    private BarItem head;
    private Navigator handler;

    public SoftKeyBar(MainCanvas owner, Navigator handler)
    {
        super(owner);
        this.handler = handler;
    }

    public final void append(String label, int itemId, Object payload)
    {
        BarItem item = new BarItem(label, itemId, payload);

        if (this.current == null)
        {
            // The first item becomes head, tail and current; later appends never move current.
            this.current = this.head = this.current = this.tail = item;
        }
        else
        {
            this.tail.next = item;
            item.prev = this.tail;
            this.tail = item;
        }
    }

    public final Object getSelectedPayload()
    {
        // Throws NullPointerException if nothing has been appended, since current is then null.
        return this.current.payload;
    }

    public final int handleEvent(int event, int param1, int param2, int param3,
                                 Object param4, Object param5, Object param6)
    {
        switch (event)
        {
            case 108:
            {
                Painter painter = (Painter) param4;
                // y centres the small font vertically in the bar; midY is the row of the arrow
                // tips.
                int y = this.bounds.y + (this.bounds.height - Fonts.smallFont.getHeight()) / 2;
                int midY = this.bounds.y + this.bounds.height / 2;

                painter.setFont(Fonts.smallFont);

                int leftX = 4;
                int rightX = this.bounds.width - 4;

                if (this.current.prev != null)
                {
                    painter.setColor(0);
                    // Four vertical strokes of height 1, 3, 5 and 7 at x 3 to 6 draw a
                    // left-pointing triangle.
                    painter.drawLine(3, midY, 3, midY);
                    painter.drawLine(4, midY - 1, 4, midY + 1);
                    painter.drawLine(5, midY - 2, 5, midY + 2);
                    painter.drawLine(6, midY - 3, 6, midY + 3);
                    painter.drawText(this.current.prev.label, 13, y + 1);
                    // The left divider sits 30 past the previous label's width: a 40 pixel label
                    // puts it at 70; with no previous item it stays at 4.
                    leftX = Fonts.smallFont.stringWidth(this.current.prev.label) + 30;
                }

                painter.setColor(3355443);
                painter.drawLine(0, this.bounds.y + this.bounds.height - 1, leftX, this.bounds.y + this.bounds.height - 1);
                painter.drawLine(leftX, this.bounds.y + 1, leftX, this.bounds.y + this.bounds.height - 1);

                if (this.current.next != null)
                {
                    painter.setColor(0);
                    painter.drawLine(this.bounds.width - 4, midY, this.bounds.width - 4, midY);
                    painter.drawLine(this.bounds.width - 5, midY - 1, this.bounds.width - 5, midY + 1);
                    painter.drawLine(this.bounds.width - 6, midY - 2, this.bounds.width - 6, midY + 2);
                    painter.drawLine(this.bounds.width - 7, midY - 3, this.bounds.width - 7, midY + 3);
                    painter.drawString(this.current.next.label, this.bounds.width - 13, y + 1, 24);
                    // Mirror of the left side: with width 240 and a 40 pixel next label the
                    // divider lands at 170.
                    rightX = this.bounds.width - 30 - Fonts.smallFont.stringWidth(this.current.next.label);
                }

                painter.setColor(3355443);
                painter.drawLine(this.bounds.width, this.bounds.y + this.bounds.height - 1, rightX, this.bounds.y + this.bounds.height - 1);
                painter.drawLine(rightX, this.bounds.y + 1, rightX, this.bounds.y + this.bounds.height - 1);

                // Centres the current label between the dividers: dividers at 70 and 170 with a 50
                // pixel label give offset 25, so it is drawn at 95. A label wider than the gap
                // gives a negative offset.
                int labelOffset = (rightX - leftX - Fonts.smallFont.stringWidth(this.current.label)) / 2;

                painter.setColor(3355443);
                painter.drawLine(leftX, this.bounds.y + 1, rightX, this.bounds.y + 1);
                painter.setColor(0);
                painter.drawText(this.current.label, leftX + labelOffset, y + 1);

                break;
            }
            case 1049089:
            case 1049090:
                switch (param2)
                {
                    // param2 2 steps back and 5 steps forward; at either end nothing is consumed
                    // and the event falls through to the superclass.
                    case 2:
                        if (this.current.prev != null)
                        {
                            this.current = this.current.prev;
                            this.handler.handleEvent(1050881, this.current.itemId, 0, 0, this.current.payload, (Object) null, (Object) null);
                            this.owner.handleEvent(109, 0, 0, 0, this.bounds, (Object) null, (Object) null);

                            return 1;
                        }

                        break;

                    case 5:
                        if (this.current.next != null)
                        {
                            this.current = this.current.next;
                            this.handler.handleEvent(1050881, this.current.itemId, 0, 0, this.current.payload, (Object) null, (Object) null);
                            this.owner.handleEvent(109, 0, 0, 0, this.bounds, (Object) null, (Object) null);

                            return 1;
                        }
                }

                break;

            case 1049346:
                Point point = (Point) param5;

                // Only taps inside the bar's bounds count; contains includes the edges.
                if ((4 > point.x || point.x > 4) & this.bounds.contains(point.x, point.y))
                {
                    if (this.current.prev != null)
                    {
                        // This zone matches the painted left divider shifted by bounds.x; it is
                        // checked first, so where the two zones overlap the previous item wins.
                        int leftEdge = this.bounds.x + Fonts.smallFont.stringWidth(this.current.prev.label) + 30;

                        if (point.x <= leftEdge)
                        {
                            this.current = this.current.prev;
                            this.handler.handleEvent(1050881, this.current.itemId, 0, 0, this.current.payload, (Object) null, (Object) null);
                            this.owner.handleEvent(109, 0, 0, 0, this.bounds, (Object) null, (Object) null);

                            return 1;
                        }
                    }

                    if (this.current.next != null)
                    {
                        // Mirror of the left zone, measured from the bar's right edge.
                        int rightEdge = this.bounds.x + this.bounds.width - 30 - Fonts.smallFont.stringWidth(this.current.next.label);

                        if (point.x > rightEdge)
                        {
                            this.current = this.current.next;
                            this.handler.handleEvent(1050881, this.current.itemId, 0, 0, this.current.payload, (Object) null, (Object) null);
                            this.owner.handleEvent(109, 0, 0, 0, this.bounds, (Object) null, (Object) null);

                            return 1;
                        }
                    }
                }

                break;

            case 1050882:
                // Linear search from head; with duplicate ids the first match wins, and an unknown
                // id leaves current unchanged and skips the repaint.
                BarItem item = this.head;

                while (true)
                {
                    if (item == null)
                    {
                        break;
                    }

                    if (item.itemId == param1)
                    {
                        this.current = item;

                        ((Canvas) this.owner).repaint();

                        break;
                    }

                    item = item.next;
                }

                break;
        }

        // Reached by every event not consumed above, including painting and selection by id.
        return super.handleEvent(event, param1, param2, param3, param4, param5, param6);
    }

    public final int getSelectedId()
    {
        return this.current.itemId;
    }
}
