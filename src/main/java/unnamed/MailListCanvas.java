/*
 * Draws a scrollable mail list whose rows are painted by eventSink, and turns touch and key input
 * into scrolling and selection on a ThreadStripModel. Touch drags move the offset directly and
 * start a FlickTracker thread. Held up and down keys run an AutoScroller whose 5001 step events
 * come back to this canvas and move the selection.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MailListCanvas
  extends LayeredScreen
{

  public ThreadStripModel model;
  public CellMetrics itemMetrics;
  private ClipRect clipRect;
  private ClipRect savavedClip;
  public Navigator eventSink;
  private ListLayout layout;
  private FlickTracker flickTracker;
  private int pressY;
  private int scrollStart;
  private boolean flickStarted;
  private AutoScroller autoScroller;

  public MailListCanvas(MainCanvas app) {
    super(app);
    model = new ThreadStripModel();
    autoScroller = new AutoScroller();
    flickTracker = new FlickTracker();
    clipRect = new ClipRect();
    savavedClip = new ClipRect();
    layout = new ListLayout();
    itemMetrics = new CellMetrics();
    model.listener = this;
    model.offset = 0;
    model.selected = 0;
    // AutoScroller step events of type 1093638, code 5001, come back here and move the selection
    // by their keyType.
    autoScroller.target = this;
  }

  public Object queryValue(int name, Object source) {
    return null;
  }

  public int handleEvent(int type, int key, int keyType, int code,
          Object param1, Object param2, Object tag) {
    int extent;
    Point pt;

    switch (type) {
      case 108: {
        Painter g = (Painter)param1;
        // scrollbar size: 4% of the shorter screen side, kept within 10..20
        int sboSize = Math.max(10, Math.min(20,
            (Math.min(super.owner.screenSize.width,
                super.owner.screenSize.height) << 2) / 100));
        // A 240 by 320 screen gives 960 / 100 = 9, which is raised to 10, so the bar takes 11
        // pixels.
        int sboWidth = sboSize + 1;
        layout = model.computeRange(itemMetrics, layout);
        clipRect.x = bounds.x;
        clipRect.width = bounds.width - sboWidth - 1;
        // The caller's clip is saved here and restored after drawing, so the list clip does not
        // leak.
        savavedClip.captureClip(g);
        g.setClipArea(bounds);
        int offset = layout.firstTop;
        for (int ix = layout.firstVisible; ix < model.count; ++ix) {
          clipRect.y = bounds.y + offset;
          // The selected row uses lastUnitSize and all other rows use unitSize. Drawing stops once
          // the running offset passes viewSize.
          clipRect.height = (ix != model.selected) ?
            itemMetrics.unitSize : itemMetrics.lastUnitSize;
          eventSink.handleEvent(1049606, ix, model.selected,
              0, g, clipRect, null);
          offset += (ix != model.selected) ?
              itemMetrics.unitSize : itemMetrics.lastUnitSize;
          if (offset > model.viewSize)
            break;
        }

        // draw scrollbar
        extent = model.totalSize(itemMetrics);
        if (extent > bounds.height && model.count > 0) {
          // The thumb is proportional with a 30-pixel minimum: a height of 300 over an extent of
          // 900 gives 100, and an offset of 300 places it at 300 * 200 / 600 = 100.
          int thumbSize = Math.max(30, bounds.height * bounds.height / extent);
          int thumbStart = model.offset *
            (bounds.height - thumbSize) / (extent - bounds.height);
          ScrollBarRenderer.drawBar(g, bounds.x + bounds.width - sboWidth, bounds.y,
              sboSize, bounds.height, thumbStart, thumbSize);
        }

        g.setClipArea(savavedClip);
        break;
      }
      case 301: {
        int w = key;
        int h = keyType;
        // On resize, the new height also becomes the model's viewSize.
        bounds.width = w;
        bounds.height = h;
        model.viewSize = h;
        break;
      }
      case 1049345: {
        pt = (Point) param2;
        flickTracker.startTouch(pt);
        flickStarted = false;
        System.currentTimeMillis();
        flickTracker.startPoint.x = pt.x;
        flickTracker.startPoint.y = pt.y;
        // A press inside the list records where the drag starts and passes the y relative to the
        // list top to scrollBy.
        if (bounds.contains(pt.x, pt.y)) {
          pressY = pt.y;
          scrollStart = model.offset;
          model.scrollBy(pt.y - bounds.y,
              itemMetrics);
          super.owner.handleEvent(105, 1, 0, 100,
              this, null, null);
        }
        break; }
      case 1049347: {
        pt = (Point) param2;
        // Only the first drag event starts the flick thread.
        if (!flickStarted) {
          flickStarted = true;
          flickTracker.startTouch(pt);
          AppUtils2.startThread(flickTracker, 1,
              pt, "flick");
        }
        // Dragging up scrolls down: pressed at 200, now at 150, with a scrollStart of 40, sets the
        // offset to 90.
        model.setOffset(scrollStart + (pressY - pt.y), itemMetrics);
        ((Canvas) super.owner).repaint();
        break; }
      case 1049346:
        pt = (Point) param2;
        // Setting done and notifying startPoint ends the flick thread's wait and loop.
        flickTracker.done = true;
        AppUtils2.notifyAllOn(flickTracker.startPoint);
        System.currentTimeMillis();
        flickTracker.endPoint.x = pt.x;
        flickTracker.endPoint.y = pt.y;
        if (bounds.contains(pt.x, pt.y)) {
          // a tap barely moved opens the item under the pointer
          if (Math.abs(pressY - pt.y) < 5) {
            model.scrollBy(pt.y - bounds.y,
                itemMetrics);
            eventSink.handleEvent(1049607,
                model.selected, 0, 0, null, null, null);
          }
          ((Canvas) super.owner).repaint();
        }
        break;
      case 1049090:
        switch (keyType) {
          // Held keys scroll by -1 or +1 per step, passed as the AutoScroller speed.
          case Canvas.UP:
            autoScroller.startAccel(-1, null);
            break;
          case Canvas.DOWN:
            autoScroller.startAccel(1, null);
            break;
        }
        break;
      case 1049091:
        switch (keyType) {
          case Canvas.UP:
            // Release moves one row and ends the held-key loop, leaving its slowing tail.
            model.setSelected(itemMetrics, model.selected-1);
            break;
          case Canvas.DOWN:
            model.setSelected(itemMetrics, model.selected+1);
            break;
        }
        autoScroller.endAccel();
        ((Canvas) super.owner).repaint();
        break;
      case 1049089:
        // Stops the auto-scroll, including its tail of slowing steps.
        autoScroller.stop();
        break;
      case 1049609:
        eventSink.handleEvent(type, key, keyType, code, param1,
            param2, tag);
        break;
      case 1093638:
        switch (key) {
          case 5001:
            model.setSelected(itemMetrics, model.selected + keyType);
            ((Canvas) super.owner).repaint();
            break;
        }
        break;
    }
    return 0;
  }
}
