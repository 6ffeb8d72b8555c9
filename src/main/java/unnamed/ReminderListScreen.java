/*
 * Lists appointments whose reminders need attention, one two-line row each, and lets the user
 * open, edit, dismiss or delete them. The constructor gathers rows from both groups' records and
 * sorts them with compare. The ScrollList asks this class, as its data source, for row count, row
 * height and row drawing. Opening shows an AppointmentViewScreen as the background; from it an
 * AppointmentFormScreen can be opened, and a save writes back through PimLocator. A single Dismiss
 * defers the sync request to Back through needsRefresh, while Dismiss All syncs at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ReminderListScreen extends LayeredScreen implements Comparator {
    /**
     * Two 16x16 frames side by side; row drawing takes x 0 for type-1 appointments and 16
     * otherwise.
     */
    private Image alarmIcon = AppUtils2.createImage("/alarm.png");
    private AppMidlet midlet;
    private ScrollList list;
    public ListStore items;
    /**
     * Form opened from the view screen for editing; null when none is open.
     */
    private AppointmentFormScreen addScreen;
    private AppointmentViewScreen editScreen;
    /**
     * Preferences filled when an item is opened; passed to the form when editing starts.
     */
    private Preferences store;
    /**
     * Set by a single Dismiss so that Back sends the sync requests Dismiss skipped.
     */
    private boolean needsRefresh;

    public ReminderListScreen(MainCanvas context, AppMidlet owner) {
        super(context);
        long currentTimeMillis = System.currentTimeMillis();
        this.items = new ListStore();
        this.midlet = owner;
        PimLocator instance = PimLocator.getInstance();
        // Held under a bit of its own (32): the alarm thread takes and lets go of bit 16 on every
        // scan, which would drop the lists while this screen still changes them.
        Vector records = instance.getRecords(1, 1, 32);
        // Group 1 keeps only reminders already due, meaning the start has passed or the alarm
        // (start minus lead minutes) has. A start 20 minutes ahead qualifies with a 30-minute lead
        // but not with a 10-minute one.
        for (int i = 0; i < records.size(); i++) {
            Contact3 appointment = (Contact3) records.elementAt(i);
            if (appointment.reminderOn) {
                if (appointment.timestamp <= currentTimeMillis) {
                    this.items.addElement(appointment);
                } else if (appointment.timestamp - appointment.reminderMinutes * 60 * 1000 <= currentTimeMillis) {
                    this.items.addElement(appointment);
                }
            }
        }
        // Group 2 takes every appointment with a reminder on, whatever its time.
        Vector records2 = instance.getRecords(1, 2, 32);
        for (int i2 = 0; i2 < records2.size(); i2++) {
            Contact3 appointment2 = (Contact3) records2.elementAt(i2);
            if (appointment2.reminderOn) {
                this.items.addElement(appointment2);
            }
        }
        Contact3[] appointmentArr = new Contact3[this.items.size()];
        this.items.copyInto(appointmentArr);
        // Sorts the store's backing array over the current count by compare, with the copied array
        // also passed to Sorter.
        Sorter.mergeSort(this.items.getElementData(), this.items.size(), appointmentArr, this);
        this.list = new ScrollList(context);
        // Registers this screen as the list's data source for the count, height and row events
        // handled below.
        this.list.handleEvent(1049601, 0, 0, 0, this, null, null);
        this.background = this.list;
        this.data = new MenuState(this, 3, "Select", 100, "Back", 101, new MenuItem("Options", new MenuItem[]{new MenuItem("Open", 100), new MenuItem("Dismiss", 103), new MenuItem("Dismiss All", 104)}, (byte) 0), 1);
    }

    public final int handleEvent(int sourceId, int type, int p1, int p2, Object data, Object source, Object userData) {
        switch (sourceId) {
            case 108:
                Painter painter = (Painter) data;
                ThemeImages.drawTray(painter, this.bounds.width);
                // The list is painted only while it has rows; an empty list leaves just the tray.
                if (this.background == this.list && this.items.size() > 0) {
                    painter.drawTitledBox("Reminder", this.list.bounds, false);
                    this.list.handleEvent(sourceId, type, p1, p2, data, source, userData);
                } else if (this.background == this.editScreen || this.background == this.addScreen) {
                    painter.drawTitledBox("Calendar", this.list.bounds, false);
                    // Translates so the child paints in its own coordinates, and undoes it right
                    // after.
                    painter.translate(this.background.bounds.x, this.background.bounds.y);
                    this.background.handleEvent(sourceId, type, p1, p2, data, source, userData);
                    painter.translate(-this.background.bounds.x, -this.background.bounds.y);
                }
                // The overlay, such as the delete dialog, is painted last so it sits on top.
                if (this.overlay != null) {
                    this.overlay.handleEvent(sourceId, type, p1, p2, data, source, userData);
                    break;
                }
                break;
            case 301:
                super.handleEvent(sourceId, type, p1, p2, data, source, userData);
                this.list.bounds.y = 20 + Fonts.fontHeight + 8;
                // The list height is the content height below the header band.
                this.list.handleEvent(301, type, this.owner.contentSize.height - this.list.bounds.y, 0, null, null, null);
                if (this.editScreen != null) {
                    this.editScreen.bounds.y = 20 + Fonts.fontHeight + 8;
                    this.editScreen.handleEvent(301, this.bounds.width, (this.owner.contentSize.height - this.editScreen.bounds.y) - 1, 0, null, null, null);
                }
                if (this.addScreen != null) {
                    this.addScreen.bounds.y = 20 + Fonts.fontHeight + 8;
                    this.addScreen.handleEvent(301, this.bounds.width, (this.owner.contentSize.height - this.editScreen.bounds.y) - 1, 0, null, null, null);
                    break;
                }
                break;
            case 1049603:
                return this.items.size();
            case 1049604:
                // Two text lines plus 6 px.
                return (Fonts.fontHeight << 1) + 6;
            case 1049606:
                Painter painter2 = (Painter) data;
                ClipRect clipRect = (ClipRect) source;
                painter2.setFont(Fonts.smallFont);
                painter2.setColor(14540253);
                painter2.drawRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                painter2.setColor(0);
                Contact3 appointment = (Contact3) this.items.elementAt(type);
                // Vertical offset that centres the two lines; with the row height above it is (2f
                // + 6 - 2f) / 2 = 3.
                int textTop = (clipRect.height - (Fonts.fontHeight << 1)) / 2;
                boolean overdue = appointment.timestamp < System.currentTimeMillis();
                String str = "";
                // Whole seconds between now and the start, in either direction. The unit is chosen
                // by size and applied by integer division: 5400 s gives "1 hours" and 200000 s
                // gives "2 days".
                long abs = Math.abs(System.currentTimeMillis() - appointment.timestamp) / 1000;
                if (abs < 3600) {
                    abs /= 60;
                    str = new StringBuffer().append(abs).append(" minutes").toString();
                } else if (abs < 86400) {
                    abs /= 3600;
                    str = new StringBuffer().append(abs).append(" hours").toString();
                } else if (abs < 604800) {
                    abs /= 86400;
                    str = new StringBuffer().append(abs).append(" days").toString();
                } else if (abs < 31449600) {
                    abs /= 604800;
                    str = new StringBuffer().append(abs).append(" weeks").toString();
                }
                // Any gap under 60 s divides to 0 and shows "Now".
                if (abs == 0) {
                    str = "Now";
                }
                // overdue compares only the start, so a due alarm whose start is still ahead reads
                // "Due in ...".
                String format = overdue ? Resources2.format("{0} overdue", str) : Resources2.format("Due in {0}", str);
                painter2.setColor(4473924);
                painter2.drawShadowedText(appointment.getText(), clipRect.x + 24, clipRect.y + textTop, clipRect.width - 24, 0);
                painter2.drawShadowedText(format, clipRect.x + 24, clipRect.y + textTop + Fonts.fontHeight, clipRect.width - 24, 0);
                PimIcons.drawTag(painter2, clipRect.x + 4, clipRect.y + textTop, appointment.ownerId);
                // The source x is 0 for type 1 and 16 otherwise; anchor 20 is TOP|LEFT in MIDP
                // Graphics.
                painter2.drawRegion(this.alarmIcon, (appointment.type == 1 ? 0 : 1) << 4, 0, 16, 16, 0, clipRect.x + 4, (clipRect.y + textTop) + 16, 20);
                break;
            case 1093635:
                switch (type) {
                    case 100:
                        try {
                            if (this.items.size() != 0) {
                                // Acts on the list's selected index; returns early on an empty
                                // list.
                                Contact3 appointment2 = (Contact3) this.items.elementAt(this.list.selectedIndex);
                                PimLocator instance = PimLocator.getInstance();
                                this.store = new Preferences();
                                // The fresh Preferences is kept in store; Dismiss later reads keys
                                // 1 and 101 from a Preferences handled by the same call.
                                instance.saveSyncMap(1, appointment2.kind, appointment2.recordId, this.store);
                                this.editScreen = new AppointmentViewScreen(this.owner, this);
                                this.editScreen.bounds.y = 20 + Fonts.fontHeight + 8;
                                this.editScreen.handleEvent(301, this.bounds.width, (this.owner.contentSize.height - this.editScreen.bounds.y) - 1, 0, null, null, null);
                                // Passes the item, its Preferences and the list as userData, then
                                // makes the view screen the background.
                                this.editScreen.handleEvent(1093638, 106, 0, 0, appointment2, this.store, this.background);
                                this.background = this.editScreen;
                                break;
                            }
                            return 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    case 101:
                        if (this.needsRefresh) {
                            PimSyncHandler pimSyncHandler = (PimSyncHandler) Resources2.getObject("handler.pim");
                            pimSyncHandler.sendSyncRequests();
                        }
                        this.midlet.handleEvent(1093638, 2, 1, 0, null, null, null);
                        break;
                    case 103:
                        try {
                            if (this.items.size() != 0) {
                                Contact3 appointment3 = (Contact3) this.items.elementAt(this.list.selectedIndex);
                                this.needsRefresh = true;
                                // The index is taken before removal so the list can drop the
                                // matching row.
                                int indexOf = this.items.indexOf(appointment3);
                                this.items.removeElement(appointment3);
                                this.list.handleEvent(1049611, indexOf, 0, 0, null, null, null);
                                PimLocator instance2 = PimLocator.getInstance();
                                Preferences preferences = new Preferences();
                                instance2.saveSyncMap(1, appointment3.kind, appointment3.recordId, preferences);
                                // Keys 310 and 311 are zeroed before fillRecord is called with
                                // these Preferences and the item.
                                preferences.putInt(310, 0);
                                preferences.putInt(311, 0);
                                PimLocator.fillRecord(appointment3.type, preferences, appointment3);
                                appointment3.op = 2;
                                // The record id and uuid are read back from Preferences keys 1 and
                                // 101 before the record is replaced.
                                appointment3.recordId = preferences.getInt(1, 0);
                                preferences.getString(102);
                                appointment3.uuid = Uuid.fromString(preferences.getString(101));
                                appointment3.reminderOn = false;
                                // getSummaries with 4 and loadSummaries bracket the replace, as
                                // getRecords and loadRecords bracket the alarm scan.
                                instance2.getSummaries(appointment3.type, 4);
                                instance2.replaceRecord(appointment3.type, appointment3.kind, appointment3.uuid, appointment3, preferences);
                                instance2.loadSummaries(appointment3.type);
                                instance2.saveSummary(1, appointment3.type);
                                break;
                            }
                            return 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    case 104:
                        try {
                            PimLocator instance = PimLocator.getInstance();
                            // Both types are taken once before the loop and released after it,
                            // rather than per item.
                            instance.getSummaries(1, 4);
                            instance.getSummaries(2, 4);
                            for (int i2 = 0; i2 < this.items.size(); i2++) {
                                Contact3 appointment4 = (Contact3) this.items.elementAt(i2);
                                Preferences preferences2 = new Preferences();
                                instance.saveSyncMap(1, appointment4.kind, appointment4.recordId, preferences2);
                                preferences2.putInt(310, 0);
                                preferences2.putInt(311, 0);
                                PimLocator.fillRecord(appointment4.type, preferences2, appointment4);
                                appointment4.op = 2;
                                appointment4.recordId = preferences2.getInt(1, 0);
                                preferences2.getString(102);
                                appointment4.uuid = Uuid.fromString(preferences2.getString(101));
                                appointment4.reminderOn = false;
                                // Unlike a single Dismiss, this also zeroes the lead minutes.
                                appointment4.reminderMinutes = 0;
                                instance.replaceRecord(appointment4.type, appointment4.kind, appointment4.uuid, appointment4, preferences2);
                            }
                            // The list is not told row by row; the screen is left right after
                            // through the type-2 message.
                            this.items.removeAllElements();
                            instance.loadSummaries(1);
                            instance.loadSummaries(2);
                            instance.saveSummary(1, 1);
                            instance.saveSummary(1, 2);
                            PimSyncHandler pimSyncHandler2 = (PimSyncHandler) Resources2.getObject("handler.pim");
                            // Sync is sent at once here, so needsRefresh plays no part.
                            pimSyncHandler2.sendSyncRequests();
                            this.midlet.handleEvent(1093638, 2, 1, 0, null, null, null);
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    case 106:
                        try {
                            if (this.items.size() == 0) {
                                return 0;
                            }
                            // data is the item carried by the confirm dialog built under type 4.
                            Contact3 appointment5 = (Contact3) data;
                            PimLocator instance3 = PimLocator.getInstance();
                            // Held with bit 16 around deleteRecord, the same bit the alarm scan
                            // uses.
                            instance3.getSummaries(appointment5.type, 16);
                            instance3.deleteRecord(appointment5.type, appointment5.kind, appointment5);
                            int indexOf2 = this.items.indexOf(appointment5);
                            this.items.removeElement(appointment5);
                            this.list.handleEvent(1049611, indexOf2, 0, 0, null, null, null);
                            instance3.loadSummaries(appointment5.type);
                            instance3.saveSummary(2, appointment5.type);
                            instance3.saveSummary(1, appointment5.type);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returns to the list whether or not the delete threw.
                        this.editScreen = null;
                        this.background = this.list;
                        break;
                    default:
                        break;
                }
                break;
            case 1093638:
                switch (type) {
                    case 2:
                        // Edits the list's selected item; store still holds the Preferences from
                        // Open.
                        Contact3 appointment6 = (Contact3) this.items.elementAt(this.list.selectedIndex);
                        this.addScreen = new AppointmentFormScreen(this.owner, this);
                        this.addScreen.bounds.y = 20 + Fonts.fontHeight + 8;
                        this.addScreen.handleEvent(301, this.bounds.width, (this.owner.contentSize.height - this.editScreen.bounds.y) - 1, 0, null, null, null);
                        // userData is the current background, the view screen, which type 104
                        // restores.
                        this.addScreen.handleEvent(1093638, 106, 0, 0, appointment6, this.store, this.background);
                        this.background = this.addScreen;
                        break;
                    case 4:
                        // The dialog names command 106 and carries data, the item to delete.
                        pushOverlay(DialogFactory.createDialog(this.owner, 2, 3, 106, 0, this, null, "Confirm to permanently delete this item?", data));
                        break;
                    case 103:
                        this.editScreen = null;
                        this.background = this.list;
                        break;
                    case 104:
                        try {
                            Contact3 appointment7 = (Contact3) data;
                            Preferences preferences3 = (Preferences) source;
                            this.background = (Screen) userData;
                            // p1 of 1 means save: the record is written and re-sorted, and the
                            // view screen is refreshed with the new values. Any other value just
                            // closes the form.
                            if (p1 == 1) {
                                PimLocator.fillRecord(appointment7.type, preferences3, appointment7);
                                PimLocator instance4 = PimLocator.getInstance();
                                appointment7.op = 2;
                                appointment7.recordId = preferences3.getInt(1, 0);
                                preferences3.getString(102);
                                appointment7.uuid = Uuid.fromString(preferences3.getString(101));
                                instance4.getSummaries(appointment7.type, 4);
                                instance4.replaceRecord(appointment7.type, appointment7.kind, appointment7.uuid, appointment7, preferences3);
                                instance4.sortRecords(appointment7.type, appointment7.kind);
                                instance4.loadSummaries(appointment7.type);
                                instance4.saveSummary(1, appointment7.type);
                                this.editScreen.handleEvent(1093638, 106, 0, 0, appointment7, preferences3, null);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        this.addScreen = null;
                        // Always lands on the view screen, replacing the background taken from
                        // userData just above.
                        this.background = this.editScreen;
                        break;
                    default:
                        return 0;
                }
                break;
            default:
                return super.handleEvent(sourceId, type, p1, p2, data, source, userData);
        }
        return 0;
    }

    // newest first
    public final int compare(Object object, Object object2) {
        // Compares start times in whole seconds, first argument minus second: 120000 ms against
        // 60000 ms gives 120 - 60 = 60, and times within the same second compare equal.
        return -((int) (((Contact3) object2).timestamp / 1000 - ((Contact3) object).timestamp / 1000));
    }
}
