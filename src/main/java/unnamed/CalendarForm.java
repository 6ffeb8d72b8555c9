/*
 * Shows one month as a grid of day cells with the month name and year above it, and turns menu
 * commands into requests for a navigator. A GridView2 does the layout and cursor movement but
 * calls back into handleEvent to ask for the cell count, to paint header and day cells, and to
 * decide whether a cursor move must change the month. Cells are indexed into the shared
 * MonthCalendar model with an offset of 7, because the model's first seven entries are the
 * day-name header row. When the cursor leaves the current month, the static calendar is shifted,
 * the model is rebuilt with init(), and the cursor is moved onto the matching cell.
 */
package unnamed;

public final class CalendarForm extends Screen {

    /**
     * Receives this form as its callback target in the constructor, so it paints and checks month
     * changes through this form's handleEvent.
     */
    private GridView2 grid;
    private Navigator client;
    /**
     * Holds the day cells, selectedIndex, and the firstDayIndex and currentMonthEnd bounds of the
     * shown month; all are indexed with the 7-cell header offset.
     */
    private MonthCalendar model;

    public CalendarForm(
            MainCanvas owner,
            MonthCalendar model,
            Navigator listener) {
        super(owner);

        this.client = listener;
        this.model = model;

        this.grid = new GridView2(owner, 7, 5);
        // Passes this form as the grid's callback object; the 1050370, 1050374, 1050375, 1050376
        // and 1050378 cases below answer the grid's calls.
        this.grid.handleEvent(
                1050369, 0, 0, 0, this, null, null);
        // Gives an initial 240 by 280 size; a later 301 event replaces it with the real screen
        // size.
        this.grid.handleEvent(301,
                240,
                280, 0, null, null, null);
        // grid cells are offset by the 7 header cells holding the day names
        this.grid.handleEvent(1050373,
                this.model.selectedIndex - 7, 0, 0, null, null, null);

        MenuItem[] submenu = new MenuItem[2];
        submenu[0] = new MenuItem("Agenda view", 19);
        submenu[1] = new MenuItem("Day view", 16);
        MenuItem[] menu = new MenuItem[4];
        menu[0] = new MenuItem("Search", 10);
        menu[1] = new MenuItem("Open", 1);
        menu[2] = new MenuItem("New", 6, 0, 2);
        menu[3] = new MenuItem("View as", submenu, (byte) 0);

        // The menu built above ends up in this.data, which queryValue hands out for query 1097737.
        this.data = new MenuState(
                this,
                3, "Select",
                1, "Back",
                2, new MenuItem("Options", menu, (byte) 0),
                1);
    }

    public final int handleEvent(int code, int arg1, int arg2, int arg3, Object obj, Object obj1, Object obj2) {
        switch (code) {
            case 108: {
                // month title above the grid
                Painter pg = (Painter) obj;
                pg.setFont(Fonts.smallFont);
                // Centres "month year" at the top, using calendar field 2 as an index into
                // monthNames and appending field 1 as a number.
                pg.drawString(new StringBuffer()
                        .append(PresenceConstants.monthNames[MonthCalendar.calendar.get(2)])
                        .append(" ")
                        .append(MonthCalendar.calendar.get(1))
                        .toString(), bounds.width / 2, 2, 17);
                // The title is drawn first and the grid second, so the grid paints below the title
                // strip that the 301 case reserves.
                this.grid.handleEvent(108, 0, 0, 0, pg, null, null);
                break;
            }
            case 301:
                bounds.width = arg1;
                bounds.height = arg2;
                // Starts the grid 4 pixels plus one font height down, leaving room for the title;
                // with a 14-pixel font, for example, the grid starts at y 18.
                this.grid.bounds.y = 4 + Fonts.fontHeight;
                this.grid.handleEvent(301,
                        arg1, arg2 - this.grid.bounds.y, 0, null, null, null);
                // Sent after the resize, so the grid already has its new height when this message
                // reaches it.
                this.grid.handleEvent(1050371,
                        7, 6, 0, null, null, null);
                break;
            case 1049089:
            case 1049090:
            case 1049091:
            case 1049345:
            case 1049346:
            case 1049347:
            case 1049348:
                // These codes are handed to the grid unchanged, then also reach the superclass at
                // the end of the method.
                this.grid.handleEvent(code, arg1, arg2, arg3, obj, obj1, obj2);
                break;
            case 1050370:
                // Answers the grid's question about how many cells it holds.
                return model.gridSize;
            case 1050374:
                // Paints header cell arg1 as a grey box holding that day's initial from
                // dayInitials.
                Painter pg2 = (Painter) obj;
                ClipRect r2 = (ClipRect) obj1;
                pg2.setColor(0xe0e0e0);
                pg2.fillRect(r2.x, r2.y, r2.width, r2.height);
                pg2.setColor(0x777777);
                pg2.drawRect(r2.x, r2.y, r2.width, r2.height);
                pg2.setColor(0);
                pg2.drawString(
                        PresenceConstants.dayInitials[arg1],
                        r2.x + r2.width / 2, r2.y + 1, 17);
                break;
            case 1050375:
                pg2 = (Painter) obj;
                r2 = (ClipRect) obj1;

                // Grid cell arg1 maps to model cell arg1 + 7; grid cell 0, for example, is
                // days[7], the first cell after the header row.
                int index = arg1 + 7;
                // Only cells from firstDayIndex up to, but not including, currentMonthEnd belong
                // to the shown month; a marked day is yellow and an unmarked one white, while
                // spill-over days of the adjacent months are light grey.
                if (index >= model.firstDayIndex && index < model.currentMonthEnd) {
                    if (model.days[index].marked) {
                        pg2.setColor(0xffff80);
                    } else {
                        pg2.setColor(0xffffff);
                    }
                } else {
                    pg2.setColor(0xf4f4f4);
                }
                pg2.fillRect(r2.x, r2.y, r2.width, r2.height);

                pg2.setColor(0);
                pg2.setFont(Fonts.smallFont);

                // The selected day gets a bold number and, below, a double red border instead of
                // the single grey one.
                if (index == model.selectedIndex) {
                    pg2.setFont(Fonts.boldFont);
                }

                pg2.drawText(String.valueOf(model.days[index].dayNumber),
                        r2.x + 3, r2.y);

                if (index == model.selectedIndex) {
                    pg2.setColor(0xc05050);
                    pg2.drawRect(r2.x, r2.y, r2.width, r2.height);
                    pg2.drawRect(r2.x + 1, r2.y + 1, r2.width - 2, r2.height - 2);
                } else {
                    pg2.setColor(0x777777);
                    pg2.drawRect(r2.x, r2.y, r2.width, r2.height);
                }

                // When arg2 is 1, an extra blue inner rectangle is drawn over the border chosen
                // above.
                if (arg2 == 1) {
                    pg2.setColor(0x0000ff);
                    pg2.drawRect(r2.x + 1, r2.y + 1, r2.width - 2, r2.height - 2);
                }
                break;
            case 1050376:
                // Returns 0 when the cursor was moved into another month and repositioned here,
                // and 1 to let the grid finish the move itself; codes 1 and 6 keep the day number,
                // while 2 and 5 jump to the month's last or first day.
                switch (arg1) {
                    case 1: {
                        // shift to previous month, if needed
                        int monthIndex = ((Cursor) obj).index + 7;
                        // Runs only if the cursor landed on a leading cell that belongs to the
                        // previous month.
                        if (monthIndex < model.firstDayIndex) {
                            // The day number is read before init() rebuilds days; after that the
                            // same index holds the new month's data.
                            int targetDay = model.days[monthIndex].dayNumber;
                            MonthCalendar.shiftMonth(-1, MonthCalendar.calendar);
                            model.init();
                            // find cell for target day
                            for (int i = model.currentMonthEnd;
                                    i > model.firstDayIndex; --i) {
                                if (model.days[i].dayNumber == targetDay) {
                                    ((Cursor) obj).index = i - 7;
                                    break;
                                }
                            }
                            ((Cursor) obj).indexValid = true;
                            return 0;
                        }
                        break;
                    }
                    case 6: {
                        // shift to next month, if needed
                        int monthIndex = ((Cursor) obj).index + 7;
                        // Runs only if the cursor landed on a trailing cell at or after
                        // currentMonthEnd, meaning the next month.
                        if (monthIndex >= model.currentMonthEnd) {
                            int targetDay = model.days[monthIndex].dayNumber;
                            MonthCalendar.shiftMonth(1, MonthCalendar.calendar);
                            model.init();
                            // find cell for target day
                            for (int i = model.firstDayIndex;
                                    i < model.currentMonthEnd; ++i) {
                                if (model.days[i].dayNumber == targetDay) {
                                    ((Cursor) obj).index = i - 7;
                                    break;
                                }
                            }
                            ((Cursor) obj).indexValid = true;
                            return 0;
                        }
                        break;
                    }
                    case 2: {
                        // shift to previous month, if needed
                        int monthIndex = ((Cursor) obj).index + 7;
                        if (monthIndex < model.firstDayIndex) {
                            MonthCalendar.shiftMonth(-1, MonthCalendar.calendar);
                            model.init();
                            ((Cursor) obj).index = model.currentMonthEnd - 1 - 7;
                            ((Cursor) obj).indexValid = true;
                            return 0;
                        }
                        break;
                    }
                    case 5: {
                        // shift to next month, if needed
                        int monthIndex = ((Cursor) obj).index + 7;
                        if (monthIndex >= model.currentMonthEnd) {
                            MonthCalendar.shiftMonth(1, MonthCalendar.calendar);
                            model.init();
                            ((Cursor) obj).index = model.firstDayIndex - 7;
                            ((Cursor) obj).indexValid = true;
                            return 0;
                        }
                        break;
                    }
                }
                return 1;
            case 1050378: {
                // shift to the adjacent month, if needed
                int monthIndex = ((Cursor) obj).index + 7;
                if (monthIndex < model.firstDayIndex) {
                    int targetDay = model.days[monthIndex].dayNumber;
                    MonthCalendar.shiftMonth(-1, MonthCalendar.calendar);
                    model.init();
                    // find cell for target day
                    for (int i = model.currentMonthEnd;
                            i > model.firstDayIndex; --i) {
                        if (model.days[i].dayNumber == targetDay) {
                            ((Cursor) obj).index = i - 7;
                            break;
                        }
                    }
                    ((Cursor) obj).indexValid = true;
                    return 0;
                }

                monthIndex = ((Cursor) obj).index + 7;
                if (monthIndex >= model.currentMonthEnd) {
                    int targetDay = model.days[monthIndex].dayNumber;
                    MonthCalendar.shiftMonth(1, MonthCalendar.calendar);
                    model.init();
                    // find cell for target day
                    for (int i = model.firstDayIndex;
                            i < model.currentMonthEnd; ++i) {
                        if (model.days[i].dayNumber == targetDay) {
                            ((Cursor) obj).index = i - 7;
                            break;
                        }
                    }
                    ((Cursor) obj).indexValid = true;
                    return 0;
                }
                // The cursor is already inside the current month, so the grid keeps its own
                // position.
                return 1;
            }
            case 1093635:
                // arg1 is the command id of the chosen menu item or soft key; Open (1) and Day
                // view (16) both send request 17 with the grid cursor, while 2 and Agenda view
                // (19) both send request 20.
                switch (arg1) {
                    case 1: {
                        Cursor cursor = (Cursor) this.grid.queryValue(1050372, null);
                        client.handleEvent(1093638, 17, 0, 0, cursor, null, null);
                        break;
                    }
                    case 2:
                        client.handleEvent(1093638, 20, 0, 0, null, null, null);
                        break;
                    case 6: {
                        Cursor cursor = (Cursor) this.grid.queryValue(1050372, null);
                        // Sends the model cell under the grid cursor, again offset by 7 for the
                        // header row, so the new entry is tied to that day.
                        client.handleEvent(
                                1093638, 2, 2, 0, null,
                                this.model.days[cursor.index + 7], null);
                        break;
                    }
                    case 10:
                        client.handleEvent(1093638, 105, 18, 0, null, null, null);
                        break;
                    case 16: {
                        Cursor cursor = (Cursor) this.grid.queryValue(1050372, null);
                        client.handleEvent(1093638, 17, 0, 0, cursor, null, null);
                        break;
                    }
                    case 19:
                        client.handleEvent(1093638, 20, 0, 0, null, null, null);
                        break;
                }
                break;
            case 1093638:
                switch (arg1) {
                    case 1:
                        // A non-negative arg2 is a model index to select; any negative value falls
                        // back to the model's own selectedIndex.
                        if (arg2 >= 0) {
                            this.grid.handleEvent(1050373,
                                    arg2 - 7, 0, 0, null, null, null);
                        } else {
                            this.grid.handleEvent(1050373,
                                    this.model.selectedIndex - 7, 0, 0, null, null, null);
                        }
                        break;
                }
                break;
        }
        // Every case that ends with break also reaches the superclass; only the early returns skip
        // it.
        return super.handleEvent(code, arg1, arg2, arg3, obj, obj1, obj2);
    }

    public final Object queryValue(int query, Object param) {
        switch (query) {
            // Returns the menu and soft-key state that the constructor built.
            case 1097737:
                return this.data;
        }
        return null;
    }
}
