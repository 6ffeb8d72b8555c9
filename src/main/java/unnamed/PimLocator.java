/*
 * Keeps lists of PIM entries, per kind and per category, in memory and in record stores, and sends
 * each change as a PushWorker message so the store and list work is done in handleEvent. Public
 * methods only pack an operation code and indices into a Message3 with event 1093639; handleEvent
 * unpacks them and does the work. A list is loaded from the "pim-summary" store on first acquire
 * and dropped once all its holder bits in recordFlags are cleared; the four summary lists work the
 * same way with summaryFlags. Sync state, including each list's saved count, is one Preferences
 * saved to "pim-syncid". fillRecord, separately, maps numbered settings onto a Contact3 by
 * category.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PimLocator implements Navigator {
	/**
	 * Returns the instance the constructor registered under this key, so it is only available
	 * after a PimLocator has been built.
	 */
	public static PimLocator getInstance() {
		return (PimLocator) Resources2.getObject("ringemail.locator.pim");
	}

	/**
	 * Copies numbered settings onto out for category typeIndex: 0 contact fields, 1 an event with
	 * times and day bounds, 2 a task, 3 a note; any other index only sets ownerId.
	 */
	public static void fillRecord(int typeIndex, SettingsStore settings, Contact3 out) {
		int stateValue = settings.getInt(3, 0);
		out.ownerId = stateValue;
		switch (typeIndex) {
		case 0: {
			String displayName = settings.getStringOr(200, "");
			String orgName = settings.getStringOr(204, "");
			out.setText(Resources2.format("{0} {1} {2} {3} {4}", displayName, orgName));
			String jobTitle = settings.getStringOr(202, "");
			out.detail = jobTitle;
			// fields always starts with a comma and holds the values of keys 211, 210, 212, 213
			// and 214 in that order; empty values leave adjacent commas, e.g. ",a,,,," when only
			// 211 is set.
			out.fields = "," + settings.getStringOr(211, "") + "," + settings.getStringOr(210, "") + "," + settings.getStringOr(212, "") + "," + settings.getStringOr(213, "") + "," + settings.getStringOr(214, "");
			out.active = AppUtils2.isNotEmpty(out.detail);
			boolean hasAny = settings.hasText(211) || settings.hasText(210) || settings.hasText(212) || settings.hasText(213) || settings.hasText(214);
			out.hasPhone = hasAny;
			break;
		}
		case 1: {
			String eventText = settings.getString(300);
			// Keeps only the first line: chars up to space are skipped at the start, then control
			// chars just before the first newline are cut. E.g. "  Meet\r\nRoom" gives start 2,
			// newline 7, end 6, so "Meet". With no newline the text is kept whole, leading spaces
			// included; a newline right at start gives "".
			int start = 0;
			int length = eventText.length();
			while (start < length && eventText.charAt(start) <= ' ') start++;
			int lineBreak = eventText.indexOf('\n', start);
			int end = lineBreak;
			while (end > start && eventText.charAt(end - 1) < ' ') end--;
			if (end > start) lineBreak = end;
			if (lineBreak != -1) eventText = eventText.substring(start, lineBreak);
			out.setText(eventText);
			long startTime = settings.getLong(302, 0);
			out.timestamp = startTime;
			long endTime = settings.getLong(303, 0);
			out.endTime = endTime;
			String during = settings.getStringOr(320, "");
			out.fields = during;
			long dayStart = out.timestamp;
			// Rounds down to local midnight with the zone's raw offset, so daylight saving is not
			// counted. E.g. offset 3600000 and timestamp 208800000: (208800000 + 3600000) %
			// 86400000 is 39600000, giving 169200000, one hour before UTC day two.
			out.dayStart = dayStart - ((dayStart + AppUtils2.defaultZone.getRawOffset()) % 86400000);
			long dayEnd = out.endTime;
			out.dayEnd = dayEnd - ((dayEnd + AppUtils2.defaultZone.getRawOffset()) % 86400000);
			// An end exactly on local midnight counts as ending on the previous day, so dayEnd
			// names the last day the entry really covers.
			if (out.dayEnd == out.endTime) out.dayEnd -= 86400000;
			int reminder = settings.getInt(311, 0);
			out.reminderMinutes = reminder;
			boolean allDay = settings.getBoolean(310, false);
			out.reminderOn = allDay;
			// An entry is done only when key 603 holds exactly 1.
			boolean done = settings.getInt(603, 0) == 1;
			out.done = done;
			break;
		}
		case 2: {
			String text = settings.getStringOr(400, "");
			// Same first-line cut as the event case.
			int start = 0;
			int length = text.length();
			while (start < length && text.charAt(start) <= ' ') start++;
			int lineBreak = text.indexOf('\n', start);
			int end = lineBreak;
			while (end > start && text.charAt(end - 1) < ' ') end--;
			if (end > start) lineBreak = end;
			if (lineBreak != -1) text = text.substring(start, lineBreak);
			out.setText(text);
			long time = settings.getLong(401, 0);
			out.timestamp = time;
			boolean completed = settings.getInt(603, 0) == 1;
			out.done = completed;
			break;
		}
		case 3: {
			String text = settings.getStringOr(504, "");
			// Same first-line cut as the event case.
			int start = 0;
			int length = text.length();
			while (start < length && text.charAt(start) <= ' ') start++;
			int lineBreak = text.indexOf('\n', start);
			int end = lineBreak;
			while (end > start && text.charAt(end - 1) < ' ') end--;
			if (end > start) lineBreak = end;
			if (lineBreak != -1) text = text.substring(start, lineBreak);
			out.setText(text);
			long time = settings.getLong(502, 0);
			out.timestamp = time;
			break;
		}
		default:
			break;
		}
	}
	/**
	 * Store names per [kind][category]; kind 0 has none, kind 1 holds the "re" stores and kind 2
	 * the "ph" stores, each with categories 0 to 3 named contact, cal, task and note.
	 */
	private static String[][] pimNames = {new String[0], {"pim-contact-re", "pim-cal-re", "pim-task-re", "pim-note-re"},
			{"pim-contact-ph", "pim-cal-ph", "pim-task-ph", "pim-note-ph"}};
	/**
	 * Sync-state keys under which each list's saved count is kept, laid out like pimNames.
	 */
	private int[][] pimIds;
	/**
	 * Loaded lists, null until acquire reads them and null again after release clears the last
	 * holder bit.
	 */
	public ListStore[][] /*<Appointment>*/ records;
	private Vector[] /*<Appointment>*/summaries;
	/**
	 * Holder bits per list; a list stays in memory while any bit is set.
	 */
	private int[][] recordFlags;
	/**
	 * The same holder bits for the summary lists, indexed by category.
	 */
	private int[] summaryFlags;
	public int[][] recordCounts;
	/**
	 * Replaced by a new object in reset (code 161), so a result taken from getSyncState earlier is
	 * no longer the live state after a reset.
	 */
	private Preferences syncState;
	private PushWorker worker;
	public EventDispatcher dispatcher;
	/**
	 * Builds the same empty state that code 161 rebuilds, so keep the two in step; the last step
	 * sends code 162 to load saved sync state and make sure the summary store exists.
	 */
	public PimLocator(PushWorker worker) {
		this.pimIds = new int[][] {new int[0], {500, 501, 502, 503}, {600, 601, 602, 603}};
		Resources2.putObject("ringemail.locator.pim", this);
		this.worker = worker;
		this.dispatcher = new EventDispatcher();
		this.records = new ListStore[3][];
		this.records[0] = new ListStore[0];
		this.records[1] = new ListStore[4];
		this.records[2] = new ListStore[4];
		this.recordFlags = new int[3][];
		this.recordFlags[0] = new int[0];
		this.recordFlags[1] = new int[4];
		this.recordFlags[2] = new int[4];
		this.summaries = new ListStore[4];
		this.summaryFlags = new int[4];
		this.syncState = new Preferences();
		this.syncState.putBoolean(301, true);
		this.syncState.putBoolean(302, true);
		this.syncState.putBoolean(304, true);
		this.syncState.putBoolean(303, true);
		this.recordCounts = new int[3][4];
		this.loadSyncState();
	}

	/**
	 * Code 162 reads pim-syncid into syncState, refreshes recordCounts from it and creates the
	 * summary store with twelve empty records if it is missing; a missing pim-syncid record leaves
	 * the defaults.
	 */
	public final void loadSyncState() {
		int messageCode = 162;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, 0, 0, null, null, null);
		this.worker.sendMessage(message);
	}

	/**
	 * Code 161 drops all in-memory lists and sync state and deletes every store, the summary store
	 * included; only code 162 creates the summary store again.
	 */
	public final void reset() {
		int messageCode = 161;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, 0, 0, null, null, null);
		this.worker.sendMessage(message);
	}

	public final Preferences getSyncState() {
		return this.syncState;
	}

	/**
	 * Code 133 writes syncState to record 1 of pim-syncid.
	 */
	public final void saveSyncState() {
		int messageCode = 133;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, 0, 0, null, null, null);
		this.worker.sendMessage(message);
	}

	/**
	 * Key 400 is set true whenever an entry is put on a summary list, in writeRecord or code 122.
	 */
	public final boolean hasPendingAdd() {
		return this.syncState.getBoolean(400, false);
	}

	public final boolean hasPendingUpdate() {
		return this.syncState.getBoolean(401, false);
	}

	/**
	 * Packs kind into the high byte, e.g. kind 2, category 3 gives 515; code 110 sets acl among
	 * the holder bits and loads the list if needed. Returns the field read after sendMessage
	 * returns; each acl bit taken here is given back through loadRecords.
	 */
	public final Vector /*<Appointment>*/getRecords(int kind, int category, int acl) {
		int messageCode = 110;
		int argA = kind << 8 | category;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, argA, acl, null, null, null);
		this.worker.sendMessage(message);
		return this.records[kind][category];
	}

	/**
	 * Code 111 releases rather than loads: it clears the acl bit and drops the list once no bit is
	 * left. It goes through recycleMessage, which enqueues instead of calling sendMessage.
	 */
	public final void loadRecords(int kind, int category, int acl) {
		int messageCode = 111;
		int argA = kind << 8 | category;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, argA, acl, null, null, null);
		this.worker.recycleMessage(message);
	}

	/**
	 * Always sends 256, which unpacks as kind 1, category 0, so the kind and category arguments
	 * are not used; returns what sendMessage reports for code 132, which sets 1 when some entry's
	 * detail equals label.
	 */
	public final int hasRecord(int kind, int category, String label) {
		int messageCode = 132;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, 256, 0, label, null, null);
		int result = this.worker.sendMessage(message);
		return result;
	}

	/**
	 * Code 112 writes list [kind][category] into its summary record, stores its size in syncState
	 * and saves sync state; nothing is written if the list is not loaded.
	 */
	public final void saveSummary(int kind, int category) {
		int messageCode = 112;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, kind, category, null, null, null);
		this.worker.sendMessage(message);
	}

	/**
	 * The handler unpacks row as the kind index and kind as the category, e.g. row 2, kind 3 packs
	 * to 515 and reads store pim-note-ph; col is the record id loaded into value after it is
	 * cleared.
	 */
	public final void saveSyncMap(int kind, int row, int col, Preferences value) {
		int messageCode = 124;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, row << 8 | kind, col, value, null, null);
		this.worker.sendMessage(message);
	}

	/**
	 * operation travels as arg2 and the handler uses it as the kind index into records and
	 * pimNames.
	 */
	public final void replaceRecord(int category, int operation, Uuid uuid, Contact3 appointment, SettingsStore settings) {
		int messageCode = 121;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, operation, category, uuid, appointment, settings);
		this.worker.sendMessage(message);
	}

	/**
	 * Sends 1 as the kind, so only kind 1 lists and their "re" stores are searched; operation is
	 * not sent.
	 */
	public final void removeRecord(int category, int operation, Uuid uuid) {
		int messageCode = 140;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, 1, category, uuid, null, null);
		this.worker.sendMessage(message);
	}

	/**
	 * operation is used as the kind index; kind 1 entries go to the summary list with op 3 and set
	 * the pending flag, other kinds have their stored record deleted.
	 */
	public final void deleteRecord(int category, int operation, Contact3 appointment) {
		int messageCode = 122;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, operation, category, appointment, null, null);
		this.worker.sendMessage(message);
	}

	/**
	 * Deletes the entry's record from the "re" store of category, only when recordId is not -1;
	 * the in-memory list is left as it is.
	 */
	public final void deleteFromStore(int category, Contact3 appointment) {
		int messageCode = 123;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, 0, category, appointment, null, null);
		this.worker.sendMessage(message);
	}

	/**
	 * operation is again the kind index, and that list must be loaded.
	 */
	public final void sortRecords(int category, int operation) {
		int messageCode = 134;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, operation, category, null, null, null);
		this.worker.sendMessage(message);
	}

	/**
	 * Code 150 sets type as a holder bit on summary kind and loads it from record kind + 9 if
	 * absent; returns the field read afterwards.
	 */
	public final Vector getSummaries(int kind, int type) {
		int messageCode = 150;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, kind, type, null, null, null);
		this.worker.sendMessage(message);
		return this.summaries[kind];
	}

	/**
	 * Code 152 clears the type bit and drops the summary at zero; it is queued through
	 * recycleMessage like loadRecords.
	 */
	public final void releaseSummary(int kind, int type) {
		int messageCode = 152;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, kind, type, null, null, null);
		this.worker.recycleMessage(message);
	}

	/**
	 * Code 151 writes the loaded summary for kind back to record kind + 9, e.g. kind 2 to record
	 * 11; a summary that is not loaded writes nothing.
	 */
	public final void loadSummaries(int kind) {
		int messageCode = 151;
		Message3 message = this.worker.obtainMessage();
		message.set(this, 1093639, messageCode, kind, 0, null, null, null);
		this.worker.sendMessage(message);
	}
	public final Object queryValue(int code, Object t) {
	return null;
        }

    /**
     * Handles only event 1093639; arg1 picks the operation, and an exception from any operation is
     * logged and leaves result at the value set so far, normally 0.
     */
    public final int handleEvent(int event, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3) {
	int result = 0;
	switch (event) {
case 1093639: {
	int n1 = arg1;
	int n2 = arg2;
	int n3 = arg3;
	Object o1 = obj1;
	Object o2 = obj2;
	Object o3 = obj3;
	try {
		switch (n1) {
		case 112:
{
RecordDb db = new RecordDb();
try {
db.open("pim-summary");
// Lists reach the store only here, so in-memory changes are lost if release drops a list before
// this runs.
Vector vector = this.records[n2][n3];
if (vector != null) {
int size = vector.size();
DataOutputStream stream = db.beginWrite();
stream.writeInt(size);
this.recordCounts[n2][n3] = size;
// The count is stored under this list's pimIds key so code 162 can restore recordCounts without
// reading the lists.
this.syncState.putInt(this.pimIds[n2][n3], this.recordCounts[n2][n3]);
for (int j = 0; j < size; j++) {
Contact3 appointment = (Contact3) vector.elementAt(j);
appointment.writeTo(stream);
}
// records 1-4 hold the "re" lists, 5-8 the "ph" lists
db.writeRecord(1 + (n2 - 1 << 2) + n3);
// When this runs on the worker thread, sendMessage handles code 133 inline before this case
// finishes.
saveSyncState();
}
} finally {
db.close();
}
}
break;

		case 133:
{
RecordDb db = new RecordDb();
try {
db.open("pim-syncid");
db.saveTo(1, this.syncState);
} finally {
db.close();
}
}
break;

		case 100:
{
Contact3 appointment;
appointment = (Contact3)o1;
// Code 100 is sent by writeRecord for a new entry, and the list must already be loaded; listeners
// get 123 for an add and 126 for a removal.
this.records[n2][n3].addElement(appointment);
this.dispatcher.handleEvent(1093638, 123, n3, 0, appointment, null, null);
}
break;
case 101:
{
Contact3 appointment;
appointment = (Contact3)o1;
this.records[n2][n3].removeElement(appointment);
this.dispatcher.handleEvent(1093638, 126, n3, 0, appointment, null, null);
}
break;

		case 121:
{
Uuid uuid = (Uuid) o1;
Contact3 appointment = (Contact3) o2;
SettingsStore settings = (SettingsStore) o3;
Contact3 existing;
// A match reuses the stored record id through settings key 1, so writeRecord overwrites that
// record instead of adding one, in the store of the record's own kind.
for (int j = 0; j < this.records[n2][n3].size(); j++){
existing = (Contact3) this.records[n2][n3].elementAt(j);
if (existing.uuid.equals(uuid)) {
this.records[n2][n3].setElementAt(appointment, j);
settings.putInt(1, existing.recordId);
break;
}
}
// Argument order is category first, then kind.
writeRecord(n3, n2, appointment, settings);
}
break;

		case 132:
{
int found = 0;
Contact3 appointment;
// The list is held under flag 8 only for the search and then released, unless another holder keeps
// it.
// n2 carries kind and category packed as in getRecords.
int kind = n2 >> 8;
int category = n2 & 0xFF;
acquire(kind, category, 8);
for (int j = 0; j < this.records[kind][category].size(); j++) {
appointment = (Contact3) this.records[kind][category].elementAt(j);
// Scanning goes on after a match; found only ever moves from 0 to 1.
if (appointment.detail.equals(o1))
found = 1;
}
release(kind, category, 8);
result = found;
break;
}

		case 110:
// Unpacks the pair packed by getRecords, e.g. 515 gives kind 2, category 3.
acquire(n2 >> 8, n2 & 0xFF, n3);
break;

		case 150:
// Bits accumulate, so each caller's type bit must be cleared by its own releaseSummary.
summaryFlags[n2] |= n3;
if (summaries[n2] == null)
summaries[n2] = readSummary(n2);
break;

		case 134:
{
Contact3[] arr = new Contact3[this.records[n2][n3].size()];
this.records[n2][n3].copyInto(arr);
// Sorter.mergeSort receives the list's backing array, its size and a copy of the elements made
// just above.
Sorter.mergeSort(this.records[n2][n3].getElementData(), this.records[n2][n3].size(), arr);
}
break;

		case 151:
{
RecordDb db = new RecordDb();
try {
db.open("pim-summary");
Vector vector = summaries[n2];
if (vector != null) {
DataOutputStream stream = db.beginWrite();
stream.writeInt(vector.size());
Contact3 appointment;
for (int j = 0; j < vector.size(); j++) {
appointment = (Contact3)vector.elementAt(j);
appointment.writeTo(stream);
}
// Summary records follow the eight list records, so categories 0 to 3 use records 9 to 12.
db.writeRecord(n2 + 9);
}
} finally {
db.close();
}
}
break;

		case 111:
release(n2 >> 8, n2 & 0xFF, n3);
break;

		case 152:
if (summaryFlags[n2] != 0) {
// Clearing a bit that is not set changes nothing; e.g. flags 9 released with 8 leave 1 and the
// summary stays.
summaryFlags[n2] &= ~n3;
if (summaryFlags[n2] == 0)
summaries[n2] = null;
}
break;

		case 162:
{
RecordDb db = new RecordDb();
try {
db.open("pim-syncid");
db.loadFrom(1, syncState);
} catch (Exception e3) {
// no stored sync state yet, the defaults stay
} finally {
db.close();
}
// Missing keys give 0, so with no saved state every count starts at zero.
recordCounts[1][0] = syncState.getInt(this.pimIds[1][0], 0);
recordCounts[1][1] = syncState.getInt(this.pimIds[1][1], 0);
recordCounts[1][2] = syncState.getInt(this.pimIds[1][2], 0);
recordCounts[1][3] = syncState.getInt(this.pimIds[1][3], 0);
recordCounts[2][0] = syncState.getInt(this.pimIds[2][0], 0);
recordCounts[2][1] = syncState.getInt(this.pimIds[2][1], 0);
recordCounts[2][2] = syncState.getInt(this.pimIds[2][2], 0);
recordCounts[2][3] = syncState.getInt(this.pimIds[2][3], 0);
RecordStore store = null;
try {
// Opened with create off only to test whether the store exists; a RecordStoreException sends
// control to the block that creates it.
store = RecordStore.openRecordStore("pim-summary", false);
} catch (RecordStoreException e4) {
// create the summary store with its 12 empty records
try {
RecordDb db2 = new RecordDb();
db2.open("pim-summary");
// Twelve appended records: 1 to 8 for the "re" and "ph" lists and 9 to 12 for the summaries,
// matching the ids readSummaryRecords and readSummary open.
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.saveTo(-1, NullPersistable.EMPTY);
db2.close();
} catch (Exception e5) {
e5.printStackTrace();
}
} finally {
AppUtils2.closeRecordStore(store);
}
}
break;

case 161:
{
// New arrays and a new syncState replace the old ones, so lists handed out earlier are no longer
// tracked.
this.records = new ListStore[3][];
this.records[0] = new ListStore[0];
this.records[1] = new ListStore[4];
this.records[2] = new ListStore[4];
this.recordFlags = new int[3][];
this.recordFlags[0] = new int[0];
this.recordFlags[1] = new int[4];
this.recordFlags[2] = new int[4];
this.summaries = new ListStore[4];
this.summaryFlags = new int[4];
this.syncState = new Preferences();
this.syncState.putBoolean(301, true);
this.syncState.putBoolean(302, true);
this.syncState.putBoolean(304, true);
this.syncState.putBoolean(303, true);
this.recordCounts = new int[3][4];
{
RecordDb db = new RecordDb();
try {
db.open("pim-syncid").deleteStore();
for(int i = 0; i < this.pimNames[1].length; i++) {
db.open(this.pimNames[1][i]).deleteStore();
db.open(this.pimNames[2][i]).deleteStore();
}
} finally {
db.close();
}
db = new RecordDb();
db.open("pim-summary").deleteStore();
}
}
break;
case 140:
Uuid uuid;
uuid = (Uuid)o1;
{
int j = 0;
// Only the first match is removed and the loop breaks right after, so the index shift from
// removeElement does not matter.
while (j < this.records[n2][n3].size()) {
Contact3 appointment;
appointment = (Contact3)this.records[n2][n3].elementAt(j);
if (appointment.uuid.equals(uuid)) {
this.records[n2][n3].removeElement(appointment);
this.dispatcher.handleEvent(1093638, 126, n3, 0, appointment, null, null);
{
RecordDb db;
db = new RecordDb();
try{
db.open(pimNames[n2][n3]);
// The store is picked by n2, which removeRecord always sends as 1.
db.deleteRecord(appointment.recordId);
} finally {
db.close();
}
}
break;
}
j++;
}
}
break;
case 123:
{
Contact3 appointment;
appointment = (Contact3)o1;
// -1 marks an entry that has no stored record.
if (appointment.recordId != -1){
RecordDb db = new RecordDb();
try{
db.open(pimNames[1][n3]);
db.deleteRecord(appointment.recordId);
} finally {
db.close();
}
}
}
break;
case 122:
Contact3 appointment;
appointment = (Contact3)o1;
this.records[n2][n3].removeElement(appointment);
this.dispatcher.handleEvent(1093638, 126, n3, 0, appointment, null, null);
// Kind 1 entries keep their stored record: they are marked op 3 and put on the summary list, which
// must be loaded.
if (n2 == 1) {
appointment.op = 3;
addSummaryRecord(n3, appointment);
{
this.syncState.putBoolean(400, true);
}
} else {
RecordDb db = new RecordDb();
try {
db.open(pimNames[n2][n3]);
db.deleteRecord(appointment.recordId);
} finally {
db.close();
}
}
break;

		case 124:
{
int kind = n2 >> 8;
int category = n2 & 0xFF;
Preferences prefs = (Preferences)o1;
// Cleared first so keys missing from the stored record do not survive from earlier use.
prefs.clear();
RecordDb db = new RecordDb();
try{
db.open(pimNames[kind][category]);
db.loadFrom(n3, prefs);
} finally {
db.close();
}
}
break;

		default:
break;
		}
	} catch(Exception e2) {
		e2.printStackTrace();
		String debug = "failed in msg={0},n1={1},n2={2},n3={3},o1={4},o2={5},o3={6}";
		// The log line lists every argument of the failing message, formatted with String.valueOf
		// so nulls print.
		if (Log.isEnabled("ringemail.PIM")) Log.error("ringemail.PIM", e2, debug, new Object[]{String.valueOf(event), String.valueOf(arg1), String.valueOf(arg2),
String.valueOf(arg3), String.valueOf(obj1), String.valueOf(obj2), String.valueOf(obj3)});
	}
	}
	}
	return result;
	}
	/**
	 * acl is a bit mask; the list is read from the summary store only when not yet loaded, and the
	 * bit is set before that read, even if it throws.
	 */
	private void acquire(int kind, int category, int acl) throws IOException {
		this.recordFlags[kind][category] |= acl;
		if (this.records[kind][category] == null)
			this.records[kind][category] = readSummaryRecords(kind, category, false);
		System.gc();
	}

	/**
	 * Does nothing when no bit is set; otherwise clears acl and drops the list once all bits are
	 * gone. E.g. flags 9 released with 8 become 1 and the list stays; released then with 1 they
	 * become 0 and it is dropped.
	 */
	private void release(int kind, int category, int acl) {
		if (this.recordFlags[kind][category] != 0) {
			this.recordFlags[kind][category] &= ~acl;
			if (this.recordFlags[kind][category] == 0) {
				System.out.println("PIMLocator2.release " + kind + " " + category);
				this.records[kind][category] = null;
				System.gc();
			}
		}
	}

	/**
	 * A record holds an int count followed by that many entries, each given kind and type before
	 * readFrom; the record number is computed as in code 112, e.g. type 1, category 2 is record 3.
	 */
	private static ListStore readSummaryRecords(int type, int category, boolean requireFull) throws IOException {
		System.out.println("PIMLocator2.listSummary");
		ListStore /*<Appointment>*/ result;
		RecordDb db = new RecordDb();
		try {
			db.open("pim-summary");
			DataInputStream stream = db.openRecord(1 + (type - 1 << 2) + category);
			int count = stream.readInt();
			result = new ListStore /*<Appointment>*/ (count);
			for (int i = 0; i < count; i++) {
				Contact3 appointment = new Contact3();
				appointment.kind = type;
				appointment.type = category;
				appointment.readFrom(stream);
				result.addElement(appointment);
			}
		} finally {
			db.close();
		}
		return result;
	}

	// Stored records keep their id; new ones get the next record id and are added to the list on the worker.
	final void writeRecord(int category, int kind, Contact3 appointment, SettingsStore settings) {
		RecordDb db = new RecordDb();
		try {
			// Key 1 holds the stored record id; -1 means the entry has never been stored.
			int id = settings.getInt(1, -1);
			if (id != -1) {
				appointment.recordId = id;
				for (int j = 0; j < this.records[kind][category].size(); j++) {
					Contact3 existing = (Contact3) this.records[kind][category].elementAt(j);
					if (existing.uuid.equals(appointment.uuid)) {
						// Listeners get 125 for a replaced entry.
						this.dispatcher.handleEvent(1093638, 125, category, 0, appointment, null, null);
						this.records[kind][category].setElementAt(appointment, j);
						break;
					}
				}
			} else {
				db.open(pimNames[kind][category]);
				// The new id goes into settings and the entry before saving, and code 100 adds the
				// entry to the loaded list and notifies listeners.
				int nextId = db.nextRecordId();
				settings.putInt(1, nextId);
				appointment.recordId = nextId;
				Message3 message = this.worker.obtainMessage();
				message.set(this, 1093639, 100, kind, category, appointment, null, null);
				this.worker.sendMessage(message);
			}
			// Kind 1 entries with any op other than 1 also go on the summary list of their
			// category and set pending flag 400; summaries[category] must be loaded.
			if (kind == 1 && appointment.op != 1) {
				addSummaryRecord(category, appointment);
				this.syncState.putBoolean(400, true);
			}
			// Category 0 entries get key 240 stamped with the save time.
			if (category == 0)
				settings.putLong(240, System.currentTimeMillis());
			db.open(pimNames[kind][category]);
			// id still holds the value read from key 1, so a new entry is saved with -1 even
			// though settings now carries nextId.
			db.saveTo(id, settings);
		} finally {
			db.close();
		}
	}

	/**
	 * Reads summary record kind + 9; every entry is marked kind 1 with type set to the requested
	 * index.
	 */
	private static Vector /*<Appointment>*/ readSummary(int kind) throws IOException {
		Vector /*<Appointment>*/ result;
		RecordDb db = new RecordDb();
		try {
			db.open("pim-summary");
			DataInputStream stream = db.openRecord(kind + 9);
			int count = stream.readInt();
			result = new ListStore /*<Appointment>*/ (count);
			for (int i = 0; i < count; i++) {
				Contact3 appointment = new Contact3();
				appointment.kind = 1;
				appointment.type = kind;
				appointment.readFrom(stream);
				result.addElement(appointment);
			}
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * summaries[kind] must be loaded through getSummaries, or addElement runs on null and throws.
	 */
	private void addSummaryRecord(int kind, Contact3 info) {
		summaries[kind].addElement(info);
	}
}
