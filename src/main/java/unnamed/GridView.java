/*
 * A scrollable grid screen that lays count items out in rows, centred in widthPercent of the
 * width, and has listener draw each item inside its own clip. Event 301 computes the size and
 * layout from itemSize, count and widthPercent, so these must be set first. Event 108 paints, and
 * 1049091 moves the cursor with wrapping. Events 1049345, 1049347 and 1049346 record a touch, drag
 * the scroll and select the touched item. All of these share the cursor, scrollOffset and layout
 * fields, and ensureVisible scrolls the cursor's row into view after each cursor move. Other
 * events go to LayeredScreen.
 */
package unnamed;

public final class GridView extends LayeredScreen
{
    public Size itemSize;
    private Size cellSize;
    /**
     * Pixels scrolled down from the first row. A drag keeps it between 0 and the content height
     * minus the screen height.
     */
    private int scrollOffset;
    private int top;
    public int count;
    public int widthPercent;
    private int columns;
    private int colCount;
    private int rows;
    private int visibleRows;
    private int gridX;
    private ClipRect clipRect;
    private ClipRect savedClip;
    private boolean dragging;
    private int dragStartY;
    private int dragStartOffset;
    public Navigator listener;
    private Point cursor;
    
    public GridView(final MainCanvas appContext) {
        super(appContext);
        this.itemSize = new Size();
        this.cellSize = new Size();
        this.clipRect = new ClipRect();
        this.savedClip = new ClipRect();
        this.cursor = new Point();
    }
    
    public final int handleEvent(final int n, final int n2, final int n3, final int n4, final Object o, final Object o2, final Object o3) {
        switch (n) {
            case 301: {
                super.bounds.width = n2;
                super.bounds.height = n3;
                final int gridWidth = super.bounds.width * this.widthPercent / 100;
                // Example: 240 pixels at 90% is a 216-pixel grid, so 48-pixel items give 4
                // columns, and 10 items take 3 rows of 54-pixel cells. When the rows overflow, the
                // cells are 51 pixels wide instead. The grid must be at least one item wide, since
                // columns is a divisor.
                this.columns = gridWidth / this.itemSize.width;
                this.visibleRows = this.count / this.columns + ((this.count % this.columns > 0) ? 1 : 0);
                this.cellSize.width = gridWidth / this.columns;
                this.colCount = this.columns;
                this.rows = this.count / this.columns + ((this.count % this.columns > 0) ? 1 : 0);
                // leave room for the scroll bar when the rows do not fit
                if (this.rows * this.itemSize.height > this.bounds.height) {
                    this.gridX -= 10;
                    this.cellSize.width = (gridWidth - 10) / this.columns;
                }
                else {
                    this.scrollOffset = 0;
                }
                this.gridX = (this.bounds.width - gridWidth) / 2;
                this.top = this.bounds.y;
                return 0;
            }
            case 108: {
                final Painter graphics2 = (Painter)o;
                this.savedClip.captureClip(graphics2);
                this.clipRect.setBounds(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                if (this.rows > this.visibleRows) {
                    this.clipRect.width += 10;
                }
                this.listener.handleEvent(1050124, 0, 0, 0, graphics2, this.clipRect, null);
                this.clipRect.width = this.cellSize.width;
                this.clipRect.height = this.itemSize.height;
                // First row that can show. With 50-pixel rows and scrollOffset 130 this is row 2,
                // so drawing starts at item 2 * columns.
                final int n6 = this.scrollOffset / this.itemSize.height;
                int i = n6 * this.columns;
                final int n7 = this.cursor.y * this.columns + this.cursor.x;
                for (int j = 0; j < this.visibleRows + 1; ++j) {
                    int k = 0;
                    if (i >= this.count) {
                        break;
                    }
                    // A top of 20 and j of 0 give 20 + 100 - 130 = -10, a partly hidden row. The
                    // extra pass beyond visibleRows lets a partial row at the bottom be drawn too.
                    this.clipRect.y = this.top + j * this.itemSize.height - this.scrollOffset + n6 * this.itemSize.height;
                    if (this.clipRect.y + 2 > super.bounds.y + super.bounds.height) {
                        continue;
                    }
                    while (k < this.columns) {
                        if (i >= this.count) {
                            break;
                        }
                        this.clipRect.x = this.gridX + k * this.cellSize.width;
                        // Each cell starts again from the caller's clip, narrowed to the screen
                        // and then to the cell. This keeps listener's drawing for event 1050117
                        // inside that cell; listener gets the item index and the cursor's index.
                        graphics2.setClipArea(this.savedClip);
                        graphics2.clipRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
                        graphics2.clipRect(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
                        this.listener.handleEvent(1050117, i, n7, 0, graphics2, this.clipRect, null);
                        ++i;
                        ++k;
                    }
                }
                graphics2.setClipArea(this.savedClip);
                final int height = super.bounds.height;
                if (this.rows * this.itemSize.height > height) {
                    // The thumb length is height squared over content height, with a minimum of
                    // 40, and it moves in proportion to the offset. Height 200, content 300 and
                    // offset 50 give a 133-pixel thumb at 50 * 67 / 100 = 33.
                    final int max = Math.max(height * height / (this.rows * this.itemSize.height), 40);
                    final int n8 = this.scrollOffset * (super.bounds.height - max) / (this.rows * this.itemSize.height - super.bounds.height);
                    DialogFactory.paintSeparator(graphics2, this.gridX + this.colCount * this.cellSize.width + 2, super.bounds.y, 8, height, n8, max);
                    return 0;
                }
                return 0;
            }
            case 1093638: {
                switch (n2) {
                    default: {
                        return 0;
                    }
                    case 321: {
                        // With 4 columns, index 9 is column 1, row 2.
                        this.cursor.x = n3 % this.columns;
                        this.cursor.y = n3 / this.columns;
                        this.ensureVisible(this.cursor);
                        return 0;
                    }
                }
            }
            case 1049091: {
                switch (n3) {
                    case 1: {
                        // Moving up from the first row wraps to the last row only when flags 5 and
                        // 6 of "session.cap" are both false. Otherwise listener gets 1093638/323
                        // and the cursor stays on row 0.
                        --this.cursor.y;
                        if (this.cursor.y < 0) {
                            final boolean[] array;
                            if (!(array = (boolean[])Resources2.getObject("session.cap"))[5] && !array[6]) {
                                this.cursor.y = this.rows - 1;
                                break;
                            }
                            this.listener.handleEvent(1093638, 323, 0, 0, null, null, null);
                            this.cursor.y = 0;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Left and right wrap within the row, and down wraps to the first row.
                        --this.cursor.x;
                        if (this.cursor.x < 0) {
                            this.cursor.x = this.colCount - 1;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        ++this.cursor.x;
                        if (this.cursor.x >= this.colCount) {
                            this.cursor.x = 0;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        ++this.cursor.y;
                        if (this.cursor.y >= this.rows) {
                            this.cursor.y = 0;
                            break;
                        }
                        break;
                    }
                }
                final int n9;
                // A position past the last item is corrected. With 4 columns and 10 items, moving
                // right from (1,2) gives (2,2) and then (0,2). Any other move goes to the last
                // item, so moving down from (3,1) ends at (1,2).
                if ((n9 = this.cursor.y * this.columns + this.cursor.x) >= this.count) {
                    if (n3 == 5) {
                        this.cursor.x = 0;
                    }
                    else {
                        this.cursor.x = (this.count - 1) % this.columns;
                        this.cursor.y = (this.count - 1) / this.columns;
                    }
                }
                this.ensureVisible(this.cursor);
                return 0;
            }
            case 1049345: {
                final Point point = ((Point)o2).offsetBy(super.bounds.x, super.bounds.y);
                this.dragging = false;
                this.dragStartY = point.y;
                // The start Y and offset anchor any drag that follows.
                this.dragStartOffset = this.scrollOffset;
                return 0;
            }
            case 1049346: {
                final Point point2 = ((Point)o2).offsetBy(super.bounds.x, super.bounds.y);
                // A release after a drag does not select. Otherwise the point is mapped to a cell
                // through scrollOffset, and only a cell holding an item is selected and sent to
                // listener as 1049607 with its index.
                if (!this.dragging) {
                    final int n10 = point2.x - this.gridX;
                    final int n11 = point2.y + this.scrollOffset;
                    final int column = n10 / this.cellSize.width;
                    final int row = n11 / this.itemSize.height;
                    final int n12 = row * this.columns + column;
                    if (n10 >= 0 && n11 >= 0 && column < this.columns && n12 < this.count) {
                        this.cursor.x = column;
                        this.cursor.y = row;
                        this.ensureVisible(this.cursor);
                        this.listener.handleEvent(1049607, n12, 0, 0, null, null, null);
                    }
                }
                return 0;
            }
            case 1049347: {
                final Point point3 = ((Point)o2).offsetBy(super.bounds.x, super.bounds.y);
                // Only content taller than the screen scrolls, and moving the finger up scrolls
                // down. A start offset of 40, start Y of 300 and current Y of 260 give 80.
                if (this.rows * this.itemSize.height > super.bounds.height) {
                    this.dragging = true;
                    this.scrollOffset = this.dragStartOffset + (this.dragStartY - point3.y);
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    if (this.scrollOffset + super.bounds.height > this.rows * this.itemSize.height) {
                        this.scrollOffset = this.rows * this.itemSize.height - super.bounds.height;
                    }
                }
                return 0;
            }
        }
        return super.handleEvent(n, n2, n3, n4, o, o2, o3);
    }
    
    /**
     * A row above the view becomes the view's top, and a row below it gets its bottom on the
     * view's bottom. Row 4 of 50 pixels, a 200-pixel view and offset 0 give 250 - 200 = 50.
     */
    private void ensureVisible(final Point bounds) {
        final int y = bounds.y * this.itemSize.height;
        if (y - this.scrollOffset < 0) {
            this.scrollOffset = y;
        }
        if (y + this.itemSize.height > this.scrollOffset + super.bounds.height) {
            this.scrollOffset = this.scrollOffset + (y + this.itemSize.height) - (this.scrollOffset + super.bounds.height);
        }
    }
    
    public final int getSelectedIndex() {
        return this.cursor.y * this.columns + this.cursor.x;
    }
}
