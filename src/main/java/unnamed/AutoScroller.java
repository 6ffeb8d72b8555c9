/*
 * Sends a one-step scroll event to target on a worker thread while a key is held, then up to three
 * slowing steps after release. startAccel bumps generation and starts the thread, and handleEvent
 * loops while scrolling and its code matches generation. stop and endAccel change flags and notify
 * target to cut a wait short.
 */
package unnamed;

public final class AutoScroller
    implements Navigator {

  private boolean stopped;
  private boolean scrolling;
  private Object data;
  private volatile int generation;
  private int speed;
  public Navigator target;
  private static int[] speeds = { 50, 75, 100 };

  public Object queryValue(int name, Object source) {
    return null;
  }

  public void startAccel(int direction, Object data) {
    if (scrolling) {
      stop();
      scrolling = false;
    }
    if (!scrolling) {
      speed = direction;
      // A thread started for an older run sees a different generation and leaves its loops.
      ++generation;
      this.data = null;
      scrolling = true;
      stopped = false;
      AppUtils2.startThread(this, generation, null,
          "accel");
    }
  }

  public void stop() {
    stopped = true;
    AppUtils2.notifyAllOn(target);
  }

  public void endAccel() {
    scrolling = false;
    AppUtils2.notifyAllOn(target);
  }

  public int handleEvent(int type, int code, int keyType, int key,
          Object param1, Object param2, Object tag) {

    int timeout;

    // repeat while the key is held, speeding up from 200 ms to 50 ms
    timeout = 200;
    while (scrolling && code == generation) {
      target.handleEvent(1093638, 5001, speed, 0,  data, null, null);
      AppUtils2.waitOn(target, timeout);
      // The delay goes 200, then 100, then 0, which becomes 50 and stays at 50.
      if (timeout >= 100) {
        timeout -= 100;
      }
      if (timeout == 0) {
        timeout = 50;
      }
    }

    // slow down after release unless stopped
    for (int ix = 0; ix < speeds.length; ++ix) {
      AppUtils2.waitOn(target, speeds[ix]);
      if (stopped || code != generation)
        return 0;
      target.handleEvent(1093638, 5001, speed, 0, data, null, null);
    }
    return 0;
  }
}
