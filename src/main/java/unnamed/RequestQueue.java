package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * First-in first-out queue of objects. It does no locking of its own: users hold the queue as
 * their monitor (synchronized, wait and notifyAll on it). size is the number of objects held.
 */
public class RequestQueue
{
    public int size;
    /**
     * Ring buffer that starts with room for 8. It doubles when full and never shrinks, not even on
     * clear.
     */
    private Object[] items = new Object[8];
    private int head;

    public RequestQueue()
    {
    }

    /** Appends obj at the tail. */
    public final void enqueue(Object obj)
    {
        // When full, the items are copied head first to the start of the new array, so head
        // becomes 0. Example: length 8, head 6: the old slots 6, 7, 0..5 become 0..7, and the next
        // item goes to slot 8.
        if (this.size == this.items.length)
        {
            Object[] grown = new Object[this.items.length * 2];
            for (int i = 0; i < this.size; i++)
            {
                grown[i] = this.items[(this.head + i) % this.items.length];
            }
            this.items = grown;
            this.head = 0;
        }
        this.items[(this.head + this.size) % this.items.length] = obj;
        this.size++;
    }

    public final void offer(Object obj)
    {
        this.enqueue(obj);
    }

    public final void add(Object obj)
    {
        this.enqueue(obj);
    }

    public final void put(Object obj)
    {
        this.enqueue(obj);
    }

    /** Removes and returns the head, or null when the queue is empty. */
    public final Object dequeue()
    {
        if (this.size == 0)
        {
            return null;
        }
        Object obj = this.items[this.head];
        // The slot is cleared so the queue holds no reference to a removed object.
        this.items[this.head] = null;
        this.head = (this.head + 1) % this.items.length;
        this.size--;
        return obj;
    }

    public final Object poll()
    {
        return this.dequeue();
    }

    public final Object take()
    {
        return this.dequeue();
    }

    public final boolean isEmpty()
    {
        return this.size == 0;
    }

    public final void clear()
    {
        for (int i = 0; i < this.items.length; i++)
        {
            this.items[i] = null;
        }
        this.head = 0;
        this.size = 0;
    }

    /** The held objects from head to tail. */
    public final Enumeration elements()
    {
        // Reads the live queue, not a copy. A dequeue or enqueue during the walk changes what the
        // next index finds.
        return new Enumeration()
        {
            private int index;

            public boolean hasMoreElements()
            {
                return this.index < RequestQueue.this.size;
            }

            public Object nextElement()
            {
                if (this.index >= RequestQueue.this.size)
                {
                    throw new NoSuchElementException();
                }
                Object obj = RequestQueue.this.items[(RequestQueue.this.head + this.index) % RequestQueue.this.items.length];
                this.index++;
                return obj;
            }
        };
    }
}
