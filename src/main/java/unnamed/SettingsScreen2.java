/*
 * Shows an editable list of connection and logging settings backed by the profile and reacts when
 * a value changes. FormCanvas edits the values, and event 1093638 with sub-code 9991 arrives
 * carrying the changed key in paramInt4. Key 700 registers or drops the SMS push connection, and
 * any server or port key clears keys 602 and 612. Back sends events 40 and 2 to the app.
 */
package unnamed;

import javax.microedition.io.PushRegistry;
import javax.microedition.midlet.MIDlet;

public final class SettingsScreen2 extends LayeredScreen
{
  private FormCanvas settingsList;
  private AppMidlet app;

  public SettingsScreen2(MainCanvas paramCanvas, AppMidlet paramAppMidlet)
  {
    super(paramCanvas);
    this.app = paramAppMidlet;
    // Each item carries the profile key its value uses, and 9991 below checks the same keys; for
    // example, the port items (610, 611) accept 1 to 65535.
    TextItem[] arrayOfTextItem = new TextItem[8];
    arrayOfTextItem[0] = new TextItem("SMS Wakeup", new String[] { LanguagePack.noText, LanguagePack.yesText }, 700, 1);
    arrayOfTextItem[1] = new TextItem("Enable log", new String[] { LanguagePack.noText, LanguagePack.yesText }, 631, 1);
    arrayOfTextItem[2] = new TextItem("Max. log line", 632, 0, 2, 255, 1, 10, 200);
    arrayOfTextItem[3] = new TextItem("Secure connection", new String[] { LanguagePack.noText, LanguagePack.yesText }, 620, 1);
    arrayOfTextItem[4] = new TextItem("Primary Server", 600, 0, 0, 255);
    arrayOfTextItem[5] = new TextItem("Primary port", 610, 0, 2, 5, 1, 1, 65535);
    arrayOfTextItem[6] = new TextItem("Secondary Server", 601, 0, 0, 255);
    arrayOfTextItem[7] = new TextItem("Secondary port", 611, 0, 2, 5, 1, 1, 65535);
    this.data = new MenuState(this, 3, "Edit", 1, "Back", 2, null, 1);
    this.data.commandMode = 0;
    this.settingsList = new FormCanvas(paramCanvas, this, paramAppMidlet.engine.getProfile(), arrayOfTextItem);
    // Rows 0 and 3, SMS wakeup and secure connection, are built but hidden.
    this.settingsList.cells[0].visible = false;
    this.settingsList.cells[3].visible = false;
    this.background = this.settingsList;
  }

  public final int handleEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Object paramObject1, Object paramObject2, Object paramObject3)
  {
    switch (paramInt1)
    {
    case 108:
      Painter localPainter = (Painter)paramObject1;
      ThemeImages.drawTray(localPainter, this.bounds.width);
      this.settingsList.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
      break;
    case 301:
      this.bounds.width = paramInt2;
      this.bounds.height = paramInt3;
      // The list starts 20 pixels down, below the tray drawn in the paint case, and fills the rest
      // of the content height.
      this.settingsList.bounds.y = 20;
      this.settingsList.handleEvent(301, this.bounds.width, this.owner.contentSize.height - this.settingsList.bounds.y, 0, null, null, null);
      break;
    case 1093635:
      switch (paramInt2)
      {
      case 1:
        // Edit starts editing the selected row.
        this.settingsList.handleEvent(1049861, 0, 0, 0, null, null, null);
        break;
      case 2:
        // Back sends event 40 and then event 2 to the app.
        this.app.handleEvent(1093638, 40, 0, 0, null, null, null);
        this.app.handleEvent(1093638, 2, 0, 0, null, null, null);
      }
      break;
    case 1093638:
      switch (paramInt2)
      {
      case 9991:
        if (paramInt4 == 700)
        {
          // register or drop the SMS push connection that wakes the application
          boolean bool = this.app.engine.getProfile().getBoolean(700, false);
          String str = "50000";
          if (AppUtils2.isNotEmpty(((MIDlet)AppMidlet2.getInstance()).getAppProperty("Server2")))
            str = ((MIDlet)AppMidlet2.getInstance()).getAppProperty("Server2");
          str = "sms://:" + str;
          if (bool)
            try
            {
              // Registers the class runner.Runner for the connection with filter "*", so any
              // sender matches; failures are ignored.
              PushRegistry.registerConnection(str, "runner.Runner", "*");
            }
            catch (Exception localException)
            {
            }
          else
            PushRegistry.unregisterConnection(str);
        }
        if ((paramInt4 == 600) || (paramInt4 == 601) || (paramInt4 == 610) || (paramInt4 == 611))
        {
          // Changing any server or port key clears key 602 to an empty string and key 612 to 0.
          this.app.engine.getProfile().putString(602, "");
          this.app.engine.getProfile().putInt(612, 0);
        }
        break;
      default:
        break;
      }
      break;
    default:
      return super.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
    }
    return 0;
  }
}
