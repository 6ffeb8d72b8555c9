/*
 * Shows a scrollable list of appointments for one day of a MonthCalendar, or the upcoming
 * appointments from today when the calendar's selected day is shown. init and refreshDayItems fill
 * the items vector from the calendar's appointments. The view answers events 1049603 to 1049606
 * with the item count, the row height, the background and the row painting, and passes paint,
 * layout and key events on to its ScrollList. Key codes 2 and 5 step the day back and forward,
 * shifting the shared MonthCalendar's month when they cross a month boundary. Menu commands become
 * 1093638 events sent to the owning Navigator, and a 1093638 event with arg1 24 drops a deleted
 * appointment from the list.
 */
package unnamed;

import java.util.Vector;

public final class AppointmentDayView extends Screen
{
	private Navigator owner13;
	private MonthCalendar calendar;
	/**
	 * Day whose appointments are shown; every day change sets it to
	 * calendar.days[selectedDayIndex].
	 */
	private DayCell selectedDay;
	private ScrollList list;
	private Vector items;
	/**
	 * Start of the current local day in milliseconds, set by init; appointments whose dayStart is
	 * below it are skipped.
	 */
	private long time;
	/**
	 * Width of the wider bold label, computed while painting so the start and end values line up
	 * after it.
	 */
	private int labelWidth;
	/**
	 * When this equals calendar.selectedIndex the view is in upcoming mode, filled by init, and
	 * the header reads Upcoming; otherwise it shows one day.
	 */
	private int selectedDayIndex;
	/**
	 * Menu used when items exist; emptyMenu lacks Edit, Delete and email, so those commands, which
	 * index items by list.selectedIndex, are offered only while the list has rows.
	 */
	private MenuState selectMenu;
	private MenuState emptyMenu;
	
	public AppointmentDayView(MainCanvas canvas, MonthCalendar calendar, Navigator owner)
	{
		super(canvas);
		this.calendar = calendar;
		this.owner13 = owner;
		this.selectedDay = this.calendar.days[this.calendar.selectedIndex];
		this.list = new ScrollList(canvas);
		// Event 1049601 gives this view to the list as data1; the 1049603 to 1049606 cases below
		// supply the list's rows.
		this.list.handleEvent(1049601, 0, 0, 0, this, null, null);
		this.items = new Vector();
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
									new MenuItem("View as", new MenuItem[] { new MenuItem("Month view", 15), new MenuItem("Day view", 16) }, (byte) 0), 
									new MenuItem("Navigate to", new MenuItem[] { new MenuItem("Home", -1, 0, 10), new MenuItem("First item", 27, 1, 1), new MenuItem("Last item", 27, 2, 9) }, (byte) 0) }, (byte) 0), 1);
		
		this.emptyMenu = new MenuState(this, 3, "Select", 1, "Back", 2, 
				new MenuItem("Options", 
						new MenuItem[] { new MenuItem("New", 6), 
						new MenuItem("Search", 10), 
						new MenuItem("View as", new MenuItem[] { new MenuItem("Month view", 15), new MenuItem("Day view", 16) }, (byte) 0) }, (byte) 0), 1);
		
		// Fills items immediately so the first paint and queryValue see the selected day's
		// appointments.
		this.init();
	}
	
	public final int handleEvent(int event, int arg1, int arg2, int arg3, Object data1, Object data2, Object data3)
	{
		switch (event)
		{
			case 108:
				Painter header;
				(header = (Painter) data1).setFont(Fonts.smallFont);
				// Upcoming mode names no date, since its list runs on past the selected day.
				if (this.calendar.selectedIndex == this.selectedDayIndex)
				{
					header.drawString("Upcoming appointments from today", super.bounds.width / 2, 1, 17);
				}
				else
				{
					header.drawString(new StringBuffer().append("Appointments from ").append(this.selectedDay.dayNumber).append("/").append(MonthCalendar.calendar.get(2) + 1).append("/").append(MonthCalendar.calendar.get(1)).toString(), super.bounds.width / 2, 1, 17);
				}
				header.drawLine(super.bounds.x, Fonts.fontHeight + 2, super.bounds.width, Fonts.fontHeight + 2);
				// Computed before the list paints below, so rows drawn on 1049606 use the current
				// label width.
				this.labelWidth = Math.max(Fonts.boldFont.stringWidth("Start: "), Fonts.boldFont.stringWidth("End:   "));
				// With no items the list is not painted, and a placeholder goes 20 pixels below
				// the list's top.
				if (this.items.size() > 0)
				{
					this.list.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				}
				else
				{
					header.setColor(0);
					header.setFont(Fonts.smallFont);
					header.drawString("(No item)", super.bounds.width / 2, ((Screen) this.list).bounds.y + 20, 17);
				} break;
			case 301:
				super.bounds.width = arg1;
				super.bounds.height = arg2;
				((Screen) this.list).bounds.y = Fonts.fontHeight + 2;
				this.list.handleEvent(301, arg1, arg2 - ((Screen) this.list).bounds.y, 0, null, null, null);
				break;
			case 1049089:
			case 1049090:
				switch (arg2)
				{
					case 2:
						// step back one day, moving to the previous month when needed
						if (this.selectedDayIndex - 1 < this.calendar.firstDayIndex)
						{
							MonthCalendar.shiftMonth(-1, MonthCalendar.calendar);
							this.calendar.init();
							// currentMonthEnd is exclusive, so subtracting one gives the last day
							// of the previous month, after init has recomputed the bounds for that
							// month.
							this.selectedDayIndex = this.calendar.currentMonthEnd - 1;
						}
						else
						{
							--this.selectedDayIndex;
						}
						this.selectedDay = this.calendar.days[this.selectedDayIndex];
						this.refreshDayItems();
						// Day changes skip the list, since refreshDayItems has already reset its
						// position.
						return super.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
					case 5:
						// step forward one day, moving to the next month when needed
						if (this.selectedDayIndex + 1 >= this.calendar.currentMonthEnd)
						{
							MonthCalendar.shiftMonth(1, MonthCalendar.calendar);
							this.calendar.init();
							// The next month begins at its first day cell, firstDayIndex, as
							// recomputed by init.
							this.selectedDayIndex = this.calendar.firstDayIndex;
						}
						else
						{
							++this.selectedDayIndex;
						}
						this.selectedDay = this.calendar.days[this.selectedDayIndex];
						this.refreshDayItems();
						return super.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
				}
				// Other key codes move within the list.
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
				// Fits three text lines plus 4 pixels, matching the three-line row layout of
				// 1049606.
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
				// When arg2 is 0 the row is filled white; other values keep the 1049605
				// background.
				if (arg2 == 0)
				{
					rowPainter.setColor(16777215);
					rowPainter.fillRect(row.x, row.y, row.width, row.height);
				}
				rowPainter.setColor(14540253);
				rowPainter.drawRect(row.x, row.y, row.width, row.height);
				rowPainter.setColor(0);
				Contact3 appointment = (Contact3) this.items.elementAt(arg1);
				// Centers three lines vertically: with fontHeight 12 the row is 40 high and top is
				// (40 - 36) / 2 = 2. Start and end take lines one and two and the text takes line
				// three, indented 24 pixels past the tag icon.
				int top = (row.height - Fonts.fontHeight * 3) / 2;
				rowPainter.setColor(4473924);
				rowPainter.drawShadowedText(appointment.text, row.x + 24, row.y + top + (Fonts.fontHeight << 1), row.width - 24, 0);
				PimIcons.drawTag(rowPainter, row.x + 4, row.y + top, appointment.ownerId);
				rowPainter.setFont(Fonts.boldFont);
				rowPainter.drawText("Start: ", row.x + 24, row.y + top);
				rowPainter.drawText("End:   ", row.x + 24, row.y + top + Fonts.fontHeight);
				rowPainter.setFont(Fonts.smallFont);
				rowPainter.drawText(AppUtils2.formatDateTimeMillis(appointment.timestamp), row.x + 24 + this.labelWidth, row.y + top);
				rowPainter.drawText(AppUtils2.formatDateTimeMillis(appointment.endTime), row.x + 24 + this.labelWidth, row.y + top + Fonts.fontHeight);
				break;
			case 1093635:
				// Email and Navigate to are checked first; their values match none of the commands
				// in the chain below, so only one branch acts.
				if (arg1 == 102)
				{
					this.owner13.handleEvent(1093638, 101, 202, 1, this.items.elementAt(this.list.selectedIndex), null, null);
				}
				else if (arg1 == 27)
				{
					switch (arg2)
					{
						case 1:
							this.list.handleEvent(1049609, 0, 0, 0, null, null, null);
							break;
						case 2:
							this.list.handleEvent(1049609, this.items.size() - 1, 0, 0, null, null, null);
							break;
					}
				}
				if (arg1 == 6)
				{
					// New passes the shown day as data2 so the owner can choose the default start
					// time for that day.
					this.owner13.handleEvent(1093638, 2, 2, 0, null, this.selectedDay, null);
				}
				else if (arg1 == 10)
				{
					this.owner13.handleEvent(1093638, 105, 20, 0, null, null, null);
				}
				else if (arg1 == 1)
				{
					// Open is also emptyMenu's Select softkey, hence the size check.
					if (this.items.size() > 0)
					{
						this.owner13.handleEvent(1093638, 2, 1, 0, this.items.elementAt(this.list.selectedIndex), null, null);
					}
				}
				else if (arg1 == 7)
				{
					this.owner13.handleEvent(1093638, 2, 2, 0, this.items.elementAt(this.list.selectedIndex), null, null);
				}
				else if (arg1 == 8)
				{
					this.owner13.handleEvent(1093638, 4, 0, 0, this.items.elementAt(this.list.selectedIndex), null, null);
				}
				else if (arg1 == 2)
				{
					this.owner13.handleEvent(1093638, 3, 0, 0, null, null, null);
				}
				else if (arg1 == 16)
				{
					// Day view passes the current day index as arg2.
					this.owner13.handleEvent(1093638, 17, this.selectedDayIndex, 0, null, null, null);
				}
				else
				{
					if (arg1 == 15)
					{
						this.owner13.handleEvent(1093638, 18, 0, 0, null, null, null);
					}
				} break;
			case 1093638:
				if (arg1 == 24)
				{
					Contact3 removed = (Contact3) data1;
					// The index is taken before removal, because indexOf returns -1 once the
					// element is gone; the list is then told which row to drop.
					int removedIndex = this.items.indexOf(removed);
					this.items.removeElement(removed);
					this.list.handleEvent(1049611, removedIndex, 0, 0, null, null, null);
				} break;
		}
		return super.handleEvent(event, arg1, arg2, arg3, data1, data2, data3);
	}
	
	public final Object queryValue(int key, Object param)
	{
		// For the menu query, emptyMenu is returned when there is nothing to select.
		if (key == 1097737)
		{
			if (this.items.size() == 0)
			{
				return this.emptyMenu;
			}
			return this.selectMenu;
		}
		return null;
	}
	
	/**
	 * Starts at the selected day's appointment index, or else at the calendar's first appointment
	 * index, and collects appointments from today on. It also resets selectedDayIndex to the
	 * calendar's selected day, which puts the view in upcoming mode.
	 */
	public final void init()
	{
		this.time = System.currentTimeMillis();
		// round down to the start of the local day
		this.time -= (this.time + AppUtils2.defaultZone.getRawOffset()) % 86400000L;
		int scanned = 0;
		this.selectedDayIndex = this.calendar.selectedIndex;
		this.items.removeAllElements();
		int start = this.selectedDay.index != -1 ? this.selectedDay.index : this.calendar.firstAppointmentIndex;
		// -1 means no appointment index is known, so items stays empty.
		if (start == -1)
		{
			return;
		}
		// Once one match exists, at most 10 appointments are scanned in that round.
		for (int index = start; index < this.calendar.appointments.size() && scanned < 10; ++index)
		{
			Contact3 appointment;
			if ((appointment = (Contact3) this.calendar.appointments.elementAt(index)).dayStart >= this.time)
			{
				this.items.addElement(appointment);
			}
			// keep scanning until at least one upcoming appointment is found
			if (++scanned >= 10 && this.items.size() == 0)
			{
				// For example, if the first 12 scanned are past, scanned resets after the tenth
				// and matches begin at the 13th; the loop stops when scanned reaches 10 again
				// after the 20th, giving 8 items.
				scanned = 0;
			}
		}
	}
	
	/**
	 * Rebuilds items after a day change: the calendar's selected day uses init's upcoming list,
	 * any other day filters the month's appointment range, and the list then goes to row 0.
	 */
	private void refreshDayItems()
	{
		if (this.selectedDayIndex == this.calendar.selectedIndex)
		{
			this.init();
			this.list.handleEvent(1049609, 0, 0, 0, null, null, null);
		}
		else
		{
			long dayStart = this.selectedDay.dayStart;
			this.items.removeAllElements();
			if (this.calendar.firstAppointmentIndex != -1)
			{
				for (int index = this.calendar.firstAppointmentIndex; index < this.calendar.endAppointmentIndex; ++index)
				{
					Contact3 appointment;
					// A single-day appointment (dayStart == dayEnd) matches only its own day; a
					// longer one matches every day from dayStart to dayEnd inclusive, so dayStart
					// D1 and dayEnd D3 match D2.
					if ((appointment = (Contact3) this.calendar.appointments.elementAt(index)).dayStart == appointment.dayEnd ? appointment.dayStart == dayStart : appointment.dayStart == dayStart || appointment.dayEnd == dayStart || appointment.dayStart <= dayStart && dayStart <= appointment.dayEnd)
					{
						this.items.addElement(appointment);
					}
				}
			}
			this.list.handleEvent(1049609, 0, 0, 0, null, null, null);
		}
	}
}
