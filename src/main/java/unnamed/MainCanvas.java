/*
 * Full-screen game canvas that owns a base control screen, an optional popup screen and a soft-key
 * SoftMenu view, and turns platform key, pointer, size and paint callbacks into numeric messages.
 * For input, the menu state of the popup, or of the control when there is no popup, is handed to
 * the view first; the screen gets the event only if the menu did not consume it. Press callbacks
 * start a repeating Timer through message 104, stored in a hashtable, and release callbacks cancel
 * it through message 105. Each timer task is built with message 103, which queues message 2 on the
 * display thread through callSerially, where key repeat or pointer hold runs. paint fills the
 * background, draws the control clipped to the content area, then the popup, and then the menu
 * view.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas
  extends GameCanvas
  implements Navigator
{
  /**
   * Full canvas size, brought back in line with getWidth and getHeight by sizeChanged and by
   * paint.
   */
  public final Size      screenSize;
  // screen area left above the soft-key bar
  public final Size      contentSize;

  /**
   * Topmost screen; while set, it gets input instead of the control. Its id is reassigned from
   * idCounter when it is shown through message 201.
   */
  private Screen         popup;
  /**
   * Base screen, replaced through message 202.
   */
  private Screen         control;
  public SoftMenu        view;

  /**
   * Last pointer position, reused by the pointer-hold tick so that it repeats at the point last
   * pressed or dragged.
   */
  private Point          pointer;
  // repeat timers, keyed by the owner's hash code plus the timer kind
  private final Hashtable timers;

  /**
   * Last pressed key, read by handleRepeat on every repeat tick.
   */
  private int            keyCode;
  /**
   * 0 after a press, 1 after a drag or a hold tick; passed to screens and the view as n1.
   */
  private int            pointerState;
  /**
   * Fill colour for paint; it starts as 16777215, that is 0xFFFFFF, white in the RGB form
   * Graphics.setColor takes.
   */
  private int            backgroundColor;
  private int            mode;
  private int            idCounter;
  /**
   * Counts key-timer ticks since the last press, so the first tick can be skipped.
   */
  private int            count;
  /**
   * Serialises the input callbacks, sizeChanged and the repeat ticks so that they do not
   * interleave on pointer, popup or control.
   */
  private final Object   lock;

  private Painter        painter;

  public MainCanvas()
  {
    super(false);
    this.backgroundColor = 16777215;
    this.mode = 0;
    this.count = 0;
    this.lock = new Object();


    this.setFullScreenMode(true);
    this.screenSize = new Size();
    this.contentSize = new Size();
    this.pointer = new Point();
    this.timers = new Hashtable();
    this.screenSize.width = this.getWidth();
    this.screenSize.height = this.getHeight();
    this.contentSize.width = this.screenSize.width;
    // Reserves one font line plus 2 * 3 pixels for the soft-key bar; for example, a height of 320
    // with a 16-pixel font leaves 298.
    this.contentSize.height = this.screenSize.height - Fonts.fontHeight - 2
            * 3;
    this.view = new SoftMenu(this);
    // The view is sized to the whole screen, with screenSize passed as o1.
    this.view.handleEvent(301, this.screenSize.width,
            this.screenSize.height, 0, this.screenSize, null, null);
    this.painter = new Painter();
  }

  /**
   * Recomputes only the content area and clears the view's open root; it sends no resize to the
   * screens and does not repaint.
   */
  public final void resetLayout()
  {
    this.contentSize.width = this.screenSize.width;
    this.contentSize.height = this.screenSize.height - Fonts.fontHeight - 2
            * 3;
    this.view.openRoot = null;
  }

  protected final void sizeChanged(final int w, final int h)
  {
    if (Log.isLoggable("ui4me.Core"))
    {
      Log.log("ui4me.Core", "phone request size change w={0}, h={1}",
              new Object[]
                      { String.valueOf(w), String.valueOf(h) });
    }
    try
    {
      // The view is resized first, then the popup, then the control, all with the full screen
      // size.
      synchronized (this.lock)
      {
        this.screenSize.width = w;
        this.screenSize.height = h;
        this.contentSize.width = this.screenSize.width;
        this.contentSize.height = this.screenSize.height
                - Fonts.fontHeight - 2 * 3;
        this.view.handleEvent(301, w, h, 0, null, null, null);
        if (this.popup != null)
        {
          this.popup.handleEvent(301, w, h, 0, this.screenSize, null,
                  null);
        }
        if (this.control != null)
        {
          this.control.handleEvent(301, w, h, 0, this.screenSize, null,
                  null);
        }
      }
      // Repaint is requested after the lock is released; any failure above is only logged and is
      // not passed back to the platform.
      this.repaint();
    }
    catch (final Throwable cause)
    {
      if (Log.isLoggable("ui4me.Core"))
      {
        Log.logError("ui4me.Core", cause, "sizeChanged() ctrl={0}, pop={1}",
                new Object[]
                        { this.control, this.popup });
      }
    }
  }

  protected final void pointerPressed(final int x, final int y)
  {
    synchronized (this.lock)
    {
      this.pointerState = 0;
      // The view or the screens see the press with state 0 before the pointer-hold timer starts.
      this.dispatchPointer(x, y, 1049345);
      // Starts pointer timer kind 2 with a 300 ms delay and a 100 ms period, which drives the hold
      // message 1049348 while the pointer stays down.
      this.handleEvent(104, 2, 300, 100, this, null, null);
    }
  }

  protected final void pointerReleased(final int x, final int y)
  {
    synchronized (this.lock)
    {
      this.dispatchPointer(x, y, 1049346);
      // Cancels the kind-2 pointer timer once the release has been dispatched.
      this.handleEvent(105, 2, 0, 0, this, null, null);
    }
  }

  protected final void pointerDragged(final int x, final int y)
  {
    synchronized (this.lock)
    {
      this.pointerState = 1;
      this.dispatchPointer(x, y, 1049347);
    }
  }

  /**
   * Stores the position in the shared pointer and picks the menu state from the popup, or from the
   * control when there is no popup. The view gets the event first, with the pointer as o1 and the
   * menu as o2. The screen gets it, with the pointer as o2, only when the menu did not take it.
   * Failures are logged and rethrown wrapped in AppException.
   */
  private void dispatchPointer(final int x, final int y, final int msg)
  {
    MenuState menu = null;
    boolean done;
    try
    {
      this.pointer.x = x;
      this.pointer.y = y;
      if (this.popup != null)
      {
        menu = (MenuState) this.popup.queryValue(1097737, null);
      }
      else if (this.control != null)
      {
        menu = (MenuState) this.control.queryValue(1097737, null);
      }
      done = false;
      if (menu != null)
      {
        // Read before the view runs, so a tap that closes an open menu is still taken by the menu
        // and does not reach the screen.
        final boolean wasBlocking = menu.rootItems != null
                && menu.rootItems.selected;
        this.view.handleEvent(msg, this.pointerState, 0, 0, this.pointer,
                menu, null);
        done = wasBlocking || (menu.rootItems != null
                && menu.rootItems.selected);
      }
      if (done)
      {
        return;
      }
      // The popup, when present, takes the pointer in place of the control.
      if (this.popup == null)
      {
        if (this.control != null)
        {
          this.control.handleEvent(msg, this.pointerState, 0, 0, null,
                  this.pointer, null);
        }
        return;
      }
      this.popup.handleEvent(msg, this.pointerState, 0, 0, null, this.pointer,
              null);
    }
    catch (final Throwable cause)
    {
      if (Log.isLoggable("ui4me.Core"))
      {
        Log.logError("ui4me.Core", cause,
                "handlePointerEvent() msg={0}, ctrl={1}, pop={2}",
                new Object[]
                        { String.valueOf(msg), this.control, this.popup });
      }
      throw new AppException(
              Resources2.format(
                      "handlePointerEvent() msg={0}, ctrl={1}, pop={2}",
                      new Object[]
                              { String.valueOf(msg), this.control,
                                  this.popup }), cause);
    }
  }

  protected final void keyPressed(final int keyCode)
  {
    synchronized (this.lock)
    {
      // Resets the tick count so the next repeat sequence again skips its first tick.
      this.count = 0;
      this.keyCode = keyCode;
      // Starts key timer kind 1, with a 300 ms delay and a 300 ms period, before the press itself
      // is dispatched.
      this.handleEvent(104, 1, 300, 300, this, null, null);
      this.dispatchKey(keyCode, 1049089);
    }
  }

  /**
   * Left empty; key repeat comes from the kind-1 timer started in keyPressed.
   */
  protected final void keyRepeated(final int keyCode)
  {
  }

  /**
   * Runs on each key-timer tick after the first and re-sends the held key as repeat message
   * 1049090. Game action 8, Canvas.FIRE, never repeats.
   */
  private void handleRepeat()
  {
    synchronized (this.lock)
    {
      int gameAction;
      try
      {
        gameAction = this.getGameAction(this.keyCode);
      }
      catch (final Exception t)
      {
        gameAction = 0;
      }
      repeatCheck: do
      {
        if (gameAction == 8)
        {
          return;
        }
        // soft keys and similar do not auto-repeat
        switch (this.keyCode)
        {
          case -7:
          case -6:
          case -21:
          case -19:
          case -22:
          case 57345:
          case 57346:
          {
            return;
          }
          // These two codes also leave without dispatching, because control jumps past the default
          // branch to the end of the lock.
          case -10:
          case -11:
          {
            break repeatCheck;
          }
          default:
          {
            this.dispatchKey(this.keyCode, 1049090);
            break;
          }
        }
        return;
      }
      while (false);
    }
  }

  protected final void keyReleased(final int keyCode)
  {
    synchronized (this.lock)
    {
      // The key timer is cancelled before the release is dispatched, so no repeat tick follows the
      // release.
      this.handleEvent(105, 1, 0, 0, this, null, null);
      this.dispatchKey(keyCode, 1049091);
    }
  }

  /**
   * Keys 35 and 42, '#' and '*', act only on release and go to the midlet as 1093633 and 9002;
   * their press and repeat are dropped. Other keys go to the view first, with keyCode as n2 and
   * the game action as n3, and then to the popup or control if the menu did not take them.
   * Failures are rethrown as AppException.
   */
  private void dispatchKey(final int keyCode, final int msg)
  {
    MenuState menu = null;
    boolean done;
    int action;
    try
    {
      try
      {
        action = this.getGameAction(keyCode);
      }
      catch (final Exception t)
      {
        action = 0;
      }
      dispatch: do
      {
        switch (keyCode)
        {
          case 35:
          {
            if (msg != 1049091)
            {
              return;
            }
            AppMidlet2.getInstance().handleEvent(1093633, 0, 0, 0, null, null,
                    null);
            return;
          }
          case 42:
          {
            if (msg != 1049091)
            {
              return;
            }
            AppMidlet2.getInstance().handleEvent(9002, 0, 0, 0, null, null,
                    null);
            return;
          }
          default:
          {
            if (this.popup != null)
            {
              menu = (MenuState) this.popup.queryValue(1097737, null);
            }
            else if (this.control != null)
            {
              menu = (MenuState) this.control.queryValue(1097737, null);
            }
            done = false;
            if (menu != null)
            {
              final int result = this.view.handleEvent(msg, 0, keyCode,
                      action, null, menu, null);
              // Repeats skip the repaint here because the tick handler repaints after
              // handleRepeat.
              if (msg != 1049090)
              {
                this.repaint();
              }
              // A view result of 2 cancels the key timer, so the key stops repeating, and also
              // counts as consumed.
              if (result == 2)
              {
                this.handleEvent(105, 1, 0, 0, this, null, null);
              }
              done = (menu.rootItems != null && menu.rootItems.selected)
                      || result == 2;
            }
            if (done)
            {
              break dispatch;
            }
            if (this.popup != null)
            {
              this.popup.handleEvent(msg, keyCode, action, 0, null, null, null);
              break dispatch;
            }
            if (this.control == null)
            {
              break dispatch;
            }
            this.control.handleEvent(msg, keyCode, action, 0, null, null, null);
            return;
          }
        }
      }
      while (false);
    }
    catch (final Throwable cause)
    {
      if (Log.isLoggable("ui4me.Core"))
      {
        Log.logError("ui4me.Core", cause, "handleKeyEvent() msg={0}, ctrl={1}, pop={2}",
                new Object[]
                        { String.valueOf(msg), this.control, this.popup });
      }
      throw new AppException(
              Resources2.format("handleKeyEvent() msg={0}, ctrl={1}, pop={2}",
                      new Object[]
                              { String.valueOf(msg), this.control,
                                  this.popup }), cause);
    }
  }

  public final void paint(final Graphics g)
  {
    // A size change that the platform did not report through sizeChanged is caught here before
    // drawing.
    if (this.screenSize.width != this.getWidth()
            || this.screenSize.height != this.getHeight())
    {
      if (Log.isLoggable("ui4me.Core"))
      {
        Log.logMessage("ui4me.Core", "size changed request from paint");
      }
      this.sizeChanged(this.getWidth(), this.getHeight());
    }
    g.setFont(Fonts.smallFont);
    final Painter cp = this.painter;
    final Graphics graphics = g;
    final Painter painter = cp;
    // The single Painter is pointed at this call's Graphics, so it is valid only during this
    // paint.
    painter.graphics = graphics;
    MenuState menu = null;
    try
    {
      this.painter.setColor(this.backgroundColor);
      this.painter.fillRect(0, 0, this.screenSize.width,
              this.screenSize.height);
      this.painter.setColor(0);
      if (this.control != null)
      {
        // The control is clipped to the content area so that it cannot draw over the soft-key bar;
        // the clip is then widened again for the popup.
        this.painter.setClip(0, 0, this.contentSize.width,
                this.contentSize.height);
        this.control.handleEvent(108, 0, 0, 0, this.painter, null, null);
        this.painter.setClip(0, 0, this.screenSize.width,
                this.screenSize.height);
      }
      if (this.popup != null)
      {
        this.popup.handleEvent(108, 0, 0, 0, this.painter, null, null);
        // Checked again before the menu query, so a popup cleared while it painted is not queried.
        if (this.popup != null)
        {
          menu = (MenuState) this.popup.queryValue(1097737, null);
        }
      }
      else if (this.control != null)
      {
        menu = (MenuState) this.control.queryValue(1097737, null);
      }
      if (menu == null)
      {
        // Without a menu state the soft-key bar is not drawn at all.
        return;
      }
      this.painter.setClip(0, 0, this.screenSize.width,
              this.screenSize.height);
      this.view.handleEvent(108, 0, 0, 0, this.painter, menu, null);
    }
    catch (final Throwable cause)
    {
      if (Log.isLoggable("ui4me.Core"))
      {
        Log.logError("ui4me.Core", cause, "paint() ctrl={0}, pop={1}", new Object[]
                { this.control, this.popup });
      }
      throw new AppException(Resources2.format("paint() ctrl={0}, pop={1}",
              new Object[]
                      { this.control, this.popup }), cause);
    }
  }

  /**
   * Central message switch. Dialog messages build a LoadingDialog and show it through 201,
   * returning the popup id, and messages 104 to 107 manage the repeat timers. Message 201 shows or
   * closes the popup, 202 switches the control, and 203 opens an edit screen's target. Any failure
   * is rethrown as AppException with all arguments in its text.
   */
  public final int handleEvent(final int msg, final int n1, final int n2,
          final int n3, final Object o1, Object o2, final Object o3)
  {
    try
    {
      events: switch (msg)
      {
        case 1052678:
        {
          final LoadingDialog d = new LoadingDialog(this, n1, LanguagePack.okText,
                  LanguagePack.cancelText);
          d.initWithLayout(n2, n3, o1, o2, null, o3);
          return this.handleEvent(201, 0, 0, 0, d, null, null);
        }
        case 1052677:
        case 1052676:
        {
          // Both messages use Yes and No labels; 1052676 passes o3 in the sixth argument of
          // initWithLayout, while 1052677 passes it in the fifth.
          final LoadingDialog d = new LoadingDialog(this, n1, LanguagePack.yesText,
                  LanguagePack.noText);
          d.initWithLayout(n2, n3, o1, o2, (msg == 1052676) ? null : o3,
                  (msg == 1052676) ? o3 : null);
          return this.handleEvent(201, 0, 0, 0, d, null, null);
        }
        case 1052679:
        {
          // Left soft-key text is empty; the right one comes from the popup.close.right resource,
          // which defaults to Close.
          final LoadingDialog d = new LoadingDialog(this, n1, "",
                  Resources2.getPropertyOr("popup.close.right", "Close"));
          d.initWithLayout(n2, n3, o1, o2, null, o3);
          return this.handleEvent(201, 0, 0, 0, d, null, null);
        }
        case 105:
        {
          synchronized (this.timers)
          {
            if (o2 == null)
            {
              o2 = o1;
            }
            // Timer key is the owner's hash plus the kind; for example, a hash of 1000 with kind 2
            // gives 1002. When o2 is null, o1 is the owner.
            final Integer k = new Integer(o2.hashCode() + n1);
            final Timer t = (Timer) this.timers.remove(k);
            if (t != null)
            {
              t.cancel();
            }
            break;
          }
        }
        case 104:
        {
          synchronized (this.timers)
          {
            if (o2 == null)
            {
              o2 = o1;
            }
            final Integer k = new Integer(o2.hashCode() + n1);
            // A timer is created only if none exists under this key, so a second press does not
            // stack a second timer.
            if (false == this.timers.containsKey(k))
            {
              final ActionTask tt = new ActionTask(
                      (Navigator) o1, 103, n1, null);
              final Timer t = new Timer();
              t.schedule(tt, n2, n3);
              this.timers.put(k, t);
            }
            break;
          }
        }
        // Moves the tick from the Timer thread onto the display thread as message 2 with the same
        // kind; kinds other than 1 and 2 are ignored.
        case 103:
        {
          switch (n1)
          {
            case 2:
            {
              Display.getDisplay(AppMidlet2.getInstance())
                      .callSerially(
                              new ActionTask(this, 2, 2, null));
              break;
            }
            case 1:
            {
              Display.getDisplay(AppMidlet2.getInstance())
                      .callSerially(
                              new ActionTask(this, 2, 1, null));
              break events;
            }
          }
          break;
        }
        case 3:
        {
          Display.getDisplay(AppMidlet2.getInstance()).setCurrent(this);
          break;
        }
        case 2:
        {
          switch (n1)
          {
            case 1:
            {
              // the first tick after a key press does not repeat
              if (this.count++ > 0)
              {
                this.handleRepeat();
                this.repaint();
                break events;
              }
              break events;
            }
            case 2:
            {
              synchronized (this.lock)
              {
                // A hold counts as a drag state and re-sends the last pointer position as 1049348.
                this.pointerState = 1;
                this.dispatchPointer(this.pointer.x, this.pointer.y,
                        1049348);
                break;
              }
            }
          }
          break;
        }
        case 201:
        {
          // A null o1 with a nonzero n1 closes the popup only if its id equals n1, sending it 102
          // first; another id leaves the popup as it is. A null o1 with n1 of 0 clears the popup
          // without 102.
          if (o1 == null && n1 != 0)
          {
            if (this.popup != null && this.popup.id == n1)
            {
              this.popup.handleEvent(102, 0, 0, 0, null, null, null);
              this.popup = null;
            }
            else if (this.popup != null)
            {
            }
          }
          else
          {
            if ((this.popup = (Screen) o1) != null)
            {
              // The popup's id is replaced by the canvas's own counter, so the returned id starts
              // at 1 and grows with each popup shown.
              this.popup.id = ++this.idCounter;
              this.popup.handleEvent(301, this.screenSize.width,
                      this.screenSize.height, 0, null, null, null);
            }
          }
          this.repaint();
          return (this.popup != null) ? this.popup.id : 0;
        }
        case 202:
        {
          // Messages 102 and 101 are sent only when a different control is replaced; the first
          // control, or one set again, gets neither. The new control is resized before it becomes
          // current.
          final boolean b = this.control != null && this.control != o1;
          if (b)
          {
            this.control.handleEvent(102, 0, 0, 0, null, null, null);
          }
          ((Screen) o1).handleEvent(301, this.screenSize.width,
                  this.screenSize.height, 0, null, null, null);
          this.control = (Screen) o1;
          if (b)
          {
            this.control.handleEvent(101, 0, 0, 0, null, null, null);
          }
          this.repaint();
          return 0;
        }
        case 302:
        {
          // Forwarded to the soft-key view only.
          this.view.handleEvent(302, 0, 0, 0, null, null, null);
          return 0;
        }
        case 203:
        {
          final EditScreen es = (EditScreen) o1;
          if (es != null)
          {
            // An edit screen that answers 1 is shown as the popup using its 1097738 value;
            // otherwise that value is made the current Displayable. A null screen does nothing.
            if (es.handleEvent(1050627, 0, 0, 0, null, null, null) == 1)
            {
              this
                      .handleEvent(
                              201,
                              0,
                              0,
                              0,
                              (Screen) es.queryValue(1097738,
                                      null), null, null);
              return 0;
            }
            final Displayable dn = (Displayable) es.queryValue(1097738,
                    null);
            if (dn != null)
            {
              Display.getDisplay(AppMidlet2.getInstance())
                      .setCurrent(dn);
              return 0;
            }
            break;
          }
          break;
        }
        case 106:
        {
          synchronized (this.timers)
          {
            // Restarts the key timer with delay n1 and period n2, but only while one is running.
            final Integer j = new Integer(this.hashCode() + 1);
            if (this.timers.containsKey(j))
            {
              this.handleEvent(105, 1, 0, 0, this, null, null);
              this.handleEvent(104, 1, n1, n2, this, null, null);
            }
            break;
          }
        }
        case 107:
        {
          synchronized (this.timers)
          {
            // Restarts the pointer-hold timer with no delay and period n1, but only while one is
            // running.
            final Integer j = new Integer(this.hashCode() + 2);
            if (this.timers.containsKey(j))
            {
              this.handleEvent(105, 2, 0, 0, this, null, null);
              this.handleEvent(104, 2, 0, n1, this, null, null);
            }
            break;
          }
        }
        default:
        {
          break;
        }
      }
      return 0;
    }
    catch (final Throwable th)
    {
      final String details = Resources2.format(
              "failed in msg={0},n1={1},n2={2},n3={3},o1={4},o2={5},o3={6}",
              new Object[]
                      { String.valueOf(msg),
                          String.valueOf(n1),
                          String.valueOf(n2),
                          String.valueOf(n3),
                          String.valueOf(o1),
                          String.valueOf(o2),
                          String.valueOf(o3) });
      if (Log.isLoggable("ui4me.Core"))
      {
        Log.logError("ui4me.Core", th, "paint() ctrl={0}, pop={1} " + details, new Object[]
                { this.control, this.popup });
      }
      throw new AppException("invoke ctrl=" + this.control + " " + details, th);
    }
  }

  /**
   * Keys 1097729 and 1097732 give the screen and content sizes, and 1097740 gives the control; any
   * other key returns o unchanged as the default.
   */
  public final Object queryValue(final int key, final Object o)
  {
    try
    {
      switch (key)
      {
        case 1097729:
        {
          return this.screenSize;
        }
        case 1097732:
        {
          return this.contentSize;
        }
        case 1097740:
        {
          return this.control;
        }
        default:
        {
          return o;
        }
      }
    }
    catch (final Throwable cause)
    {
      if (Log.isLoggable("ui4me.Core"))
      {
        Log.logError("ui4me.Core", cause, "get() ctrl={0}, pop={1}", new Object[]
                { this.control, this.popup });
      }
      throw new AppException(Resources2.format("get() ctrl={0}, pop={1}",
              new Object[]
                      { this.control, this.popup }), cause);
    }
  }

  protected final void hideNotify()
  {
  }

  protected final void showNotify()
  {
  }

  public final void repaintRect(final ClipRect rect)
  {
    // Repaints only the given rectangle of the canvas.
    this.repaint(rect.x, rect.y, rect.width, rect.height);
  }

  public final void invalidate() {
    System.out.println("Canvas3.invalidate");
    // Runs sizeChanged even when the size is unchanged, so every screen is sent 301 again and the
    // canvas repaints.
    this.sizeChanged(this.getWidth(), this.getHeight());
  }
}
