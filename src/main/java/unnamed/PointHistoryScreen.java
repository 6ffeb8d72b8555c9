/*
 * Lists point transactions loaded from the ItemStore registered as "service.ctq", painting each as
 * a two-line row and opening a details dialog for the selected one. The constructor registers the
 * screen as the store's observer, and the Back command clears it. Records are reloaded on event
 * 1093638 with code 1001. Each record is a Preferences keyed by small integers: 11 holds a type
 * letter, 13 a party id, 14 an optional alias, 15 the points and 18 a timestamp in milliseconds.
 * Rows index straight into records, so the list count is set to records.size() whenever records is
 * replaced.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PointHistoryScreen extends LayeredScreen
{
  private MailListCanvas list;
  private Vector records;
  private Image pointIcon;

  public PointHistoryScreen(MainCanvas paramMainCanvas, AppMidlet paramAppMidlet)
  {
    super(paramMainCanvas);
    this.midlet = paramAppMidlet;

    SkinImages.loadImages();

    this.pointIcon = AppUtils2.createImage("/qf.inc.png");
    ItemStore localItemStore = (ItemStore)Resources2.getObject("service.ctq");
    this.records = localItemStore.loadItems();
    localItemStore.observer = this;
    // TransferScreen and VoucherScreen set monotonic after a successful operation, so the store is
    // flushed here right after loading.
    if (localItemStore.monotonic) {
      localItemStore.flush();
    }
    this.list = new MailListCanvas(paramMainCanvas);
    this.list.eventSink = this;
    this.list.model.count = this.records.size();
    // Each row holds two text lines plus 6 px of padding. With a 12 px font that is 30 px, which
    // fits the strings drawn at y+4 and y+6+fontHeight.
    this.list.itemMetrics.lastUnitSize = (this.list.itemMetrics.unitSize = 2 * Fonts.fontHeight + 6);
    ((Screen)this.list).bounds.y = (20 + Fonts.fontHeight + 8);
    this.data = MenuState.create(this, 6, "", 0, "View Details", 2, "Back", 1, null, 1);

    this.data.commandMode = 3;
    this.background = this.list;
  }

  public final int handleEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Object paramObject1, Object paramObject2, Object paramObject3)
  {
    switch (paramInt1)
    {
      // Painting draws the tray, then the titled frame from the list's top offset down to the
      // bottom of the owner's content area, and leaves the rest to the superclass.
      case 108:
      {
        Painter localPainter;
        (localPainter = (Painter)paramObject1).setColor(0);
        localPainter.setFont(Fonts.smallFont);
        ThemeImages.drawTray((Painter)paramObject1, this.bounds.width);
        localPainter.drawTitledBox("Point History", new ClipRect(0, 20 + Fonts.fontHeight + 8, this.bounds.width, super.owner.contentSize.height - (20 + Fonts.fontHeight + 8)), true);

        localPainter.setFont(Fonts.smallFont);
        super.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
        return 0;
      }
      case 1093635:
        // With no records only command 1, which the menu binds to Back, is handled, since details
        // would index into an empty vector.
        if ((this.records.size() == 0) && (paramInt2 != 1))
          return 0;
        switch (paramInt2)
        {
          case 1:
          {
            ItemStore localItemStore;
            (localItemStore = (ItemStore)Resources2.getObject("service.ctq")).observer = null;
            this.midlet.handleEvent(1093638, 2, 20, 0, null, null, null);
            break;
          }
          case 2:
          {
            String prefix = "";
            Preferences localPreferences;
            String alias;
            String party;
            // The party reads as alias(id) when an alias is present, otherwise as the bare id. For
            // example, alias shop with id 123 gives shop(123).
            if (AppUtils2.isNotEmpty(alias = (localPreferences = (Preferences)this.records.elementAt(this.list.model.selected)).getStringOr(14, ""))) {
              party = alias + "(" + localPreferences.getStringOr(13, "") + ")";
            }
            else {
              party = localPreferences.getStringOr(13, "");
            }
            String type = localPreferences.getStringOr(11, "");
            String str;
            // Type T reads as a top-up with the party labelled PIN, and O as a transfer out. Any
            // other value, including an empty one, reads as a transfer in.
            if ("T".equals(type)) {
              str = prefix + Resources2.format("Top Up\nPIN:{0}\n", party);
            }
            else if ("O".equals(type)) {
              str = prefix + Resources2.format("Transfer Out\nTo:{0}\n", party);
            }
            else {
              str = prefix + Resources2.format("Transfer In\nFrom:{0}\n", party);
            }
            long l;
            String str1 = AppUtils2.formatDateMillis(l = localPreferences.getLong(18, 0L));
            String str2 = AppUtils2.formatTime24(l);
            str = str + Resources2.format("Point: {0}\nDate: {1} {2}", localPreferences.getString(15), str1, str2);

            pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, str));
            break;
          }
        }
        break;
      case 1049607:
        // Event 1049607 takes the same path as command 2 and opens details for the selected row.
        handleEvent(1093635, 2, 0, 0, null, null, null);
        break;
      case 1049606:
      {
        Painter localPainter1 = (Painter)paramObject1;
        ClipRect localClipRect = (ClipRect)paramObject2;
        // paramInt2 is the row being painted, and paramInt3 is compared with it. The matching row
        // gets the highlighted item frame, other rows a plain fill, and every row a light border.
        if (paramInt2 != paramInt3)
        {
          localPainter1.setColor(16777215);
          localPainter1.fillRect(localClipRect.x, localClipRect.y, localClipRect.width, localClipRect.height);
        }
        else
        {
          DialogFactory.paintItemFrame(paramObject1, paramObject2, 13430527);
        }
        localPainter1.setColor(14540253);
        localPainter1.drawRect(localClipRect.x, localClipRect.y, localClipRect.width, localClipRect.height);

        localPainter1.setColor(0);
        Preferences record;
        long l = (record = (Preferences)this.records.elementAt(paramInt2)).getLong(18, 0L);
        String str2 = AppUtils2.formatDateMillis(l);
        String str4 = AppUtils2.formatTime24(l);
        // Anchor 24 is TOP|RIGHT in LCDUI, so the date and time sit right-aligned 2 px from the
        // row's right edge, one per text line.
        localPainter1.drawString(str2, localClipRect.x + localClipRect.width - 2, localClipRect.y + 4, 24);
        localPainter1.drawString(str4, localClipRect.x + localClipRect.width - 2, localClipRect.y + 6 + Fonts.fontHeight, 24);

        localPainter1.setColor(8947848);
        String alias;
        String str1;
        if (AppUtils2.isNotEmpty(alias = record.getStringOr(14, ""))) {
          str1 = alias;
        }
        else {
          str1 = record.getStringOr(13, "");
        }
        // The name is drawn in grey at x+18 and again in black at x+17, which gives a one-pixel
        // shadow. Its width leaves room for the date string plus 5 px.
        localPainter1.drawFittedText(str1, localClipRect.x + 18, localClipRect.y + 4, localClipRect.width - 20 - Fonts.smallFont.stringWidth(str2) - 5);

        localPainter1.setColor(0);

        localPainter1.drawFittedText(str1, localClipRect.x + 17, localClipRect.y + 4, localClipRect.width - 20 - Fonts.smallFont.stringWidth(str2) - 5);

        localPainter1.setColor(0);

        // icon column in the status strip: top-up has its own image
        String type = record.getStringOr(11, "");
        int iconIndex;
        if ("T".equals(type)) {
          iconIndex = 0;
        }
        else if ("O".equals(type)) {
          iconIndex = 2;
        }
        else {
          iconIndex = 3;
        }
        // The points line reserves room for the time string, which shares its text line.
        localPainter1.drawFittedText(Resources2.format("{0} points", String.valueOf(record.getInt(15, 0))), localClipRect.x + 17, localClipRect.y + 6 + Fonts.fontHeight, localClipRect.width - 20 - Fonts.smallFont.stringWidth(str4) - 5);

        // Top-ups use the dedicated point icon. Other types take a 10x10 cell from status2Image
        // starting at iconIndex*10; for example, index 2 starts at x 20.
        if (iconIndex == 0) {
          localPainter1.drawImage(this.pointIcon, localClipRect.x + 2, localClipRect.y + 6, 20);
          break;
        }
        localPainter1.drawRegion(SkinImages.status2Image, iconIndex * 10, 0, 10, 10, 0, localClipRect.x + 4, localClipRect.y + 6, 20);
        break;
      }
      case 1093638:
        switch (paramInt2)
        {
          case 1001:
            // A 1001 notification reloads the records, so transactions stored after the screen
            // opened appear.
            this.records = ((ItemStore)Resources2.getObject("service.ctq")).loadItems();
            this.list.model.count = this.records.size();
        }
        return 0;
      default:
        return super.handleEvent(paramInt1, paramInt2, paramInt3, paramInt4, paramObject1, paramObject2, paramObject3);
    }

    return 0;
  }

  private AppMidlet midlet;
}
