/*
 * Walks a ListStore by position, handing out each element in turn and letting the caller delete
 * the one it last returned, as an Iterator would.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class Cursor2 {
    private int index;
    private int lastIndex;
    private final ListStore list;

    public Cursor2(ListStore list) {
        this.list = list;
        this.index = 0;
        this.lastIndex = -1;
    }

    public final boolean hasNext() {
        if (this.index != this.list.size()) {
            return true;
        } else {
            return false;
        }
    }

    public final Object next() {
        try {
            Object element = this.list.elementAt(this.index);
            this.lastIndex = this.index++;
            return element;
        } catch (IndexOutOfBoundsException outOfBounds) {
            throw new NoSuchElementException();
        }
    }

    public final void remove() {
        if (this.lastIndex == -1) {
            throw new IllegalStateException();
        }

        this.list.removeElementAt(this.lastIndex);
        // Removing a slot before the cursor shifts later elements down one, so the index steps
        // back to avoid skipping one.
        if (this.lastIndex < this.index) {
            --this.index;
        }

        this.lastIndex = -1;
    }
}
