package unnamed;

import org.junit.rules.ExternalResource;

/**
 * The PIM store as the program sets it up (AppMidlet): a PushWorker on its own thread and the
 * PimLocator on it, over record stores kept in memory, for tests of the PIM rules without the rest
 * of the program. As a JUnit rule it is made for each test and stopped after it.
 */
final class PimFixture extends ExternalResource {

    final PushWorker worker;
    final PimLocator locator;

    PimFixture() {
        // JUnit builds the rule for each test, so every test starts with empty stores and its own
        // worker.
        MemoryRecordStores.install();
        worker = new PushWorker();
        AppUtils2.startThread(worker, 0, null, "msmq.pcw");
        locator = new PimLocator(worker);
    }

    protected void after() {
        stop();
    }

    /** Ends the worker thread. */
    void stop() {
        Message3 quit = new Message3();
        quit.code = 1;
        // A message with code 1 ends the worker, so no thread is left over between tests.
        worker.recycleMessage(quit);
    }

    /** Stores a new item of the type as the screens do on Save (kind 1, pending upload). */
    Contact3 add(int type, Preferences fields) {
        // A fresh uuid plus the values Save sets on a new item, written before the item is filled
        // from them.
        fields.putString(101, Uuid.randomUUID().toString());
        fields.putString(102, "0");
        fields.putInt(3, 2);
        Contact3 item = new Contact3();
        item.type = type;
        item.kind = 1;
        PimLocator.fillRecord(type, fields, item);
        item.op = 2;
        // The record id is read from field 1, or 0 if it is unset.
        item.recordId = fields.getInt(1, 0);
        item.uuid = Uuid.fromString(fields.getString(101));
        // The lists are fetched before replaceRecord and sorted after, in the order Save uses.
        locator.getRecords(1, type, 4);
        locator.getSummaries(type, 4);
        locator.replaceRecord(type, item.kind, item.uuid, item, fields);
        locator.sortRecords(type, item.kind);
        return item;
    }

    static Preferences event(String subject, long start, long end, int reminderMinutes) {
        Preferences p = new Preferences();
        p.putString(300, subject);
        p.putLong(302, start);
        p.putLong(303, end);
        // The reminder flag is set only when there are minutes before the start.
        p.putInt(310, reminderMinutes > 0 ? 1 : 0);
        p.putInt(311, reminderMinutes);
        return p;
    }

    static Preferences contact(String first, String last, String email, String mobile) {
        Preferences p = new Preferences();
        p.putString(200, first);
        p.putString(204, last);
        p.putString(202, email);
        p.putString(210, mobile);
        return p;
    }
}
