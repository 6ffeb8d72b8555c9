/*
 * Keeps, for each of two appointment groups (slots 1 and 2), the earliest pending reminder alarm
 * and fires it from a background thread. checkAlarms rescans one group's records to pick that
 * alarm, and init runs it for both groups. Events 123, 125 and 126 under source 1093638 either
 * patch a slot directly or rescan it, then wake the thread through the shared static lock. The
 * thread loop fires each slot whose time has come by forwarding its entry to dispatcher as type
 * 1004, records that time in firedTimes and rescans, then sleeps until the nearer slot time.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class AlarmScheduler extends AbstractEventHandler {
    /**
     * Static, so every AlarmScheduler shares one monitor; notifyAllOn wakes the thread's waitOn so
     * it recomputes its sleep after a slot changes.
     */
    private static Object lock = new Object();
    public EventDispatcher dispatcher;
    /**
     * Set by init or event 123 when a reminder's alarm or start has already passed; cleared
     * whenever the thread fires an alarm.
     */
    public boolean alarmDue;
    /**
     * Earliest pending alarm per group, indexed by group 1 or 2, with index 0 left null; time is
     * Long.MAX_VALUE with a null entry when the group has nothing pending.
     */
    private TimedEntry[] slots = new TimedEntry[3];
    /**
     * Alarm time last fired by the thread for each slot; index 0 is unused.
     */
    private long[] firedTimes = new long[3];

    public AlarmScheduler() {
        this.slots[0] = null;
        this.slots[1] = new TimedEntry();
        this.slots[2] = new TimedEntry();
        this.dispatcher = new EventDispatcher();
        // The thread starts before init has filled the slots; tag 12 matches the type-12 loop
        // under source 1 in handleEvent.
        AppUtils2.startThread(this, 12, null, "alarm");
    }

    public final void init() throws IOException, RecordStoreException {
        this.alarmDue = false;
        // The |= keeps the flag true if either group reports an overdue reminder.
        this.alarmDue |= checkAlarms(1);
        this.alarmDue |= checkAlarms(2);
    }

    // Finds the next pending alarm of the slot; returns true if one is already overdue.
    private boolean checkAlarms(int subscriberId) throws IOException, RecordStoreException {
        boolean overdue = false;
        PimLocator pimLocator = PimLocator.getInstance();
        // Bit 16 marks this scan's hold on the group's records; loadRecords at the end lets go of
        // it with the same bit.
        Vector records = pimLocator.getRecords(1, subscriberId, 16);
        long currentTimeMillis = System.currentTimeMillis();
        boolean validSlot = subscriberId == 1 || subscriberId == 2;
        if (validSlot) {
            // Reset first so the loop picks the minimum afresh; if nothing qualifies, the slot
            // ends empty.
            this.slots[subscriberId].time = Long.MAX_VALUE;
            this.slots[subscriberId].entry = null;
            for (int i = 0; i < records.size(); i++) {
                Contact3 appointment = (Contact3) records.elementAt(i);
                if (appointment.reminderOn) {
                    // The alarm is the start minus the lead time in ms: a 10:00 start with 15
                    // minutes subtracts 900000 ms, giving 9:45.
                    long alarmTime = appointment.timestamp - appointment.reminderMinutes * 60 * 1000;
                    // An appointment is kept if its alarm or its start is still ahead and its
                    // alarm is later than the last one fired in the slot. If the alarm has passed
                    // but the start has not, the slot time is in the past, and the thread fires
                    // it at once.
                    if (alarmTime >= currentTimeMillis || appointment.timestamp >= currentTimeMillis) {
                        // The strict > against firedTimes skips the alarm just fired, so the
                        // rescan does not pick it again; another appointment in the group with
                        // exactly the same alarm time is skipped as well.
                        if (alarmTime > this.firedTimes[subscriberId] && alarmTime < this.slots[subscriberId].time) {
                            this.slots[subscriberId].time = alarmTime;
                            this.slots[subscriberId].entry = appointment;
                        }
                    } else {
                        // Both alarm and start have passed, so the appointment is not scheduled,
                        // only reported to the caller.
                        overdue = true;
                    }
                }
            }
        }
        pimLocator.loadRecords(1, subscriberId, 16);
        return overdue;
    }

    public final int handleEvent(int sourceId, int type, int subscriberId, int p2, Object data, Object source, Object userData) {
        switch (sourceId) {
            case 1:
                switch (type) {
                    case 12:
                        // alarm thread: fire due alarms, then sleep until the next one or a wake-up
                        while (true) {
                            long currentTimeMillis = System.currentTimeMillis();
                            int i = 1;
                            while (i < 3) {
                                // A null entry means the group is empty, so its time is not acted
                                // on.
                                if (this.slots[i].time <= currentTimeMillis && this.slots[i].entry != null) {
                                    this.dispatcher.handleEvent(1093638, 1004, i, 0, this.slots[i].entry, null, null);
                                    // Recorded before the rescan so checkAlarms excludes this
                                    // alarm and picks the next later one.
                                    this.firedTimes[i] = this.slots[i].time;
                                    this.alarmDue = false;
                                    try {
                                        // Scan errors are printed so the thread keeps running.
                                        checkAlarms(i);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (RecordStoreException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                i++;
                            }
                            // Waits until the nearer of the two slot times. Each gap is capped at
                            // 2147483647 ms and the result is floored at 0. With both groups empty
                            // (time Long.MAX_VALUE), the wait is 2147483647 ms unless a notify on
                            // lock cuts it short.
                            AppUtils2.waitOn(lock, Math.max(Math.min(Math.min(2147483647L, this.slots[1].time - currentTimeMillis), Math.min(2147483647L, this.slots[2].time - currentTimeMillis)), 0));
                        }
                }
                return 0;
            case 1093638:
                try {
                    switch (type) {
                        case 123:
                            if (subscriberId != 1 && subscriberId != 2) {
                                return 0;
                            }
                            Contact3 appointment = (Contact3) data;
                            if (!appointment.reminderOn) {
                                return 0;
                            }
                            long alarmTime = appointment.timestamp - appointment.reminderMinutes * 60 * 1000;
                            long currentTimeMillis = System.currentTimeMillis();
                            // An appointment whose alarm or start has already passed is not
                            // scheduled here; it only raises alarmDue.
                            if (alarmTime <= currentTimeMillis || appointment.timestamp <= currentTimeMillis) {
                                this.alarmDue = true;
                                break;
                            } else {
                                // Only an earlier alarm replaces the slot, and no firedTimes check
                                // is made on this path; the notify lets the sleeping thread
                                // shorten its wait.
                                if (alarmTime < this.slots[subscriberId].time) {
                                    this.slots[subscriberId].time = alarmTime;
                                    this.slots[subscriberId].entry = appointment;
                                    AppUtils2.notifyAllOn(lock);
                                    break;
                                }
                                return 0;
                            }
                        case 125:
                            if (subscriberId == 1 || subscriberId == 2) {
                                Contact3 appointment2 = (Contact3) data;
                                boolean reschedule = false;
                                // Acts only when the given appointment is the one now in the slot.
                                // If another appointment's alarm moves earlier, it is not seen
                                // until a later rescan.
                                if (this.slots[subscriberId].entry != null && this.slots[subscriberId].entry.equals(appointment2)) {
                                    long alarmTime2 = appointment2.timestamp - appointment2.reminderMinutes * 60 * 1000;
                                    long currentTimeMillis2 = System.currentTimeMillis();
                                    if (!appointment2.reminderOn) {
                                        reschedule = true;
                                    } else if (alarmTime2 <= currentTimeMillis2 || appointment2.timestamp <= currentTimeMillis2) {
                                        reschedule = true;
                                    } else if (alarmTime2 > this.slots[subscriberId].time) {
                                        reschedule = true;
                                    } else if (alarmTime2 < this.slots[subscriberId].time) {
                                        this.slots[subscriberId].time = alarmTime2;
                                        this.slots[subscriberId].entry = appointment2;
                                        AppUtils2.notifyAllOn(lock);
                                    }
                                }
                                if (reschedule) {
                                    checkAlarms(subscriberId);
                                    AppUtils2.notifyAllOn(lock);
                                }
                            }
                            break;
                        case 126:
                            if (subscriberId == 1 || subscriberId == 2) {
                                Contact3 appointment3 = (Contact3) data;
                                // Rescans when the slot is empty or holds the given appointment;
                                // otherwise the slot's choice stands.
                                if (this.slots[subscriberId].entry == null || this.slots[subscriberId].entry.equals(appointment3)) {
                                    checkAlarms(subscriberId);
                                    AppUtils2.notifyAllOn(lock);
                                }
                            }
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return 0;
            default:
                return 0;
        }
    }
}
