/*
 * Drives the message reading screen, with every event routed through handleEvent. A message reader
 * is the default background, an attachment viewer can replace it, and an attachment list is shown
 * as an overlay. Event 201001 sets the selected message and picks its options menu by message
 * type. Menu commands arrive as event 1093635 and become calls on the mail connection, the status
 * handler, the list screen or the application. Read-more and attachment downloads show a progress
 * dialog whose id is kept in pendingDialogId, and callback events later close it and show the
 * result or a retry prompt. When the application does not answer 1 to event 65537, the request is
 * parked in mainRequest or pendingRequest until event 65539 dispatches it or event 65540 drops it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MailScreen extends LayeredScreen {

    /**
     * Application object that receives navigation, compose, call and search events and gives
     * access to the engine connection and the list screen.
     */
    private AppMidlet mailClient;
    /**
     * Default background, which shows the selected message; it is also sent resize, top/bottom and
     * read-more refresh events.
     */
    private MessageReader listView;
    /**
     * Attachment viewer that becomes the background in case 201002; its fullscreen flag is reset
     * only when it is not already showing.
     */
    private SlideViewer replyView;
    /**
     * Attachment list pushed as an overlay by cases 201004 and 201009 and removed again with event
     * 8193.
     */
    private AttachmentScreen downloadView;
    /**
     * Attachment entry from the latest 201005 event; it is handed to the viewer on success, and a
     * failure report must carry this same object before a retry is offered.
     */
    private PreviewEntry pendingItem;
    /**
     * Currently displayed message. It stays null only if a null selection was passed in, so menu
     * commands that read selection.summary assume a message has been selected first.
     */
    private AlertHandle selection;
    /**
     * Key returned by openChat for the running read-more request; a result whose key differs is
     * not applied, and case 201010 clears it to an empty string.
     */
    private String currentRequestKey;
    /**
     * Eight options menus indexed by selection type, with index 3 reserved for type 0 messages
     * that have attachments.
     */
    private MenuItem[] menus;
    /**
     * Overlay id of the progress or retry dialog currently on screen; the read-more and attachment
     * flows share it, and it is reset to 0 once a final result arrives.
     */
    private int pendingDialogId;
    /**
     * Read-more request saved in case 201007; its state is 0 when idle, 1 when it was parked
     * because the application did not answer 1, and 2 after event 262147, when it is ready to be
     * dispatched.
     */
    private Message3 mainRequest;
    /**
     * Attachment request saved in case 201005, with the same three states as mainRequest; case 104
     * and case 201012 use its arg2 to tell the list view (0) from the viewer (1).
     */
    private Message3 pendingRequest;

    /**
     * Builds the three sub-views and the eight options menus, then starts with the message reader
     * as background and Back bound to command 40.
     */
    public MailScreen(MainCanvas canvas, AppMidlet client) {
        super(canvas);
        this.mailClient = client;

        mainRequest = new Message3();
        pendingRequest = new Message3();

        listView = new MessageReader(canvas, this, client);
        replyView = new SlideViewer(canvas, this, client);
        downloadView = new AttachmentScreen(canvas, this, client);

        // The command numbers given to menu items match the p1 cases of event 1093635 below; for
        // example, the Mark as items use command 1 with the values 1, 2, 4 and 5 that case 1 tests
        // as p2.
        MenuItem item = new MenuItem("Open WAP", 22, 3);
        item.enabled = true;
        MenuItem wapOpen = item;
        // The wapOpen, wapMenu, markMenu, nav, editMenu and navMenu objects are shared by several
        // menus, so changing one of them, such as its enabled flag, changes every menu that holds
        // it.
        MenuItem nav = new MenuItem("Search", new MenuItem[]{
            new MenuItem("Subject", 3001, 0, 0),
            new MenuItem("Sender", 3002)
        }, (byte)0);
        MenuItem wapMenu = new MenuItem("WAP mail...", new MenuItem[]{
            wapOpen,
            new MenuItem("Compose", 23, 4),
            new MenuItem("Reply", 23, 0),
            new MenuItem("Reply all", 23, 1),
            new MenuItem("Forward", 23, 2)
        }, (byte)0);
        MenuItem editMenu = new MenuItem("Edit", new MenuItem[]{
            new MenuItem("Delete", 6, 0, 8)
        }, (byte)0);
        MenuItem markMenu = new MenuItem("Mark as", new MenuItem[]{
            new MenuItem("Spam", 1, 4, 7),
            new MenuItem("Saved", 1, 5),
            new MenuItem("Read", 1, 1),
            new MenuItem("Unread", 1, 2, 3)
        }, (byte)0);
        MenuItem call = new MenuItem("Call", new MenuItem[]{
            new MenuItem("Quick call", 30, 0, 10),
            new MenuItem("WAP call", 32)
        }, (byte)0);
        call.enabled = true;
        MenuItem navMenu = new MenuItem("Navigate to", new MenuItem[]{
            new MenuItem("Home", -1, 0, 10),
            new MenuItem("Top of the page", 4000, 1, 1),
            new MenuItem("Bottom of the page", 4000, 2, 9)
        }, (byte)0);

        // Slot 3 is filled before slots 1 and 2, so every slot from 0 to 7 is set before the
        // constructor ends.
        menus = new MenuItem[8];

        // option menus indexed by selection type; index 3 is type 0 with attachments
        menus[0] = new MenuItem("Options", new MenuItem[]{
            new MenuItem("Compose", 10, 0, 2), new MenuItem("Reply", 11, 1, 4), new MenuItem("Reply all", 11, 2, 5),
            new MenuItem("Forward", 11, 3, 6), wapMenu, markMenu, nav, editMenu, navMenu
        }, (byte)0);
        // Same items as menus[0], preceded by View attachment (command 1000), which opens the
        // attachment list through event 201004.
        MenuItem[] attachOptions = new MenuItem[10];
        MenuItem attachItem = new MenuItem("View attachment", 1000);
        attachItem.enabled = true;
        attachOptions[0] = attachItem;
        attachOptions[1] = new MenuItem("Compose", 10, 0, 2);
        attachOptions[2] = new MenuItem("Reply", 11, 1, 4);
        attachOptions[3] = new MenuItem("Reply all", 11, 2, 5);
        attachOptions[4] = new MenuItem("Forward", 11, 3, 6);
        attachOptions[5] = wapMenu;
        attachOptions[6] = markMenu;
        attachOptions[7] = nav;
        attachOptions[8] = editMenu;
        attachOptions[9] = navMenu;
        menus[3] = new MenuItem("Options", attachOptions, (byte)0);
        menus[4] = new MenuItem("Options", new MenuItem[]{
            new MenuItem("Compose", 10, 0, 2), new MenuItem("Reply", 11, 1, 4), new MenuItem("Reply all", 11, 2, 5),
            new MenuItem("Forward", 11, 3, 6), editMenu, navMenu
        }, (byte)0);
        menus[1] = new MenuItem("Options", new MenuItem[]{
            wapOpen, editMenu, navMenu
        }, (byte)0);
        // Types 1, 2 and 5 share one menu object, which offers only Open WAP, Edit and Navigate
        // to.
        menus[2] = menus[1];
        menus[5] = menus[1];
        menus[6] = new MenuItem("Options", new MenuItem[]{
            new MenuItem("Compose", 10, 0, 2), new MenuItem("Reply", 11, 1, 4), new MenuItem("Reply all", 11, 2, 5),
            new MenuItem("Forward", 11, 3, 6), wapMenu, markMenu, editMenu, navMenu
        }, (byte)0);
        // Type 7 uses its own Delete with command 2, which leads to a permanent remove in case 3;
        // the shared editMenu uses command 6, which moves the item in case 7.
        menus[7] = new MenuItem("Options", new MenuItem[]{
            new MenuItem("Compose", 10, 0, 2), new MenuItem("Reply", 11, 1, 4), new MenuItem("Reply all", 11, 2, 5),
            new MenuItem("Forward", 11, 3, 6), wapMenu, markMenu, new MenuItem("Edit", new MenuItem[]{
                new MenuItem("Delete", 2, 0, 8)
            }, (byte)0), navMenu
        }, (byte)0);

        // Back sends command 40, which case 40 turns into the event that closes the reader.
        data = new MenuState(this, 3, "Open", 20, "Back", 40, null, 1);
        data.commandMode = 0;
        // The reader is the background until an attachment is shown in replyView.
        background = listView;
    }

    /**
     * Dispatches on type: 108 draws, 301 resizes, 1049089 handles input, 1093635 runs menu
     * commands and 1093638 handles application and callback events; any other type goes to
     * LayeredScreen, and most handled cases return 0.
     */
    public final int handleEvent(int type, int p1, int p2, int p3, Object obj1, Object obj2, Object obj3) {
        switch (type) {
            case 108: {
                // The tray is drawn before the superclass handles the same draw event.
                ThemeImages.drawTray((Painter)obj1, super.bounds.width);
                return super.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
            }
            case 301:
                // Stores the new size and passes it on to both views and to any overlay;
                // downloadView gets it only while it is the overlay, and the superclass is not
                // called.
                super.bounds.width = p1;
                super.bounds.height = p2;
                listView.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
                replyView.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
                if (overlay != null) {
                    overlay.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
                }
                break;
            case 1049089:
                // An open overlay takes all input, and the 1 returned here differs from the 0
                // returned when the background handles it.
                if (overlay != null) {
                    overlay.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
                    return 1;
                }
                if (background != null) {
                    if (background instanceof MessageReader) {
                        // While the reader is showing, p2 values 2 and 5 go to the list screen as
                        // 10006 and 10005 and are not passed to the reader.
                        switch (p2) {
                            case 2:
                                mailClient.listScreen.handleEvent(1093638, 10006, 0, 0, null, null, null);
                                return 0;
                            case 5:
                                mailClient.listScreen.handleEvent(1093638, 10005, 0, 0, null, null, null);
                                return 0;
                            default:
                                break;
                        }
                    }
                    background.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
                    return 0;
                }
                break;
            case 1093635: // menu commands
                switch (p1) {
                    case 1: { // mark as
                        // Every command here except 2, 6, 10 and 40 reads selection, so a message
                        // must have been selected through event 201001 first.
                        Task task = selection.summary;
                        // Read is applied only to a message whose mode is 0 and Unread only to one
                        // whose mode is 1; in other cases statusDelta stays 0, and that 0 is what
                        // goes to updateStatus.
                        int statusDelta = 0;
                        if (p2 == 1) {
                            if (task.mode == 0) {
                                mailClient.engine.connection.setRead(task, 1);
                                statusDelta = 1;
                            }
                        } else if (p2 == 2) {
                            if (task.mode == 1) {
                                mailClient.engine.connection.setRead(task, 0);
                                statusDelta = 2;
                            }
                        } else if (p2 == 4) {
                            // Spam removes the task and tells the list screen, through 10003, to
                            // drop it; Saved moves it to folder 6 and tells the list screen the
                            // same way.
                            mailClient.engine.connection.remove(task);
                            mailClient.listScreen.handleEvent(1093638, 10003, 0, 0, task, null, null);
                            statusDelta = 4;
                        } else if (p2 == 5) {
                            mailClient.engine.connection.moveTo(task, 6);
                            mailClient.listScreen.handleEvent(1093638, 10003, 0, 0, task, null, null);
                            statusDelta = 5;
                        }
                        ((Canvas)super.owner).repaint();
                        // When fully connected (version 4), the change goes to the server status
                        // handler instead of being recorded in the local queue.
                        if (mailClient.engine.getVersion() >= 4) {
                            MessageStatusHandler statusHandler = (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
                            // The server path sends p2 itself, not statusDelta, so a Read on an
                            // already-read message is still requested.
                            statusHandler.requestAction(FileIndex.folderName(task.type), task.title, p2, this, 20001);
                            break;
                        }
                        mailClient.engine.connection.updateStatus(task.type, statusDelta, task.title);
                        break;
                    }
                    case 2: // delete
                        // The 3 passed here matches case 3 below, which performs the permanent
                        // removal.
                        pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 3, 0, this, "Confirm to permanently delete this item?"));
                        break;
                    case 3: { // delete confirmed
                        Task task = selection.summary;
                        mailClient.engine.connection.remove(task);
                        // Tasks of type 3, 4 and 7 are only removed locally, and the delete action
                        // is not sent to the status handler.
                        if (task.type != 3 && task.type != 4 && task.type != 7) {
                            MessageStatusHandler statusHandler = (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
                            statusHandler.requestAction(FileIndex.folderName(task.type), task.title, 3, mailClient.listScreen, 20001);
                        }
                        // Opens the list item now at the selected row, counting from the end of
                        // the list. For example, size 10 and row 2 give index 7. With no item
                        // left the reader closes.
                        if (mailClient.listScreen.items.size() == 0) {
                            mailClient.handleEvent(1093638, 2, 3, 0, null, null, null);
                        } else
                        mailClient.listScreen.handleEvent(1093638, 10007, MailListScreen.folderIds[mailClient.listScreen.folderIndex], 0,
                            mailClient.listScreen.items.elementAt(mailClient.listScreen.items.size() - mailClient.listScreen.listView.selectedIndex - 1), null, null);
                        // The list menu is updated to show whether any items remain.
                        mailClient.listScreen.updateMenu(mailClient.listScreen.items.size() > 0);
                        break;
                    }
                    case 6: // delete
                        // The 7 passed here matches case 7 below, which moves the item instead of
                        // removing it.
                        pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 7, 0, this, "Confirm to permanently delete this item?"));
                        break;
                    case 7: { // delete confirmed
                        Task task2 = selection.summary;
                        // Moves the task to folder 7, then follows the same reporting and
                        // next-item steps as case 3.
                        mailClient.engine.connection.moveTo(task2, 7);
                        if (task2.type != 3 && task2.type != 4 && task2.type != 7) {
                            MessageStatusHandler statusHandler = (MessageStatusHandler)Resources2.getObject("client3.handler.statusupdate");
                            statusHandler.requestAction(FileIndex.folderName(task2.type), task2.title, 3, mailClient.listScreen, 20001);
                        }
                        if (mailClient.listScreen.items.size() == 0) {
                            mailClient.handleEvent(1093638, 2, 3, 0, null, null, null);
                        } else
                        mailClient.listScreen.handleEvent(1093638, 10007, MailListScreen.folderIds[mailClient.listScreen.folderIndex], 0,
                            mailClient.listScreen.items.elementAt(mailClient.listScreen.items.size() - mailClient.listScreen.listView.selectedIndex - 1), null, null);
                        mailClient.listScreen.updateMenu(mailClient.listScreen.items.size() > 0);
                        break;
                    }
                    case 10: // compose
                        mailClient.handleEvent(1093638, 28, 0, 0, null, null, null);
                        break;
                    case 11: // reply variants
                        mailClient.handleEvent(1093638, 29, p2, 0, selection, null, null);
                        break;
                    case 22: // open WAP
                    case 23: // WAP mail
                        mailClient.handleEvent(1093638, 262148, p2, 0, selection, null, null);
                        break;
                    case 30: { // quick call
                        // readFields fills up to three strings from the message, and its result
                        // goes to the ListForm together with them; the chosen string comes back as
                        // obj1 with command 31.
                        String[] dialValues = new String[3];
                        int result = FileIndex.readFields(selection.summary, mailClient.engine.connection, dialValues);
                        pushOverlay(new ListForm(super.owner, this, "Quick call", 31, dialValues, result));
                        break;
                    }
                    case 31: { // number chosen for quick call
                        boolean[] caps = (boolean[])Resources2.getObject("session.cap");
                        // A Dialog is built only when both session capabilities 1 and 2 are set;
                        // otherwise the chosen string goes to the application as event 67.
                        if (caps[1] && caps[2]) {
                            new Dialog(super.owner, mailClient, (String)obj1, this);
                            break;
                        }
                        mailClient.handleEvent(1093638, 67, 0, 0, obj1, null, null);
                        break;
                    }
                    case 32: // WAP call
                        mailClient.handleEvent(1093638, 54, 0, 0, selection.summary, null, null);
                        break;
                    case 40: // back
                        mailClient.handleEvent(1093638, 2, 3, 0, null, null, null);
                        break;
                    case 101:
                        // Command 101 is attached to the read-more progress dialog and cancels it
                        // through case 201010.
                        handleEvent(1093638, 201010, 0, 0, null, null, null);
                        break;
                    case 103: // retry read more
                        mainRequest.dispatch();
                        break;
                    case 104: // retry attachment download
                        // Uses the stored request to find the view holding the retry dialog,
                        // closes that dialog and dispatches the request again; if arg2 is neither
                        // 0 nor 1, nothing happens.
                        if (pendingRequest.arg2 == 0) {
                            downloadView.handleEvent(8193, pendingDialogId, 0, 0, null, null, null);
                        } else if (pendingRequest.arg2 == 1) {
                            replyView.handleEvent(8193, pendingDialogId, 0, 0, null, null, null);
                        } else {
                            break;
                        }
                        pendingRequest.dispatch();
                        break;
                    case 1000: // view attachment
                        handleEvent(1093638, 201004, 0, 0, null, null, null);
                        break;
                    case 3001: { // search by subject
                        // Field 1002 is the subject text, and it is sent as search type 2.
                        String subject = selection.getString(1002);
                        mailClient.handleEvent(1093638, 196611, -1, 2, subject, null, null);
                        break;
                    }
                    case 3002: { // search by sender
                        String senderDisplay = selection.getString(1001);
                        String senderAddress = selection.getString(1000);
                        // An empty display name falls back to the sender address from field 1000,
                        // and it is sent as search type 1.
                        if ("".equals(senderDisplay)) {
                            senderDisplay = senderAddress;
                        }
                        mailClient.handleEvent(1093638, 196611, -1, 1, senderDisplay, null, null);
                        break;
                    }
                    // p2 is 1 for the top of the page and 2 for the bottom, and the whole event is
                    // forwarded to the reader.
                    case 4000: // navigate to top/bottom
                        listView.handleEvent(1093635, p1, p2, p3, obj1, obj2, obj3);
                        break;
                    default:
                        break;
                }
                break;
            case 1093638:
                switch (p1) {
                    case 53: { // save item
                        PreviewEntry savedEntry = (PreviewEntry)obj1;
                        CarTagHandler requestHandler = (CarTagHandler)Resources2.getObject("client3.handler.commonrequest");
                        // The item is saved with field 101 of its context (or an empty string) and
                        // its index, and the saved notice is shown at once rather than when
                        // callback 54 arrives.
                        requestHandler.createCarElement(this, 54, savedEntry.context.getStringOr(101, ""), savedEntry.index);
                        pushOverlay(DialogFactory.createDialog(super.owner, 3, 2, 0, 0, this, "Item has been saved and will be synchronized"));
                        break;
                    }
                    case 65539:
                        // Dispatches only the requests that event 262147 has moved to state 2,
                        // telling the application through 262146 before each one; requests in
                        // state 1 stay parked.
                        if (mainRequest.state == 2) {
                            mailClient.handleEvent(1093638, 262146, 0, 0, this, null, null);
                            mainRequest.dispatch();
                        }
                        if (pendingRequest.state == 2) {
                            mailClient.handleEvent(1093638, 262146, 0, 0, this, null, null);
                            pendingRequest.dispatch();
                        }
                        break;
                    case 65540:
                        // Drops both parked requests without dispatching them.
                        mainRequest.state = 0;
                        pendingRequest.state = 0;
                        mailClient.handleEvent(1093638, 262146, 0, 0, this, null, null);
                        break;
                    case 201001: { // mail selected
                        selection = (AlertHandle)obj1;
                        // A null selection is still passed to the reader, but the menu and any
                        // overlay are left as they were.
                        if (selection == null) {
                            listView.handleEvent(1093638, 1001, 0, 0, selection, null, null);
                            return 0;
                        }
                        selection.loadFields();
                        // Fields and every attachment entry are prepared before the reader
                        // receives the message.
                        for (int i = 0; i < selection.attachments.length; i++) {
                            PreviewEntry entry = selection.attachments[i];
                            entry.process();
                        }
                        listView.handleEvent(1093638, 1001, 0, 0, selection, null, null);
                        // selection.type must lie in 0 to 7 to index menus; for example, type 0
                        // with attachments gets menus[3], and type 4 gets menus[4].
                        if (selection.type == 0) {
                            if (selection.hasAttachments) {
                                data.setItems(menus[3]);
                            } else {
                                data.setItems(menus[0]);
                            }
                        } else {
                            data.setItems(menus[selection.type]);
                        }
                        // Any open overlay is dropped by clearing the field directly, without
                        // event 8193.
                        overlay = null;
                        break;
                    }
                    case 201002: // show attachment
                        // A viewer that is already showing keeps its fullscreen mode, while a
                        // newly shown viewer starts with fullscreen off.
                        if (background != replyView) {
                            replyView.fullscreen = false;
                        }
                        replyView.handleEvent(1093638, 12289, p2, p3, obj1, null, null);
                        setBackground(replyView);
                        break;
                    case 201003:
                        // Removes the attachment list overlay and goes back to the reader.
                        handleEvent(8193, 0, 0, 0, downloadView, null, null);
                        setBackground(listView);
                        break;
                    case 201004: // attachment list
                        // The attachment list is filled from the current selection and then pushed
                        // on top.
                        downloadView.handleEvent(1093638, 1, 0, 0, null, selection.attachments, null);
                        pushOverlay(downloadView);
                        break;
                    case 201005: { // attachment chosen
                        // The whole event is saved first, so that a later dispatch or a retry can
                        // repeat it.
                        pendingRequest.set(this, type, p1, p2, p3, obj1, obj2, obj3);
                        PreviewEntry entry = (PreviewEntry)obj1;
                        pendingItem = entry;
                        // p3 is the index into the entry's previewMode and tiers arrays; modes 1
                        // and 2, and mode 0 with tier 3 opened from the list (p2 == 0), are shown
                        // directly without downloading, and other modes do nothing.
                        switch (entry.previewMode[p3]) {
                            case 0: {
                                if (entry.tiers[p3] == 3 && p2 == 0) {
                                    handleEvent(8193, 0, 0, 0, downloadView, null, null);
                                    handleEvent(1093638, 201002, -1, p3, entry, null, null);
                                    break;
                                }
                                LayeredScreen target;
                                if (p2 == 0) {
                                    // The progress dialog goes on the view that asked: the
                                    // attachment list when p2 is 0, and the viewer otherwise.
                                    target = downloadView;
                                } else {
                                    target = replyView;
                                }
                                PreviewEntry pendingEntry = (PreviewEntry)obj1;
                                // Answer 1 to event 65537 starts the download now; any other
                                // answer parks the request in state 1 and tells the application
                                // with 262145.
                                if (mailClient.handleEvent(1093638, 65537, 0, 0, null, null, null) == 1) {
                                    pendingDialogId = target.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 0, 102, this, "Downloading"));
                                    MediaRequestHandler mediaHandler = (MediaRequestHandler)Resources2.getObject("client3.handler.morerequest");
                                    // The preview is requested as a square the size of the longer
                                    // screen side; for example, a 240x320 screen asks for 320x320.
                                    int maxDim = Math.max(super.owner.screenSize.width, super.owner.screenSize.height);
                                    mediaHandler.openPreview(pendingEntry, maxDim, maxDim, this, 201006, 201012, p3);
                                    // Event 104 is paired with event 105, with the same arguments,
                                    // when the result arrives or the request is cancelled.
                                    super.owner.handleEvent(104, 1, 30000, 1000, this, null, null);
                                    break;
                                }
                                pendingRequest.state = 1;
                                mailClient.handleEvent(1093638, 262145, 0, 0, this, null, null);
                                break;
                            }
                            case 1:
                            case 2: {
                                handleEvent(8193, 0, 0, 0, downloadView, null, null);
                                handleEvent(1093638, 201002, -1, p3, entry, null, null);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 201006: { // attachment download result
                        // Results come back here from openPreview; wasActive is read before the
                        // progress dialog is closed, so it shows whether the user was still
                        // waiting.
                        super.owner.handleEvent(105, 1, 30000, 1000, this, null, null);
                        MessageRecord mediaResult = (MessageRecord)obj1;
                        LayeredScreen target;
                        if (background == replyView) {
                            target = replyView;
                        } else {
                            target = downloadView;
                        }
                        boolean wasActive = target.isOverlay(pendingDialogId);
                        // p3 == 2 is an intermediate result; it swaps in a Processing dialog and
                        // returns early, so pendingRequest stays in its current state.
                        if (p3 == 2) {
                            if (wasActive) {
                                pendingDialogId = target.pushOverlay(DialogFactory.createDialog(super.owner, 3, 2, 0, 0, this, "Processing"));
                            }
                            return 0;
                        }
                        // Event 8193, handled by the superclass, is given the overlay id that
                        // pushOverlay returned.
                        target.handleEvent(8193, pendingDialogId, 0, 0, null, null, null);
                        pendingDialogId = 0;
                        switch (p2) {
                            case 0:
                            case 1:
                                // p2 values 0 and 1 open the result in the viewer at slide
                                // mediaResult.param4, but only if the progress dialog was still
                                // up; otherwise the screen is only repainted.
                                if (wasActive) {
                                    handleEvent(8193, 0, 0, 0, downloadView, null, null);
                                    handleEvent(1093638, 201002, p2, mediaResult.param4, pendingItem, null, null);
                                    break;
                                }
                                ((Canvas)super.owner).repaint();
                                break;
                            case 3:
                                break;
                            default:
                                // Any other p2 value shows obj2 as an error message, and 3 ends
                                // the request silently.
                                pushOverlay(DialogFactory.createDialog(super.owner, 3, 2, 0, 0, this, (String)obj2));
                                break;
                        }
                        // Every non-intermediate result leaves the attachment request idle.
                        pendingRequest.state = 0;
                        break;
                    }
                    case 201007: { // read more
                        // Same pattern as attachment downloads: the event is saved, and the
                        // request is either started with callbacks 201008 and 201011 or parked in
                        // state 1.
                        mainRequest.set(this, type, p1, p2, p3, obj1, obj2, obj3);
                        if (mailClient.handleEvent(1093638, 65537, 0, 0, null, null, null) == 1) {
                            pendingDialogId = pushOverlay(DialogFactory.createDialog(super.owner, 3, 2, 0, 101, this, "Downloading"));
                            MediaRequestHandler chatHandler = (MediaRequestHandler)Resources2.getObject("client3.handler.morerequest");
                            currentRequestKey = chatHandler.openChat(selection, this, 201008, 201011).key;
                            super.owner.handleEvent(104, 1, 30000, 1000, this, null, null);
                            break;
                        }
                        mainRequest.state = 1;
                        mailClient.handleEvent(1093638, 262145, 0, 0, this, null, null);
                        break;
                    }
                    case 201008: { // read more result
                        super.owner.handleEvent(105, 1, 30000, 1000, this, null, null);
                        // Intermediate results (p3 == 2) are handled as in case 201006; the dialog
                        // is closed before the result is applied.
                        boolean wasActive = isOverlay(pendingDialogId);
                        if (p3 == 2) {
                            if (wasActive) {
                                pendingDialogId = pushOverlay(DialogFactory.createDialog(super.owner, 3, 2, 0, 0, this, "Processing"));
                            }
                            return 0;
                        }
                        handleEvent(8193, pendingDialogId, 0, 0, null, null, null);
                        pendingDialogId = 0;
                        switch (p2) {
                            case 0:
                            case 1: {
                                handleEvent(8193, pendingDialogId, 0, 0, null, null, null);
                                MessageRecord chatResult = (MessageRecord)obj1;
                                // The reader is refreshed only when the key matches the one for
                                // the request in progress, so a result for a cancelled request,
                                // whose key was cleared, or for another message is dropped.
                                if (obj3 != null && selection != null && currentRequestKey.equals(chatResult.key)) {
                                    listView.handleEvent(1093638, 1002, 0, 0, null, null, null);
                                }
                                break;
                            }
                            case 3:
                                break;
                            default:
                                pushOverlay(DialogFactory.createDialog(super.owner, 3, 2, 0, 0, this, (String)obj2));
                                break;
                        }
                        // Every non-intermediate result leaves the read-more request idle.
                        mainRequest.state = 0;
                        break;
                    }
                    // Like case 201004, but the attachment list is filled from obj1, and the
                    // reader is restored as background first.
                    case 201009:
                        setBackground(listView);
                        downloadView.handleEvent(1093638, 1, 0, 0, obj1, null, null);
                        pushOverlay(downloadView);
                        break;
                    case 201010:
                        // Clearing the key makes case 201008 ignore a later result for the
                        // cancelled request; event 105 ends the pairing begun by event 104.
                        currentRequestKey = "";
                        super.owner.handleEvent(105, 1, 30000, 1000, this, null, null);
                        break;
                    case 201011: { // read more failed
                        // The retry prompt (command 103) appears only if the progress dialog was
                        // still open and the failure is for the message still selected.
                        boolean wasActive = isOverlay(pendingDialogId);
                        handleEvent(8193, pendingDialogId, 0, 0, null, null, null);
                        if (wasActive && selection == obj1) {
                            mainRequest.state = 0;
                            pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 103, 0, this, "Read more request retry?"));
                        }
                        break;
                    }
                    case 201012: { // attachment download failed
                        LayeredScreen target;
                        // The view that showed the progress dialog is found from the saved
                        // request's arg2, in the same way as in case 104.
                        if (pendingRequest.arg2 == 0) {
                            target = downloadView;
                        } else if (pendingRequest.arg2 == 1) {
                            target = replyView;
                        } else {
                            break;
                        }
                        boolean wasActive = target.isOverlay(pendingDialogId);
                        target.handleEvent(8193, pendingDialogId, 0, 0, null, null, null);
                        // A retry (command 104) is offered only if the dialog was still up and the
                        // failed entry is the one last requested; the dialog id is kept so that
                        // case 104 can close it.
                        if (wasActive && pendingItem == obj1) {
                            mainRequest.state = 0;
                            pendingDialogId = target.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 104, 0, this, null, "Attachment request retry?", obj1));
                        }
                        break;
                    }
                    case 262147:
                        // Moves parked requests from state 1 to 2, so that the next event 65539
                        // dispatches them.
                        if (mainRequest.state == 1) {
                            mainRequest.state = 2;
                        }
                        if (pendingRequest.state == 1) {
                            pendingRequest.state = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                // Types this class does not handle, including 8193 overlay events, go to
                // LayeredScreen.
                return super.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
        }
        return 0;
    }
}
