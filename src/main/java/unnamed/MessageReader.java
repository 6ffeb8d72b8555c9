/*
 * Shows one message in a scrolling list and turns taps, menu commands and dialog results into
 * actions. A message arrives through event 1093638 with sub-code 1001 and is passed to a
 * MessageLayout, which fills the list. Resize (301) lays it out again, paint (108) draws it at
 * scrollOffset, and list callbacks keep scrollOffset and the highlighted link in step. Activating
 * an item (1049862) notifies the listener, calls the owner, or opens a dialog or form whose result
 * comes back through 1093635 or 1093638. Overlay handles are kept so the overlays can later be
 * closed with event 8193.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class MessageReader extends LayeredScreen {
    private MailScreen listener;
    private AppMidlet owner;
    /**
     * Lays out and paints the current message; a fresh one replaces it during the 1003 rebuild.
     */
    private MessageLayout painter;
    private ScrollList2 list;
    private AlertHandle message;
    /**
     * Top y of the message content on screen: 20 minus the list's scroll offset, updated by
     * 1049859.
     */
    private int scrollOffset;
    /**
     * Overlay handle of the Applying dialog, closed when the rebuild runs.
     */
    private int applyHandle;
    /**
     * Overlay handle of the open contact form, or 0 when none is open.
     */
    private int pendingContact;

    public MessageReader(final MainCanvas screenOwner, final MailScreen listener, final AppMidlet owner) {
        super(screenOwner);
        this.listener = listener;
        this.owner = owner;
        (this.list = new ScrollList2(screenOwner, this)).hasFocusedItem = true;
        this.list.selectedIndex = -1;
        this.painter = new MessageLayout(this.list);
        this.background = this.list;
    }

    public final int handleEvent(int n, int scrollOffset, final int selectedIndex, final int n2, final Object o, final Object o2, final Object o3) {
        switch (n) {
            case 301: {
                // On resize the list sits 20 pixels down and gets the remaining height. The
                // message is laid out again only when the size changed, because layoutMessage
                // resets selection and scroll.
                final boolean b = this.bounds.width != scrollOffset || this.bounds.height != selectedIndex;
                this.bounds.width = scrollOffset;
                this.bounds.height = selectedIndex;
                this.list.bounds.y = 20;
                this.list.handleEvent(301, scrollOffset, super.owner.contentSize.height - this.list.bounds.y, 0, null, null, null);
                if (this.message != null && b) {
                    // Saves scroll and selection, lays the message out again, then moves the
                    // highlight flag from the new default selection back to the saved index before
                    // restoring both. The saved index must still exist in the new item array.
                    final int scrollOffset2 = this.list.scrollOffset;
                    final int selectedIndex2 = this.list.selectedIndex;
                    this.painter.layoutMessage(this.bounds.width - 10, super.owner.contentSize.height - 20);
                    if (this.list.selectedIndex != -1) {
                        final Event event;
                        if ((event = (Event)this.list.items[this.list.selectedIndex].data) != null) {
                            event.repeat = false;
                        }
                        final Event event2;
                        if ((event2 = (Event)this.list.items[selectedIndex2].data) != null) {
                            event2.repeat = true;
                        }
                    }
                    this.list.handleEvent(1049863, scrollOffset2, 0, 0, null, null, null);
                    this.list.selectedIndex = selectedIndex2;
                }
                if (this.overlay != null) {
                    this.overlay.handleEvent(n, scrollOffset, selectedIndex, n2, o, o2, o3);
                    break;
                }
                break;
            }
            case 108: {
                // Paints the message first, then any overlay on top of it.
                final Painter painter = (Painter)o;
                if (this.message != null) {
                    this.painter.paint(painter, this.scrollOffset, this.bounds.width, super.owner.contentSize.height);
                }
                if (this.overlay != null) {
                    this.overlay.handleEvent(n, scrollOffset, selectedIndex, n2, o, o2, o3);
                    break;
                }
                break;
            }
            // Custom draw callback from the list. Only the Read more item is drawn here: a
            // separator line, then the label, underlined when the third argument is 1.
            case 1049858: {
                final Painter painter2 = (Painter)o;
                final ClipRect clipRect = (ClipRect)o2;
                ListItem listItem3;
                if ((listItem3 = (ListItem)o3).itemId == 1001) {
                    painter2.setColor(14540253);
                    painter2.drawLine(clipRect.x, clipRect.y, clipRect.width, clipRect.y);
                    Font font = Fonts.boldFont;
                    if (selectedIndex == 1) {
                        font = Fonts.boldUnderlineFont;
                    }
                    painter2.setFont(font);
                    painter2.setColor(255);
                    painter2.drawText("Read more", clipRect.x + 4, clipRect.y + 3);
                    break;
                }
                break;
            }
            case 1049859: {
                // Scroll notification: the content follows the list, offset by the list's 20-pixel
                // top. Example: a list scrolled by 50 gives scrollOffset -30.
                this.scrollOffset = 20 - this.list.scrollOffset;
                break;
            }
            case 1049860: {
                // Selection change: scrollOffset carries the new index and selectedIndex the old
                // one, or -1. The Event behind an item is its link's highlight flag, so the flag
                // is set on the new item and cleared on the old one; items without an Event are
                // left alone.
                final Event event3;
                if ((event3 = (Event)this.list.items[scrollOffset].data) != null) {
                    event3.repeat = true;
                }
                final Event event4;
                if (selectedIndex != -1 && (event4 = (Event)this.list.items[selectedIndex].data) != null) {
                    event4.repeat = false;
                    break;
                }
                break;
            }
            case 1093635: {
                // Sub-codes 1001, 1002 and 1004 match the ids of the confirmation dialogs opened
                // below for the sender, subject and category items, and 1003 matches the
                // email-link action form.
                switch (scrollOffset) {
                    case 4000: {
                        // Jump to top (1) or bottom (2): scrolls, moves the highlight through
                        // 1049860, then selects the first or last item. Bottom scrolls to
                        // contentHeight minus the visible height.
                        switch (selectedIndex) {
                            case 1: {
                                this.list.handleEvent(1049863, 0, 0, 0, null, null, null);
                                this.handleEvent(1049860, 0, this.list.selectedIndex, 0, null, null, null);
                                this.list.selectedIndex = 0;
                                return 0;
                            }
                            case 2: {
                                this.list.handleEvent(1049863, this.list.contentHeight - this.list.bounds.height, 0, 0, null, null, null);
                                this.handleEvent(1049860, this.list.items.length - 1, this.list.selectedIndex, 0, null, null, null);
                                this.list.selectedIndex = this.list.items.length - 1;
                                return 0;
                            }
                            default: {
                                return 0;
                            }
                        }
                    }
                    case 1001: {
                        // Sender filter: key 1001, falling back to key 1000 when it is empty, or
                        // key 2002 for type 1. It goes to the owner with kind 1; subject uses kind
                        // 2 and category kind 7.
                        String s = this.message.getString(1001);
                        final String s2 = this.message.getString(1000);
                        if ("".equals(s)) {
                            s = s2;
                        }
                        if (this.message.type == 1) {
                            s = this.message.getString(2002);
                        }
                        this.owner.handleEvent(1093638, 196611, -1, 1, s, null, null);
                        return 0;
                    }
                    case 1002: {
                        final String string = this.message.getString(1002);
                        this.owner.handleEvent(1093638, 196611, -1, 2, string, null, null);
                        return 0;
                    }
                    case 1003: {
                        // Choice 0 hands the address in o2 to the owner as event 28; any other
                        // choice adds the address as a new contact.
                        if (selectedIndex == 0) {
                            this.owner.handleEvent(1093638, 28, 0, 0, o2, null, null);
                            return 0;
                        }
                        try {
                            final PimLocator instance;
                            (instance = PimLocator.getInstance()).getSummaries(0, 8);
                            instance.getRecords(1, 0, 8);
                            if (instance.hasRecord(1, 0, (String)o2) != 0) {
                                instance.loadRecords(1, 0, 8);
                                instance.getSummaries(0, 8);
                                this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Contact with this email address already exists, cannot add"));
                                return 0;
                            }
                            // Builds a new contact with a fresh random UUID (key 101), key 102 set
                            // to "0", key 3 set to 2 and the address in key 202. Case 104 below
                            // reads the Contact3 and Preferences back and closes the form by the
                            // kept handle.
                            final Preferences preferences = new Preferences();
                            final Contact3 appointment = new Contact3();
                            appointment.type = 0;
                            appointment.kind = 1;
                            appointment.ownerId = 2;
                            preferences.putString(101, Uuid.randomUUID().toString());
                            preferences.putString(102, "0");
                            preferences.putInt(3, 2);
                            preferences.putString(202, (String)o2);
                            final ContactDetailScreen contactForm;
                            (contactForm = new ContactDetailScreen(super.owner, this)).handleEvent(1093638, 106, 0, 0, appointment, preferences, this);
                            this.pendingContact = this.pushOverlay(contactForm);
                            return 0;
                        }
                        catch (Exception ex) {
                            // Any failure, including one from the PIM store, ends in a Cannot add
                            // contact dialog.
                            this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 0, 0, this, "Cannot add contact"));
                            return 0;
                        }
                    }

                    case 1004: {
                        final String string2 = this.message.getString(2000) + "/" + this.message.getString(2001);
                        this.owner.handleEvent(1093638, 196611, -1, 7, string2, null, null);
                        break;
                    }
                    default:
                        break;
                    }
                break;
            }
            case 1093638: {
                switch (scrollOffset) {
                    case 1002: {
                        // Shows the Applying dialog, then queues a message back to this screen
                        // with sub-code 1003, so the rebuild runs from the queue after the dialog
                        // is pushed.
                        this.applyHandle = this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Applying"));
                        AppMidlet2.getInstance().handle(new Message3(this, 1093638, 1003, 0, 0, null, null, null));
                        break;
                    }
                    case 1001: {
                        // A null message stops here, and paint then draws nothing because it
                        // checks this.message. Layout gets the width minus 10 and the content
                        // height minus the list's 20-pixel offset.
                        this.message = (AlertHandle)o;
                        if (this.message == null) {
                            return 0;
                        }
                        this.painter.setMessage(this.message);
                        this.painter.layoutMessage(this.bounds.width - 10, super.owner.contentSize.height - 20);
                        break;
                    }
                    case 1003: {
                        // Rebuild: closes the Applying dialog and lays the message out with a
                        // fresh MessageLayout. It then clamps the old selection to the new item
                        // count, re-marks that item's link, restores the scroll and repaints.
                        this.handleEvent(8193, this.applyHandle, 0, 0, null, null, null);
                        final int scrollOffset3 = this.list.scrollOffset;
                        final int selectedIndex3 = this.list.selectedIndex;
                        this.painter = new MessageLayout(this.list);
                        this.painter.setMessage(this.message);
                        this.painter.layoutMessage(this.bounds.width - 10, super.owner.contentSize.height - 20);
                        this.list.selectedIndex = Math.min(selectedIndex3, this.list.items.length - 1);
                        final Event event5;
                        if (this.list.selectedIndex != -1 && (event5 = (Event)this.list.items[this.list.selectedIndex].data) != null) {
                            event5.repeat = true;
                        }
                        this.list.handleEvent(1049863, scrollOffset3, 0, 0, null, null, null);
                        super.owner.repaint();
                        break;
                    }
                    case 104: {
                        boolean added = false;
                        // Contact form result: saving happens only when selectedIndex is 1 and n2
                        // is 1. The record id comes from Preferences key 1 and the UUID from key
                        // 101; replaceRecord stores it with op 2, and summaries and records are
                        // reloaded. The form is closed afterwards whether saving ran, failed or
                        // was skipped, and the success dialog follows only a completed save.
                        if (selectedIndex == 1 && n2 == 1) {
                            final Contact3 appointment2 = (Contact3)o;
                            final Preferences preferences;
                            PimLocator.fillRecord(0, preferences = (Preferences)o2, appointment2);
                            appointment2.op = 2;
                            appointment2.recordId = preferences.getInt(1, 0);
                            preferences.getStringOr(102, "");
                            appointment2.uuid = Uuid.fromString(preferences.getString(101));
                            final PimLocator instance2 = PimLocator.getInstance();
                            try {
                                instance2.replaceRecord(0, 1, appointment2.uuid, appointment2, preferences);
                                instance2.saveSummary(1, 0);
                                instance2.loadSummaries(0);
                                instance2.loadRecords(1, 0, 8);
                                instance2.getSummaries(0, 8);
                                added = true;
                            }
                            catch (Exception ex2) {
                                ex2.printStackTrace();
                                this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 0, 0, this, "Cannot add contact"));
                            }
                        }
                        this.handleEvent(8193, this.pendingContact, 0, 0, o3, null, null);
                        this.pendingContact = 0;
                        if (added) {
                            this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 1, 0, 0, this, "Contact added successfully"));
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 1049862: {
                final ListItem listItem7;
                // Item activated: Read more and attachment go to the listener (201007, 201004).
                // Sender, category and subject open confirmation dialogs whose ids come back
                // through 1093635. Any other item is a link span that carries its Event.
                if ((listItem7 = (ListItem)o).itemId == 1001) {
                    this.listener.handleEvent(1093638, 201007, 0, 0, null, null, null);
                }
                else {
                    if (listItem7.itemId == 1000) {
                        this.listener.handleEvent(1093638, 201004, 0, 0, null, null, null);
                        return 0;
                    }
                    if (listItem7.itemId == 1003) {
                        String nameAddress;
                        if (this.message.type == 1) {
                            nameAddress = this.message.getString(2002);
                        }
                        else {
                            nameAddress = FileIndex.formatNameAddress(this.message.getString(1001), this.message.getString(1000));
                        }
                        this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 1001, 0, this, "Show alert from " + nameAddress + "?"));
                    }
                    else if (listItem7.itemId == 1004) {
                        this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 1004, 0, this, "Show alert with same category?"));
                    }
                    else if (listItem7.itemId == 1002) {
                        this.pushOverlay(DialogFactory.createDialog(super.owner, 2, 3, 1002, 0, this, "Show alert with similar subject?"));
                    }
                    else {
                        final Event event6;
                        // URL links go to the owner as event 32. Mobile links open a Dialog when
                        // entries 1 and 2 of the session.cap flags are both true, and otherwise go
                        // to the owner as event 67. Email links open the action list, whose result
                        // returns as 1093635 sub-code 1003. Type 0 links do nothing.
                        switch ((event6 = (Event)listItem7.data).type) {
                            case 1: {
                                this.owner.handleEvent(1093638, 32, 0, 0, event6.payload, null, null);
                                break;
                            }
                            case 2: {
                                final boolean[] array;
                                if ((array = (boolean[])Resources2.getObject("session.cap"))[1] && array[2]) {
                                    new Dialog(super.owner, this.owner, (String)event6.payload, this);
                                }
                                else {
                                    this.owner.handleEvent(1093638, 67, 0, 0, event6.payload, null, null);
                                }
                                break;
                            }
                            case 3: {
                                final ListForm listForm;
                                (listForm = new ListForm(super.owner, this, "Select", 1003, PresenceConstants.quickActions, 2)).payload = event6.payload;
                                this.pushOverlay(listForm);
                                return 0;
                            }
                        }
                    }
                }
                return 0;
            }
            default: {
                // Every other event, including the 8193 calls that close overlays, is handled by
                // LayeredScreen.
                return super.handleEvent(n, scrollOffset, selectedIndex, n2, o, o2, o3);
            }
        }
        return 0;
    }
}
