/*
 * Wraps a Navigator as a layered screen. Each instance takes the next id from a shared counter,
 * and event 301 stores the new size. On event 1093635 it first sends 8193, with itself as sender,
 * to handler, then passes the event on to target with the stored payload in the sender slot. Other
 * events go to the superclass.
 */
package unnamed;

public class ForwardingPanel extends LayeredScreen
{
    private static int nextId = 1;
    public Navigator target;
    public Object payload;
    public Navigator handler;

    public ForwardingPanel(MainCanvas owner, Navigator target, Object payload)
    {
        super(owner);
        this.id = nextId++;
        this.target = target;
        // handler starts as target, so both calls reach the same navigator unless the public field
        // is reassigned.
        this.handler = target;
        this.payload = payload;
    }

    public int handleEvent(int eventId, int param1, int param2, int param3,
                           Object sender, Object param5, Object param6)
    {
        int result;

        switch (eventId)
        {
            case 301:
                this.bounds.width = param1;
                this.bounds.height = param2;

                break;

            case 1093635:
                this.handler.handleEvent(8193, 0, 0, 0, this, (Object) null, (Object) null);
                this.target.handleEvent(eventId, param1, param2, param3, this.payload, param5, param6);

                break;

            default:
            {
                result = super.handleEvent(eventId, param1, param2, param3, sender, param5, param6);

                return result;
            }
        }

        return 0;
    }
}
