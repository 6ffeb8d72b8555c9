/*
 * A background thread waits up to three seconds on the midlet's lock. If the midlet is not marked
 * as being in the background by then, and the current displayable is shown, it opens a one-time
 * prompt offering to remove the minimize function. The prompt's id is stored in pendingCallId.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class MinimizeChecker extends Thread
{
  private final AppMidlet midlet;

  MinimizeChecker(AppMidlet paramAppMidlet)
  {
    this.midlet = paramAppMidlet;
  }

  public final void run()
  {
    synchronized (this.midlet.lock)
    {
      AppUtils2.waitOn(this.midlet.lock, 3000L);
      if (this.midlet.inBackground) {
        return;
      }
    }
    Display localDisplay = Display.getDisplay(this.midlet.midletHost);
    Object localObject = localDisplay.getCurrent();
    if (localObject != null)
    {
      if (((Displayable)localObject).isShown())
      {
        this.midlet.pendingCallId = this.midlet.showDialog(DialogFactory.createDialog(this.midlet.canvas, 1, 3, 991100, 0, this.midlet, "Minimize function might not work due to incompatibility or phone restriction. Remove the minimize function? (Prompt once only)"));

        return;
      }
    }
  }
}
