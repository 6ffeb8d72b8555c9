/*
 * Fans each event out to every registered Navigator, in the order they were added. handleEvent
 * ignores the listeners' return values and always returns 0.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher extends AbstractEventHandler
{

    private Vector listeners;

    public EventDispatcher()
    {
        listeners = new Vector();
    }

    public final synchronized void addListener(Navigator navigator)
    {
        listeners.addElement(navigator);
    }

    public final int handleEvent(int i, int j, int k, int l, Object obj, Object obj1, Object obj2)
    {
        for(int i1 = 0; i1 < listeners.size(); i1++)
        {
            Navigator navigator;
            (navigator = (Navigator)listeners.elementAt(i1)).handleEvent(i, j, k, l, obj, obj1, obj2);
        }

        return 0;
    }
}
