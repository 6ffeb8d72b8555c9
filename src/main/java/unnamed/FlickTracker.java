/*
 * Tracks a touch for flick detection. handleEvent with expTime 1 waits up to 500 ms at a time on
 * startPoint and copies the Point in param1 into it until done is set. startTouch sets done and
 * notifies waiters on the given point.
 */
package unnamed;

public final class FlickTracker
    extends AbstractEventHandler {

  public Point startPoint;
  public Point endPoint;
  public boolean done;

  public FlickTracker() {
    super();
    startPoint = new Point();
    endPoint = new Point();
  }

  public int handleEvent(int type, int expTime, int count, int code,
          Object param1, Object param2, Object tag) {
    Point point;

    switch (expTime) {
    case 1:
      done = false;
      for (;;) {
        if (done) {
          break;
        }
        System.currentTimeMillis();
        AppUtils2.waitOn(startPoint, 500L);
        if (!done) {
          point = (Point) param1;
          startPoint.x = point.x;
          startPoint.y = point.y;
        }
      }
      break;
    }
    return 0;
  }

  public void startTouch(Point pt) {
    done = true;
    if (pt.y == startPoint.y) {
      System.currentTimeMillis();
    }
    AppUtils2.notifyAllOn(pt);
  }
}
