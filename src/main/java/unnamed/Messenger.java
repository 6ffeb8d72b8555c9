package unnamed;

public final class Messenger {
    public SettingsStore2 settings = new SettingsStore2();

    public ContactList contacts = new ContactList();
    public ChatTabRegistry chatTabs = new ChatTabRegistry();
    public AlertSettings alertSettings;

    public Messenger() {
        alertSettings = new AlertSettings();
    }

    /**
     * Each save opens the store, writes one record slot (1, 2 or 3) and closes it, so the slots
     * are independent.
     */
    public final void sendFirst() {
        RecordDb db = new RecordDb();
        db.open("cli3-im");
        db.saveTo(1, settings);
        db.close();
    }

    public final void sendSecond() {
        RecordDb db = new RecordDb();
        db.open("cli3-im");
        db.saveTo(2, contacts);
        db.close();
    }

    public final void sendThird() {
        RecordDb db = new RecordDb();
        db.open("cli3-im");
        db.saveTo(3, alertSettings);
        db.close();
    }
}
