/*
 * Pairs an EventQueue listener with the event type it is notified with.
 */
package unnamed;

final class ListenerEntry
{
    public Navigator listener;
    public int eventType;

    ListenerEntry(Navigator listener, int eventType)
    {
        this.listener = listener;
        this.eventType = eventType;
    }

    /**
     * Two entries are equal when their listeners are equal, whatever their types; obj must be a
     * ListenerEntry.
     */
    public final boolean equals(Object obj)
    {
        ListenerEntry e = (ListenerEntry)obj;
        return listener.equals(e.listener);
    }
}
