package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Model of the calendar views: the shown month as a grid of days from Sunday to Saturday, and
 * the synced events sorted by start. days[0..6] stand for the header row, so grid cell g is
 * days[g + 7].
 */
public final class MonthCalendar {

    private static final long DAY = 86400000L;

    /**
     * The shown month, read with get(Calendar.YEAR) and get(Calendar.MONTH).
     */
    public static Calendar calendar = Calendar.getInstance(AppUtils2.defaultZone);

    /**
     * 7 header cells plus 42 grid cells, six weeks.
     */
    public DayCell[] days = new DayCell[49];
    /**
     * Cell of today, or -1 while another month is shown.
     */
    public int selectedIndex = -1;
    /**
     * Cell of the 1st of the month, and the cell after its last day.
     */
    public int firstDayIndex;
    public int currentMonthEnd;
    /**
     * Cells to draw: 35, or 42 when the month reaches into a sixth week.
     */
    public int gridSize;
    public Vector appointments = new Vector();
    /**
     * The first appointment that ends in the month or later, and the first one starting after
     * the month; both -1 when no appointment ends in the month or later.
     */
    public int firstAppointmentIndex = -1;
    public int endAppointmentIndex = -1;

    public MonthCalendar() {
        for (int i = 0; i < this.days.length; i++) {
            this.days[i] = new DayCell();
        }
    }

    /**
     * Moves the month of c by delta months and puts it on the 1st.
     */
    public static void shiftMonth(int delta, Calendar c) {
        // Months are counted from year 0, so delta may cross years: year Y, month 11, plus 1 gives
        // Y*12+12, which is year Y+1, month 0.
        int month = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) + delta;
        // The day is set to 1 first, so going from the 31st into a shorter month cannot roll into
        // the month after.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, month / 12);
        c.set(Calendar.MONTH, month % 12);
    }

    /**
     * Shows the current month again.
     */
    public void reset() {
        // today as the appointments count days, by the raw zone offset
        long now = System.currentTimeMillis();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Adding the raw offset and reading in GMT gives the local date without daylight saving,
        // as the appointments count days.
        utc.setTime(new Date(now + AppUtils2.defaultZone.getRawOffset()));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, utc.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, utc.get(Calendar.MONTH));
    }

    /**
     * Rebuilds the cells of the shown month and marks the days that have appointments.
     */
    public void init() {
        PimLocator locator = PimLocator.getInstance();
        Vector records = locator.getRecords(1, 1, 4);
        locator.sortRecords(1, 1);
        // A null result becomes an empty vector, so the loops below see size 0.
        this.appointments = records != null ? records : new Vector();

        int offset = AppUtils2.defaultZone.getRawOffset();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Starting from time 0 leaves hours, minutes, seconds and milliseconds at GMT midnight.
        utc.setTime(new Date(0));
        utc.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        utc.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        utc.set(Calendar.DAY_OF_MONTH, 1);
        // local midnight of the 1st, counted like the appointments' dayStart
        long monthStart = utc.getTime().getTime() - offset;
        // 0 for Sunday to 6 for Saturday: the column of the 1st.
        int weekday = utc.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // The 1st of the next month; December wraps to January of the next year.
        utc.set(Calendar.MONTH, (calendar.get(Calendar.MONTH) + 1) % 12);
        if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
            utc.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
        }
        long monthEnd = utc.getTime().getTime() - offset;
        // Both ends use the same raw offset, so the difference is a whole number of days, 28 to
        // 31.
        int length = (int) ((monthEnd - monthStart) / DAY);

        // A 31-day month starting on Friday (weekday 5) gives firstDayIndex 12 and currentMonthEnd
        // 43. Since 43 - 7 = 36 > 35, the grid has 42 cells.
        this.firstDayIndex = 7 + weekday;
        this.currentMonthEnd = this.firstDayIndex + length;
        this.gridSize = this.currentMonthEnd - 7 > 35 ? 42 : 35;

        long now = System.currentTimeMillis();
        // Now minus the time since local midnight, by the raw offset, matching the cells'
        // dayStart.
        long today = now - (now + offset) % DAY;

        this.firstAppointmentIndex = -1;
        this.endAppointmentIndex = -1;
        int size = this.appointments.size();
        // Appointments are sorted by start, so the first one reaching into the month opens its
        // range.
        for (int i = 0; i < size; i++) {
            Contact3 a = (Contact3) this.appointments.elementAt(i);
            if (a.dayStart >= monthStart || a.dayEnd >= monthStart) {
                this.firstAppointmentIndex = i;
                break;
            }
        }
        if (this.firstAppointmentIndex != -1) {
            this.endAppointmentIndex = size;
            for (int i = this.firstAppointmentIndex; i < size; i++) {
                // A start at or after monthEnd belongs to a later month.
                if (((Contact3) this.appointments.elementAt(i)).dayStart >= monthEnd) {
                    this.endAppointmentIndex = i;
                    break;
                }
            }
        }

        this.selectedIndex = -1;
        for (int i = 7; i < this.days.length; i++) {
            DayCell cell = this.days[i];
            // Cells before firstDayIndex get negative day counts and fall in the previous month;
            // cells from currentMonthEnd on fall in the next.
            cell.dayStart = monthStart + (i - this.firstDayIndex) * DAY;
            utc.setTime(new Date(cell.dayStart + offset));
            cell.dayNumber = utc.get(Calendar.DAY_OF_MONTH);
            cell.index = -1;
            for (int j = 0; j < size; j++) {
                Contact3 a = (Contact3) this.appointments.elementAt(j);
                // The first appointment on the day, starting that day or spanning it from dayStart
                // to dayEnd inclusive.
                if (a.dayStart == cell.dayStart || a.dayStart <= cell.dayStart && cell.dayStart <= a.dayEnd) {
                    cell.index = j;
                    break;
                }
            }
            cell.marked = cell.index != -1;
            // Today is selected only inside the shown month, never in a neighbouring month's cell.
            if (cell.dayStart == today && i >= this.firstDayIndex && i < this.currentMonthEnd) {
                this.selectedIndex = i;
            }
        }
    }
}
