/*
 * Task browser that uses SearchTaskView as its list, EntryFormScreen for editing and
 * TaskDetailView for details; onSaveItem writes default field values into the item's settings.
 */
package unnamed;

import java.util.Calendar;

public final class TaskList extends ItemBrowserScreen {

    public TaskList(MainCanvas owner, AppMidlet midlet) {
        super(owner, midlet, "Tasks", 2, 12);

        loadList(new SearchTaskView(owner, this));
    }

    protected final Screen createEditForm() {
        return new EntryFormScreen(owner, this);
    }

    protected final Screen createDetailForm() {
        return new TaskDetailView(owner, this);
    }

    protected final void onSaveItem(SettingsStore s) {
        // Sets the Calendar from getCurrentTime to 08:00:00 and stores that as the start, with an
        // end exactly 24 hours (86,400,000 ms) later and priority N. TaskDetailView reads these
        // under keys 401, 406 and 403.
        Calendar ts = AppUtils2.getCurrentTime();
        synchronized (ts) {
            ts.set(Calendar.HOUR_OF_DAY, 8);
            ts.set(Calendar.MINUTE, 0);
            ts.set(Calendar.SECOND, 0);
            long km = ts.getTime().getTime();

            s.putLong(401,     km);
            s.putLong(406,     km + 24 * 60 * 60 * 1000);
            s.putString(403,   "N");
        }

    }
}
