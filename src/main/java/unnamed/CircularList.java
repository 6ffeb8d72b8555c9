/*
 * A doubly linked ring around a sentinel node whose value is null. An empty list is the sentinel
 * pointing to itself. insertBefore and unlink keep size in step with the ring, and iterators start
 * from sentinel.next.
 */
package unnamed;

public final class CircularList{
    public transient ListNode sentinel = new ListNode(null);
    transient int size;

  public CircularList()
  {
    sentinel.next = (sentinel.prev = sentinel);
  }

  public final boolean remove(Object o)
  {
    ListNode e = sentinel.next;
    while (e != sentinel) {
      // o must not be null; only the first node whose value equals it is unlinked.
      if (o.equals(e.value)) {
        unlink(e);
        return true;
      }
      e = e.next;
    }
    return false;
  }

  public final CircularListIterator iterator()
  {
    return new CircularListIterator(this);
  }

  public Object unlink(ListNode e)
  {
    // The sentinel is never removed, so the ring stays closed.
    if (e == sentinel) {
      return null;
    }

    Object old = e.value;
    e.prev.next = e.next;
    e.next.prev = e.prev;
    e.prev = null;
    e.next = null;
    e.value = null;
    size -= 1;
    return old;
  }

  /**
   * Places e between entry.prev and entry; passing the sentinel appends e at the tail.
   */
  ListNode insertBefore(Object e, ListNode entry)
  {
    ListNode n = new ListNode(e, entry, entry.prev);
    n.prev.next = n;
    n.next.prev = n;
    size += 1;
    return n;
  }
}
