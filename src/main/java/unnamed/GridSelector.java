/*
 * A form item that shows a grid of 24 cells, each 22 pixels square, and leaves all drawing of them
 * to the Navigator given to setHandler. paint derives the column and row counts from its size.
 * traverse, the pointer methods and getSelectedIndex all share one cursor: column x, row y, index
 * y * columns + x. Keys move the cursor and hand focus back to the form at the grid's edges, while
 * a press and release on one cell reports that cell. setCellSize and setHandler must run before
 * layout and painting.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class GridSelector extends CustomItem
{
    /**
     * Last content size seen by paint; the starting value of -1 makes the first paint compute
     * columns and rows.
     */
    private int width;
    private int height;
    private int cellWidth;
    private int cellHeight;
    private int columns;
    private int rows;
    private int count;
    private Navigator handler;
    private Display display;
    private ClipRect cellRect;
    private Point cursor;
    /**
     * Cell under the pointer when it went down. pressed is cleared once a drag moves the cursor
     * off that cell, and it stays cleared if the pointer comes back.
     */
    private Point pressStart;
    private boolean pressed;
    private boolean focused;
    
    public GridSelector(final String s, final Display display) {
        super(s);
        this.width = -1;
        this.height = -1;
        this.cellRect = new ClipRect();
        this.cursor = new Point();
        this.pressStart = new Point();
        this.display = display;
        ((Item)this).setLayout(18432);
        this.count = 24;
        this.display.getColor(0);
    }
    
    // the cell size is fixed at 22 pixels, the arguments are ignored
    public final void setCellSize(final int cellWidth, final int cellHeight) {
        this.cellWidth = 22;
        this.cellHeight = 22;
    }
    
    public final void setHandler(final Navigator handler) {
        this.handler = handler;
    }
    
    protected final void sizeChanged(final int n, final int n2) {
        super.sizeChanged(n, n2);
    }
    
    /**
     * The first call only takes focus. Later calls move the cursor for Canvas.UP (1), DOWN (6),
     * RIGHT (5) and LEFT (2). Returning false where a move would leave the grid lets the form move
     * focus on.
     */
    protected final boolean traverse(final int n, final int n2, final int n3, final int[] array) {
        if (!this.focused) {
            this.focused = true;
        }
        else {
            switch (n) {
                case 1: {
                    if (this.cursor.y - 1 < 0) {
                        this.focused = false;
                        break;
                    }
                    this.cursor.y--;
                    break;
                }
                case 6: {
                    if (this.cursor.y + 1 >= this.rows) {
                        this.focused = false;
                        break;
                    }
                    this.cursor.y++;
                    break;
                }
                case 5: {
                    // With 5 columns and 24 cells, moving right from (3,4), index 23, reaches
                    // index 24, so the step is undone and focus is released. From (4,1) the cursor
                    // reaches column 5 and wraps to (0,2).
                    this.cursor.x++;
                    if (this.cursor.y * this.columns + this.cursor.x >= this.count) {
                        this.cursor.x--;
                        this.focused = false;
                        break;
                    }
                    if (this.cursor.x >= this.columns) {
                        this.cursor.x = 0;
                        ++this.cursor.y;
                        if (this.cursor.y * this.columns + this.cursor.x > this.count) {
                            this.cursor.x = (this.count - 1) % this.columns;
                            this.cursor.y = this.rows - 1;
                            this.focused = false;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 2: {
                    // Moving left from column 0 wraps to the last column of the row above. From
                    // (0,0) with 5 columns that gives index -5 + 4 = -1, so the cursor stays at
                    // (0,0) and focus is released.
                    this.cursor.x--;
                    if (this.cursor.x < 0) {
                        this.cursor.x = this.columns - 1;
                        --this.cursor.y;
                        if (this.cursor.y * this.columns + this.cursor.x < 0) {
                            this.cursor.x = 0;
                            this.cursor.y = 0;
                            this.focused = false;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
        }
        repaint();
        return this.focused;
    }
    
    protected final void traverseOut() {
        this.focused = false;
    }
    
    public final int getSelectedIndex() {
        return this.cursor.y * this.columns + this.cursor.x;
    }
    
    protected final int getMinContentWidth() {
        return 50;
    }
    
    protected final int getMinContentHeight() {
        return 20;
    }
    
    protected final int getPrefContentWidth(final int n) {
        if (n == -1) {
            return 5 * this.cellWidth;
        }
        return Math.min(n, 5 * this.cellWidth);
    }
    
    protected final int getPrefContentHeight(final int n) {
        if (n == -1) {
            return 3 * this.cellHeight + 1;
        }
        return Math.min(3 * this.cellHeight + 1, n);
    }
    
    /**
     * Columns and rows change only when the size changes: 110 by 67 gives 5 by 3. The handler
     * first gets event 1002 once, with the full size and the focus flag. It then gets event 1000
     * for every grid position in row order, with that position's index, the cursor's index, and
     * cellRect placed on that cell.
     */
    protected final void paint(final Graphics graphics, final int n, final int n2) {
        if (n != this.width || n2 != this.height) {
            this.width = n;
            this.height = n2;
            this.columns = n / this.cellWidth;
            this.rows = n2 / this.cellHeight;
        }
        this.cellRect.width = this.cellWidth;
        this.cellRect.height = this.cellHeight;
        final int n3 = this.focused ? 1 : 0;
        this.handler.handleEvent(1002, n, n2, n3, graphics, this.cellRect, null);
        int n4 = 0;
        final int n5 = this.cursor.y * this.columns + this.cursor.x;
        for (int i = 0; i < this.rows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                this.cellRect.x = j * this.cellWidth;
                this.cellRect.y = i * this.cellHeight;
                this.handler.handleEvent(1000, n4, n5, n3, graphics, this.cellRect, null);
                ++n4;
            }
        }
    }
    
    protected final void pointerPressed(final int n, final int n2) {
        this.moveCursorTo(n, n2);
        this.pressStart.x = this.cursor.x;
        this.pressStart.y = this.cursor.y;
        this.pressed = true;
    }
    
    /**
     * Event 1001 carries the column, row and index, and is sent only if no drag moved the cursor
     * off the pressed cell.
     */
    protected final void pointerReleased(final int n, final int n2) {
        this.moveCursorTo(n, n2);
        if (this.pressed) {
            this.handler.handleEvent(1001, this.cursor.x, this.cursor.y, this.cursor.y * this.columns + this.cursor.x, null, null, null);
        }
    }
    
    protected final void pointerDragged(final int n, final int n2) {
        this.moveCursorTo(n, n2);
        if (this.cursor.x != this.pressStart.x || this.cursor.y != this.pressStart.y) {
            this.pressed = false;
        }
    }
    
    /**
     * An index at or past count snaps to the last cell. With 5 columns and 24 cells, the point
     * (100, 100) gives column 4, row 4, index 24, so the cursor goes to (3, 4).
     */
    private void moveCursorTo(final int n, final int n2) {
        int n3 = n / this.cellWidth;
        int n4 = n2 / this.cellHeight;
        final int x = this.cursor.x;
        final int y = this.cursor.y;
        final int n5;
        if ((n5 = n4 * this.columns + n3) >= this.count) {
            this.cursor.x = (this.count - 1) % this.columns;
            this.cursor.y = (this.count - 1) / this.columns;
        }
        else if (n5 < 0) {
            this.cursor.x = 0;
            this.cursor.y = 0;
        }
        else {
            // Only in-range indexes are clamped to the grid: the point (160, 0) gives column 7 and
            // index 7, which becomes column 4.
            if (n3 >= this.columns) {
                n3 = this.columns - 1;
            }
            if (n4 >= this.rows) {
                n4 = this.rows - 1;
            }
            this.cursor.x = n3;
            this.cursor.y = n4;
        }
        // Only the old and new cells are repainted, and each area is one pixel wider and taller
        // than a cell.
        if (x != this.cursor.x || y != this.cursor.y) {
            repaint(x * this.cellWidth, y * this.cellHeight, this.cellWidth + 1, this.cellHeight + 1);
            repaint(this.cursor.x * this.cellWidth, this.cursor.y * this.cellHeight, this.cellWidth + 1, this.cellHeight + 1);
        }
    }
}
