package unnamed;

/**
 * One cell of the month grid: a day of the shown month or of a neighbouring month.
 */
public final class DayCell {

    /**
     * Day of its own month, so cells of neighbouring months repeat numbers such as 30 or 1.
     */
    public int dayNumber;
    /**
     * Local midnight of the day, computed with the raw zone offset as for the appointments'
     * dayStart, so the two can be compared with ==.
     */
    public long dayStart;
    /**
     * Position in MonthCalendar.appointments of the first appointment on this day, or -1.
     */
    public int index = -1;
    /**
     * The day has at least one appointment.
     */
    public boolean marked;
}
