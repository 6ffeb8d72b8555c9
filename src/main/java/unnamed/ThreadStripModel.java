/*
 * Scroll model for a strip of count items, each unitSize long except the selected one, which is
 * lastUnitSize long; selected -1 means none is selected. offset is the scroll position in pixels
 * and viewSize is the visible length. setSelected and scrollBy move the selection and pull offset
 * along so the selected item stays in view, sending listener 1049609 with the new and old index.
 * computeRange turns offset into the first visible item and its position.
 */
package unnamed;

public final class ThreadStripModel
{
    public int viewSize;
    public int count;
    public int selected;
    public int offset;
    public Navigator listener;
    
    public final int totalSize(final CellMetrics cellMetrics) {
        // With 5 items of 20 pixels and a 40-pixel selected item, this gives 4 * 20 + 40 = 120;
        // with none selected it gives 100.
        return (this.count - ((this.selected == -1) ? 0 : 1)) * cellMetrics.unitSize + ((this.selected == -1) ? 0 : 1) * cellMetrics.lastUnitSize;
    }
    
    public final ListLayout computeRange(final CellMetrics cellMetrics, final ListLayout cellLayout) {
        final int offset = (this.selected == -1) ? 0 : this.selected;
        final int totalWidth = this.totalSize(cellMetrics);
        final boolean b = totalWidth > this.viewSize;
        if (totalWidth < this.viewSize) {
            this.offset = 0;
        }
        final int n = offset * cellMetrics.unitSize;
        int n2;
        int n3;
        // Here the view starts past the selected item's end. With selected 1 spanning 20 to 60,
        // units of 20 and offset 70, the first visible item is 1 + 10 / 20 + 1 = 2 and its top is
        // 20 - 70 + 40 = -10. When the view starts at or before the selected item, the units are
        // uniform; when it starts inside, the selected item is first.
        if (n + cellMetrics.lastUnitSize < this.offset) {
            n2 = offset + (this.offset - (n + ((this.selected == -1) ? 0 : cellMetrics.lastUnitSize))) / cellMetrics.unitSize + ((this.selected == -1) ? 0 : 1);
            n3 = (n2 - 1) * cellMetrics.unitSize - this.offset + ((this.selected == -1) ? cellMetrics.unitSize : cellMetrics.lastUnitSize);
        }
        else if (this.offset <= n) {
            n2 = this.offset / cellMetrics.unitSize;
            n3 = n2 * cellMetrics.unitSize - this.offset;
        }
        else {
            n2 = offset;
            n3 = offset * cellMetrics.unitSize - this.offset;
        }
        // bit 0: scrolled away from the start, bit 1: not scrolled to the end
        int n4 = 0;
        if (b) {
            if (this.offset > 0) {
                n4 = 1;
            }
            if (totalWidth - this.offset >= this.viewSize) {
                n4 |= 0x2;
            }
        }
        cellLayout.firstVisible = Math.max(n2, 0);
        cellLayout.startRow = n4;
        cellLayout.firstTop = n3;
        cellLayout.lastRow = totalWidth;
        if ((cellLayout.firstVisible == 0 && cellLayout.firstTop > 0) || cellLayout.lastRow < this.viewSize) {
            cellLayout.firstTop = 0;
        }
        return cellLayout;
    }
    
    public final void setSelected(final CellMetrics cellMetrics, int n) {
        if (n >= this.count) {
            n = this.count - 1;
        }
        final int selected = this.selected;
        this.selected = n;
        if (this.selected < 0) {
            this.selected = 0;
        }
        else if (this.selected == 0) {
            this.offset = 0;
        }
        else if (this.selected >= this.count) {
            this.selected = this.count - 1;
        }
        if (this.selected > this.count) {
            this.selected = this.count - 1;
        }
        if (this.listener != null) {
            this.listener.handleEvent(1049609, this.selected, selected, 0, null, null, null);
        }
        final int totalWidth = this.totalSize(cellMetrics);
        final int offset;
        // With units of 20, a 40-pixel selected item, view 100 and offset 0, selecting item 5 puts
        // its end at 140, past the view. offset therefore becomes 140 - 100 + 1 = 41.
        if ((offset = this.selected * cellMetrics.unitSize) <= this.offset) {
            this.offset = offset;
        }
        else if (offset + cellMetrics.lastUnitSize - this.offset > this.viewSize) {
            this.offset = offset + cellMetrics.lastUnitSize - this.viewSize + 1;
        }
        else if (offset + cellMetrics.lastUnitSize >= totalWidth) {
            if (offset + cellMetrics.lastUnitSize > this.viewSize) {
                this.offset = totalWidth - this.viewSize;
            }
            else {
                this.offset = 0;
            }
        }
        // Near the end the view is pulled back to total - viewSize + 1, for example 121 for a
        // 220-pixel strip and a 100-pixel view.
        if (this.offset + this.viewSize >= totalWidth && this.offset > 0) {
            this.offset -= this.viewSize - (totalWidth - this.offset);
            ++this.offset;
        }
    }
    
    public final void setOffset(int offset, final CellMetrics cellMetrics) {
        final int n = (this.count - ((this.selected == -1) ? 0 : 1)) * cellMetrics.unitSize + ((this.selected == -1) ? 0 : 1) * cellMetrics.lastUnitSize;
        // Same limits as setSelected: offset runs from 0 up to total - viewSize + 1, and is 0 when
        // the strip is shorter than the view.
        if (offset < 0) {
            offset = 0;
        }
        if (n < this.viewSize) {
            offset = 0;
        }
        else if (offset + this.viewSize + 1 > n) {
            offset = n - this.viewSize + 1;
        }
        this.offset = offset;
    }
    
    public final void scrollBy(final int n, final CellMetrics cellMetrics) {
        // Only forward steps select, and the item at offset + n is chosen. With selected 1
        // spanning 20 to 60, units of 20, offset 0 and n 70, this gives (0 - 40 + 70) / 20 + 1 =
        // 2.
        if (n <= 0) {
            return;
        }
        final int n3 = Math.max(this.selected, 0) * cellMetrics.unitSize;
        final int n4;
        if (this.offset + n < n3) {
            n4 = (this.offset + n) / cellMetrics.unitSize;
        }
        else if (this.offset + n > n3 + cellMetrics.lastUnitSize) {
            n4 = (this.offset - cellMetrics.lastUnitSize + n) / cellMetrics.unitSize + 1;
        }
        else {
            n4 = this.selected;
        }
        this.setSelected(cellMetrics, n4);
    }
    
    public final void clearSelection() {
        this.selected = -1;
        this.offset = 0;
    }
    
    public final void setCount(final int count) {
        this.count = count;
        if (this.selected >= this.count) {
            this.selected = this.count;
        }
    }
}
