/*
 * Runs timed callbacks on a dedicated thread. schedule keeps the queue sorted by time. handleEvent
 * with type 1 loops, removing the head once its time is reached and calling its TaskHandler
 * outside the lock with a Message3 built from the event. The queue's monitor is shared: schedule
 * notifies it after each insert, so the waiting loop recomputes how long to sleep. The constructor
 * starts the thread and registers the instance, and ensureInstance creates one on first use.
 */
package unnamed;

public final class TimeKeeper implements Navigator
{

    public int handleEvent(int type, int actn, int msg1, int msg2, Object receiver, Object caller, Object messg)
    {
        switch (type) {
        case 1:
            running = true;
            TimedEvent task = null;
            while (running) {
                synchronized (queue) {
                    long sleep = 0L;
                    // Only the head is checked, because the list is kept in ascending time order.
                    if (queue.size > 0) {
                        CircularList l = queue;
                        ListNode z = l.sentinel.next;
                        TimedEvent timedevent1 = (TimedEvent)z.value;
                        sleep = timedevent1.time;
                        System.out.println(new StringBuffer().append("sleep = ").append(sleep).toString());
                        if (timedevent1.time <= System.currentTimeMillis()) {
                            l = queue;
                            l.remove(timedevent1);
                            task = timedevent1;
                        }
                    }

                    long current = System.currentTimeMillis();
                    // When the head is due, the loop only yields. Otherwise it waits until the
                    // head's time: a head at now + 500 gives a 500 ms wait, cut short by the
                    // notifyAll in schedule.
                    if (sleep != 0L && sleep <= System.currentTimeMillis())
                        Thread.yield();
                    else {
                        System.out.println(new StringBuffer().append("current = ").append(current).toString());
                        long millis = Math.max(sleep - current, 0L);
                        System.out.println(new StringBuffer().append("millis = ").append(millis).toString());
                        Resources2.waitOn(queue, millis);
                    }
                }
                // The callback runs after the lock is released, so schedule calls from other
                // threads are not held up by a slow handler.
                if (task != null && task.time <= System.currentTimeMillis()) {
                    System.out.println("TimeKeeper.time_keeper");
                    task.callback.handle(new Message3(task.listener, 8710000, task.kind, 0, 0, task.payload, null, null));
                    task = null;
                }
            }
            break;
        }
        return 0;
    }

    public Object queryValue(int arg, Object what)
    {
        return null;
    }
    private static TimeKeeper instance;
    public static void ensureInstance()
    {
        if (instance == null)
            instance = new TimeKeeper();
    }

    private boolean running;
    public final CircularList queue = new CircularList();

    public TimeKeeper()
    {
        // Registers the instance under "time-keeper" after starting a thread with the same name.
        AppUtils2.startThread(this, 10, null, "time-keeper");
        Resources2.putObject("time-keeper", this);
    }

    /**
     * delay is stored as the event's time and compared with System.currentTimeMillis, so it is an
     * absolute time in milliseconds, not an offset.
     */
    public final int schedule(long delay, Navigator handler, int kind, TaskHandler callback, Object payload)
    {
        synchronized (queue) {
            try {
                TimedEvent event = new TimedEvent(delay, handler, 100, callback, null);
                for (CircularListIterator itr = queue.iterator(); itr.hasNext(); ) {
                    TimedEvent entry = (TimedEvent)itr.next();
                    // The first entry at or after delay marks the slot. With times 100 and 300,
                    // scheduling 200 puts the new event in the 300 node and re-inserts 300 after
                    // it, giving 100, 200, 300; on equal times the new event goes first.
                    if (entry.time >= delay) {
                        // the new event takes this slot and the displaced one is re-inserted right after it
                        if (itr.lastReturned == itr.owner.sentinel)
                            throw new IllegalStateException();
                        itr.lastReturned.value = event;
                        itr.lastReturned = itr.owner.sentinel;
                        itr.owner.insertBefore(entry, itr.nextNode);
                        // Counts the re-inserted node so visited stays in step with the grown
                        // size.
                        itr.visited++;
                        return event.id;
                    }
                }

                CircularList arg = queue;
                // No entry is at or after delay, so the event is appended at the tail.
                arg.insertBefore(event, arg.sentinel);
                return event.id;
            } finally {
                // Wakes the time-keeper loop in every case, including the early return.
                queue.notifyAll();
            }
        }

    }
}
