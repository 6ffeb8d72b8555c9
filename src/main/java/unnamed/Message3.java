/*
 * Mutable event record carried through the queues. It holds an event code, three ints, three
 * objects and an optional target Navigator. A message with a target is delivered to that target;
 * one without a target is read by the queue loop as a control code. set() refills all the event
 * fields so an instance can be reused.
 */
package unnamed;

public final class Message3
{

    public boolean sticky;
    /**
     * Shared untargeted message whose code 1093636 makes the queue loop wait for new work.
     */
    public static final Message3 SENTINEL = new Message3(1093636);
    public int state;
    public boolean flag;
    public int code;
    public int arg1;
    public int arg2;
    public int arg3;
    public Object obj1;
    public Object obj2;
    public Object obj3;
    public Navigator target;
    public int extra;

    public Message3()
    {
    }

    private Message3(int i)
    {
        // The argument is ignored; the code is always 1093636.
        code = 1093636;
    }

    public Message3(Navigator navigator, int i)
    {
        target = navigator;
        code = i;
    }

    public Message3(int i, int j, int k, int l, Object obj1, Object obj2, Object obj3)
    {
        code = i;
        arg1 = j;
        arg2 = k;
        arg3 = l;
        this.obj1 = obj1;
        this.obj2 = obj2;
        this.obj3 = obj3;
    }

    public Message3(Navigator navigator, int i, int j, int k, int l, Object obj1, Object obj2, Object obj3)
    {
        target = navigator;
        code = i;
        arg1 = j;
        arg2 = k;
        arg3 = l;
        this.obj1 = obj1;
        this.obj2 = obj2;
        this.obj3 = obj3;
    }

    public final void set(Navigator navigator, int i, int j, int k, int l, Object obj1, Object obj2, Object obj3)
    {
        target = navigator;
        code = i;
        arg1 = j;
        arg2 = k;
        arg3 = l;
        this.obj1 = obj1;
        this.obj2 = obj2;
        this.obj3 = obj3;
    }

    public final void dispatch()
    {
        // Without a target, dispatch does nothing.
        if(target != null)
        {
            target.handleEvent(code, arg1, arg2, arg3, obj1, obj2, obj3);
        }
    }
}
