/*
 * Keeps two contact lists behind a lazily created singleton. Recents are read from and written to
 * record 1 of the "pim-rcnt" record store as a count followed by Contact2 entries; visible is
 * rebuilt from the local contact records. load must run before save, saveRecents or getRecents,
 * since recents stays null until then. reset drops the singleton, so the next getInstance runs the
 * constructor again.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Contact persistent storage and memory caches.
 *
 */
public final class ContactStore2 {

    private Vector visible;
    private Vector recents;

    private static ContactStore2 instance;

    public static ContactStore2 getInstance() {
        if(instance == null) {
            instance = new ContactStore2();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Only makes sure the record store exists; no contacts are read here.
     */
    protected ContactStore2() {
        new Object();

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("pim-rcnt", false);
        } catch (RecordStoreException rse) {
            // the store is missing: create it with an empty record
            try {
                RecordDb rw = new RecordDb();
                rw.open("pim-rcnt");
                // Any failure while creating the store is ignored, so it only shows up later, when
                // load opens record 1.
                rw.saveTo(-1, NullPersistable.EMPTY);
                rw.close();
            } catch (Exception e1) {
            }
        } finally {
            AppUtils2.closeRecordStore(rs);
        }
    }

    /**
     * Merges the profile's non-bare recipients with the stored recents,
     * and saves them to store.
     */
    public final void save(MailMessage profile) throws IOException {
        Vector allContacts = new Vector();
        // Profile recipients come first, then stored recents. Vector.indexOf uses Contact2.equals,
        // so a later entry with an address already seen is dropped, and bare recipients are never
        // stored.
        for(int i = 0; i < profile.recipients.size(); i++) {
            Contact2 contact = ((Contact2) profile.recipients.elementAt(i));
            if(!contact.bare && allContacts.indexOf(contact) == -1) {
                allContacts.addElement(contact);
            }
        }

        for(int i = 0; i < recents.size(); i++) {
            Contact2 contact = (Contact2) recents.elementAt(i);
            if(allContacts.indexOf(contact) == -1) {
                allContacts.addElement(contact);
            }
        }

        RecordDb store = new RecordDb();
        store.open("pim-rcnt");
        DataOutputStream out = store.beginWrite();
        int count = allContacts.size();
        out.writeInt(count);
        for(int i = 0; i < count; i++) {
            Contact2 contact = (Contact2) allContacts.elementAt(i);
            contact.writeTo(out);
        }
        // Record 1 is overwritten, but the in-memory recents list is not updated, so getRecents
        // returns the old list until load runs again.
        store.writeRecord(1);
        store.close();
    }

    public final void saveRecents() throws IOException {
        RecordDb store = new RecordDb();
        store.open("pim-rcnt");
        DataOutputStream out = store.beginWrite();
        int count = recents.size();
        out.writeInt(count);
        for(int i = 0; i < count; i++) {
            Contact2 contact = (Contact2) recents.elementAt(i);
            contact.writeTo(out);
        }
        store.writeRecord(1);
        store.close();
    }

    public final void load() throws IOException {
        RecordDb store = new RecordDb();
        store.open("pim-rcnt");
        DataInputStream in = store.openRecord(1);
        int count = in.readInt();
        recents = new Vector(count);
        for(int i = 0; i < count; i++) {
            Contact2 contact = new Contact2();
            contact.readFrom(in);
            recents.addElement(contact);
        }
        store.close();
    }

    /**
     * Rebuilds the "visible" list from the active records of the local contact store.
     */
    public final void refreshVisible(boolean showHiddenContacts, boolean showLocalContacts) {
        PimLocator store = PimLocator.getInstance();
        Vector local = store.getRecords(1, 0, 8);
        store.sortRecords(0, 1);

        visible = new Vector(local.size());
        for(int i = 0; i < local.size(); i++) {
            Contact3 localContact = (Contact3) local.elementAt(i);
            if(localContact.active) {
                // Only records flagged active are kept. The record's text becomes the name and its
                // detail the address, with rank 0 and storeId taken from ownerId.
                Contact2 contact = new Contact2(localContact.text, localContact.detail, 0);
                contact.storeId = localContact.ownerId;
                visible.addElement(contact);
            }
        }
        store.loadRecords(1, 0, 8);
    }

    /**
     * Returns the stored recent contacts.
     */
    public final Vector getRecents() {
        // Returns the field itself, so changes made through it affect the list that saveRecents
        // writes.
        return recents;
    }

    /**
     * Returns all visible contacts.
     */
    public final Vector getVisible() {
        return visible;
    }
}
