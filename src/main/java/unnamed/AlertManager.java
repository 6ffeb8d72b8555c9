package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The local mail store: eight folders of message headers (Task, oldest first, so the list shows
 * element size-1-r in row r), their bodies (Preferences keyed as in AlertHandle), the unread/total
 * counts of every folder (MailboxCounts: firstValues unread, secondValues total) and the status
 * changes made while offline (one queue of Draft per folder: order = csu action, label = the
 * comma-separated uid list, offset = folder id).
 * <p>
 * Each message is one record of "mail-db" holding the header followed by the body; the record id
 * is kept in Task.syncId (-1 while not stored). The offline queue is record 1 of "mail-csu".
 * The listener gets 1093638/4000 (arg1 the new Task) when an item is added, 4001 (p3 the removed
 * row) when one leaves a folder, and 4004 when an item changed in place.
 */
public final class AlertManager {

    private static final String MAIL_DB = "mail-db";
    private static final String QUEUE_DB = "mail-csu";

    private MailboxCounts counts;
    /** Counts of the last searchFolder result, per folder. */
    public MailboxCounts searchStats = new MailboxCounts();
    private Vector[] folders = new Vector[8];
    private Vector[] pending = new Vector[8];
    private int[] limits = new int[8];
    private Navigator listener;
    private RecordStore mails;

    public AlertManager(MailboxCounts counts) {
        this.counts = counts;
        for (int i = 0; i < 8; i++) {
            folders[i] = new Vector();
            pending[i] = new Vector();
        }
    }

    /**
     * Opens the stores and loads every header and the offline queue; called again after the
     * record stores were wiped, it starts over from what is left.
     */
    public synchronized void init() throws RecordStoreException, IOException {
        if (mails != null) {
            try {
                mails.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            mails = null;
        }
        for (int i = 0; i < 8; i++) {
            folders[i].removeAllElements();
            pending[i].removeAllElements();
        }
        mails = RecordStore.openRecordStore(MAIL_DB, true);
        RecordEnumeration en = mails.enumerateRecords(null, null, false);
        try {
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                Task task = new Task();
                task.readFrom(new DataInputStream(new ByteArrayInputStream(mails.getRecord(id))));
                task.syncId = id;
                if (task.type >= 0 && task.type < 8) {
                    insertSorted(folders[task.type], task);
                }
            }
        } finally {
            en.destroy();
        }
        RecordStore queue = RecordStore.openRecordStore(QUEUE_DB, true);
        try {
            if (queue.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(queue.getRecord(1)));
                for (int i = 0; i < 8; i++) {
                    int n = in.readInt();
                    for (int j = 0; j < n; j++) {
                        Draft d = new Draft();
                        d.readFrom(in);
                        d.offset = i;
                        pending[i].addElement(d);
                    }
                }
            }
        } finally {
            queue.closeRecordStore();
        }
        recount();
    }

    /** Writes the offline queue and the counts out. */
    public synchronized void flush() {
        saveQueue();
        recount();
    }

    /** Brings the folder counts up to date with the loaded headers. */
    public synchronized void lookupWorker() {
        recount();
    }

    /**
     * The connection changed: status changes that were sent but not confirmed are sent again by
     * the next resend, so their request keys are dropped.
     */
    public synchronized void refresh() {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < pending[i].size(); j++) {
                ((Draft) pending[i].elementAt(j)).token = null;
            }
        }
    }

    public void setListener(Navigator listener) {
        this.listener = listener;
    }

    /** Whether the folder holds the message with this server id (key 101). */
    public synchronized boolean containsId(int folder, String uid) {
        Vector v = folders[folder];
        for (int i = 0; i < v.size(); i++) {
            if (((Task) v.elementAt(i)).title.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /** Loads the stored body of the message into handle; 0 when done, 1 on a load error. */
    public synchronized int fillHandle(Task task, Preferences handle) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(mails.getRecord(task.syncId)));
            new Task().readFrom(in);
            handle.readFrom(in);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /** The stored header equal to task (same unique id), or task itself when none is stored. */
    public synchronized Task findAlert(Task task) {
        for (int f = 0; f < 8; f++) {
            int i = folders[f].indexOf(task);
            if (i != -1) {
                return (Task) folders[f].elementAt(i);
            }
        }
        return task;
    }

    /** Stores a new message in folder and tells the listener; the folder limit drops the oldest. */
    public void addEntry(int folder, Task task, Preferences body) {
        synchronized (this) {
            task.type = folder;
            task.syncId = -1;
            write(task, body);
            insertSorted(folders[folder], task);
            recount();
        }
        tell(4000, 0, task);
        if (limits[folder] > 0) {
            while (folders[folder].size() > limits[folder]) {
                removeAt(folder, folders[folder].size() - 1);
            }
        }
    }

    /** Rewrites the header with the given read mode, keeping the stored body. */
    public void updateHeader(Task task, int mode) {
        synchronized (this) {
            task.mode = (byte) mode;
            Preferences body = new Preferences();
            fillHandle(task, body);
            write(task, body);
            recount();
        }
        tell(4004, 0, task);
    }

    /** Rewrites the body of the message the handle belongs to (handle.summary). */
    public synchronized void updateAlert(AlertHandle handle) {
        write(handle.summary, handle);
    }

    /** Deletes the message the handle was loaded from. */
    public void deleteHandle(AlertHandle handle) {
        if (handle != null && handle.summary != null) {
            remove(handle.summary);
        }
    }

    public void remove(Task task) {
        int row;
        synchronized (this) {
            Task stored = findAlert(task);
            if (stored.type < 0 || stored.type >= 8) {
                return;
            }
            Vector v = folders[stored.type];
            int i = v.indexOf(stored);
            if (i == -1) {
                return;
            }
            row = v.size() - 1 - i;
            v.removeElementAt(i);
            deleteRecord(stored);
            recount();
        }
        tell(4001, row, task);
    }

    /** Removes the item in the given list row of the folder (row 0 is the newest). */
    public void removeAt(int folder, int row) {
        Task task;
        synchronized (this) {
            Vector v = folders[folder];
            if (row < 0 || row >= v.size()) {
                return;
            }
            task = (Task) v.elementAt(v.size() - 1 - row);
        }
        remove(task);
    }

    /** Sets the read state (Task.mode: 0 unread, 1 read). */
    public void setRead(Task task, int mode) {
        updateHeader(findAlert(task), mode);
    }

    /** Moves a message to another folder (Saved 6, Deleted 7). */
    public void moveTo(Task task, int folder) {
        Task stored = findAlert(task);
        if (stored.type == folder) {
            return;
        }
        Preferences body = new Preferences();
        synchronized (this) {
            fillHandle(stored, body);
        }
        remove(stored);
        stored.syncId = -1;
        addEntry(folder, stored, body);
    }

    /**
     * Keeps a status change made offline (action as in MessageStatusHandler.requestAction, uid one
     * id or a comma-separated list) to be sent at the next log-in.
     */
    public synchronized void updateStatus(int folder, int action, String uid) {
        if (action == 0 || uid == null || uid.length() == 0) {
            return;
        }
        Vector q = pending[folder];
        Draft last = q.size() > 0 ? (Draft) q.lastElement() : null;
        if (last != null && last.order == action && last.token == null) {
            last.label = last.label + "," + uid;
        } else {
            Draft d = new Draft();
            d.order = action;
            d.label = uid;
            d.offset = folder;
            q.addElement(d);
        }
        saveQueue();
    }

    /**
     * The first queued status change of the folder under a fresh request key, or an empty Draft
     * (token null) when nothing waits.
     */
    public synchronized Draft getDraft(int folder) {
        Draft d = new Draft();
        d.offset = folder;
        if (pending[folder].size() > 0) {
            d.copyFrom((Draft) pending[folder].elementAt(0));
        }
        return d;
    }

    /** The server confirmed the change sent under token: drop it and give the next one. */
    public synchronized Draft getDraft(String token, int folder) {
        Vector q = pending[folder];
        for (int i = 0; i < q.size(); i++) {
            if (token.equals(((Draft) q.elementAt(i)).token)) {
                q.removeElementAt(i);
                saveQueue();
                break;
            }
        }
        return getDraft(folder);
    }

    /** Deletes every item of the folder; the result's label lists their uids. */
    public Draft removeAll(int folder) {
        return removeAll(folder, folderItems(folder));
    }

    /** Deletes the given items (a search result) of the folder. */
    public Draft removeAll(int folder, Vector items) {
        Draft d = collect(folder, items, 3);
        Vector copy = copyOf(items);
        for (int i = 0; i < copy.size(); i++) {
            remove((Task) copy.elementAt(i));
        }
        return d;
    }

    /** Moves every item of the folder to another folder; the result's label lists their uids. */
    public Draft moveAll(int folder, int target) {
        return moveAll(folder, folderItems(folder), target);
    }

    public Draft moveAll(int folder, Vector items, int target) {
        Draft d = collect(folder, items, 3);
        Vector copy = copyOf(items);
        for (int i = 0; i < copy.size(); i++) {
            moveTo((Task) copy.elementAt(i), target);
        }
        return d;
    }

    /** Keeps at most limit items in the folder (0: no limit), dropping the oldest. */
    public void applySetting(int folder, int limit) {
        limits[folder] = limit;
        if (limit > 0) {
            while (folders[folder].size() > limit) {
                removeAt(folder, folders[folder].size() - 1);
            }
        }
    }

    /** The headers of the folder, oldest first; the store keeps this Vector up to date. */
    public Vector folderItems(int folder) {
        return folders[folder];
    }

    /**
     * Headers of the folder matching a search: 1 sender, 2 subject, 3 account, 4 keyword in
     * sender or subject, 5 with attachment, 6 unread, 7 feed category. Text matches ignore case.
     */
    public synchronized Vector searchFolder(int folder, int type, Object arg) {
        String text = arg == null ? "" : arg.toString().toLowerCase();
        Vector v = folders[folder];
        Vector result = new Vector();
        int unread = 0;
        for (int i = 0; i < v.size(); i++) {
            Task t = (Task) v.elementAt(i);
            boolean hit;
            switch (type) {
                case 1:
                    hit = t.text.toLowerCase().indexOf(text) != -1 || t.subtitle.toLowerCase().indexOf(text) != -1;
                    break;
                case 2:
                    hit = t.extra.toLowerCase().indexOf(text) != -1;
                    break;
                case 3:
                    hit = t.path.toLowerCase().indexOf(text) != -1;
                    break;
                case 4:
                    hit = t.text.toLowerCase().indexOf(text) != -1 || t.extra.toLowerCase().indexOf(text) != -1;
                    break;
                case 5:
                    hit = t.state == 1;
                    break;
                case 6:
                    hit = t.mode == 0;
                    break;
                case 7:
                    hit = t.path.equals(arg);
                    break;
                default:
                    hit = false;
                    break;
            }
            if (hit) {
                result.addElement(t);
                if (t.mode == 0) {
                    unread++;
                }
            }
        }
        searchStats.firstValues[folder] = unread;
        searchStats.secondValues[folder] = result.size();
        return result;
    }

    private Draft collect(int folder, Vector items, int action) {
        Draft d = new Draft();
        d.order = action;
        d.offset = folder;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(((Task) items.elementAt(i)).title);
        }
        d.label = sb.toString();
        return d;
    }

    private static Vector copyOf(Vector items) {
        Vector copy = new Vector(items.size());
        for (int i = 0; i < items.size(); i++) {
            copy.addElement(items.elementAt(i));
        }
        return copy;
    }

    private static void insertSorted(Vector v, Task task) {
        int i = v.size();
        while (i > 0 && ((Task) v.elementAt(i - 1)).timestamp > task.timestamp) {
            i--;
        }
        v.insertElementAt(task, i);
    }

    private void recount() {
        for (int f = 0; f < 8; f++) {
            Vector v = folders[f];
            int unread = 0;
            for (int i = 0; i < v.size(); i++) {
                if (((Task) v.elementAt(i)).mode == 0) {
                    unread++;
                }
            }
            counts.firstValues[f] = unread;
            counts.secondValues[f] = v.size();
        }
    }

    private void write(Task task, Preferences body) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            task.writeTo(out);
            if (body != null) {
                body.writeTo(out);
            } else {
                out.writeInt(0);
            }
            byte[] data = bytes.toByteArray();
            if (task.syncId == -1) {
                task.syncId = mails.addRecord(data, 0, data.length);
            } else {
                mails.setRecord(task.syncId, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteRecord(Task task) {
        try {
            if (task.syncId != -1) {
                mails.deleteRecord(task.syncId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        task.syncId = -1;
    }

    private void saveQueue() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 8; i++) {
                out.writeInt(pending[i].size());
                for (int j = 0; j < pending[i].size(); j++) {
                    ((Draft) pending[i].elementAt(j)).writeTo(out);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore queue = RecordStore.openRecordStore(QUEUE_DB, true);
            try {
                if (queue.getNumRecords() == 0) {
                    queue.addRecord(data, 0, data.length);
                } else {
                    queue.setRecord(1, data, 0, data.length);
                }
            } finally {
                queue.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tell(int code, int row, Task task) {
        Navigator l = listener;
        if (l != null) {
            l.handleEvent(1093638, code, 0, row, task, null, null);
        }
    }
}
