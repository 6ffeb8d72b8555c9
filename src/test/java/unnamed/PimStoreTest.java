/*
 * Checks, through a PimFixture, how items added to the PIM record stores come back. Contacts
 * return in name order ignoring case, events by start time and notes newest first. The test also
 * checks the stored record and the pending upload list that each add leaves behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;

/**
 * The PIM records as PimLocator keeps them: an item saved on the phone is written to its record
 * store, listed for upload, and comes back from the summary store in the list's order.
 */
public class PimStoreTest {

    /**
     * JUnit makes a new test instance per test method, so each test starts from its own
     * PimFixture.
     */
    @Rule
    public final PimFixture pim = new PimFixture();

    @Test(timeout = 20000)
    public void contactsComeBackFromTheSummaryStoreInNameOrder() {
        Contact3 zed = pim.add(0, PimFixture.contact("Zed", "Young", "zed@example.org", ""));
        pim.add(0, PimFixture.contact("adam", "Smith", "", "0711"));
        // The list is read only after this save, reload and release cycle, so the assertions check
        // the order the summary store gives back rather than the order of the add calls.
        pim.locator.saveSummary(1, 0);
        pim.locator.loadSummaries(0);
        pim.locator.loadRecords(1, 0, 4);
        pim.locator.releaseSummary(0, 4);

        Vector list = pim.locator.getRecords(1, 0, 4);
        assertEquals(2, list.size());
        Contact3 first = (Contact3) list.elementAt(0);
        Contact3 second = (Contact3) list.elementAt(1);
        // "adam" comes before "Zed" even though an uppercase 'Z' (90) sorts before 'a' (97) by
        // char code, so the ordering ignores case.
        assertEquals("adam Smith", first.text.trim());
        assertFalse(first.active);
        assertTrue(first.hasPhone);
        // Only the phone number was given, so it stands alone among six comma-separated slots, all
        // others empty.
        assertEquals(",,0711,,,", first.fields);
        assertEquals(zed.uuid, second.uuid);
        assertEquals(zed.recordId, second.recordId);
        assertEquals("zed@example.org", second.detail);
        assertTrue(second.active);
        assertEquals(2, second.ownerId);

        // the stored record and the pending upload list
        Preferences stored = new Preferences();
        // saveSyncMap fills the given Preferences from the stored record; key 200 holds the first
        // name that contact() was given.
        pim.locator.saveSyncMap(0, 1, second.recordId, stored);
        assertEquals("Zed", stored.getString(200));
        Vector pending = pim.locator.getSummaries(0, 4);
        assertEquals(2, pending.size());
        assertEquals(2, ((Contact3) pending.elementAt(0)).op);
        assertTrue(pim.locator.hasPendingAdd());
    }

    @Test(timeout = 20000)
    public void eventsSortByStartAndNotesNewestFirst() {
        // The events are added out of order: "late" runs from t + 2 h to t + 2.5 h and "early"
        // from t to t + 1 h, so the list order below comes from start time, not insertion.
        long t = 1767261600000L;
        pim.add(1, PimFixture.event("late", t + 7200000L, t + 9000000L, 15));
        Contact3 early = pim.add(1, PimFixture.event("early\nsecond line", t, t + 3600000L, 0));
        Vector events = pim.locator.getRecords(1, 1, 4);
        // Only the first line of a multi-line subject becomes the list text.
        assertEquals("early", ((Contact3) events.elementAt(0)).text);
        assertEquals("late", ((Contact3) events.elementAt(1)).text);
        Contact3 late = (Contact3) events.elementAt(1);
        // A reminder of 15 minutes turns reminderOn on; "early" passed 0.
        assertTrue(late.reminderOn);
        assertEquals(15, late.reminderMinutes);
        assertEquals(t + 7200000L, late.timestamp);
        // Both starts, two hours apart, are expected to share one day start.
        assertEquals(early.dayStart, late.dayStart);

        Preferences older = new Preferences();
        older.putString(504, "older note");
        older.putLong(502, t);
        Preferences newer = new Preferences();
        newer.putString(504, "newer note");
        newer.putLong(502, t + 1000L);
        // The older note is added first, yet the note whose long under key 502 is one second later
        // comes back at the head of the list.
        pim.add(3, older);
        pim.add(3, newer);
        Vector notes = pim.locator.getRecords(1, 3, 4);
        assertEquals("newer note", ((Contact3) notes.elementAt(0)).text);
    }
}
