/*
 * A callback that TimeKeeper invokes with a Message3 built from a due TimedEvent.
 */
package unnamed;

public abstract interface TaskHandler {
    public abstract void handle(Message3 msg);
}
