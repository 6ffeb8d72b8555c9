/*
 * A single-worker request queue like EventQueue but without listeners. The thread calling take
 * becomes the owner and runs execute requests inline. Other threads enqueue their message and
 * block until complete sets its flag. take returns Message3.SENTINEL when nothing is queued.
 */
package unnamed;

public final class SimpleEventQueue {
    private RequestQueue queue;
    private Thread owner;

    public SimpleEventQueue(String name) {
        super();
        queue = new RequestQueue();
    }

    public final int execute(Message3 msg) {
        if (owner == Thread.currentThread()) {
            invoke(msg);
            return msg.extra;
        }

        // The flag is cleared under the message's lock, the same lock complete uses to set it.
        synchronized (msg) {
            msg.flag = false;
        }
        enqueue(msg);
        synchronized (msg) {
            // Re-checks the flag after every wake-up, so only complete ends the wait.
            while (!msg.flag) {
                Resources2.waitOn(msg, 0L);
            }
        }

        return msg.extra;
    }

    public final void enqueue(Message3 msg) {
        synchronized (queue) {
            queue.offer(msg);
            queue.notifyAll();
        }
    }

    public static void invoke(Message3 msg) {
        msg.extra = msg.target.handleEvent(msg.code, msg.arg1, msg.arg2, msg.arg3, msg.obj1, msg.obj2, msg.obj3);
    }

    public final Message3 take() {
        Message3 ret = null;
        owner = Thread.currentThread();
        boolean empty = false;
        synchronized (queue) {
            empty = queue.isEmpty();
            if (empty == false) {
                ret = (Message3) queue.poll();
                // count tracks consecutive empty takes: it resets to 0 on a real message, so three
                // empty takes in a row leave it at 3.
                count = 0;
            } else {
                ret = Message3.SENTINEL;
                count++;
            }
        }

        if (ret != null) {
            ret.flag = false;
        }

        return ret;
    }

    public final void waitForTask(long timeout) {
        synchronized (queue) {
            // Skips waiting when work is already queued; the notifyAll in enqueue ends the wait
            // early.
            if (queue.isEmpty()) {
                Resources2.waitOn(queue, timeout);
            }
        }
    }

    public static void complete(Message3 msg) {
        synchronized (msg) {
            msg.flag = true;
            msg.notifyAll();
        }
    }

    public int count;
}
