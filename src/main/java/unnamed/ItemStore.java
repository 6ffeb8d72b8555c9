/*
 * Keeps a list of items and a text value in the record database named by name: record 2 holds an
 * item count followed by the items, and record 1 holds the text. flush sends text through the
 * "handler.ctq" SyncHandler, with this store as listener. The answer arrives as event 1093638/1001
 * carrying new text and new items. The items are appended to the stored ones and saved before the
 * text, and then observer is told. loadItems returns an empty list at once and passes it in a
 * message whose 1093638/123 handling fills and sorts it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ItemStore implements Navigator
{
    public String name;
    public String text;
    public boolean monotonic;
    public Navigator observer;
    
    public ItemStore(final String name) {
        this.text = "";
        this.name = name;
        Resources2.putObject("service.ctq", this);
    }
    
    /**
     * Accepts s if monotonic is set, or if s reads as a larger integer than the stored text. With
     * text "5", "7" passes and "5" does not.
     */
    public final boolean accept(final String s) {
        return this.monotonic || AppUtils2.parseInt(s, 0) > AppUtils2.parseInt(this.text, 0);
    }
    
    public final void flush() {
        final SyncHandler syncHandler = (SyncHandler)Resources2.getObject("handler.ctq");
        syncHandler.setListener(this);
        syncHandler.sendText(this.text);
    }
    
    public final ListStore loadItems() {
        final ListStore contactVector = new ListStore();
        AppMidlet2.getInstance().enqueueSync(new Message3(this, 1093638, 123, 0, 0, contactVector, null, null));
        return contactVector;
    }
    
    public final Object queryValue(final int n, final Object o) {
        return null;
    }
    
    public final int handleEvent(final int n, final int n2, final int n3, final int n4, final Object o, final Object o2, final Object o3) {
        switch (n) {
            case 1093638: {
                switch (n2) {
                    case 1001: {
                        try {
                            final String s = (String)o;
                            final Vector vector = (Vector)o2;
                            // New items go after the stored ones, and the whole list is rewritten
                            // into record 2 with its count first.
                            final ListStore readItems = this.readItems(null);
                            for (int i = 0; i < vector.size(); ++i) {
                                final SettingsStore settingsStore;
                                (settingsStore = (SettingsStore)vector.elementAt(i)).getStringOr(10, "");
                                readItems.addElement(settingsStore);
                            }
                            final RecordDb recordStoreWrapper = new RecordDb();
                            try {
                                recordStoreWrapper.open(this.name);
                                final DataOutputStream beginWrite = recordStoreWrapper.beginWrite();
                                final int size;
                                beginWrite.writeInt(size = readItems.size());
                                for (int j = 0; j < size; ++j) {
                                    ((SettingsStore)readItems.elementAt(j)).writeTo(beginWrite);
                                }
                                recordStoreWrapper.writeRecord(2);
                            }
                            finally {
                                recordStoreWrapper.close();
                            }
                            // The text is updated and saved only after the items are written, so a
                            // failure while saving items leaves text as it was. Any exception is
                            // printed, and observer is then not called.
                            this.text = s;
                            final RecordDb recordStoreWrapper2 = new RecordDb();
                            try {
                                recordStoreWrapper2.open(this.name);
                                final DataOutputStream beginWrite2 = recordStoreWrapper2.beginWrite();
                                beginWrite2.writeUTF(s);
                                recordStoreWrapper2.writeRecord(1);
                            }
                            finally {
                                recordStoreWrapper2.close();
                            }
                            if (this.observer != null) {
                                this.observer.handleEvent(1093638, 1001, 0, 0, null, null, null);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                    case 123: {
                        try {
                            final ListStore contactVector;
                            // readItems appends the stored items to the list carried by the
                            // message. A copy of them in an array goes to Sorter.mergeSort,
                            // together with the list's element data, its size and a SmsSender
                            // built on this store.
                            final Preferences[] array = new Preferences[(contactVector = this.readItems((ListStore)o)).size()];
                            contactVector.copyInto(array);
                            Sorter.mergeSort(contactVector.getElementData(), contactVector.size(), array, new SmsSender(this));
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                }
                break;
            }
        }
        return 0;
    }
    
    /**
     * Appends each stored item to contactVector, or to a new list if it is null. The database is
     * closed even when reading fails.
     */
    private ListStore readItems(final ListStore contactVector) throws IOException {
        final RecordDb recordStoreWrapper = new RecordDb();
        try {
            recordStoreWrapper.open(this.name);
            final DataInputStream openRecord = recordStoreWrapper.openRecord(2);
            final ListStore vector = (contactVector == null) ? new ListStore() : contactVector;
            for (int readInt = openRecord.readInt(), i = 0; i < readInt; ++i) {
                final Preferences settings;
                (settings = new Preferences()).readFrom(openRecord);
                vector.addElement(settings);
            }
            return vector;
        }
        finally {
            recordStoreWrapper.close();
        }
    }
    
    /**
     * Leaves name and text null and does not register under "service.ctq".
     */
    public ItemStore() {
    }
}
