package unnamed;

/**
 * Follows the server's sync stamp (field 3 of the login reply's plu). scheduleSync asks for what
 * changed since lastSync: &lt;csq sid id syncid="LAST"/&gt;. The server sends the changes as its
 * usual pushes and answers &lt;csq id syncid="NEW"/&gt;; the new stamp becomes lastSync and is
 * saved as key 4 of "cli.syncid" (record 6 of "cli3").
 */
public final class SyncStateHandler implements ResponseHandler {
    public static final String[] tags = {"csq"};

    public String lastSync;

    private final AppMidlet app;
    private MailClient host;

    public SyncStateHandler(AppMidlet app) {
        this.app = app;
    }

    public final void register(MailClient client) {
        client.registerHandlers(this, tags);
    }

    public final void handleMessage(MailClient c) {
        this.host = c;
    }

    public final void handleStatus(int status) {
    }

    public final void scheduleSync() {
        GrowableOutputStream w = XmlRequests.newWriter();
        w.appendUtf8("<csq");
        XmlRequests.appendAttr(w, "sid", host.session.sid);
        XmlRequests.appendAttr(w, "id", MessageRecord.createKey());
        // Before any stamp is known, an empty syncid is sent.
        XmlRequests.appendAttr(w, "syncid", lastSync == null ? "" : lastSync);
        w.appendUtf8("/>");
        host.state.queuePacket(w);
    }

    public final boolean readEntry(TagReader reader) {
        // Read before the name check. readAttr gives null when the reader is not on a start tag,
        // and that reply is ignored.
        String syncId = reader.readAttr("syncid");
        if (!"csq".equals(reader.getName()) || syncId == null) {
            return true;
        }
        // The new stamp is used even if the save below fails.
        lastSync = syncId;
        // "cli.syncid" must already be in Resources2; otherwise the cast or the putString fails.
        Preferences syncIds = (Preferences) Resources2.getObject("cli.syncid");
        syncIds.putString(4, syncId);
        RecordDb db = new RecordDb();
        try {
            db.open("cli3");
            app.saveRecord(db, 6, syncIds);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
        return true;
    }
}
