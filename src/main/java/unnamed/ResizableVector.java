/*
 * A Vector whose setSize sets the element count directly, growing storage only as needed.
 */
package unnamed;

import java.util.Vector;

public final class ResizableVector extends Vector {
    public ResizableVector() {
    }

    public ResizableVector(int capacity) {
        // Starts with capacity 4 whatever is passed in.
        super(4);
    }

    public final void setSize(int newSize) {
        ensureCapacity(newSize);
        elementCount = newSize;
    }
}
