package unnamed;

/**
 * A history of ints. Automatically drops the oldest elements.
 */
public final class IntHistory {


    private int[] values = new int[20];
    private int count;


    public final boolean contains(final int value) {

        for (int i = count - 1; i >= 0; i--) {
            if (value == this.values[i]) {
                return true;
            }
        }

        return false;
    }


    public final void add(final int value) {

        // Compacts once count reaches 19: values[10..19] move to 0..9 and count drops to 9, so
        // slot 9 is overwritten by the new value. Example: 19 values added, the next add keeps ten
        // of them plus the new one.
        if (this.count + 1 >= this.values.length) {
            // Full: drop the oldest entries and keep the newest nine
            System.arraycopy(this.values, 10, this.values, 0, 10);
            this.count = 9;
        }

        this.values[this.count++] = value;
    }
}
