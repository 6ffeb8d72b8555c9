/*
 * Walks the entries of an IntHashtable from the highest bucket down, following each chain before
 * moving to the next lower non-empty bucket. current is the entry nextEntry will return, and it is
 * null once every entry is done.
 */
package unnamed;

public final class HashIterator {
    final HashEntry nextEntry() {
        HashEntry entry = current;
        HashEntry n = entry.next;
        HashEntry[] data = owner.table;
        int j = index;
        // Steps down while the chain is exhausted: from bucket 5 it tries 4, then 3 and so on,
        // stopping at bucket 0.
        while (true) {
            if (n != null || j <= 0)
                break;
            j--;
            n = data[j];
        }
        index = j;
        current = n;
        return entry;
    }

    HashEntry current;
    private int index;
    private final IntHashtable owner;

    public HashIterator(IntHashtable table) {
        owner = table;
        HashEntry[] data = table.table;
        int i = data.length;
        HashEntry t = null;
        // An empty table leaves current null, so iteration ends at once.
        if (owner.size != 0)
            while (i > 0)
                if ((t = data[(--i)]) != null)
                    break;
        current = t;
        index = i;
    }
}
