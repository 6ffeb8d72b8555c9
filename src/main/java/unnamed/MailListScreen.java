/*
 * Shows one mail folder at a time as a scrolling list of Task rows, paints a header with the
 * folder's counts, and turns menu commands into read, delete, move, search, compose and open
 * requests. Every input arrives through handleEvent as an integer event code plus w, h, param and
 * three object arguments. Requests that leave this screen go to the AppMidlet controller, and
 * storage changes go through controller.engine.connection. loadFolder fills items and todayDate
 * and picks the option menu, and the paint, row-draw and command cases all read that state. Each
 * list index is mirrored into the vector (row 0 is the last element), and the menu arrays are
 * indexed by folder id.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Holds the list view, the current item vector and the current folder or search, and keeps the
 * soft-key menu in step with whether the shown folder has items.
 */
public final class MailListScreen extends LayeredScreen {
  /**
   * Receives every request that leaves this screen: opening, composing and calling items, and
   * going back.
   */
  private AppMidlet controller;
  /**
   * Task objects for the current folder or search result, replaced on each loadFolder call. A list
   * row r maps to element size - r - 1, so with 5 items row 0 is element 4 and row 4 is element 0.
   */
  public Vector items;
  /**
   * Scrolling list that is also this screen's background; its selectedIndex is the row every item
   * command acts on.
   */
  ScrollList listView;
  
  /**
   * Colours for the time text and for read entries, indexed by the row-draw h argument, so h must
   * be 0 or 1.
   */
  private static int normalColors[];
  /**
   * Indexed by the row-draw h argument like normalColors; used for the subject line and for
   * entries whose mode is 0.
   */
  private static int highlightColors[] = {0, 0};
  // option menus per folder, used while the list has items / is empty
  private MenuItem menus[];
  /**
   * Menu roots used when the current folder has no items, indexed by folder id like menus.
   */
  private MenuItem emptyMenus[];
  /**
   * Position in folderIds of the folder being shown; folder-changing cases wrap it so it stays a
   * valid index.
   */
  int folderIndex;
  /**
   * Today's date as two-digit day/month/year joined by slashes, rebuilt on each loadFolder and
   * compared with each task's timeText when drawing.
   */
  private String todayDate;
  /**
   * True while items holds a search result instead of a folder; set by loadFolder from a non-zero
   * search type and cleared by the Back command.
   */
  private boolean searchMode;
  /**
   * Folder id passed to the last loadFolder call, used by the delete-all and move-all commands.
   */
  private int folderType;
  /**
   * Search type from the last loadFolder; 0 means a plain folder. When non-zero, single-item
   * commands also drop the row from items themselves.
   */
  private int searchType;
  /**
   * Horizontal offset added to the text start, leaving room for the item icons.
   */
  private int itemPadding;
  /**
   * Row height in pixels: twice the larger of the font height and 16, plus 2 before doubling. With
   * a 14-pixel font it is (16 + 2) << 1 = 36.
   */
  private int rowHeight;
  /**
   * Folder ids in navigation order, shared across instances because it is static. Slot 0 is
   * overwritten by folder picks and reset to 0 by Back.
   */
  public static int folderIds[];

  static {
    // Built in the static initializer so the grey values are set before any row is drawn.
    int colors[] = new int[2];
    colors[0] = 0x444444;
    colors[1] = 0x888888;
    normalColors = colors;
  }

  /**
   * Builds the list view and both menu tables, then installs the soft keys. Menu command ids match
   * the case labels of the 1093635 branch in handleEvent.
   */
  public MailListScreen(MainCanvas mc, AppMidlet control) {
    super(mc);
    controller = control;
    // Each new screen replaces the shared static folder order with the default one.
    folderIds = MailActions.defaultFolders();
    items = new Vector();
    listView = new ScrollList(mc);
    // Hands this screen to the list view as the object argument, so the list can ask it for rows.
    listView.handleEvent(1049601, 0, 0, 0, this, null, null);
    itemPadding = 16;
    // The list view is drawn as this layered screen's background, under any overlay.
    background = listView;
    // Both arrays have 8 slots because they are indexed by folder id, so folder ids must lie in
    // 0..7.
    emptyMenus = new MenuItem[8];
    menus = new MenuItem[8];

    // Local aliases are filled slot by slot below; both point at the same arrays as the fields.
    MenuItem mainMenuEmpty[] = emptyMenus;
    MenuItem mainMenuList[] = menus;

    MenuItem searchMenu = new MenuItem(
      "Search",
      new MenuItem[] {
        new MenuItem("By Keyword", 2000, 0, 0),
        new MenuItem("Email Account", 2001),
        new MenuItem("Has Attachment", 2002, 5),
        new MenuItem("Unread Message", 2002, 6)},
      (byte) 0);

    MenuItem moveToMenu = new MenuItem(
      "Folders...",
      new MenuItem[]{
        new MenuItem("Inbox", 3000, 0),
        new MenuItem("Draft", 3000, 3),
        new MenuItem("Sent", 3000, 4),
        new MenuItem("Saved", 3000, 6),
        new MenuItem("Deleted", 3000, 7)
      },
      (byte) 0);

    // The folder menu entries carry the folder id as their third argument, which the 3000 command
    // reads back as h and stores into folderIds[0].
    MenuItem folderNavItems[] = new MenuItem[8];
    folderNavItems[0] = new MenuItem("Home", -1, 0, 10);
    folderNavItems[1] = new MenuItem("First item", 4000, 1, 1);
    MenuItem lastItem = new MenuItem("Last item", 4000, 2, 9);
    // The enabled flag is set on only some entries here and further down, such as the last entry
    // of a group.
    lastItem.enabled = true;
    folderNavItems[2] = lastItem;
    folderNavItems[3] = new MenuItem("Inbox", 3000, 0);
    folderNavItems[4] = new MenuItem("Draft", 3000, 3);
    folderNavItems[5] = new MenuItem("Sent", 3000, 4);
    folderNavItems[6] = new MenuItem("Saved", 3000, 6);
    folderNavItems[7] = new MenuItem("Deleted", 3000, 7);
    MenuItem folderNavMenu = new MenuItem("Folders...", folderNavItems, (byte) 0);

    MenuItem editMenu = new MenuItem(
      "Edit",
      new MenuItem[] {
        new MenuItem("Delete", 6, 0, 8),
        new MenuItem("Delete all", 8)},
      (byte) 0);
    editMenu.enabled = true;

    MenuItem editMarkItems[] = new MenuItem[6];
    editMarkItems[0] = new MenuItem("Spam", 1, 4, 7);
    editMarkItems[1] = new MenuItem("Saved", 1, 5);
    editMarkItems[2] = new MenuItem("Read", 1, 1);
    MenuItem unreadItem = new MenuItem("Unread", 1, 2, 3);
    unreadItem.enabled = true;
    editMarkItems[3] = unreadItem;
    editMarkItems[4] = new MenuItem("Delete", 6, 0, 8);
    editMarkItems[5] = new MenuItem("Delete all", 8);
    MenuItem editMarkMenu = new MenuItem("Edit", editMarkItems, (byte) 0);
    editMarkMenu.enabled = true;

    MenuItem navigationMenu = new MenuItem(
      "Navigate to",
      new MenuItem[] {
        new MenuItem("Home", -1, 0, 10),
        new MenuItem("First item", 4000, 1, 1),
        new MenuItem("Last item", 4000, 2, 9)},
      (byte) 0);

    // This Options tree, with Compose, WAP mail and folder navigation, becomes emptyMenus[0], the
    // menu for an empty folder 0.
    MenuItem mainMenuItems[] = new MenuItem[3];
    mainMenuItems[0] = new MenuItem("Compose", 10, 0, 2);
    MenuItem wapItems[] = new MenuItem[2];
    MenuItem openWap = new MenuItem("Open WAP", 21);
    openWap.enabled = true;
    wapItems[0] = openWap;
    wapItems[1] = new MenuItem("Compose", 23, 4);
    MenuItem wapMenu = new MenuItem("WAP mail...", wapItems, (byte) 0);
    wapMenu.enabled = true;
    mainMenuItems[1] = wapMenu;
    mainMenuItems[2] = folderNavMenu;
    MenuItem mainMenuR = new MenuItem("Options", mainMenuItems, (byte) 0);
    // Slots 0, 3, 4, 6 and 7 of emptyMenus all share this one tree, so a change to it shows in
    // each of those folders.
    mainMenuEmpty[0] = mainMenuR;

    MenuItem openWapEmpty = new MenuItem("Open WAP", 21);
    openWapEmpty.enabled = true;
    mainMenuEmpty[1] = new MenuItem("Options", new MenuItem[] {openWapEmpty}, (byte) 0);
    // Slots 1 and 2 share an Options tree holding only Open WAP.
    mainMenuEmpty[2] = mainMenuEmpty[1];
    mainMenuEmpty[3] = mainMenuEmpty[0];
    mainMenuEmpty[4] = mainMenuEmpty[0];
    // Slot 5 offers only the folder list when that folder is empty.
    mainMenuEmpty[5] = new MenuItem("Options", new MenuItem[]{moveToMenu}, (byte) 0);
    mainMenuEmpty[6] = mainMenuEmpty[0];
    mainMenuEmpty[7] = mainMenuEmpty[0];

    MenuItem sendItems[] = new MenuItem[5];
    MenuItem openWapSend = new MenuItem("Open WAP", 21);
    openWapSend.enabled = true;
    sendItems[0] = openWapSend;
    sendItems[1] = new MenuItem("Compose", 23, 4);
    sendItems[2] = new MenuItem("Reply", 23, 0);
    sendItems[3] = new MenuItem("Reply all", 23, 1);
    sendItems[4] = new MenuItem("Forward", 23, 2);
    // Also added to the Options trees for folders 0 and 7 when they have items, so the Reply and
    // Forward entries there act on the selected row.
    MenuItem sendMenuSendAll = new MenuItem("WAP mail...", sendItems, (byte) 0);

    new MenuItem(
      "Call",
      new MenuItem[] {
        new MenuItem("Quick call", 30, 0, 10),
        new MenuItem("WAP call", 32)},
      (byte) 0);
    new MenuItem(
      "Mark as",
      new MenuItem[] {
        new MenuItem("Spam", 1, 4, 7),
        new MenuItem("Saved", 1, 5),
        new MenuItem("Read", 1, 1),
        new MenuItem("Unread", 1, 2, 3)},
      (byte) 0);

    // Full Options tree for folder 0 with items; it is also reused as slot 6.
    MenuItem subMenuR = new MenuItem(
      "Options",
      new MenuItem[] {
        new MenuItem("Compose", 10, 0, 2),
        new MenuItem("Reply", 11, 1, 4),
        new MenuItem("Reply all", 11, 2, 5),
        new MenuItem("Forward", 11, 3, 6),
        sendMenuSendAll,
        searchMenu,
        editMarkMenu,
        folderNavMenu},
      (byte) 0);
    // Folders with items get their menu from this array by folder id; the Edit entries here use
    // commands 6 and 8, which move to folder 7 after a confirm dialog.
    mainMenuList[0] = subMenuR;

    MenuItem subMenuRtItems[] = new MenuItem[3];
    MenuItem openWapList = new MenuItem("Open WAP", 21);
    openWapList.enabled = true;
    subMenuRtItems[0] = openWapList;
    subMenuRtItems[1] = new MenuItem(
      "Edit",
      new MenuItem[] {
        new MenuItem("Delete", 2, 0, 8),
        new MenuItem("Delete all", 4)},
      (byte) 0);
    subMenuRtItems[2] = navigationMenu;
    MenuItem subMenuRt = new MenuItem("Options", subMenuRtItems, (byte) 0);
    mainMenuList[1] = subMenuRt;
    // Folders 1 and 2 share one tree whose Delete and Delete all use commands 2 and 4, which
    // remove items outright after a confirm dialog.
    mainMenuList[2] = mainMenuList[1];

    MenuItem subMenuSentEmpty = new MenuItem(
      "Options",
      new MenuItem[] {
        new MenuItem("Compose", 10),
        new MenuItem(
          "WAP mail...",
          new MenuItem[] {
            new MenuItem("Compose", 23, 4)},
          (byte) 0),
        editMenu,
        folderNavMenu},
      (byte) 0);
    // Folder 3's tree has no Reply or Search entry and uses the editMenu defined above.
    mainMenuList[3] = subMenuSentEmpty;

    mainMenuList[4] = new MenuItem(
      "Options",
      new MenuItem[] {
        new MenuItem("Compose", 10, 0, 2),
        new MenuItem("Reply", 11, 1, 4),
        new MenuItem("Reply all", 11, 2, 5),
        new MenuItem("Forward", 11, 3, 6),
        searchMenu,
        editMenu,
        folderNavMenu},
      (byte) 0);

    // Folder 5's tree holds Status, a Start/Stop toggle, Move to draft and its own Edit group with
    // commands 103 and 104.
    MenuItem outboxItems[] = new MenuItem[5];
    outboxItems[0] = new MenuItem("Status", 100);
    outboxItems[1] = new MenuItem("Start", 101, 1);
    outboxItems[2] = new MenuItem("Move to draft", 102);
    MenuItem outboxEdit = new MenuItem(
      "Edit",
      new MenuItem[] {
        new MenuItem("Delete", 103, 0, 8),
        new MenuItem("Delete all", 104)},
      (byte) 0);
    outboxEdit.enabled = true;
    outboxItems[3] = outboxEdit;
    outboxItems[4] = folderNavMenu;
    // The Start entry stays at children[1] of this root because command 101 finds it there through
    // menus[5] to toggle its label.
    MenuItem subMenuS_Mta5 = new MenuItem("Options", outboxItems, (byte) 0);
    mainMenuList[5] = subMenuS_Mta5;

    MenuItem mainMenuOutbox = mainMenuList[0];
    // Folder 6 shares folder 0's tree object.
    mainMenuList[6] = mainMenuOutbox;

    MenuItem subMenuS_Mta7Items[] = new MenuItem[8];
    subMenuS_Mta7Items[0] = new MenuItem("Compose", 10, 0, 2);
    subMenuS_Mta7Items[1] = new MenuItem("Reply", 11, 1, 4);
    subMenuS_Mta7Items[2] = new MenuItem("Reply all", 11, 2, 5);
    subMenuS_Mta7Items[3] = new MenuItem("Forward", 11, 3, 6);
    subMenuS_Mta7Items[4] = sendMenuSendAll;
    subMenuS_Mta7Items[5] = searchMenu;
    MenuItem editItems7[] = new MenuItem[6];
    editItems7[0] = new MenuItem("Spam", 1, 4, 7);
    editItems7[1] = new MenuItem("Saved", 1, 5);
    editItems7[2] = new MenuItem("Read", 1, 1);
    MenuItem unreadItem7 = new MenuItem("Unread", 1, 2, 3);
    unreadItem7.enabled = true;
    editItems7[3] = unreadItem7;
    editItems7[4] = new MenuItem("Delete", 2, 0, 8);
    editItems7[5] = new MenuItem("Delete all", 4);
    subMenuS_Mta7Items[6] = new MenuItem("Edit", editItems7, (byte) 0);
    subMenuS_Mta7Items[7] = folderNavMenu;
    MenuItem subMenuS_Mta7 = new MenuItem("Options", subMenuS_Mta7Items, (byte) 0);
    mainMenuList[7] = subMenuS_Mta7;

    // Installs the soft keys: the "Open" key sends command 20 and "Back" sends 90002, both handled
    // in the 1093635 branch below.
    super.data = new MenuState(this, 3, "Open", 20, "Back", 90002, null, 1);
  }

  public final int handleEvent(
    int event, int w, int h, int param, Object arg1, Object arg2, Object arg3)
  {
    Painter painter;
    switch(event) {
      // Paint pass: the header, the folder or search counts, then either the list or an
      // empty-state message, and any overlay last so it sits on top.
      case 108:
        painter = (Painter) arg1;
        ThemeImages.drawHeader(painter, bounds.width, bounds.height, controller.engine);
        painter.setColor(0);
        if(!searchMode) {
          // The label array is indexed by folder id, not by folderIndex.
          String folderName = PresenceConstants.mailboxFolderLabels[folderIds[folderIndex]];
          String bottomText;
          // For folders 3, 4 and 5 the header shows the number of loaded items; the other folders
          // show the two counters kept in settings for that folder.
          if(folderIds[folderIndex] == 3 ||
             folderIds[folderIndex] == 4 ||
             folderIds[folderIndex] == 5)
          {
            bottomText = (new StringBuffer().
              append(folderName).
              append(items.size()).
              append(" item(s)")).toString();
          } else {
            bottomText = (new StringBuffer().
              append(folderName).
              append(controller.engine.settings.firstValues[folderIds[folderIndex]]).
              append("/").
              append(controller.engine.settings.secondValues[folderIds[folderIndex]])).toString();
          }
          painter.drawString(bottomText, 48, 42, 20);
        } else {
          String bottomText = (new StringBuffer().
            append("Search result: ").
            append(controller.engine.connection.searchStats.firstValues[folderIds[folderIndex]]).
            append("/").
            append(controller.engine.connection.searchStats.secondValues[folderIds[folderIndex]])).toString();
          painter.drawString(bottomText, 48, 42, 20);
        }
        // The list is painted only when the settings counter for the folder is positive and items
        // is not empty; otherwise the centred message is drawn.
        if(controller.engine.settings.secondValues[folderIds[folderIndex]] > 0 && items.size() != 0) {
          listView.handleEvent(event, w, h, param, arg1, arg2, arg3);
        } else {
          String bottomText;
          if(searchMode) {
            bottomText = "No result found";
          } else {
            bottomText = "(Empty)";
          }
          painter.setColor(0);
          // Centred by the width of "(Empty)" for both messages.
          painter.drawString(bottomText, (bounds.width - Fonts.smallFont.stringWidth("(Empty)")) / 2, 100, 20);
        }
        if(overlay != null) {
          overlay.handleEvent(event, w, h, param, arg1, arg2, arg3);
        }
        break;

      // Resize: the list starts 63 pixels down and takes the rest of the owner's content height.
      case 301:
        bounds.width = w;
        bounds.height = h;
        listView.bounds.y = 63;
        listView.handleEvent(301, bounds.width, owner.contentSize.height - listView.bounds.y, 0, null, null, null);
        if(overlay != null) {
          overlay.handleEvent(event, w, h, param, arg1, arg2, arg3);
        }
        break;

      // When an overlay is open it takes these events. Otherwise h 5 moves to the next folder and
      // h 2 to the previous one, wrapping at both ends; any other h goes to the list.
      case 1049089:
      case 1049090:
        if(overlay != null)
          overlay.handleEvent(event, w, h, param, arg1, arg2, arg3);
        else
          switch(h) {
            // With 4 folder ids and folderIndex 3, this wraps to 0 and loads folderIds[0].
            case 5:
              folderIndex++;
              if(folderIndex >= folderIds.length)
                folderIndex = 0;
              loadFolder(0, null, folderIds[folderIndex]);
              break;

            case 2:
              folderIndex--;
              if(folderIndex < 0)
                folderIndex = folderIds.length - 1;
              loadFolder(0, null, folderIds[folderIndex]);
              break;

            default:
              listView.handleEvent(event, w, h, param, arg1, arg2, arg3);
              break;
          }
        break;

      // These events go only to the overlay when one is open, otherwise only to the list.
      case 1049091:
      case 1049345:
      case 1049346:
      case 1049347:
      case 1049348:
        if(overlay != null) {
          overlay.handleEvent(event, w, h, param, arg1, arg2, arg3);
        } else {
          listView.handleEvent(event, w, h, param, arg1, arg2, arg3);
        }
        break;

      // Row count: the loaded item count during a search, otherwise the settings counter for the
      // folder, which can differ from items.size().
      case 1049603:
        if(searchMode)
          return items.size();
        else
          return controller.engine.settings.secondValues[folderIds[folderIndex]];
      // Recomputed here with the same formula as loadFolder, so it follows any font change.
      case 1049604:
        rowHeight = (Math.max(Fonts.fontHeight, 16) + 2) << 1;
        return rowHeight;

      // Draws one row: w is the row index and h is 0 or 1, picking the colour pair. Only h 0 fills
      // the background white; every row gets a light border.
      case 1049606:
        painter = (Painter) arg1;
        ClipRect clip = (ClipRect) arg2;
        if(h == 0) {
          painter.setColor(0xffffff);
          painter.fillRect(clip.x, clip.y, clip.width, clip.height);
        }
        painter.setColor(0xdddddd);
        painter.drawRect(clip.x, clip.y, clip.width, clip.height);
        painter.setColor(0);
        // Moves down one pixel past the border, then centres the content block of rowHeight inside
        // the clip.
        clip.y++;
        clip.y += (clip.height - rowHeight) / 2;

        // Rows past the loaded items are drawn with the border and fill only.
        if(w < items.size()) {
          // Maps row w to element size - w - 1, the same mapping every command uses.
          Task task = (Task) items.elementAt((items.size() - w) - 1);
          task.init();
          // textSize is at least 16 and two text lines are stacked. With rowHeight 36 and textSize
          // 16 the top margin rowHeight2 is (36 - 32) / 2 = 2.
          int textSize = Math.max(Fonts.fonts[1].getHeight(), 16);
          int rowHeight2 = (rowHeight - (textSize << 1)) / 2;
          int rowY = clip.y + rowHeight2;
          MailActions.drawItemIcons(painter, task, rowY, textSize);
          String timeText = task.timeText;
          // When the task's timeText equals todayDate, its dateText is shown instead.
          if(timeText.equals(todayDate)) {
            timeText = task.dateText;
          }
          painter.setFont(Fonts.fonts[0]);
          painter.setColor(normalColors[h]);
          painter.drawString(timeText, clip.width - 5, rowY, 24);
          painter.setFont(Fonts.fonts[0]);
          // Entries with mode 0 draw their second line in the highlight colour, and other entries
          // in the normal colour.
          if(task.mode == 0) {
            painter.setColor(highlightColors[h]);
          } else {
            painter.setColor(normalColors[h]);
          }
          // The second line, task.extra, sits one text height below the first and is clipped 27
          // pixels short of the row width.
          painter.drawShadowedText(task.extra, 11 + itemPadding, rowY + textSize, clip.width - 27, 0);
          painter.setColor(highlightColors[h]);
          // For mode 0 the subject is first drawn in light grey one pixel to the right, then drawn
          // again on top below. Both passes leave room for the time text on the right.
          if(task.mode == 0) {
            painter.setColor(0xcccccc);
            painter.drawShadowedText(task.text, (11 + itemPadding) + 1, rowY, clip.width - Fonts.fonts[task.mode].stringWidth(timeText) - (22 + itemPadding), 0);
          }
          painter.setColor(highlightColors[h]);
          painter.drawShadowedText(task.text, 11 + itemPadding, rowY, clip.width - Fonts.fonts[task.mode].stringWidth(timeText) - (21 + itemPadding), 0);
        }
        break;

      // Select in the list: the controller gets command 52 with the current folder id and the
      // selected Task.
      case 1049607:
        int selectedIndex = listView.selectedIndex;
        controller.handleEvent(1093638, 52, folderIds[folderIndex], 0, items.elementAt((items.size() - selectedIndex) - 1), null, null);
        break;

      // Text back from the search editor opened by command 2000. It is lower-cased and loaded as
      // search type 4 in the current folder.
      case 1050626:
        String searchText = ((String) arg1).toLowerCase();
        handleEvent(1093638, 10004, folderIndex, 4, searchText, null, null);
        break;

      // Menu and dialog commands: w is the command id from the menu entry or dialog, and h the
      // entry's extra value, such as a folder id or a mark type.
      case 1093635:
        switch(w) {
          // Mark or move the selected task by h: 1 marks it read only if mode is 0, 2 marks it
          // unread only if mode is 1, 4 removes it and 5 moves it to folder 6. newStatus stays 0
          // when nothing changed.
          case 1:
            Task selectedTask = (Task) items.elementAt((items.size() - listView.selectedIndex) - 1);
            int newStatus = 0;
            // Removal and move also go through 10003 in the 1093638 branch, which has no case
            // there and so only returns.
            if(h == 1) {
              if(selectedTask.mode == 0) {
                controller.engine.connection.setRead(selectedTask, 1);
                newStatus = 1;
              }
            } else if(h == 2) {
              if(selectedTask.mode == 1) {
                controller.engine.connection.setRead(selectedTask, 0);
                newStatus = 2;
              }
            } else if(h == 4) {
              controller.engine.connection.remove(selectedTask);
              handleEvent(1093638, 10003, 0, 0, selectedTask, null, null);
              newStatus = 4;
            } else if(h == 5) {
              controller.engine.connection.moveTo(selectedTask, 6);
              handleEvent(1093638, 10003, 0, 0, selectedTask, null, null);
              newStatus = 5;
            }
            ((Canvas) owner).repaint();
            // Engine version 4 or above reports through the status-update handler with h; older
            // versions send newStatus through the connection instead.
            if(controller.engine.getVersion() >= 4) {
              MessageStatusHandler statusHandler = 
                (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
              statusHandler.requestAction(FileIndex.folderName(selectedTask.type), selectedTask.title, h, this, 20001);
            } else {
              controller.engine.connection.updateStatus(selectedTask.type, newStatus, selectedTask.title);
            }
            break;

          // Opens a confirm dialog given 3, the same id that case 3 below handles.
          case 2:
            pushOverlay(DialogFactory.createDialog(owner, 2, 3, 3, 0, this, "Confirm to permanently delete this item?"));
            break;
                
          // Removes the selected task. Only search results drop the row from items here; plain
          // folders rely on the connection.
          case 3:
            Task selectedTask2 = (Task) items.elementAt((items.size() - listView.selectedIndex) - 1);
            if(searchType != 0) {
              items.removeElementAt((items.size() - listView.selectedIndex) - 1);
            }
            controller.engine.connection.remove(selectedTask2);
            // Folders 3 and 4 send no status update, here and in the delete-all and move cases
            // below.
            if(selectedTask2.type != 3 && selectedTask2.type != 4) {
              if(controller.engine.getVersion() >= 4) {
                MessageStatusHandler statusHandler = (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
                statusHandler.requestAction(FileIndex.folderName(selectedTask2.type), selectedTask2.title, 3, this, 20001);
              } else {
                controller.engine.connection.updateStatus(selectedTask2.type, 3, selectedTask2.title);
              }
            }
            // May switch to the empty-folder menu if the last item went away.
            updateMenu(items.size() > 0);
            break;

          // Confirms with 5, the id of the delete-all case below.
          case 4:
            pushOverlay(DialogFactory.createDialog(owner, 2, 3, 5, 0, this, "Are you sure you want to permanently delete all items?"));
            break;

          // Search results pass the loaded items to removeAll, so only those are removed. The
          // returned Draft's label is what gets reported.
          case 5:
            Draft draftObj;
            if(searchType == 0) {
              draftObj = controller.engine.connection.removeAll(folderType);
            } else {
              draftObj = controller.engine.connection.removeAll(folderType, items);
            }
            if(folderType != 3 && folderType != 4) {
              if(controller.engine.getVersion() >= 4) {
                MessageStatusHandler statusHandler = 
                  (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
                statusHandler.requestAction(FileIndex.folderName(folderType), draftObj.label, 3, this, 20001);
              } else {
                controller.engine.connection.updateStatus(folderType, 3, draftObj.label);
              }
            }
            // The local list is cleared in both paths, so the screen shows empty until the next
            // load.
            items.removeAllElements();
            updateMenu(items.size() > 0);
            break;

          // Confirms with 7, which moves the selected task to folder 7 instead of removing it.
          case 6:
            pushOverlay(DialogFactory.createDialog(owner, 2, 3, 7, 0, this, "Confirm to permanently delete this item?"));
            break;

          // Same steps as case 3, but the task is moved to folder 7.
          case 7:
            Task moveTask = (Task) items.elementAt((items.size() - listView.selectedIndex) - 1);
            if(searchType != 0) {
              items.removeElementAt((items.size() - listView.selectedIndex) - 1);
            }
            controller.engine.connection.moveTo(moveTask, 7);
            if(moveTask.type != 3 && moveTask.type != 4) {
              if(controller.engine.getVersion() >= 4) {
                MessageStatusHandler statusHandler = 
                  (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
                statusHandler.requestAction(FileIndex.folderName(moveTask.type), moveTask.title, 3, this, 20001);
              } else {
                controller.engine.connection.updateStatus(moveTask.type, 3, moveTask.title);
              }
            }
            updateMenu(items.size() > 0);
            break;

          // Confirms with 9, which moves every item to folder 7.
          case 8:
            pushOverlay(DialogFactory.createDialog(owner, 2, 3, 9, 0, this, "Are you sure you want to permanently delete all items?"));
            break;

          // Like case 5, but moveAll targets folder 7; search results limit the move to the loaded
          // items.
          case 9:
            Draft draft;
            if(searchType == 0) {
              draft = controller.engine.connection.moveAll(folderType, 7);
            } else {
              draft = controller.engine.connection.moveAll(folderType, items, 7);
            }
            if(folderType != 3 && folderType != 4) {
              if(controller.engine.getVersion() >= 4) {
                MessageStatusHandler statusHandler = 
                  (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
                statusHandler.requestAction(FileIndex.folderName(folderType), draft.label, 3, this, 20001);
              } else {
                controller.engine.connection.updateStatus(folderType, 3, draft.label);
              }
            }
            items.removeAllElements();
            updateMenu(items.size() > 0);
            break;

          // Compose: the controller gets command 28 with no item.
          case 10:
            controller.handleEvent(1093638, 28, 0, 0, null, null, null);
            break;

          // Reply, reply-all and forward: h from the menu entry (1, 2 or 3) goes to the controller
          // with the selected task.
          case 11:
            controller.handleEvent(1093638, 29, h, 0, items.elementAt((items.size() - listView.selectedIndex) - 1), null, null);
            break;

          // The "Open" soft key. An empty folder sends 262147 to the controller; otherwise the
          // selected task opens through 10007.
          case 20:
            // Checks items.size(), not the settings counter, so the row lookup never runs on an
            // empty vector.
            if(items.size() == 0)
              controller.handleEvent(1093638, 262147, folderIds[folderIndex], 0, null, null, null);
            else
              handleEvent(1093638, 10007, folderIds[folderIndex], 0, items.elementAt((items.size() - listView.selectedIndex) - 1), null, null);
            break;

          // Open WAP always goes to the controller with the current folder id.
          case 21:
            controller.handleEvent(1093638, 262147, folderIds[folderIndex], 0, null, null, null);
            break;

          // WAP mail commands: h 4 (Compose) sends no item, and the other variants send the
          // selected task.
          case 23:
            controller.handleEvent(
              1093638,
              262148,
              h,
              0,
              h == 4 ?
                null :
                items.elementAt((items.size() - listView.selectedIndex) - 1),
              null,
              null);
            break;

          // Reads up to three fields of the selected task into fieldName. With none it sends 67 at
          // once; otherwise a picker lists them and reports back through command 31.
          case 30:
            Task callTask = (Task) items.elementAt((items.size() - listView.selectedIndex) - 1);
            String[] fieldName = new String[3];
            int realSize = FileIndex.readFields(callTask, controller.engine.connection, fieldName);
            if(realSize == 0) {
              controller.handleEvent(1093638, 67, 0, 0, null, null, null);
            } else {
              ListForm listForm = new ListForm(owner, this, "Quick call", 31, fieldName, realSize);
              pushOverlay(listForm);
            }
            break;

          // Picker result: the chosen value in arg1 goes to the controller as command 67.
          case 31:
            controller.handleEvent(1093638, 67, 0, 0, arg1, null, null);
            break;

          // Builds a link from the engine's record, version and service sid, then appends the
          // task's subtitle as the email parameter.
          case 32:
            Task task = (Task) items.elementAt((items.size() - listView.selectedIndex) - 1);
            String madeUrl = FileIndex.buildAnchorUrl(
              controller.engine.getRecord(),
              1090,
              controller.engine.getVersion(),
              controller.engine.getServices().sid);
            String callUrl = (new StringBuffer().
              append(madeUrl).
              append("&email=").
              append(task.subtitle)).toString();
            controller.handleEvent(1093638, 32, 0, 0, callUrl, null, null);
            break;

          // Status request for the folder-5 menu.
          case 100:
            controller.handleEvent(1093638, 2, 13, 0, null, null, null);
            break;

          // Toggles the second entry of folder 5's menu: y 1 shows "Start" and y 2 shows "Stop".
          // Any other y leaves it unchanged.
          case 101:
            switch(menus[5].children[1].y) {
              case 1:
                menus[5].children[1].label = "Stop";
                menus[5].children[1].y = 2;
                break;

              case 2:
                menus[5].children[1].label = "Start";
                menus[5].children[1].y = 1;
                break;
            }
            break;

          // Copies the selected task's data into a new handle, removes the task, then adds it back
          // as folder 3.
          case 102:
            Task taskSend = (Task) items.elementAt((items.size() - listView.selectedIndex) - 1);
            AlertHandle alertSend = new AlertHandle();
            controller.engine.connection.fillHandle(taskSend, alertSend);
            controller.engine.connection.remove(taskSend);
            // Task and handle both get type 3 before addEntry, so the stored entry and its data
            // agree.
            taskSend.type = 3;
            alertSend.type = 3;
            alertSend.putString(102, "draft");
            controller.engine.connection.addEntry(3, taskSend, alertSend);
            updateMenu(items.size() > 0);
            break;

          // Cases 103 and 104 re-enter this handler as commands 2 and 4, so folder 5 uses the
          // remove-type confirms.
          case 103:
            handleEvent(1093635, 2, 0, 0, null, null, null);
            break;

          case 104:
            handleEvent(1093635, 4, 0, 0, null, null, null);
            break;

          // Opens a text editor limited to 512 characters; its result returns as the 1050626
          // event.
          case 2000:
            EditScreen editText = new EditScreen(owner);
            // Passes this screen and the starting empty text to the editor.
            editText.startLimitedTextEdit(this, 0, "Search", "", 0, 512);
            owner.handleEvent(203, 0, 0, 0, editText, null, null);
            break;

          // Attachment and unread searches: h (5 or 6 from the menu) becomes the search type, in
          // the current folder.
          case 2002:
            handleEvent(1093638, 10004, folderIndex, h, arg1, null, null);
            break;

          // Lists the session's addresses; the picked one returns as command 2003.
          case 2001:
            pushOverlay(new ListForm(owner, this, "Email Accounts", 2003, controller.engine.app.session.addresses, controller.engine.app.session.addresses.length));
            break;

          // Tells the controller first, then loads a type-3 search with the picked address in the
          // current folder.
          case 2003:
            controller.handleEvent(1093638, 16387, folderType, 0, null, null, null);
            handleEvent(1093638, 10004, folderIndex, 3, arg1, null, null);
            break;

          case 3000:
            // Slot 0 of folderIds is the folder picked from the menu; picking it makes slot 0 the
            // current one.
            folderIds[0] = h;
            folderIndex = 0;
            loadFolder(0, null, folderIds[folderIndex]);
            break;

          // Jumps to the last row when h is 2, or the first when h is 1.
          case 4000:
            switch(h) {
              case 2:
                listView.handleEvent(1049609, items.size() - 1, 0, 0, null, null, null);
                break;

              case 1:
                listView.handleEvent(1049609, 0, 0, 0, null, null, null);
                break;
            }
            break;

          // Back during a search returns to the plain folder. Otherwise slot 0 is reset to folder
          // 0 before the controller is told to leave.
          case 90002:
            if(searchMode) {
              searchMode = false;
              loadFolder(0, null, folderIds[folderIndex]);
              break;
            }
            // Clears the folder choice that command 3000 stored in slot 0.
            folderIds[0] = 0;
            controller.handleEvent(1093638, 2, 1, folderIds[folderIndex], null, null, null);
            break;
        }
        break;

      // Notifications from the controller, the connection or this screen itself; w picks the
      // action.
      case 1093638:
        switch(w) {
          // An item changed: reload when its folder is shown and the list was empty, otherwise ask
          // the list to refresh. The menu is updated either way.
          case 4005:
            Task itemRead = (Task) arg1;
            if(folderIds[folderIndex] == itemRead.type) {
              if(items.size() == 0) {
                loadFolder(0, null, folderIds[folderIndex]);
                listView.handleEvent(1049609, 0, 0, 0, null, null, null);
              } else {
                listView.handleEvent(1049610, 0, 0, 0, null, null, null);
              }
            }
            updateMenu(items.size() > 0);
            break;

          // Repaint only; no state changes here.
          case 4004:
            ((Canvas) owner).repaint();
            break;

          // The list gets -param, then the menu follows the item count.
          case 4001:
            listView.handleEvent(1049611, -param, 0, 0, null, null, null);
            updateMenu(items.size() > 0);
            break;

          // Goes through 10002, which has no case in this branch, so the call only returns 0.
          case 4003:
            Task itemSelected = (Task) arg1;
            handleEvent(1093638, 10002, h, 0, itemSelected, null, null);
            break;

          // Posts a message to the application instead of acting now; it comes back to this screen
          // as 4005 with the same item.
          case 4000:
            AppMidlet2 app = AppMidlet2.getInstance();
            app.handle(new Message3(this, 1093638, 4005, 0, 0, arg1, arg2, null));
            break;

          // Loads the folder at h, or keeps the current one when h is -1. param is the search type
          // (0 for a plain folder) and arg1 the search value.
          case 10004:
            if(h != -1)
              folderIndex = h;
            loadFolder(param, arg1, folderIds[folderIndex]);
            break;

          // move to the next message, or leave the viewer after the last one
          case 10005:
            // Next item: with 5 items and row 2 selected it moves to row 3 and opens that task.
            // From the last row it keeps the selection and sends 2/3 to the controller.
            if(listView.selectedIndex + 1 < items.size()) {
              listView.selectedIndex++;
              listView.handleEvent(1049609, listView.selectedIndex, 0, 0, null, null, null);
              handleEvent(1093638, 10007, folderIds[folderIndex], 0, items.elementAt((items.size() - listView.selectedIndex) - 1), null, null);
            } else {
              // Moves the selection back onto the last row before the viewer is left.
              listView.selectedIndex = items.size() - 1;
              listView.handleEvent(1049609, listView.selectedIndex, 0, 0, null, null, null);
              controller.handleEvent(1093638, 2, 3, 0, null, null, null);
            }
            break;

          // move to the previous message, or leave the viewer before the first one
          case 10006:
            // Previous item: steps back one row and opens it with controller command 52; from row
            // 0 it keeps row 0 and leaves the viewer.
            if(listView.selectedIndex - 1 >= 0) {
              listView.selectedIndex--;
              listView.handleEvent(1049609, listView.selectedIndex, 0, 0, null, null, null);
              controller.handleEvent(1093638, 52, folderIds[folderIndex], 0, items.elementAt((items.size() - listView.selectedIndex) - 1), null, null);
            } else {
              listView.selectedIndex = 0;
              listView.handleEvent(1049609, listView.selectedIndex, 0, 0, null, null, null);
              controller.handleEvent(1093638, 2, 3, 0, null, null, null);
            }
            break;

          // Opens one task. If arg2 is given, the task is looked up through the connection instead
          // of taken from arg1. Its data fills a new handle and the handle's summary points back
          // at the task.
          case 10007:
            AlertHandle alert = new AlertHandle();
            Task item;
            // Callers here pass the task in arg1 with arg2 null.
            if(arg2 != null) {
              item = controller.engine.connection.findAlert((Task) arg2);
            } else {
              item = (Task) arg1;
            }
            controller.engine.connection.fillHandle(item, alert);
            boolean hasInvalidAddress = false;
            alert.summary = item;
            // Folder 3 items are sent instead of viewed; other types are opened in the viewer.
            switch(item.type) {
              case 3: 
                controller.handleEvent(1093638, 196609, 0, 0, null, null, null);
                // When send returns true an address check failed, and a dialog reports it.
                hasInvalidAddress = controller.oemHandler.send(alert);
                if(hasInvalidAddress)
                  pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "One of the addresses is not valid"));
                break;

              // Clears the controller's screenActive flag, then opens the viewer with the folder
              // type and the handle.
              default:
                controller.screenActive = false;
                controller.handleEvent(1093638, 196608, item.type, 0, alert, null, null);
                // Opening an entry with mode 0 marks it read and reports status 1.
                if(item.mode == 0) {
                  controller.engine.connection.setRead(item, 1);
                  // This branch switches to the status handler at version 3, while the delete and
                  // mark commands use version 4.
                  if(controller.engine.getVersion() >= 3) {
                    MessageStatusHandler statusHandler = 
                      (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
                    statusHandler.requestAction(
                     FileIndex.folderName(item.type), item.title, 1, this, 20001);
                  } else {
                    controller.engine.connection.updateStatus(item.type, 1, item.title);
                  }
                }
                break;
            }
            break;

          default:
            break;
        }
        break;

      // Unknown events go to the layered screen's handler, and its result is returned.
      default:
        return super.handleEvent(event, w, h, param, arg1, arg2, arg3);
    }
    return 0;
  }

  /**
   * Loads the folder with id param, or a search in it when w is non-zero. The new item vector
   * replaces items, then the menu, today's date and the list position are refreshed.
   */
  private void loadFolder(int w, Object obj, int param) {
    searchType = w;
    folderType = param;
    // Any non-zero w switches to search mode, and the 1093635 commands read searchType to choose
    // their search behaviour.
    searchMode = w != 0;
    // Set here so row layout is known even before the list asks for a row height.
    rowHeight = Math.max(Fonts.fontHeight, 16) + 2;
    rowHeight <<= 1;
    // obj is the search value: lower-cased text, an account address or the menu argument,
    // depending on the caller.
    if(w != 0) {
      items = controller.engine.connection.searchFolder(folderType, w, obj);
    } else {
      items = controller.engine.connection.folderItems(folderType);
    }
    updateMenu(items.size() > 0);
    // Calendar fields 5, 2 and 1 are day of month, month and year; the month is zero-based, so 1
    // is added, giving "07/03/..." on 7 March.
    Calendar today = AppUtils2.getToday();
    todayDate = (new StringBuffer().
      append(AppUtils2.twoDigits(today.get(5))).
      append("/").
      append(AppUtils2.twoDigits(today.get(2) + 1)).
      append("/").
      append(AppUtils2.twoDigits(today.get(1)))).toString();
    // Tells the list its data changed, then asks the owning canvas to repaint.
    listView.handleEvent(1049608, 0, 0, 0, null, null, null);
    ((Canvas) owner).repaint();
  }

  /**
   * Shows the folder's list menu when the flag is true and its empty-folder menu when false. Both
   * arrays are indexed by the current folder id, so it must be in 0..7.
   */
  final void updateMenu(boolean recursiveCall) {
    if(recursiveCall) {
      super.data.setItems(menus[folderIds[folderIndex]]);
    } else {
      super.data.setItems(emptyMenus[folderIds[folderIndex]]);
    }
  }

}
