/*
 * Holds the accounts, contacts, chat list and alert settings. Three of them are saved to the
 * "cli3-im" record store, each in its own slot: 1 for accounts, 2 for contacts and 3 for alert
 * settings. Every save opens the store, writes one object and closes the store again.
 */
package unnamed;

public final class Messenger {
    public SettingsStore2 accounts = new SettingsStore2();

    public ContactList contacts = new ContactList();
    public ChatTabRegistry chatList = new ChatTabRegistry();
    public AlertSettings alertSettings;

    public Messenger() {
        alertSettings = new AlertSettings();
    }

    public final void saveAccounts() {
        RecordDb db = new RecordDb();
        db.open("cli3-im");
        db.saveTo(1, accounts);
        db.close();
    }

    public final void saveContacts() {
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
