/*
 * Runs a diagnostics screen that swaps between two lists held in background. The log view scrolls
 * text that refreshLog rebuilds from record-store statistics, the shared LogBuffer and heap
 * figures. The selection list lets each entry of the static MONITORS table be marked. Option
 * switches to the selection list, and OK pushes every flag to Log and switches back. This
 * handleEvent answers row count, height and row painting from MONITORS. Send mails device
 * properties plus the buffered log through the session state's sendPacket.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MonitorScreen extends LayeredScreen {

    /**
     * Default background: a list whose scroll range is set by refreshLog and over which the
     * wrapped log text is painted.
     */
    private ScrollList2 monitorList;
    private ScrollList logForm;
    private Screen parentScreen;
    private AppMidlet session;
    private LogBuffer log;
    /**
     * Text assembled by refreshLog; textBox holds its wrapped layout and stays null until the
     * first Update or Clear, so the log view paints no text before then.
     */
    private String logText;
    private TextWrapper textBox;
    /**
     * Static, so flags persist across instances; array order is row order, and a changed flag
     * reaches Log when OK is chosen.
     */
    private static MonitorEntry[] MONITORS = new MonitorEntry[]{
        new MonitorEntry("ui4me.Core", "Monitor ui4me lib."),
        new MonitorEntry("ringemail.Application", "Monitor application."),
        new MonitorEntry("ringemail.Connection", "Monitor connection module."),
        new MonitorEntry("ringemail.Handler", "Monitor connection handler."),
        new MonitorEntry("ringemail.Locator", "Monitor alert locator."),
        new MonitorEntry("ringemail.QuickFeature", "Monitor quick feature."),
        new MonitorEntry("ringemail.Folder", "Monitor folder user interfacing."),
        new MonitorEntry("ringemail.PIM", "Monitor pim locator."),
        new MonitorEntry("ringemail.HTTP", "Monitor HTTP request."),
        new MonitorEntry("ringemail.Outbox", "Monitor Outbox request."),
        new MonitorEntry("ringemail.Alarm", "Monitor Alarm request."),
        new MonitorEntry("ringemail.Account", "Monitor Account request."),
        new MonitorEntry("ringemail.Chat", "Monitor Chat request."),
    };

    public MonitorScreen(MainCanvas mainCanvas, Screen parentScreen, AppMidlet session, LogBuffer log) {
        super(mainCanvas);
        this.parentScreen = parentScreen;
        this.session = session;
        this.log = log;
        // Cleared while this screen is open; the Back command sets it again.
        this.session.screenActive = false;

        this.monitorList = new ScrollList2(mainCanvas, this);
        this.monitorList.selectedIndex = -1;
        // The ids given here return as arg1 of event 1093635: 102 for Back and 103 to 106 for the
        // Options entries.
        this.monitorList.data = new MenuState(this, 3, "OK", 0, "Back", 102, new MenuItem("Options", new MenuItem[]{
                    new MenuItem("Update", 105), new MenuItem("Clear", 103),
                    new MenuItem("Option", 104), new MenuItem("Send", 106)}, (byte) 0), 1);

        logForm = new ScrollList(mainCanvas);
        logForm.handleEvent(1049601, 0, 0, 0, this, null, null);
        logForm.data = new MenuState(this, 3, "Mark", 201,
                "Back", 202,
                new MenuItem("Options", new MenuItem[]{
                    new MenuItem("OK", 202),
                    new MenuItem("Mark", 201),
                }, (byte) 0), 1);
        super.background = monitorList;
    }

    /**
     * Matches by exact name and stops at the first hit; a name not in the table changes nothing.
     */
    public static void setMonitorEnabled(String name, boolean enabled) {
        for (int i = 0; i < MONITORS.length; i++) {
            if (MONITORS[i].name.equals(name)) {
                MONITORS[i].enabled = true;
                Log.setEnabled(MONITORS[i].name, true);
                return;
            }
        }
    }

    public final int handleEvent(int eventType, int arg1, int arg2, int globalX, Object data, Object extra, Object keys) {
        switch (eventType) {
            case 301:
                super.bounds.width = arg1;
                super.bounds.height = arg2;

                // Both lists sit below a title strip of font height plus 8 pixels and fill the
                // rest of the owner's content height, e.g. a 12-pixel font and 300-pixel content
                // give y 20 and height 280.
                this.monitorList.bounds.y = Fonts.fontHeight + 8;
                this.monitorList.handleEvent(301, arg1,
                        super.owner.contentSize.height - this.monitorList.bounds.y, 0, null, null, null);

                logForm.bounds.y = Fonts.fontHeight + 8;
                logForm.handleEvent(301, arg1,
                        super.owner.contentSize.height - logForm.bounds.y, 0, null, null, null);
                break;

            case 108: // paint
            {
                final Painter painter = (Painter) data;
                // The title box is drawn around the current background's bounds before the list
                // paints into it.
                painter.drawTitledBox(
                        this.background == this.logForm ? "Select monitor" : "Log",
                        this.background.bounds, false);
                painter.setFont(Fonts.smallFont);
                painter.setColor(0);
                if (this.background != null) {
                    this.background.handleEvent(eventType, arg1, arg2, globalX, data, extra, keys);
                }
                // Only the log view gets the text, clipped to the list's bounds so it cannot spill
                // over the title; the caller's clip is restored afterward.
                if (this.background == this.monitorList) {
                    final ClipRect oldClip = ClipRect.fromClip(painter);
                    painter.setClip(this.monitorList.bounds.x, this.monitorList.bounds.y, this.monitorList.bounds.width, this.monitorList.bounds.height);
                    if (this.textBox != null) {
                        // Text starts 5 pixels in and moves up by the list's scrollOffset, so
                        // scrolling the list scrolls the text.
                        TextWrapper.drawText(painter, 5, this.monitorList.bounds.y - this.monitorList.scrollOffset, super.owner.contentSize.height, null, logText, Fonts.fonts, 0, 0, 0, this.textBox);
                    }
                    painter.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
                }
            }
            break;

            case 1049603:
                return MONITORS.length;

            case 1049604:
                // Two text lines per row, so twice the font height with a 32-pixel floor: a
                // 20-pixel font gives 40, a 12-pixel font gives 32.
                return Math.max(Fonts.fontHeight << 1, 32);

            case 1049606: {
                final Painter painter = (Painter) data;
                final ClipRect bounds = (ClipRect) extra;

                // name on the upper half of the row, description on the lower half
                int charHeight = bounds.height / 2;
                // Centres one font-height line in each half-row, e.g. a 40-pixel row with a
                // 14-pixel font gives halves of 20 and an offset of 3.
                int yOffset = (charHeight - Fonts.fontHeight) / 2;
                if (this.MONITORS[arg1].enabled) {
                    painter.drawImage(Fonts.checkImage, bounds.x + bounds.width - 4, bounds.y + yOffset + 2, 24);
                }
                painter.drawFittedText(MONITORS[arg1].name, bounds.x + 5, bounds.y + yOffset, bounds.width - 2, 1);
                painter.drawTextFull(MONITORS[arg1].description, bounds.x + 5, bounds.y + (bounds.height / 2) + yOffset,
                        bounds.width - 2, 0, true, 0, 0, 20);
            }
            break;

            case 1093635: {
                switch (arg1) {
                    case 102: // Back
                    {
                        // screenActive is restored before the owner is asked, via event 202, to go
                        // back to the parent screen.
                        this.session.screenActive = true;
                        super.owner.handleEvent(202, 0, 0, 0, this.parentScreen, null, null);
                    }
                    break;

                    case 103: // clear
                    {
                        LogBuffer log = this.log;
                        // Cleared under the same lock LogBuffer uses, so an append cannot
                        // interleave; the view is then rebuilt so the emptied log shows.
                        synchronized (log.lines) {
                            log.lines.clear();
                        }
                        refreshLog();
                    }
                    break;

                    case 104: // option
                        this.background = this.logForm;
                        break;

                    case 105: // update
                        refreshLog();
                        break;

                    case 106: // send
                    {
                        AppMidlet app = this.session;
                        LogBuffer log = this.log;
                        AppMidlet app2 = app;
                        MailMessage msg = new MailMessage(app2.engine.app.session.username, "dev@postline.example, developer@postline.example");
                        msg.updateRecipientLines();
                        // Version comes from the application properties and the rest from standard
                        // MIDP system properties; a missing value is appended as the text null.
                        String header = new StringBuffer().append("Version: ").append(((MIDlet) AppMidlet2.getInstance()).getAppProperty("Version")).append("\n").append("Platform: ").append(System.getProperty("microedition.platform")).append("\n").append("Profiles: ").append(System.getProperty("microedition.profiles")).append("\n").append("Configuration: ").append(System.getProperty("microedition.configuration")).append("\n\n").toString();
                        StringBuffer result = new StringBuffer();
                        msg.subject = new StringBuffer().append("Log from ").append(app2.engine.session.username).toString();
                        msg.body = header;
                        // Body order: header, then the full buffered log as returned by readText,
                        // then a newline.
                        msg.body = new StringBuffer().append(msg.body).append(log.readText()).toString();
                        msg.body = new StringBuffer().append(msg.body).append("\n").append(result).toString();
                        GrowableOutputStream request = XmlRequests.buildMailMessage(msg, app2.engine.app.session.username, app2.engine.app.session.sid, MessageRecord.createKey());
                        app2.engine.app.state.sendPacket(null, false, request);
                    }
                    break;

                    case 201: // mark
                        // Flips only the in-memory flag of the selected entry; Log is not updated
                        // until OK.
                        MONITORS[this.logForm.selectedIndex].enabled = !MONITORS[this.logForm.selectedIndex].enabled;
                        break;

                    case 202: // OK
                        // Applies every entry's flag to Log, then returns to the log view.
                        for (int i = 0; i < MONITORS.length; i++) {
                            MonitorEntry entry = MONITORS[i];
                            Log.setEnabled(entry.name, entry.enabled);
                        }
                        this.background = this.monitorList;
                        break;
                }
            }
            break;

            default:
                return super.handleEvent(eventType, arg1, arg2, globalX, data, extra, keys);
        }

        return 0;
    }

    /**
     * Rebuilds logText from scratch: one line per record store, then the buffered log, then free
     * and total heap, and rewraps it so the log view's scroll range matches.
     */
    private void refreshLog() {
        this.logText = "";
        RecordDb records = new RecordDb();
        String[] recordStores = RecordStore.listRecordStores();

        for (int i = 0; i < recordStores.length; i++) {
            String recordStoreName = recordStores[i];
            try {
                records.open(recordStoreName);
                // Placeholders index the argument array, so {2} puts the store name first though
                // it is the third argument.
                this.logText = new StringBuffer().append(this.logText).append(Resources2.format("rms {2} size {0}, avail {1}, version {3}\n", new Object[]{String.valueOf(records.getSize()), String.valueOf(records.getSizeAvailable()), recordStoreName, String.valueOf(records.store.getVersion())})).toString();
            } catch (RecordStoreException exception) {
                // A store that fails to open contributes its exception message in place of a stats
                // line.
                this.logText = new StringBuffer().append(this.logText).append(exception.getMessage()).toString();
            }
        }
        this.logText = new StringBuffer().append(this.logText).append(this.log.readText()).append("\n").append(Resources2.format("mem. free {0}, total {1}", String.valueOf(Runtime.getRuntime().freeMemory()), String.valueOf(Runtime.getRuntime().totalMemory()))).toString();
        this.textBox = TextWrapper.wrapText(null, this.logText, super.bounds.width - 20, Integer.MAX_VALUE, null, this.textBox);
        // Scroll height is lines times font height, e.g. 25 lines at 14 pixels give 350, passed to
        // the list via event 1049863.
        this.monitorList.contentHeight = this.textBox.lineCount * Fonts.fontHeight;
        this.monitorList.handleEvent(1049863, this.monitorList.contentHeight, 0, 0, null, null, null);
    }

    /**
     * Turns on every listed monitor in Log without touching the entries' own flags.
     */
    public static void enableAll() {
        for (int i = 0; i < MONITORS.length; i++) {
            Log.setEnabled(MONITORS[i].name, true);
        }
    }
}
