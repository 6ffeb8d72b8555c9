/*
 * Wraps one open MIDP RecordStore with a reusable byte buffer for writing records and another for
 * reading them. Call open first: most other methods need store, which is null before open and
 * after close or deleteStore. Writing goes beginWrite, fill the returned stream, then addRecord or
 * writeRecord, which hand the buffered bytes to the store and reset the buffer; saveTo runs that
 * sequence for a Persistable. loadFrom and openRecord read a record back through the shared array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordDb {

    public RecordStore store;

    private DataInputStream input;
    private DataOutputStream output;

    /**
     * Collects bytes written to output; its buffer array and count are read directly when a record
     * is stored.
     */
    private GrowableOutputStream buffer;

    /**
     * Shared read array, grown by openRecord and reset to 128 bytes by loadFrom.
     */
    private byte[] data = new byte[128];

    public RecordDb() {
        this(128);
    }

    private RecordDb(int size) {
        input = new DataInputStream(new ByteArrayInputStream(data));
        buffer = new GrowableOutputStream(128);
        output = new DataOutputStream(this.buffer);
    }

    /**
     * Reopening the name already held returns at once; a different name closes the current store
     * first. If close nulled the buffers they are rebuilt, then the store is opened, created if
     * missing, private and writable.
     */
    public final synchronized RecordDb open(String name) {
        RecordDb self;
        if (this.store != null) {
            try {
                if (this.store.getName().equals(name)) {
                    return this;
                }

                close();
            } catch (RecordStoreNotOpenException notOpen) {
            }
        }

        self = this;
        if (this.buffer == null) {
            this.data = new byte[128];
            this.input = new DataInputStream(new ByteArrayInputStream(this.data));
            this.buffer = new GrowableOutputStream(128);
            this.output = new DataOutputStream(this.buffer);
        }
        try {
            this.store = RecordStore.openRecordStore(name, true, RecordStore.AUTHMODE_PRIVATE, true);
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
        return self;
    }

    public final synchronized int size() {
        try {
            return this.store.getNumRecords();
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
    }

    private synchronized boolean empty() {
        if (this.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final synchronized int nextRecordId() {
        try {
            return this.store.getNextRecordID();
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rewinds the write buffer to empty and wraps it in a new stream; the caller writes one record
     * through it before addRecord or writeRecord.
     */
    public final synchronized DataOutputStream beginWrite() {
        GrowableOutputStream out = this.buffer;
        out.count = 0;

        this.output = new DataOutputStream(this.buffer);

        return this.output;
    }

    public final synchronized int addRecord() {

        try {
            return store.addRecord(buffer.buffer, 0, buffer.count);
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        } finally {
            // Runs even on failure, so the next record always starts from an empty 128-byte
            // buffer.
            this.buffer.buffer = new byte[128];
            this.buffer.count = 0;
        }
    }

    /**
     * An empty store always takes an append and the new id is returned. Otherwise id -1 appends
     * and any other id overwrites that record; both return the id as given.
     */
    public final synchronized int writeRecord(int id) {

        try {
            if (empty()) {
                return this.addRecord();
            } else if (id == -1) {
                this.store.addRecord(buffer.buffer, 0, buffer.count);
            } else {
                this.store.setRecord(id, buffer.buffer, 0, buffer.count);
            }

            return id;
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        } finally {
            this.buffer.buffer = new byte[128];
            this.buffer.count = 0;
        }
    }

    public final synchronized void saveTo(int id, Persistable toStore) {
        toStore.writeTo(this.beginWrite());
        this.writeRecord(id);
    }

    /**
     * Does nothing for a null target. Afterwards the read array drops back to 128 bytes, so a
     * large record's buffer is not kept.
     */
    public final synchronized void loadFrom(int id, Persistable toLoad) {
        if (toLoad == null) {
            return;
        }

        try {
            DataInputStream in = this.openRecord(id);
            toLoad.readFrom(in);
        } finally {
            this.input = null;
            this.data = new byte[128];
        }
    }

    /**
     * A record longer than the array grows it to the record size plus 512, e.g. 300 bytes over a
     * 128-byte array gives 812. The stream is bounded by recordSize, so leftover bytes from longer
     * earlier records are never read.
     */
    public final synchronized DataInputStream openRecord(int id) {
        try {
            int recordSize = this.store.getRecordSize(id);

            if (recordSize > this.data.length) {
                this.data = new byte[recordSize + 512];
            }

            store.getRecord(id, this.data, 0);
            this.input = new DataInputStream(new ByteArrayInputStream(this.data, 0, recordSize));
            return this.input;
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Close errors are ignored; nulling buffer makes the next open rebuild all buffers.
     */
    public final synchronized void close() {
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
            }
        } catch (RecordStoreException notOpen) {
        }

        this.data = null;
        this.input = null;
        this.buffer = null;
        this.output = null;
        this.store = null;
    }

    public final synchronized void deleteRecord(int id) {
        try {
            this.store.deleteRecord(id);
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
    }

    public final synchronized void deleteStore() {
        if (this.store == null) {
            return;
        }

        String name = null;

        try {
            name = this.store.getName();
            this.store.closeRecordStore();
        } catch (RecordStoreException notOpen) {
        } finally {
            this.store = null;
        }

        // close every remaining handle so the store can be deleted
        try {
            int count = 20;
            // Opening adds one more handle; the loop then closes until a close throws, which the
            // catch absorbs, with at most 20 closes.
            RecordStore others = RecordStore.openRecordStore(name, false);

            for (int i = 0; i < count; ++i) {
                others.closeRecordStore();
            }
        } catch (Exception notOpen) {
        }

        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
    }

    public static String[] listRecordStores() {
        return RecordStore.listRecordStores();
    }

    /**
     * Puts a single zero-byte record into an empty store and reports true; a store that has
     * records is left alone and gives false.
     */
    public final synchronized boolean initIfEmpty() {
        try {
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(new byte[]{0}, 0, 1);
                return true;
            }
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }

        return false;
    }

    /**
     * Copies the record into a new exact-size array, apart from the shared read array.
     */
    public final synchronized byte[] readBytes(int id) {
        try {
            int recordSize = store.getRecordSize(id);
            byte[] result = new byte[recordSize];

            this.store.getRecord(id, result, 0);

            return result;
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
    }

    public final int getSize() {
        try {
            return this.store.getSize();
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
    }

    public final int getSizeAvailable() {
        try {
            return this.store.getSizeAvailable();
        } catch (RecordStoreException e) {
            throw sneakyThrow(e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        new Hashtable();
    }
}
