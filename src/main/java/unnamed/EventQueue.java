/*
 * Hands Message3 requests to one worker thread. The thread that calls take becomes the owner and
 * runs execute requests inline. Other threads enqueue their message and block until complete marks
 * it done. When take finds the queue empty it returns Message3.SENTINEL, counts consecutive empty
 * takes and reports that count to the registered listeners. waitForTask lets the worker sleep
 * until enqueue wakes it.
 */
package unnamed;

import java.util.Vector;

public final class EventQueue
{
    private int count;
    private RequestQueue queue;
    private Thread owner;
    private Vector listeners;
    public String name;

    public EventQueue(String name)
    {
        this.name = name;
        queue = new RequestQueue();
    }

    public final void addListener(Navigator listener)
    {
        if (listeners == null)
            listeners = new Vector();
        // Registers the listener with a fixed event type; addTypedListener lets the caller choose
        // it.
        ListenerEntry entry = new ListenerEntry(listener, 1093636);
        listeners.addElement(entry);
    }

    public final void addTypedListener(Navigator listener, int type)
    {
        if (listeners == null)
            listeners = new Vector();
        ListenerEntry entry = new ListenerEntry(listener, type);
        listeners.addElement(entry);
    }

    public final int getCount()
    {
        return count;
    }

    public final int execute(Message3 msg)
    {
        // On the owner thread the message is run inline instead of being queued, since waiting
        // here would block the very thread that drains the queue.
        if (owner == Thread.currentThread()) {
            invoke(msg);
            return msg.extra;
        }

        // The flag is cleared before queuing, so a completion left over from an earlier use of the
        // same message cannot end the wait early.
        msg.flag = false;
        enqueue(msg);
        synchronized (msg) {
            while (!msg.flag) {
                // Loops until complete sets flag, so any other wake-up goes back to waiting.
                Resources2.waitOn(msg, 0L);
            }
        }
        return msg.extra;
    }

    public final void enqueue(Message3 msg)
    {
        synchronized (queue) {
            queue.offer(msg);
            // Wakes a worker blocked in waitForTask.
            queue.notifyAll();
        }
    }

    public static void invoke(Message3 msg)
    {
        // Stores the handler's return value in extra, which execute hands back to its caller.
        msg.extra = msg.target.handleEvent(msg.code, msg.arg1, msg.arg2, msg.arg3, msg.obj1, msg.obj2, msg.obj3);
    }

    public final Message3 take()
    {
        owner = Thread.currentThread();
        boolean is_empty = false;
        Message3 msg = null;
        synchronized (queue) {
            if (!queue.isEmpty()) {
                synchronized (queue) {
                    msg = (Message3)queue.poll();
                }
                // Set to -1 so that the next empty take raises it to 0, the first value reported
                // to listeners.
                count = -1;
            }
            else {
                is_empty = true;
            }
        }
        if (is_empty) {
            msg = Message3.SENTINEL;
            // Consecutive empty takes report 0, 1, 2 and so on until a real message resets the
            // count.
            count += 1;
            if (count >= 0 && listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    ListenerEntry entry = (ListenerEntry)listeners.elementAt(i);
                    entry.listener.handleEvent(1093638, entry.eventType, count, 0, null, null, null);
                }
            }
        }

        if (msg != null) {
            msg.flag = false;
        }
        return msg;
    }

    public final void waitForTask(long timeout)
    {
        synchronized (queue) {
            if (queue.isEmpty())
                Resources2.waitOn(queue, timeout);
        }
    }

    public static void complete(Message3 msg)
    {
        synchronized (msg) {
            msg.flag = true;
            msg.notifyAll();
        }
    }
}
