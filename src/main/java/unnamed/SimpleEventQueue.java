package unnamed;

public final class SimpleEventQueue {
    private RequestQueue queue;
    private Thread owner;

    public SimpleEventQueue(String name) {
        super();
        queue = new RequestQueue();
    }

    public final int execute(Message2 msg) {
        if (owner == Thread.currentThread()) {
            invoke(msg);
            return msg.extra;
        }

        enqueue(msg);
        synchronized (msg) {
            if (!msg.flag) {
                AppUtils.waitOn(msg, 0L);
            }
        }

        return msg.extra;
    }

    public final void enqueue(Message2 msg) {
        synchronized (queue) {
            queue.offer(msg);
            queue.notifyAll();
        }
    }

    public static void invoke(Message2 msg) {
        msg.extra = msg.target.handleEvent(msg.code, msg.arg1, msg.arg2, msg.arg3, msg.obj1, msg.obj2, msg.obj3);
    }

    public final Message2 take() {
        // Same hand-off as EventQueue but without listeners; count is reset to 0 on work and
        // counts consecutive idle takes.
        Message2 ret = null;
        owner = Thread.currentThread();
        boolean empty = false;
        synchronized (queue) {
            empty = queue.isEmpty();
            if (empty == false) {
                ret = (Message2) queue.poll();
                count = 0;
            } else {
                ret = Message2.SENTINEL;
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
            if (queue.isEmpty()) {
                AppUtils.waitOn(queue, timeout);
            }
        }
    }

    public static void complete(Message2 msg) {
        synchronized (msg) {
            msg.flag = true;
            msg.notifyAll();
        }
    }

    public int count;
}
