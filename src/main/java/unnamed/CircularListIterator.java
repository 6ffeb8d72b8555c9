/*
 * Walks a CircularList forward from its first node, counting the nodes visited. hasNext stops once
 * that count reaches the list size rather than on reaching the sentinel.
 */
package unnamed;

public final class CircularListIterator{
    public ListNode nextNode;
    public int visited;
    public ListNode lastReturned;
    public final CircularList owner;


    CircularListIterator(CircularList list){
        owner = list;
        // lastReturned pointing at the sentinel means no node has been returned yet.
        lastReturned = owner.sentinel;
        nextNode = owner.sentinel.next;
    }
    public final boolean hasNext(){
        return  visited != owner.size;
    }

    public final Object next(){
        lastReturned = nextNode;
        nextNode = nextNode.next;
        visited++;
        return lastReturned.value;
    }
}
