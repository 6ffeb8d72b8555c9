package unnamed;

/**
 * Order for Sorter.mergeSort: a positive result puts a before b.
 */
public interface Comparator
{
    /**
     * A negative result puts b before a.
     */
    int compare(Object a, Object b);
}
