/*
 * Maps int keys to objects using chained buckets. The bucket count is always a power of two, so a
 * key's bucket is key & (length - 1), which stays in range even for negative keys. putEntry adds,
 * replaces or, given null, removes an entry, and doubles the table when size passes threshold.
 * insertEntry adds without resizing.
 */
package unnamed;

public class IntHashtable {
    private int modCount;

    private HashEntry newEntry(byte type, int key, Object value, HashEntry next) {
        return new HashEntry(this, type, key, value, next);
    }

    protected int size;
    protected int threshold;
    /**
     * A percentage, not a fraction: 75 makes each new threshold three quarters of the capacity.
     */
    protected int loadFactor;
    protected HashEntry[] table;

    public IntHashtable() {
        // The first resize comes only once 1200 entries share the 16 buckets. After the 1201st
        // entry the table grows to 32 with threshold 24, and each later put doubles it again until
        // the threshold exceeds size.
        threshold = 1200;
        loadFactor = 75;
        table = new HashEntry[16];
    }

    public final Object get(int key) {
        // Scans only the one chain the key maps to.
        HashEntry e = table[(key & table.length - 1)];
        while (true) {
            if (e == null)
                return null;
            if (e.key == key)
                break;
            e = e.next;
        }
        return e.value;
    }

    public final Object put(int key, Object value) {
        return putEntry((byte) 0, key, value);
    }

    public final Object putEntry(byte type, int key, Object value) {
        // a null value removes the key
        if (value == null) {
            int index = key & table.length - 1;

            // hf trails e by one node so a match can be spliced out; while e is still the bucket
            // head the two are equal, and the head slot itself is updated.
            HashEntry hf = table[index];
            HashEntry e = table[index];
            while (true)
                if (e == null)
                    break;
                else {
                    HashEntry next = e.next;
                    if (e.key != key) {
                        hf = e;
                        e = next;
                    } else {
                        modCount += 1;
                        size -= 1;
                        if (hf == e)
                            table[index] = next;
                        else
                            hf.next = next;
                        break;
                    }
                }
            // Returns the removed value, or null when the key was absent.
            HashEntry ret = e;
            if (ret != null)
                return ret.value;
            else {
                return null;
            }
        }

        int index = key & table.length - 1;
        HashEntry e = table[index];
        while (true) {
            if (e == null)
                break;
            // Replacing keeps the entry's original type byte and does not change modCount.
            if (e.key == key) {
                Object old = e.value;
                e.value = value;
                return old;
            }

            e = e.next;
        }

        modCount += 1;
        HashEntry oldFirst = table[index];
        // New entries go to the head of their chain.
        table[index] = newEntry(type, key, value, oldFirst);
        // size is compared before it is incremented.
        if (size++ >= threshold) {
            HashEntry[] old = table;

            int newCapacity = 2 * table.length;
            // At 2^30 buckets the table stops growing, and the threshold is pinned so this branch
            // is not reached again.
            if (old.length == 1073741824) {
                threshold = Integer.MAX_VALUE;
            } else {
                HashEntry[] n = new HashEntry[newCapacity];
                HashEntry[] src = table;
                int newLength = n.length;
                for (int j = 0; j < src.length; j++) {
                    HashEntry e2 = src[j];
                    if (e2 != null) {
                        src[j] = null;
                        HashEntry next;
                        do {
                            next = e2.next;
                            // Each entry is re-bucketed using the wider mask; the order within a
                            // chain may reverse.
                            int newIndex = e2.key & newLength - 1;
                            e2.next = n[newIndex];
                            n[newIndex] = e2;
                            e2 = next;
                        } while (next != null);
                    }
                }

                table = n;
                threshold = newCapacity * loadFactor / 100;
            }
        }

        return null;
    }

    /**
     * Unlike putEntry, it never resizes or touches modCount, and a duplicate key only has its
     * value replaced.
     */
    protected final void insertEntry(byte type, int key, Object value) {
        int index = key & table.length - 1;
        HashEntry e = table[index];
        while (true) {
            if (e == null)
                break;
            if (e.key == key) {
                e.value = value;
                return;
            }

            e = e.next;
        }

        table[index] = newEntry(type, key, value, table[index]);
        size += 1;
    }
}
