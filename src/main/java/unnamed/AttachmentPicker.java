/*
 * Shows a list for picking mail attachments: row 0 opens a file-browsing form, and each later row
 * draws one stored attachment with an icon, and for files also a size and name. The constructor
 * wires the list, the add form, two menus and the owning navigator, and sets the list as the
 * background layer. The add form is pushed as an overlay; its results come back through event
 * 0x10B006, which closes it, remembers the browsed location, checks the file's size and appends
 * the file. Moving the selection swaps between a menu without Delete for row 0 and one with Delete
 * for attachment rows.
 */
package unnamed;

import java.io.IOException;

public final class AttachmentPicker extends LayeredScreen {

  /**
   * List shown as the background; its row 0 is the add entry and row n shows attachments element
   * n-1.
   */
  private ScrollList view;
  /**
   * Elements are FilePath or AttachmentEntry objects; event 0x10B006 with x 2001 replaces the
   * whole store.
   */
  private ListStore attachments;

  /**
   * Browsing form pushed as an overlay by command 3; its result returns through event 0x10B006.
   */
  private ScreenSwitcher addForm;

  private MenuItem attachMenu;
  private MenuItem addMenu;

  /**
   * Copy of the last browsed location so the add form reopens there; while null the form is
   * re-initialised instead.
   */
  private FilePath pendingAttachment;

  /**
   * Receives event 0x10B006 with x 2003 on commands 1 and 2.
   */
  private Navigator owner9;

  public AttachmentPicker(MainCanvas owner, Navigator owner9) {
    super(owner);
    this.owner9 = owner9;
    attachments = new ListStore();
    view = new ScrollList(owner);
    // Hands this picker to the list as the event's item; the row-count, row-height and row-drawing
    // cases below answer for the list's contents.
    view.handleEvent(0x100401, 0, 0, 0, this, null, null);
    addForm = new ScreenSwitcher(owner, this, "Add attachment", 66, 2, 3);
    addForm.init();
    addMenu = new MenuItem("Select", new MenuItem[] {
      new MenuItem("OK", 1), new MenuItem("Add", 3)
    }, (byte) 0);
    attachMenu = new MenuItem("Select", new MenuItem[] {
      new MenuItem("OK", 1), new MenuItem("Add", 3), new MenuItem("Delete", 4)
    }, (byte) 0);
    // Starts with addMenu, since row 0 is selected; the key and pointer handler swaps to attachMenu
    // whenever a later row is selected.
    view.data = new MenuState(this, 3, "OK", 3, "Back", 2, addMenu, 1);
    background = view;
  }

  public int handleEvent(int type, int x, int y, int modifiers, 
    Object item, Object extra, Object extra2) {
    switch(type) {
      // Paints in layers: white fill and tray first, then the legend bar and title box (only while
      // the list is the background), then the background and finally any overlay on top.
      case 108:
        Painter g = (Painter) item;
        g.setColor(0xffffff);
        g.fillArea(bounds);
        ThemeImages.drawTray(g, bounds.width);
        if (background == view) {
          // The legend bar starts one pixel below the list, inside the space the resize case
          // leaves free.
          int y3 = view.bounds.y+view.bounds.height+1;
          g.setColor(0xdddddd);
          g.fillRect(0, y3, view.bounds.width, Fonts.fontHeight + 4);
          g.setColor(0);
          g.drawClippedText("* original attachment", 4, y3 + 2, view.bounds.width-8, 1, 0, 0xcccccc);
          g.drawTitledBox("Select Attachments", view.bounds, false);
        }
        if (background != null) {
          background.handleEvent(type, x, y, modifiers, item, extra, extra2);
        }
        if (overlay != null) {
          overlay.handleEvent(type, x, y, modifiers, item, extra, extra2);
        }
        return 0;

      // With fontHeight 12 the list starts at y 40 and gets height contentHeight - 57, so the
      // legend bar at y3 = contentHeight - 16 with height 16 ends exactly at the content bottom.
      case 301:
        bounds.width = x;
        bounds.height = y;
        view.bounds.y = Fonts.fontHeight+20+8;
        view.handleEvent(301, bounds.width,
          owner.contentSize.height-view.bounds.y-Fonts.fontHeight-4-1, 0, null, null, null);
        addForm.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
        return 0;

      case 0x100201:
      case 0x100202:
      case 0x100203:
      case 0x100301:
      case 0x100302:
      case 0x100303:
      case 0x100304:
        // The menu is only updated when the base class reports 0 for the key or pointer event and
        // the list is the background.
        if (super.handleEvent(type, x, y, modifiers, item, extra, extra2) == 0 &&
          background == view) {
          if (view.selectedIndex > 0) {
            view.data.setItems(attachMenu);
          } else {
            view.data.setItems(addMenu);
          }
        }
        return 0;

      // row 0 is the "add file" entry, the rest are attachments
      case 0x100403:
        // For example, two stored attachments give three rows.
        return attachments.size()+1;

      case 0x100404:
        return Fonts.fontHeight + 4;

      // selected row background
      case 0x100405:
        DialogFactory.paintItemFrame(item, extra, 0xcceeff);
        return 0;

      // draws one row: icon by file extension, size and name
      case 0x100406:
        Painter g2 = (Painter) item;
        ClipRect clip = (ClipRect) extra;
        g2.setColor(0);
        g2.setFont(Fonts.smallFont);
        // x is the row index being drawn.
        if (x == 0) {
          g2.drawText("Click here to add file", clip.x + 3,
            clip.y + (clip.height - Fonts.fontHeight) / 2);
        } else {
          Object el = attachments.elementAt(x - 1);
          if (el instanceof FilePath) {
            FilePath filePath = (FilePath) el;
            // The extension match ignores case and includes the dot.
            int extIdx = filePath.path.lastIndexOf(".");
            // With no dot the generic icon is used; "notes.TXT" becomes ".txt" and gets the
            // document icon.
            if (extIdx != -1) {
              String extension = filePath.path.substring(extIdx).toLowerCase();
              if (".jpg".equals(extension) || ".png".equals(extension) ||
                ".jpeg".equals(extension) || ".pjpeg".equals(extension) || ".gif".equals(extension)) {
                g2.drawRegion(ThemeImages.mailIcon, 32, 0, 16, 16, 0, clip.x + 2, clip.y + clip.height / 2 - 8, 20);
              } else if (".txt".equals(extension) || ".pdf".equals(extension) ||
                ".htm".equals(extension) || ".html".equals(extension)) {
                g2.drawRegion(ThemeImages.mailIcon, 112, 0, 16, 16, 0, clip.x + 2, clip.y + clip.height / 2 - 8, 20);
              } else {
                g2.drawRegion(ThemeImages.mailIcon, 128, 0, 16, 16, 0, clip.x + 2, clip.y + clip.height / 2 - 8, 20);
              }
            } else {
              g2.drawRegion(ThemeImages.mailIcon, 128, 0, 16, 16, 0, clip.x + 2, clip.y + clip.height / 2 - 8, 20);
            }
            String a2;
            try {
              FilePath e = filePath;
              // The size is cached in lastModified; -1 means not fetched yet, and a dirty entry is
              // not queried, so its -1 is formatted as is.
              if (filePath.lastModified == -1L && !e.dirty) {
                e.lastModified = e.fileSystem.getSize(e);
              }
              a2 = AppUtils2.formatSize(e.lastModified);
            } catch (IOException e) {
              // A failed size query shows "N/A" for this row only; the cached value stays
              // unchanged, so the query repeats on the next paint.
              a2 = "N/A";
            }
            // The size text is placed at the row's right edge.
            g2.drawTextWithFlags(a2, clip.x + clip.width,
              clip.y + (clip.height - Fonts.fontHeight) / 2, clip.width - clip.x, 0, 0L, 24);
            // The name starts after the 22-pixel icon column and its width leaves room for the
            // size text.
            g2.drawShadowedText(filePath.getFile(),
              clip.x + 22, clip.y + (clip.height - Fonts.fontHeight) / 2,
              clip.width - clip.x - 22 - Fonts.smallFont.stringWidth(a2), 0);
          } else if (el instanceof AttachmentEntry) {
            AttachmentEntry entry = (AttachmentEntry) el;
            // Entries of type 0 and of any other type use two different icons and show only the
            // name.
            if (entry.type == 0) {
              g2.drawRegion(ThemeImages.mailIcon, 192, 0, 16, 16, 0, clip.x + 2, clip.y + clip.height / 2 - 8, 20);
            } else {
              g2.drawRegion(ThemeImages.mailIcon, 208, 0, 16, 16, 0, clip.x + 2, clip.y + clip.height / 2 - 8, 20);
            }
            g2.drawTextWithFlags(entry.name, clip.x + clip.width,
              clip.y + (clip.height - Fonts.fontHeight) / 2, clip.width - clip.x, 0, 0L, 24);
          }
        }
        return 0;

      case 0x10B003:
        // Commands 1 and 2 both send the same event to owner9.
        switch (x) {
          case 1: {
            owner9.handleEvent(0x10B006, 2003, 0, 0, null, null, null);
            break;
          }
          case 2: {
            owner9.handleEvent(0x10B006, 2003, 0, 0, null, null, null);
            break;
          }
          case 3: {
            // The form opens when row 0 is selected or y is not 1; with an attachment row selected
            // and y equal to 1 nothing happens.
            if (view.selectedIndex == 0 || y != 1) {
              ScreenSwitcher form = addForm;
              FilePath attachment = pendingAttachment;
              // With no stored location the form starts fresh; otherwise it is pointed at the
              // stored file system and path and shows its list view.
              if (attachment == null) {
                form.init();
              } else {
                form.listView.fileSystem = attachment.fileSystem;
                form.listView.navigateTo(attachment);
                form.view = form.listView;
              }
              // The form is resized to the current bounds before it is pushed, so it lays out for
              // this screen size.
              addForm.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
              pushOverlay(addForm);
            }
            break;
          }
          case 4: {
            // List row selectedIndex is attachment selectedIndex-1 because row 0 is the add entry.
            // The selection is then clamped to the rows left, and the menu follows it.
            attachments.removeElementAt(view.selectedIndex - 1);
            view.handleEvent(0x10040B, view.selectedIndex - 1, 0, 0, null, null, null);
            view.data.setItems(view.selectedIndex > 0 ? attachMenu : addMenu);
            break;
          }
        }
        return 0;

      case 0x10B006:
        switch (x) {
          case 2: {
            // Sends 8193 with the form through this handler, which passes it to the base class,
            // before the file is handled.
            handleEvent(8193, 0, 0, 0, addForm, null, null);
            FilePath selectedFile = (FilePath) item;
            FilePath browsedPath = (FilePath) extra2;
            // Copies the browsed location rather than keeping the caller's object.
            pendingAttachment = new FilePath(browsedPath);
            try {
              // Stores the size in lastModified so the row painter does not query it again; a
              // failed query records 0.
              selectedFile.lastModified = selectedFile.fileSystem.getSize(selectedFile);
            } catch (IOException e) {
              selectedFile.lastModified = 0L;
            }
            Resources2.getObject("client3.oem");
            // A result of 0 rejects the file and shows a dialog instead of adding it. The menu
            // then matches the selected row either way.
            if (MailActions.checkVersion(selectedFile.lastModified) == 0) {
              pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0,
                this, null, "Attachment is not allowed as it has exceeded size limit"));
            } else {
              attachments.addElement(selectedFile);
            }
            view.data.setItems(view.selectedIndex > 0 ? attachMenu : addMenu);
            // Ensures the list is the background again after the form is gone.
            background = view;
            break;
          }
          case 3: {
            // A cancelled or closed browse only remembers the location, when one is given, and
            // adds nothing.
            handleEvent(8193, 0, 0, 0, addForm, null, null);
            Object attachment = item;
            if (attachment != null) {
              pendingAttachment = new FilePath((FilePath) attachment);
            }
            break;
          }
          case 2001: {
            // The list gets event 0x100409 before the store is swapped, then rows read from the
            // new store.
            view.handleEvent(0x100409, 0, 0, 0, null, null, null);
            attachments = (ListStore) item;
            break;
          }
        }
        return 0;
    }
    // Any other event goes to the base class.
    return super.handleEvent(type, x, y, modifiers, item, extra, extra2);
  }
}
