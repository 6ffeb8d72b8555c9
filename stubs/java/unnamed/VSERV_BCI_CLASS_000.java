/*
 * Stand-in for VSERV_BCI_CLASS_000, the start and exit ad class of the Vserv ad SDK, which cannot
 * be had. It shows no ad and does only the SDK's part of the MIDlet's life cycle: showAtStart hands
 * control back to the MIDlet's own start (VSERV_BCI_orgApp_Start_000, then the start path that
 * runs the worker threads); showAtEnd ends the MIDlet.
 */
package unnamed;

import java.util.Hashtable;

public class VSERV_BCI_CLASS_000
{
    private final AppMidlet2 midlet;

    public VSERV_BCI_CLASS_000(AppMidlet2 midlet, Hashtable config)
    {
        this.midlet = midlet;
    }

    public void showAtStart()
    {
        this.midlet.VSERV_BCI_orgApp_Start_000();
        this.midlet.VSERV_BCI_orgApp_Start_001();
    }

    public void showAtEnd()
    {
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }
}
