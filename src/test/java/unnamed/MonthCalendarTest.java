/*
 * Each test points the static MonthCalendar.calendar at a month, builds a MonthCalendar, calls
 * init and checks the grid it fills. days holds the 7 header places and then the week cells;
 * firstDayIndex and currentMonthEnd bound the shown month, and gridSize counts only day cells.
 * Appointments come through the PimFixture rule.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;

/**
 * The month grid the calendar views draw: cells from Sunday, the 7 header places before them, the
 * month's bounds, 5 or 6 weeks, and the days that have appointments.
 */
public class MonthCalendarTest {

    @Rule
    public final PimFixture pim = new PimFixture();

    private static void show(int year, int month) {
        // Day 1 is set first, so a current day such as 31 cannot roll the month over when a
        // shorter month is set.
        MonthCalendar.calendar.set(Calendar.DAY_OF_MONTH, 1);
        MonthCalendar.calendar.set(Calendar.YEAR, year);
        MonthCalendar.calendar.set(Calendar.MONTH, month);
    }

    private static long at(int year, int month, int day, int hour) {
        // Cleared so that no field of the current time, such as minutes or milliseconds, leaks
        // into the result.
        Calendar c = Calendar.getInstance(AppUtils2.defaultZone);
        c.clear();
        c.set(year, month, day, hour, 0, 0);
        return c.getTime().getTime();
    }

    @Test(timeout = 20000)
    public void monthStartingOnSundayFillsFiveWeeks() {
        MonthCalendar model = new MonthCalendar();
        show(2026, Calendar.FEBRUARY);
        model.init();
        // February 2026 opens on a Sunday, so its first day sits right after the 7 header places;
        // 7 + 28 = 35 ends it, and five weeks make 35 cells.
        assertEquals(7, model.firstDayIndex);
        assertEquals(35, model.currentMonthEnd);
        assertEquals(35, model.gridSize);
        assertEquals(1, model.days[7].dayNumber);
        assertEquals(28, model.days[34].dayNumber);
        // days reaches past the month's end: index 35 is March 1.
        assertEquals(1, model.days[35].dayNumber);
        assertEquals(-1, model.firstAppointmentIndex);
    }

    @Test(timeout = 20000)
    public void sixWeekMonthMarksTheDaysOfItsAppointments() {
        pim.add(1, PimFixture.event("meeting", at(2026, Calendar.AUGUST, 10, 10), at(2026, Calendar.AUGUST, 10, 11), 0));
        pim.add(1, PimFixture.event("trip", at(2026, Calendar.AUGUST, 20, 9), at(2026, Calendar.AUGUST, 21, 18), 0));
        pim.add(1, PimFixture.event("next month", at(2026, Calendar.SEPTEMBER, 15, 9), at(2026, Calendar.SEPTEMBER, 15, 10), 0));
        MonthCalendar model = new MonthCalendar();
        show(2026, Calendar.JULY);
        // The grid is reached from July by shifting one month, so this also checks that shiftMonth
        // lands on August.
        MonthCalendar.shiftMonth(1, MonthCalendar.calendar);
        model.init();

        // August 2026 starts on a Saturday: the grid opens with July 26 and needs six weeks
        assertEquals(13, model.firstDayIndex);
        // 13 + 31 = 44 ends the month; six weeks make 42 cells.
        assertEquals(44, model.currentMonthEnd);
        assertEquals(42, model.gridSize);
        assertEquals(26, model.days[7].dayNumber);
        // August 10 sits nine cells after August 1.
        int tenth = model.firstDayIndex + 9;
        assertTrue(model.days[tenth].marked);
        assertEquals(0, model.days[tenth].index);
        assertFalse(model.days[tenth + 1].marked);
        // The trip runs from the 20th to the 21st, so both of those days are marked and the 22nd
        // is not.
        assertTrue(model.days[model.firstDayIndex + 19].marked);
        assertTrue(model.days[model.firstDayIndex + 20].marked);
        assertFalse(model.days[model.firstDayIndex + 21].marked);
        assertEquals(0, model.firstAppointmentIndex);
        // The September event lies outside this grid, so only the two August events give the
        // indexes 0 up to 2.
        assertEquals(2, model.endAppointmentIndex);
    }
}
