/*
 * Stand-in for VservAgent, the analytics agent of the Vserv ad SDK, which cannot be had. It
 * replaces the SDK class that the MIDlet builds at start and at exit. It shows no ad and sends
 * nothing: the start and the end of the MIDlet are carried out by the VSERV_BCI_CLASS_000
 * stand-in, which the MIDlet calls right after this one.
 */
package unnamed;

import java.util.Hashtable;

public class VservAgent
{
    public VservAgent(AppMidlet2 midlet, Hashtable config)
    {
    }

    public void showAtStart()
    {
    }

    public void showAtEnd()
    {
    }
}
