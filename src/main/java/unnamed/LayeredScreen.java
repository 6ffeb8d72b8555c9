/*
 * Screen that holds a background screen and at most one overlay screen and routes canvas messages
 * between them. Input messages go to the overlay when there is one and otherwise to the
 * background, while paint message 108 reaches the background first and then the overlay, so the
 * overlay is drawn on top. Resize message 301 stores the new bounds, sizes the overlay to the full
 * screen and, with autoResize, sizes the background to the content area below its own top offset.
 * Menu lookups with key 1097737 take the overlay's menu first, then the background's, then this
 * screen's own data.
 */
package unnamed;

public abstract class LayeredScreen
        extends Screen
{
  public Screen  background;
  public Screen  overlay;
  /**
   * When true, a resize hands the background the content size and skips the follow-up message 303.
   */
  public boolean autoResize;

  public LayeredScreen(final MainCanvas owner)
  {
    super(owner);
    this.autoResize = true;
  }

  @Override
  public int handleEvent(final int msg, final int n1, final int n2,
          final int n3, final Object o1, final Object o2, final Object o3)
  {
    switch (msg)
    {
      case 1049089:
      case 1049090:
      case 1049091:
      case 1049345:
      case 1049346:
      case 1049347:
      case 1049348:
      {
        // input goes to the overlay first, otherwise to the background
        if (this.overlay != null)
        {
          this.overlay.handleEvent(msg, n1, n2, n3, o1, o2, o3);
          // The return value tells the caller which layer took the input: 1 for the overlay, 0 for
          // the background or when neither exists.
          return 1;
        }
        if (this.background != null)
        {
          this.background.handleEvent(msg, n1, n2, n3, o1, o2, o3);
          return 0;
        }
        break;
      }
      case 108:
      {
        if (this.background != null)
        {
          this.background.handleEvent(msg, n1, n2, n3, o1, o2, o3);
        }
        if (this.overlay != null)
        {
          this.overlay.handleEvent(msg, n1, n2, n3, o1, o2, o3);
          break;
        }
        break;
      }
      case 8193:
      {
        // The overlay is dropped when n1 matches its id or when o1 is the overlay object itself;
        // the canvas is repainted in either case.
        if ((this.overlay != null && this.overlay.id == n1) || this.overlay == o1)
        {
          this.overlay = null;
        }
        this.owner.repaint();
        break;
      }
      case 1049605:
      {
        // Draws an item frame with a fixed colour for o1 and o2; the actual drawing is done by
        // DialogFactory.
        DialogFactory.paintItemFrame(o1, o2, 13430527);
        break;
      }
      case 1049607:
      {
        // Uses the menu chosen by queryValue, which prefers the overlay's menu, and reports its
        // left command to that menu's listener as message 1093635.
        final MenuState s = (MenuState) this.queryValue(1097737, null);
        if (s != null && s.listener != null)
        {
          s.listener.handleEvent(1093635, s.leftCommand, 0, 0, null, null, null);
          break;
        }
        break;
      }
      case 301:
      {
        // Bounds are set here directly because this case does not fall through to
        // Screen.handleEvent.
        this.bounds.width = n1;
        this.bounds.height = n2;
        if (this.overlay != null)
        {
          this.overlay.handleEvent(301, this.owner.screenSize.width,
                  this.owner.screenSize.height, 0, null, null, null);
        }
        if (this.background != null)
        {
          if (this.autoResize)
          {
            // Height is the content height minus the background's own y offset; for example, a
            // content height of 300 and y of 20 gives 280.
            this.background.handleEvent(301,
                    this.owner.contentSize.width,
                    this.owner.contentSize.height
                            - this.background.bounds.y, 0, null, null,
                    null);
            break;
          }
        }
        // Reached only when there is no background or autoResize is false; the message is sent
        // through this.handleEvent, so a subclass override gets 303 with the new size.
        this.handleEvent(303, n1, n2, 0, null, null, null);
        break;
      }
      default:
      {
        return super.handleEvent(msg, n1, n2, n3, o1, o2, o3);
      }
    }
    return 0;
  }

  /**
   * Sends a full-screen resize to this screen, which in turn sizes the new background, and then
   * repaints.
   */
  public void setBackground(final Screen background)
  {
    this.background = background;
    this.handleEvent(301, this.owner.screenSize.width,
            this.owner.screenSize.height, 0, null, null, null);
    this.owner.repaint();
  }

  public final boolean isOverlay(final int id)
  {
    if (this.overlay != null && this.overlay.id == id)
    {
      return true;
    }
    return false;
  }

  public final int pushOverlay(final Screen newOverlay)
  {
    // Any previous overlay is replaced without being told; a null newOverlay fails on the resize
    // call that follows.
    this.overlay = newOverlay;
    this.overlay.handleEvent(301, this.owner.screenSize.width,
            this.owner.screenSize.height, 0, null, null, null);
    if (this.overlay instanceof ForwardingPanel)
    {
      ((ForwardingPanel) this.overlay).handler = this;
    }
    this.owner.repaint();
    // Returns the overlay's id, which isLoggable-free callers can later pass to message 8193 or
    // isOverlay.
    return newOverlay.id;
  }

  @Override
  public Object queryValue(final int key, final Object o)
  {
    switch (key)
    {
      case 1097737:
      {
        if (this.overlay != null)
        {
          final MenuState s = (MenuState) this.overlay
                  .queryValue(1097737, null);
          if (s != null)
          {
            return s;
          }
        }
        if (this.background != null)
        {
          final MenuState s = (MenuState) this.background
                  .queryValue(1097737, null);
          if (s != null)
          {
            return s;
          }
        }
        // Falls back to this screen's own menu when neither layer has one, which may be null.
        return this.data;
      }
      default:
      {
        // Other keys give null and are not passed on to Screen.queryValue.
        return null;
      }
    }
  }
}
