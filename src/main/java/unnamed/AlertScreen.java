/*
 * Collects incoming mail and chat notifications into per-type counters and shows them as an
 * overlay at the bottom of the owner's content area. Event 1093638 with sub-code 16385 counts
 * either a Task (mail types 0 to 2) or a ChatTab message (type 3), and getSize rebuilds
 * activeTypes from the nonzero counters. The number of active types picks the layout: one wrapped
 * popup or ticker, or a scrolling list with one row per type whose rows are supplied by the
 * 104960x cases. Opening an alert through event 1093635 forwards to the app and zeroes that type's
 * counter, while sub-codes 16386 and 16387 reset counters and remove the tray icon. playTone
 * decides whether to bring the display forward, vibrate and play a MIDI tone, honouring the
 * profile's quiet hours.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class AlertScreen extends LayeredScreen
  implements CommandListener, EventHandler
{
  /**
   * List painted when more than one alert has arrived; its height is recomputed from activeCount
   * on every resize and on every new alert in list mode.
   */
  private final ScrollList alertList;
  private final AppMidlet app;
  /**
   * Total notifications since the last reset; the paint case uses a value of exactly 1 to choose
   * the single popup over the list.
   */
  public int alertCount;
  /**
   * Number of types with a nonzero counter, as returned by getSize.
   */
  private int activeCount;
  /**
   * Starts at -1; event 16388 stores the id the owner returns, and opening an alert hands it back
   * to the owner with event 201.
   */
  private int timerId;
  /**
   * Slots 0 to 2 count mail by Task.type, slot 3 counts chat messages.
   */
  private final int[] countsByType;
  /**
   * The first activeCount entries hold the nonzero type indexes in ascending order, so list row i
   * shows type activeTypes[i].
   */
  private final int[] activeTypes;
  private Task lastEmail;
  private String headline;
  private TextWrapper trayPopup;
  private TabItem trayIcon;
  private char[] tickerText;
  /**
   * True while every chat message since lastSender was last cleared came from the same ChatTab; it
   * decides whether Open goes straight to senderLabel's conversation.
   */
  private boolean sameSource;
  private Channel senderLabel;
  private ChatTab lastSender;
  private TextFlow ticker;
  /**
   * Set when the account's retries equals 3; it drops the colon after the sender name in the
   * ticker.
   */
  private boolean noColon;
  private AlertType[] alertTypes = { AlertType.INFO, AlertType.WARNING, AlertType.ERROR, AlertType.ALARM, AlertType.CONFIRMATION };

  public AlertScreen(MainCanvas paramCanvas, AppMidlet paramAppMidlet)
  {
    super(paramCanvas);
    this.timerId = -1;
    this.app = paramAppMidlet;
    this.ticker = new TextFlow();
    // The ticker asks this object, through measureImage and drawImage, to size and draw the sender
    // name inline.
    this.ticker.imageProvider = this;
    Resources2.putObject("ext.notify", this);
    // Four slots: three mail types plus chat.
    this.countsByType = new int[4];
    this.activeTypes = new int[4];
    this.headline = "";
    this.trayPopup = new TextWrapper();
    this.alertList = new ScrollList(paramCanvas);
    this.alertList.showScrollBar = false;
    // This object is handed to the list, and the 1049603 to 1049607 cases below answer its row
    // count, row height, row frame, row text and selection.
    this.alertList.handleEvent(1049601, 0, 0, 0, this, null, null);
    this.trayIcon = new TabItem();
    this.trayIcon.image = ThemeImages.trayIcon;
    this.trayIcon.width = 16;
    this.trayIcon.height = 13;
    this.trayIcon.frameOffset = 0;
    this.trayIcon.frameCount = 0;
    // The Open soft key carries code 4097, which the 1093635 case handles; 1049607 raises the same
    // code.
    this.data = new MenuState(this, 3, "Open", 4097, "Close", 0, null, 1);
    this.background = this.alertList;
  }

  public final int handleEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Object paramObject1, Object paramObject2, Object paramObject3)
  {
    switch (paramInt1)
    {
    // Event 1 plays the INFO alert sound twice, 200 ms apart.
    case 1:
    {
      AppMidlet2 localAppMidlet2 = AppMidlet2.getInstance();
      this.alertTypes[0].playSound(Display.getDisplay(localAppMidlet2));
      AppUtils2.waitOn(new Object(), 200L);
      this.alertTypes[0].playSound(Display.getDisplay(localAppMidlet2));
      break;
    }
    case 108:
    {
      Painter localPainter = (Painter)paramObject1;
      // One alert so far gets a bottom popup, while two or more get the titled list.
      if (this.alertCount == 1)
      {
        if (this.countsByType[3] == 1)
        {
          // a single chat alert is shown as a ticker box at the bottom
          int i1 = this.owner.contentSize.height - this.ticker.totalHeight - 4;
          // The box is the ticker height plus 4 pixels and is anchored to the bottom; for example,
          // content 200 tall and a 30-pixel ticker put its top at 166.
          localPainter.drawTitledBox(null, new ClipRect(0, i1, this.bounds.width, this.ticker.totalHeight + 4), false);
          this.ticker.paint(localPainter, 6, i1, 0, this.owner.contentSize.width - 10, this.owner.contentSize.height, 0);
        }
        else
        {
          // The box height is the wrapped line count times the font height plus 4; two lines at
          // font height 12 give 28 pixels.
          int i1 = this.owner.contentSize.height - this.trayPopup.lineCount * Fonts.fontHeight - 4;
          localPainter.drawTitledBox(null, new ClipRect(0, i1, this.bounds.width, this.trayPopup.lineCount * Fonts.fontHeight + 4), false);
          TextWrapper.drawText(localPainter, 5, i1 + 2, this.bounds.height, null, this.headline, Fonts.fonts, 0, 0, 0, this.trayPopup);
        }
      }
      else
      {
        localPainter.drawTitledBox("New Alerts", this.alertList.bounds, false);
        this.alertList.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
      }
      break;
    }
    case 301:
      // Resize: the headline is rewrapped to the new width, reusing the previous line-end array,
      // and the list is resized and moved to the bottom.
      this.bounds.width = paramInt2;
      this.bounds.height = paramInt3;
      if (this.activeCount == 1)
      {
        this.trayPopup = TextWrapper.wrapText(null, this.headline, this.bounds.width - 5, 3, this.trayPopup.lineEnds, this.trayPopup);
      }
      // The list height is fontHeight + 2 per active type plus 1; three types at font height 14
      // give 49, and y is then the content height minus 50.
      this.alertList.handleEvent(301, this.bounds.width, this.activeCount * (Fonts.fontHeight + 2) + 1, 0, null, null, null);
      this.alertList.bounds.y = (this.owner.contentSize.height - this.alertList.bounds.height - 1);
      break;
    case 1049603:
      return this.activeCount;
    case 1049604:
      return Fonts.fontHeight + 2;
    case 1049605:
      // Row frames are drawn only in list mode.
      if (this.activeCount > 1)
        DialogFactory.paintItemFrame(paramObject1, paramObject2, 13430527);
      break;
    case 1049606:
    {
      Painter localPainter = (Painter)paramObject1;
      ClipRect localClipRect = (ClipRect)paramObject2;
      localPainter.setColor(0);
      localPainter.setFont(Fonts.smallFont);
      try
      {
        // Row text reads "You got N name", where N is the counter of the row's type; any exception
        // while drawing is swallowed.
        localPainter.drawText("You got " + this.countsByType[this.activeTypes[paramInt2]] + " " + PresenceConstants.alertTypes[this.activeTypes[paramInt2]], localClipRect.x + 4, localClipRect.y + 1);
      }
      catch (Exception localException)
      {
      }
      break;
    }
    case 1049607:
      handleEvent(1093635, 4097, 0, 0, null, null, null);
      break;
    case 1093635:
      // The timer id stored by 16388 goes back to the owner before any action is taken.
      this.owner.handleEvent(201, this.timerId, 0, 0, null, null, null);
      switch (paramInt2)
      {
      case 4097:
        // With one active type, row 0 is forced as the selection.
        if (this.activeCount == 1)
        {
          this.alertList.selectedIndex = 0;
          if (this.activeTypes[this.alertList.selectedIndex] == 3)
          {
            this.app.handleEvent(1093638, 2, 14, 0, this.senderLabel, null, null);
            this.countsByType[this.activeTypes[this.alertList.selectedIndex]] = 0;
            this.lastSender = null;
          }
          else
          {
            // When lastEmail's uniqueId is -2, nothing is opened or cleared; either way the break
            // leaves the sub-switch.
            if (this.lastEmail.uniqueId != -2L)
            {
              this.app.handleEvent(1093638, 1, this.lastEmail.type, 0, null, null, null);
              this.app.handleEvent(1093638, 52, 0, 0, null, this.lastEmail, null);
              this.countsByType[this.lastEmail.type] = 0;
            }
            break;
          }
        }
        else if (this.activeTypes[this.alertList.selectedIndex] == 3)
        {
          // Messages from several chats open the chat view without a specific contact.
          if (this.sameSource)
            this.app.handleEvent(1093638, 2, 14, 0, this.senderLabel, null, null);
          else
            this.app.handleEvent(1093638, 2, 14, 0, null, null, null);
          this.countsByType[this.activeTypes[this.alertList.selectedIndex]] = 0;
          this.lastSender = null;
        }
        else
        {
          // For mail rows the type index is forwarded to the app as event 1.
          this.app.handleEvent(1093638, 1, this.activeTypes[this.alertList.selectedIndex], 0, null, null, null);
          this.countsByType[this.activeTypes[this.alertList.selectedIndex]] = 0;
        }
        break;
      }
      break;
    case 1093638:
      switch (paramInt2)
      {
      case 16385:
        if ((paramObject2 instanceof Task))
        {
          Task localTask = (Task)paramObject2;
          // only mail types that fit into the per-type counters are counted
          if ((localTask.type != -1) && (localTask.type <= 2))
          {
            // The Task is kept for the single-alert Open path, then the counters and the active
            // type list are updated.
            this.lastEmail = localTask;
            this.countsByType[localTask.type] += 1;
            this.alertCount += 1;
            this.activeCount = getSize();
            if (this.activeCount == 1)
            {
              // For example, text "Ann" and extra "Hi" give "Email from Ann: Hi".
              this.headline = ("Email from " + localTask.text + ": " + localTask.extra);
              this.trayPopup = TextWrapper.wrapText(null, this.headline, this.bounds.width - 5, 3, null, this.trayPopup);
            }
            else
            {
              this.alertList.handleEvent(301, this.bounds.width, this.activeCount * (Fonts.fontHeight + 2) + 1, 0, null, null, null);
              this.alertList.bounds.y = (this.owner.contentSize.height - this.alertList.bounds.height - 1);
            }
            // The tray object registered under that key gets event 1 with trayIcon to show the
            // icon.
            TabBar localTray = (TabBar)Resources2.getObject("ringemail.tray");
            localTray.handleEvent(1093638, 1, 0, 0, this.trayIcon, null, null);
            Preferences localPreferences = this.app.engine.getProfile();
            SettingsStore localSettingsStore = (SettingsStore)paramObject1;
            // A nonzero paramInt3 suppresses sound. Tone name and volume come from profile keys
            // 301 to 303 and 401 to 403 by type, so type 0 reads 301 and 401; the last argument
            // forces sound when setting 5123153 is 1.
            if (paramInt3 == 0)
              playTone(localPreferences.getString(300 + (localTask.type + 1)), localPreferences.getInt(400 + (localTask.type + 1), 0), true, localSettingsStore.getInt(5123153, 0) == 1);
          }
        }
        else if ((paramObject1 instanceof ChatTab))
        {
          // sameSource stays true only if this message comes from the same ChatTab as the previous
          // one.
          this.sameSource = true;
          if ((this.lastSender != null) && (paramObject1 != this.lastSender))
            this.sameSource = false;
          this.lastSender = ((ChatTab)paramObject1);
          AccountInfo localAccountInfo = (AccountInfo)paramObject2;
          this.senderLabel = this.lastSender.contact;
          this.countsByType[3] += 1;
          this.alertCount += 1;
          this.noColon = (localAccountInfo.retries == 3);
          this.activeCount = getSize();
          if (this.activeCount == 1)
          {
            String str = localAccountInfo.user;
            // The ticker text is a fixed prefix, the account user and a newline, laid out 12
            // pixels narrower than the content area.
            this.tickerText = ("\u00a9ab\u00ae\u00a9ha\u00ae \u00a9aa\u00ae" + str + "\n").toCharArray();
            this.ticker.setText(this.tickerText, this.tickerText.length);
            this.ticker.layout(this.owner.contentSize.width - 12);
          }
          else
          {
            // In list mode the ticker text is dropped and the list is resized instead.
            this.tickerText = null;
            this.alertList.handleEvent(301, this.bounds.width, this.activeCount * (Fonts.fontHeight + 2) + 1, 0, null, null, null);
            this.alertList.bounds.y = (this.owner.contentSize.height - this.alertList.bounds.height - 1);
          }
        }
        break;
      case 16386:
        // 16386 zeroes every counter and tells the tray to remove the icon.
        this.alertCount = 0;
        this.activeCount = 0;
        this.countsByType[0] = 0;
        this.countsByType[1] = 0;
        this.countsByType[2] = 0;
        this.countsByType[3] = 0;
        TabBar localTray2 = (TabBar)Resources2.getObject("ringemail.tray");
        localTray2.handleEvent(1093638, 2, 0, 0, null, null, null);
        break;
      case 16387:
        // 16387 zeroes one type; only if every counter is then zero are the totals reset and the
        // tray icon removed.
        if (paramInt3 <= 4)
        {
          this.countsByType[paramInt3] = 0;
          int i5 = 1;
          for (int i7 = 0; i7 < this.countsByType.length; i7++)
          {
            if (this.countsByType[i7] != 0)
            {
              i5 = 0;
              break;
            }
          }
          if (i5 != 0)
          {
            this.alertCount = 0;
            this.activeCount = 0;
            TabBar localTray3 = (TabBar)Resources2.getObject("ringemail.tray");
            localTray3.handleEvent(1093638, 2, 0, 0, null, null, null);
          }
        }
        break;
      case 16388:
        // 16388 stores the timer id the owner returns for this screen.
        this.timerId = this.owner.handleEvent(201, 0, 0, 0, this, null, null);
      }
      break;
    default:
      return super.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
    }
    return 0;
  }

  /**
   * paramString is a file under /tone/, and paramInt is scaled by 25 for the volume, so 4 becomes
   * 100. paramBoolean2 forces vibration and the tone past the profile mode and quiet hours.
   */
  public final void playTone(String paramString, int paramInt, boolean paramBoolean1, boolean paramBoolean2)
  {
    Preferences localPreferences = this.app.engine.getProfile();
    AppMidlet2 localAppMidlet2 = AppMidlet2.getInstance();
    // Profile key 1 set to 2 disables everything unless forced.
    if ((paramBoolean2) || (localPreferences.getInt(1, 0) != 2))
    {
      int i = 0;
      Displayable localDisplayable = Display.getDisplay(localAppMidlet2).getCurrent();
      // If the current displayable is not shown and key 1 is 0, it is set current again and the
      // MIDlet is asked to resume.
      if ((localDisplayable != null) && (!localDisplayable.isShown()))
        i = 1;
      if ((i != 0) && (localPreferences.getInt(1, 0) == 0))
      {
        if (localDisplayable != null)
          Display.getDisplay(localAppMidlet2).setCurrent(localDisplayable);
        localAppMidlet2.resumeRequest();
      }
      this.app.handleEvent(1093638, 47, 0, 0, null, null, null);
      // Profile key 2 set to 3 means no vibration and no tone unless forced.
      if ((paramBoolean2) || (localPreferences.getInt(2, 3) != 3))
      {
        // stay silent inside the quiet hours configured for today
        if ((!paramBoolean2) && (localPreferences.getBoolean(500, true)))
        {
          Calendar localCalendar = AppUtils2.getCurrentTime();
          // The day flag comes from keys 501 to 507 by DAY_OF_WEEK, so Sunday (1) reads 501; the
          // hour is HOUR_OF_DAY.
          if (localPreferences.getBoolean(localCalendar.get(7) - 1 + 501, false))
          {
            int j = localCalendar.get(11);
            int k = localPreferences.getInt(510, 0);
            int m = localPreferences.getInt(511, 0);
            // Equal start and end disable quiet hours. Start 9 and end 17 silence hours 10 to 16;
            // start 22 and end 6 wrap midnight and silence 23 and 0 to 5.
            if (k != m)
              if (k < m)
              {
                if ((k < j) && (j < m))
                  return;
              }
              else if ((k < j) || (j < m))
                return;
          }
        }
        if (!paramBoolean2)
        {
          // Mode 0 vibrates and plays the tone, 1 plays only the tone, 2 only vibrates, and any
          // other value does neither.
          switch (localPreferences.getInt(2, 3))
          {
          case 0:
            localAppMidlet2.vibrate();
            break;
          case 1:
            break;
          case 2:
            localAppMidlet2.vibrate();
            return;
          default:
            return;
          }
        }
        else
        {
          localAppMidlet2.vibrate();
        }
        localAppMidlet2.playSound("/tone/".concat(paramString), "audio/midi", paramInt * 25);
      }
    }
  }

  /**
   * Compacts nonzero counters into activeTypes; counts {2,0,1,0} give {0,2,…} and a return of 2.
   * Entries past the returned count are left stale.
   */
  private int getSize()
  {
    int i = 0;
    for (int j = 0; j < 4; j++)
      if (this.countsByType[j] > 0)
      {
        this.activeTypes[i] = j;
        i++;
      }
    return i;
  }

  /**
   * Any command puts the application's current screen back on the display.
   */
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    AppMidlet2 localAppMidlet2 = AppMidlet2.getInstance();
    Display.getDisplay(localAppMidlet2).setCurrent(localAppMidlet2.getCurrentScreen());
  }

  public static void notifyResumed()
  {
    AppMidlet2 localAppMidlet2 = AppMidlet2.getInstance();
    Display.getDisplay(localAppMidlet2).setCurrent(localAppMidlet2.getCurrentScreen());
  }

  public final boolean hasImages()
  {
    return false;
  }

  /**
   * Only kind 2 has a size: the sender name width, plus a colon's width unless noColon, by the
   * font height; other kinds measure 0 by 0.
   */
  public final Size measureImage(Size paramSize, int paramInt1, int paramInt2, Font paramFont)
  {
    if (paramInt2 == 2)
    {
      int i = paramFont.stringWidth(this.senderLabel.getName());
      paramSize.width = (i + (this.noColon ? 0 : paramFont.stringWidth(":")));
      paramSize.height = paramFont.getHeight();
    }
    else
    {
      paramSize.width = 0;
      paramSize.height = 0;
    }
    return paramSize;
  }

  /**
   * Anchor 68 is BASELINE plus LEFT.
   */
  public final void drawImage(Painter paramPainter, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (paramInt4 == 2)
      paramPainter.drawString(this.senderLabel.getName() + (this.noColon ? "" : ":"), paramInt2, paramInt3, 68);
  }
}
