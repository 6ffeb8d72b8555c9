/*
 * A scheduled callback record: an absolute due time, the listener, kind and payload passed on in
 * the Message3, the TaskHandler to call, and an id that schedule hands back.
 */
package unnamed;

public final class TimedEvent
{
    public int id;
    private static int nextId = 1;
    long time;
    Navigator listener;
    int kind;
    TaskHandler callback;
    Object payload;

    TimedEvent(long time, Navigator listener, int kind, TaskHandler callback, Object payload)
    {
        // Ids come from a static counter starting at 1.
        id = (nextId++);
        this.time = time;
        this.listener = listener;
        this.kind = kind;
        this.callback = callback;
        this.payload = payload;
    }
}
