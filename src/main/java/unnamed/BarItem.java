package unnamed;

/**
 * Node in the SoftKeyBar list; prev and next are null at the ends.
 */
public final class BarItem
{
    BarItem next;
    BarItem prev;
    String label;  // shown on the softkey
    public int itemId;     // identifier set by caller
    Object payload;  // passed to the handler on selection

    public BarItem(String label, int itemId, Object payload)
    {
       this.label = label;
       this.itemId = itemId;
       this.payload = payload;
    }
}
