/*
 * Both tests put events into the PimFixture store. The first makes the scheduler a listener of the
 * fixture locator's dispatcher and listens on the scheduler's own dispatcher for 1093638/1004,
 * recording its slot and item. The second builds the scheduler over an overdue event and reads its
 * alarmDue flag after init.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * Reminders while the program runs: the alarm thread fires an event's reminder at its time, and an
 * overdue one is only flagged for the next screen.
 */
public class AlarmSchedulerTest {

    @Rule
    public final PimFixture pim = new PimFixture();

    @Test(timeout = 20000)
    public void reminderGoesOffWhenItsTimeComes() throws Exception {
        AlarmScheduler alarm = new AlarmScheduler();
        pim.locator.dispatcher.addListener(alarm);
        // Slot and item of the last 1004 event; the array is also the monitor the listener
        // notifies on.
        final Object[] fired = new Object[2];
        alarm.dispatcher.addListener(new AbstractEventHandler() {
            public int handleEvent(int event, int code, int slot, int a3, Object item, Object o2, Object o3) {
                if (event == 1093638 && code == 1004) {
                    synchronized (fired) {
                        fired[0] = new Integer(slot);
                        fired[1] = item;
                        fired.notifyAll();
                    }
                }
                return 0;
            }
        });
        // Start lies 60.7 s ahead, so the earliest time the check below accepts, start minus 60 s,
        // is 0.7 s after the add, well inside the 10 s wait.
        long start = System.currentTimeMillis() + 60000L + 700L;
        Contact3 meeting = pim.add(1, PimFixture.event("meeting", start, start + 1800000L, 1));
        long added = System.currentTimeMillis();
        synchronized (fired) {
            // fired[1] is tested under the lock before each 100 ms wait, so a notify sent before
            // the wait begins is not missed.
            while (fired[1] == null && System.currentTimeMillis() - added < 10000L) {
                fired.wait(100);
            }
        }
        assertEquals(new Integer(1), fired[0]);
        assertSame(meeting, fired[1]);
        assertTrue(System.currentTimeMillis() >= start - 60000L);

        // the next reminder still goes off after this one
        Contact3 call = pim.add(1, PimFixture.event("call", start + 1000L, start + 1800000L, 1));
        synchronized (fired) {
            while (fired[1] != call && System.currentTimeMillis() - added < 10000L) {
                fired.wait(100);
            }
        }
        assertSame(call, fired[1]);
    }

    @Test(timeout = 20000)
    public void overdueReminderIsOnlyFlagged() throws Exception {
        long start = System.currentTimeMillis() - 3600000L;
        pim.add(1, PimFixture.event("missed", start, start + 1800000L, 15));
        AlarmScheduler alarm = new AlarmScheduler();
        alarm.init();
        assertTrue(alarm.alarmDue);
    }
}
