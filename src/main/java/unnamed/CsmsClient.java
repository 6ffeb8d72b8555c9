/*
 * Keeps call and SMS history for four slots, plus the shared settings, in one record database
 * named "csms". The public methods only post group 1093638 messages to the application through
 * enqueueSync or handle. handleEvent does the work: it loads a slot lazily from its record into
 * itemLists, changes it, and writes the whole slot back. Each message opens a fresh RecordDb and
 * closes it in finally, and exceptions are logged rather than thrown. The instance registers
 * itself under "locator.csms" so screens can find it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CsmsClient implements Navigator {

	/**
	 * Cached slot lists indexed by slot number; a null entry means the slot has not been read yet
	 * or was dropped by message 4.
	 */
	ListStore[] itemLists;
	/**
	 * Its widths array gives each slot's size cap, applied when message 2 merges lists.
	 */
	private ColumnLayout config;
	CsmsSettings store;

	public CsmsClient() {
		this.itemLists = new ListStore[4];
		this.config = new ColumnLayout();
		this.store = new CsmsSettings();
		// Registration comes before any database work, so the client can be looked up even if
		// opening the database fails.
		Resources2.putObject("locator.csms", this);

		try {
			RecordDb db;
			db = new RecordDb();
			db.open("csms");
			// A new database gets the settings first, then three records that each hold only a
			// zero count, the empty form of a slot record; an existing one has its settings loaded
			// from record 1.
			if (db.size() == 0) {
				db.saveTo(-1, store);
				(db.beginWrite()).writeInt(0);
				db.writeRecord(-1);
				(db.beginWrite()).writeInt(0);
				db.writeRecord(-1);
				(db.beginWrite()).writeInt(0);
				db.writeRecord(-1);
				return;
			}
			db.loadFrom(1, store);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues message 5 with no navigator, so slot i is only loaded into the cache and sorted.
	 */
	public final void requestLoad(int i) {
		AppMidlet2.getInstance().enqueueSync(new Message3(this, 1093638, 5,
				i, 0, null, null, null));
	}

	/**
	 * Handles message 5 for slot with nav and reply id 101; once the slot is sorted, nav receives
	 * group 1093638, message 101, with the slot's list as param1.
	 */
	public final void loadWithCallback(Navigator nav, int i, int slot) {
		AppMidlet2.getInstance().handle(new Message3(this, 1093638, 5,
				slot, 101, nav, null, null));
	}

	/**
	 * Appends record to slot i and persists the slot through message 1.
	 */
	public final void addItem(int i, CallRecord record) {
		AppMidlet2.getInstance().handle(new Message3(this, 1093638, 1,
				i, 0, record, null, null));
	}

	/**
	 * Queues message 3 without text, which rewrites slot i's record from its cached list.
	 */
	public final void refreshSlot(int i) {
		AppMidlet2.getInstance().enqueueSync(new Message3(this, 1093638, 3,
				i, 0, null, null, null));
	}

	/**
	 * Queues message 6, which saves the settings to record 1.
	 */
	public final void syncItems() {
		AppMidlet2.getInstance().enqueueSync(new Message3(this, 1093638, 6,
				0, 0, null, null, null));
	}

	@Override
	public final int handleEvent(int msgGroup, int msgId, int intParam1,
			int intParam2, Object param1, Object param2, Object param3) {
		// intParam1 is the slot in every case; the method returns 0 on success, on error and for
		// other groups.
		switch (msgGroup) {
		case 1093638:
			// Each case opens the database itself; finally closes it on every path.
			RecordDb db = new RecordDb();
			try {
				switch (msgId) {
				case 1: { // addItem
					CallRecord added = (CallRecord) param1;
					// The slot is loaded before appending so the new record joins the stored list
					// instead of replacing it.
					if (this.itemLists[intParam1] == null) {
						db.open("csms");
						DataInputStream dis;
						int count = (dis = db.openRecord(intParam1))
								.readInt();
						this.itemLists[intParam1] = new ListStore(count);
						for (int i = 0; i < count; i++) {
							CallRecord record = new CallRecord();
							record.readFrom(dis);
							record.init();
							this.itemLists[intParam1].addElement(record);
						}
					}
					this.itemLists[intParam1].addElement(added);
					db.open("csms");
					// The whole slot is rewritten as a count followed by every record, the layout
					// the readers here expect.
					DataOutputStream dos = db.beginWrite();
					int size = (this.itemLists[intParam1]).size();
					dos.writeInt(size);
					for (int i = 0; i < size; i++) {
						CallRecord record = (CallRecord) (this.itemLists[intParam1])
								.elementAt(i);
						record.writeTo(dos);
					}
					db.writeRecord(intParam1);
					// Settings are saved to record 1 after every added item.
					db.saveTo(1, this.store);
					return 0;
				}
				case 2: { // merge the given list with the stored one
					// v becomes the slot's new list; its own records are initialised first.
					ListStore v = (ListStore) param1;
					for (int i = 0; i < v
							.size(); i++) {
						CallRecord record = (CallRecord) v
								.elementAt(i);
						record.init();
					}
					ListStore stored = new ListStore();
					if (this.itemLists[intParam1] != null) {
						stored.appendAll(this.itemLists[intParam1]);
					} else {
						db.open("csms");
						DataInputStream dis;
						int count = (dis = db
								.openRecord(intParam1)).readInt();
						for (int i = 0; i < count; i++) {
							CallRecord record = new CallRecord();
							record.readFrom(dis);
							record.init();
							stored.addElement(record);
						}
					}
					// An empty v takes every stored record, even past the cap; otherwise stored
					// records are added, skipping any whose callId already appears in v, until v
					// reaches the slot's cap. Example: v={A,B}, cap 3, stored={B,C,D}: B is
					// skipped, C is added, and the loop stops before D.
					if (v.size() == 0) {
						v.appendAll(stored);
					} else {
						for (int i = 0; i < stored
								.size()
								&& v.size() < this.config.widths[intParam1]; i++) {
							CallRecord candidate = (CallRecord) stored
									.elementAt(i);
							boolean found = false;
							for (int j = 0; j < v
									.size(); j++) {
								CallRecord existing = (CallRecord) v
										.elementAt(j);
								if (existing.callId.equals(candidate.callId)) {
									found = true;
								}
							}
							if (!found) {
								v.addElement(candidate);
							}
						}
					}
					// records is a snapshot of v handed to the sort together with v's backing
					// array, ordering v by the time under key 100.
					CallRecord[] records = new CallRecord[v.size()];
					v.copyInto(records);
					Sorter.mergeSort(v.getElementData(), v.size(),
							records, new SentTimeComparator(this));
					db.open("csms");
					DataOutputStream dos = db.beginWrite();
					int size = v.size();
					dos.writeInt(size);
					for (int i = 0; i < size; i++) {
						CallRecord record = (CallRecord) v
								.elementAt(i);
						record.writeTo(dos);
					}
					// The cache is replaced with the merged list before the record is written.
					this.itemLists[intParam1] = v;
					db.writeRecord(intParam1);
					return 0;
				}
				case 3: { // refreshSlot
					// With text in param1, it is stored as settings part intParam1 and the
					// settings are saved instead of the slot.
					if (param1 != null) {
						this.store.parts[intParam1] = (String) param1;
						db.open("csms");
						db.saveTo(1, this.store);
						return 0;
					}
					// Without text the slot must already be cached; an uncached slot throws and is
					// only logged below.
					db.open("csms");
					DataOutputStream dos = db.beginWrite();
					int size = (this.itemLists[intParam1]).size();
					dos.writeInt(size);
					for (int i = 0; i < size; i++) {
						CallRecord record = (CallRecord) (this.itemLists[intParam1])
								.elementAt(i);
						record.writeTo(dos);
					}
					db.writeRecord(intParam1);
					return 0;
				}
				case 4:
					// The next access rereads the slot from the database.
					this.itemLists[intParam1] = null;
					return 0;
				case 5: { // loadItems
					if (Log.isEnabled("ui4me.Core")) {
						Log.debug("ui4me.Core", "loading call history");
						Log.debug("ui4me.Core", "items["
								+ msgId + "]="
								+ (this.itemLists[intParam1] != null));
					}
					// The slot is read only on first use; later calls reuse the cache and just
					// sort it again.
					if (this.itemLists[intParam1] == null) {
						db.open("csms");
						DataInputStream dis;
						int size = (dis = db.openRecord(intParam1)).readInt();
						this.itemLists[intParam1] = new ListStore(size);
						for (int i = 0; i < size; i++) {
							CallRecord record = new CallRecord();
							record.readFrom(dis);
							record.init();
							this.itemLists[intParam1].addElement(record);
						}
						if (Log.isEnabled("ui4me.Core")) {
							Log.debug("ui4me.Core", "finished loading items, items="
										+ this.itemLists[intParam1]);
						}
					}
					CallRecord[] records = new CallRecord[this.itemLists[intParam1]
							.size()];
					this.itemLists[intParam1].copyInto(records);
					Sorter.mergeSort(this.itemLists[intParam1]
							.getElementData(),
							this.itemLists[intParam1].size(),
							records, new HistoryTimeComparator(this));
					if (Log.isEnabled("ui4me.Core")) {
						Log.debug("ui4me.Core",
								"sorts items and send to dispatcher "
										+ param1);
					}
					Navigator nav;
					// The reply's msgId comes from intParam2, so each caller picks the id it
					// receives.
					if ((nav = (Navigator) param1) != null) {
						nav
								.handleEvent(1093638, intParam2, 0,
										0,
										this.itemLists[intParam1],
										null, null);
					}
					return 0;
				}
				case 6: // save settings
					db.open("csms");
					db.saveTo(1, store);
					return 0;
				}
			} catch (Exception exception) {
				// Logging depends on the tag being enabled; the caller gets 0 either way.
				if (Log.isEnabled("ui4me.Core")) {
					Log.error("ui4me.Core", exception,
							"csms locator error, msg="+msgId, null);
				}
			} finally {
				db.close();
			}
			return 0;
		}
		return 0;
	}

	@Override
	public final Object queryValue(int intA, Object param) {
		return null;
	}
}
