/*
 * A node of the doubly linked CircularList.
 */
package unnamed;

public final class ListNode {
    public ListNode next;
    ListNode prev;
    Object value = null;

    /**
     * The argument is not stored, so value stays null; CircularList builds its sentinel this way.
     */
    public ListNode(Object value) {

    }

    ListNode(Object ele, ListNode next, ListNode prev) {
        this.value = ele;
        this.next = next;
        this.prev = prev;
    }
}
