/*
 * Shows one day's appointments or a search result, driven entirely through handleEvent. Paint
 * (108) draws the header and lets the ScrollList draw, and the list's row callbacks (1049603 to
 * 1049607) are answered from items. Commands (1093635) go to the owner as 1093638 requests, while
 * 1093638 calls from the owner load a day (1), search results (2) or remove a row (24). items and
 * dayIndex are the shared state: showDay rebuilds items from calendar.appointments for dayIndex,
 * and queryValue picks the menu from whether items is empty.
 */
package unnamed;

import java.util.Vector;

/**
 * List of appointments for the calendar: the appointments that touch one day of the month grid
 * (the "Day view"), or the result of a search. Actions on a row go to the owner with the same
 * codes as AppointmentDayView.
 */
public final class AppointmentListScreen extends Screen
{
	/**
	 * Receives every 1093638 request this screen makes: open, edit, new, delete, back, search,
	 * change of view and email.
	 */
	private Navigator owner13;
	private MonthCalendar calendar;
	private ScrollList list;
	private Vector items;
	/**
	 * Index in calendar.days of the shown day, or -1 while search results are shown.
	 */
	private int dayIndex;
	/**
	 * Set on each paint before the list draws its rows, so row drawing can place values after the
	 * wider of the two labels.
	 */
	private int labelWidth;
	private MenuState selectMenu;
	private MenuState emptyMenu;

	public AppointmentListScreen(MainCanvas canvas, MonthCalendar calendar, Navigator owner)
	{
		super(canvas);
		this.calendar = calendar;
		this.owner13 = owner;
		this.dayIndex = calendar.selectedIndex;
		this.list = new ScrollList(canvas);
		// Gives the list this screen, whose 1049603 to 1049607 cases supply its row count, row
		// height, background and rows.
		this.list.handleEvent(1049601, 0, 0, 0, this, null, null);
		this.items = new Vector();
		// Shown while items has rows; emptyMenu, without the row actions, replaces it when the
		// list is empty (see queryValue).
		this.selectMenu = new MenuState(this, 3, "Select", 1, "Back", 2,
				new MenuItem("Options",
						new MenuItem[] {
							new MenuItem("Open", 1),
							new MenuItem("Search", 10),
							new MenuItem(PresenceConstants.itemTypes[4],
									new MenuItem[] {
										new MenuItem("New", 6, 0, 2), new MenuItem("Edit", 7),
										new MenuItem("Delete", 8, 0, 8),
										new MenuItem("Send Appointment via Email", 102, 0)
									}, (byte) 0),
							new MenuItem("View as", new MenuItem[] { new MenuItem("Month view", 15), new MenuItem("Agenda view", 19) }, (byte) 0),
							new MenuItem("Navigate to", new MenuItem[] { new MenuItem("Home", -1, 0, 10), new MenuItem("First item", 27, 1, 1), new MenuItem("Last item", 27, 2, 9) }, (byte) 0) }, (byte) 0), 1);
		this.emptyMenu = new MenuState(this, 3, "Select", 1, "Back", 2,
				new MenuItem("Options",
						new MenuItem[] { new MenuItem("New", 6),
						new MenuItem("Search", 10),
						new MenuItem("View as", new MenuItem[] { new MenuItem("Month view", 15), new MenuItem("Agenda view", 19) }, (byte) 0) }, (byte) 0), 1);
	}

	public final int handleEvent(int event, int arg1, int arg2, int arg3, Object data1, Object data2, Object data3)
	{
		switch (event)
		{
			case 108:
				Painter header = (Painter) data1;
				header.setFont(Fonts.smallFont);
				header.setColor(0);
				if (this.dayIndex == -1)
				{
					header.drawString(new StringBuffer().append("Search results (").append(this.items.size()).append(")").toString(), super.bounds.width / 2, 1, 17);
				}
				else
				{
					// Calendar.get(2) is the zero-based month, hence the + 1; month and year come
					// from the shared MonthCalendar.calendar, not from the day cell.
					header.drawString(new StringBuffer().append("Appointments on ").append(this.calendar.days[this.dayIndex].dayNumber).append("/").append(MonthCalendar.calendar.get(2) + 1).append("/").append(MonthCalendar.calendar.get(1)).toString(), super.bounds.width / 2, 1, 17);
				}
				header.drawLine(super.bounds.x, Fonts.fontHeight + 2, super.bounds.width, Fonts.fontHeight + 2);
				this.labelWidth = Math.max(Fonts.boldFont.stringWidth("Start: "), Fonts.boldFont.stringWidth("End:   "));
				if (this.items.size() > 0)
				{
					this.list.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				}
				else
				{
					// With no rows the list is not drawn at all, only this placeholder below the
					// header line.
					header.drawString("(No item)", super.bounds.width / 2, this.list.bounds.y + 20, 17);
				}
				break;
			case 301:
				super.bounds.width = arg1;
				super.bounds.height = arg2;
				// The list starts just under the header line and gets the rest of the height, for
				// example 320 - (12 + 2) = 306 with a 12-pixel font.
				this.list.bounds.y = Fonts.fontHeight + 2;
				this.list.handleEvent(301, arg1, arg2 - this.list.bounds.y, 0, null, null, null);
				break;
			case 1049089:
			case 1049090:
				// Left and right step a day while a day is shown, crossing into the next or
				// previous month.
				if (this.dayIndex != -1 && (arg2 == 2 || arg2 == 5))
				{
					if (arg2 == 2)
					{
						// Stepping left from the first day of the month moves the shared calendar
						// back one month and lands on its last day, currentMonthEnd - 1.
						if (this.dayIndex - 1 < this.calendar.firstDayIndex)
						{
							MonthCalendar.shiftMonth(-1, MonthCalendar.calendar);
							this.calendar.init();
							this.dayIndex = this.calendar.currentMonthEnd - 1;
						}
						else
						{
							--this.dayIndex;
						}
					}
					else
					{
						// Stepping right past the last day moves to the next month and lands on
						// its firstDayIndex.
						if (this.dayIndex + 1 >= this.calendar.currentMonthEnd)
						{
							MonthCalendar.shiftMonth(1, MonthCalendar.calendar);
							this.calendar.init();
							this.dayIndex = this.calendar.firstDayIndex;
						}
						else
						{
							++this.dayIndex;
						}
					}
					this.showDay();
					// Returns without passing the key to the list, so a day step never also moves
					// the list selection.
					return super.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				}
				// Search results, or a horizontal key other than 2 and 5, go to the list instead.
				this.list.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				return super.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
			case 1049091:
			case 1049345:
			case 1049346:
			case 1049347:
			case 1049348:
				this.list.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				break;
			case 1049603:
				return this.items.size();
			case 1049604:
				// three text lines: start, end and subject
				return Fonts.fontHeight * 3 + 4;
			case 1049605:
				Painter backgroundPainter = (Painter) data1;
				ClipRect backgroundRect = (ClipRect) data2;
				backgroundPainter.setColor(15265791);
				backgroundPainter.fillRect(backgroundRect.x, backgroundRect.y, backgroundRect.width + 1, backgroundRect.height + 1);
				break;
			case 1049606:
				Painter rowPainter = (Painter) data1;
				ClipRect row = (ClipRect) data2;
				// Only arg2 0 fills the row white; any other value keeps what was painted beneath
				// it, and the grey frame is drawn in both cases.
				if (arg2 == 0)
				{
					rowPainter.setColor(16777215);
					rowPainter.fillRect(row.x, row.y, row.width, row.height);
				}
				rowPainter.setColor(14540253);
				rowPainter.drawRect(row.x, row.y, row.width, row.height);
				Contact3 appointment = (Contact3) this.items.elementAt(arg1);
				// Centres the three lines vertically: with a 12-pixel font the row is 40 high, so
				// top is (40 - 36) / 2 = 2.
				int top = (row.height - Fonts.fontHeight * 3) / 2;
				rowPainter.setColor(4473924);
				// The subject goes on the third line, two font heights down, to the right of the
				// 24-pixel icon gutter.
				rowPainter.drawShadowedText(appointment.text, row.x + 24, row.y + top + (Fonts.fontHeight << 1), row.width - 24, 0);
				PimIcons.drawTag(rowPainter, row.x + 4, row.y + top, appointment.ownerId);
				rowPainter.setFont(Fonts.boldFont);
				rowPainter.drawText("Start: ", row.x + 24, row.y + top);
				rowPainter.drawText("End:   ", row.x + 24, row.y + top + Fonts.fontHeight);
				rowPainter.setFont(Fonts.smallFont);
				rowPainter.drawText(AppUtils2.formatDateTimeMillis(appointment.timestamp), row.x + 24 + this.labelWidth, row.y + top);
				rowPainter.drawText(AppUtils2.formatDateTimeMillis(appointment.endTime), row.x + 24 + this.labelWidth, row.y + top + Fonts.fontHeight);
				break;
			case 1049607:
				// Activating a row works like the Open command.
				this.handleEvent(1093635, 1, 0, 0, null, null, null);
				break;
			case 1093635:
				// null on an empty list, so Open, Edit, Delete and Email do nothing then; the
				// list's selectedIndex must lie inside items otherwise.
				Object selected = this.items.size() > 0 ? this.items.elementAt(this.list.selectedIndex) : null;
				switch (arg1)
				{
					case 1:
						if (selected != null)
						{
							// Sub-code 2 with arg2 1 opens the item; sub-code 2 with arg2 2 is
							// used both to edit it and, with a null item, to create one.
							this.owner13.handleEvent(1093638, 2, 1, 0, selected, null, null);
						}
						break;
					case 2:
						this.owner13.handleEvent(1093638, 3, 0, 0, null, null, null);
						break;
					case 6:
						// A new appointment starts on the shown day, or today after a search.
						this.owner13.handleEvent(1093638, 2, 2, 0, null, this.dayIndex != -1 ? this.calendar.days[this.dayIndex] : null, null);
						break;
					case 7:
						if (selected != null)
						{
							this.owner13.handleEvent(1093638, 2, 2, 0, selected, null, null);
						}
						break;
					case 8:
						if (selected != null)
						{
							this.owner13.handleEvent(1093638, 4, 0, 0, selected, null, null);
						}
						break;
					case 10:
						this.owner13.handleEvent(1093638, 105, 17, 0, null, null, null);
						break;
					case 15:
						// Passes the shown day to the month view, which is -1 after a search.
						this.owner13.handleEvent(1093638, 18, this.dayIndex, 0, null, null, null);
						break;
					case 19:
						this.owner13.handleEvent(1093638, 20, 0, 0, null, null, null);
						break;
					case 27:
						// arg2 1 selects the first row, any other value the last, which is -1 on
						// an empty list.
						this.list.handleEvent(1049609, arg2 == 1 ? 0 : this.items.size() - 1, 0, 0, null, null, null);
						break;
					case 102:
						if (selected != null)
						{
							this.owner13.handleEvent(1093638, 101, 202, 1, selected, null, null);
						}
						break;
				}
				break;
			case 1093638:
				switch (arg1)
				{
					case 1:
						// A cursor of the month grid names the day by its grid cell; a day index of
						// 7 or more names it directly. Anything else shows the same day again.
						if (data1 != null)
						{
							// For example, a cursor on grid cell 3 gives day index 10.
							this.dayIndex = ((Cursor) data1).index + 7;
						}
						else if (arg2 >= 7)
						{
							this.dayIndex = arg2;
						}
						// While search results are shown and no day was named, dayIndex stays -1
						// and the list is left as it is.
						if (this.dayIndex != -1)
						{
							this.showDay();
						}
						break;
					case 2:
						this.dayIndex = -1;
						// The given vector becomes items as it is, and the list is restarted on
						// it; the header now reads "Search results".
						this.items = (Vector) data1;
						this.list.handleEvent(1049608, 0, 0, 0, null, null, null);
						break;
					case 24:
						// The index is read before removal so the list is told which row
						// disappeared; it is -1 when the item is not listed.
						int removedIndex = this.items.indexOf(data1);
						this.items.removeElement(data1);
						this.list.handleEvent(1049611, removedIndex, 0, 0, null, null, null);
						break;
				}
				break;
		}
		return super.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
	}

	public final Object queryValue(int key, Object param)
	{
		if (key == 1097737)
		{
			return this.items.size() == 0 ? this.emptyMenu : this.selectMenu;
		}
		return null;
	}

	/**
	 * Lists the appointments that start on the shown day or span it, in start order.
	 */
	private void showDay()
	{
		long dayStart = this.calendar.days[this.dayIndex].dayStart;
		Vector dayItems = new Vector();
		Vector appointments = this.calendar.appointments;
		for (int index = 0; index < appointments.size(); ++index)
		{
			Contact3 appointment = (Contact3) appointments.elementAt(index);
			// An appointment starting before the day is kept only when its dayEnd reaches
			// dayStart, so a multi-day appointment appears on every day it covers.
			if (appointment.dayStart == dayStart || appointment.dayStart <= dayStart && dayStart <= appointment.dayEnd)
			{
				dayItems.addElement(appointment);
			}
		}
		this.items = dayItems;
		this.list.handleEvent(1049608, 0, 0, 0, null, null, null);
	}
}
