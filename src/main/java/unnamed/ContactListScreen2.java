/*
 * Lists one contact's stored fields as rows, each with an icon, a label and a value, and lets a
 * row be opened or acted upon. Event 1093638 with arg1 106 loads a contact: it scans the field
 * values and fills three parallel row arrays. The paint, count, height and row-drawing events read
 * those arrays. Commands 1093635 come from the soft keys and menus. They either send a request to
 * the navigator screen or switch to an edit mode, where the selected field's full text is shown in
 * a scrollable area. After the switch, every event except the count and height queries also
 * reaches Screen.handleEvent.
 */
package unnamed;

public final class ContactListScreen2
    extends Screen
{

    /**
     * The screen handed to the navigator on edit and on close. A load that passes no screen keeps
     * the previous one.
     */
    private Screen returnScreen;

    /**
     * Receives every outgoing request as event 1093638, with the action number in arg1.
     */
    private Screen navigator;

    private ScrollList list;

    private MenuItem emailMenu;

    private MenuItem callMenu;

    private MenuItem itemMenu;

    /**
     * The record passed back to the navigator for edit (7) and delete (11).
     */
    private Contact3 selectedRecord;

    /**
     * The field values keyed by numeric id, as set on load and cleared on close. The header always
     * reads ids 200, 204, 201 and 203.
     */
    private Preferences strings;

    /**
     * The row-to-action table: row i's command. The screen's own event handling reads commands,
     * fieldIds and iconIds by the same index, and only the first count entries are filled. A load
     * adds at most 16 rows, so the 20 slots are never exceeded.
     */
    private int commands[];

    private int fieldIds[];

    /**
     * Picks the row's icon frame and label. 5 to 10 mean no icon, and -1 means a plain wrapped
     * text row.
     */
    private int iconIds[];

    private int count;

    /**
     * The scroll area used in edit mode; its scrollOffset shifts editText when painting.
     */
    private ScrollList2 detailForm;

    /**
     * While true, painting and navigation go to detailForm instead of the list.
     */
    private boolean editing;

    private String editText;

    /**
     * The wrap layout of editText. It is kept between uses so that TextWrapper can reuse it.
     */
    private TextWrapper editLayout;

    /**
     * The wrap layout for the -1 text row, rebuilt each time that row is painted.
     */
    private TextWrapper textLayout;

    public ContactListScreen2(MainCanvas canvas, ContactsScreen navigator)
    {
        super(canvas);
        this.navigator = navigator;
        commands = new int[20];
        fieldIds = new int[20];
        iconIds = new int[20];
        editing = false;
        detailForm = new ScrollList2(canvas, this);
        detailForm.setItems(new ListItem[0]);
        detailForm.selectedIndex = -1;
        list = new ScrollList(canvas);
        // The screen passes itself to the list as the target; this screen answers the row count,
        // height and drawing events 1049603 to 1049607 below.
        list.handleEvent(1049601, 0, 0, 0, this, null, null);
        emailMenu = new MenuItem("Options", new MenuItem[] {
            new MenuItem("Send email", 10076), new MenuItem("Edit", 7), new MenuItem("Delete", 11)
        }, (byte) 0);
        callMenu = new MenuItem("Options", new MenuItem[] {
            new MenuItem("Make call", 10077, 102), new MenuItem("Send text", 10078, 100), new MenuItem("Edit", 7), new MenuItem("Delete", 11)
        }, (byte) 0);
        boolean caps[];
        // When session capabilities 1 and 2 are both set, the call menu also offers the Smart
        // variants. The load step adds the matching Smart rows under the same check.
        if ((caps = (boolean[]) Resources2.getObject("session.cap"))[1] && caps[2])
        {
            callMenu = new MenuItem("Options", new MenuItem[] {
                new MenuItem("Smart Call", 10077, 202), new MenuItem("Smart SMS", 10078, 200), new MenuItem("Make call", 10077, 102), 
                new MenuItem("Send text", 10078, 100), new MenuItem("Edit", 7), new MenuItem("Delete", 11)
            }, (byte) 0);
        }
        itemMenu = new MenuItem("Options", new MenuItem[] {
            new MenuItem("Edit", 7), new MenuItem("Delete", 11)
        }, (byte) 0);
        // The soft keys pair "Select" with command 14 and "Back" with command 2, both handled
        // under 1093635. The Options menu starts as the generic item menu.
        super.data = new MenuState(this, 3, "Select", 14, "Back", 2, itemMenu, 1);
    }

    public final int handleEvent(int event, int arg1, int arg2, int arg3, Object target, Object data, Object extra)
    {
        switch (event)
        {
            case 108:
            {
                Painter painter;
                (painter = (Painter)target).setColor(0xefefef);
                painter.fillRect(0, 0, super.bounds.width, super.bounds.height);
                // The first name (200) and the last name (204).
                String title = Resources2.format("{0} {1}", strings.getStringOr(200, ""), strings.getStringOr(204, ""));
                String subtitle = strings.getStringOr(201, "");
                String jobTitle;
                // The job title is appended in brackets only when it is non-empty, for example
                // "Ann Lee (Editor)".
                if (AppUtils2.isNotEmpty(jobTitle = strings.getString(203)))
                {
                    title = (new StringBuffer()).append(title).append(" (").append(jobTitle).append(")").toString();
                }
                painter.setColor(0);
                painter.setFont(Fonts.boldFont);
                painter.drawShadowedText(title, 4, 2, super.bounds.width - 4, 0);
                painter.setFont(Fonts.smallFont);
                painter.drawShadowedText(subtitle, 4, 2 + Fonts.boldFont.getHeight(), super.bounds.width - 4, 0);
                if (editing)
                {
                    ClipRect clip = ClipRect.fromClip(painter);
                    painter.setColor(0xffffff);
                    // Rows with icon id 5 or more have no icon. In edit mode their label sits in a
                    // strip one font height above detailForm. With fontHeight 12, detailForm
                    // starts at 41, the fill starts at 28, and the label is drawn at y 28.
                    if (iconIds[list.selectedIndex] >= 5)
                    {
                        painter.fillRect(((Screen) (detailForm)).bounds.x, (((Screen) (detailForm)).bounds.y - 1) - Fonts.fontHeight, ((Screen) (detailForm)).bounds.width, (((Screen) (detailForm)).bounds.height + 1) + Fonts.fontHeight);
                        painter.setColor(0);
                        painter.setFont(Fonts.boldFont);
                        painter.drawText(PresenceConstants.contactActions[iconIds[list.selectedIndex]], 4, 4 + (Fonts.fontHeight << 1));
                    } else
                    {
                        painter.fillRect(((Screen) (detailForm)).bounds.x, ((Screen) (detailForm)).bounds.y - 1, ((Screen) (detailForm)).bounds.width, ((Screen) (detailForm)).bounds.height + 1);
                    }
                    // The text is clipped to detailForm so that scrolled lines do not spill into
                    // the header. The old clip is restored before detailForm paints itself.
                    painter.clipRect(((Screen) (detailForm)).bounds.x, ((Screen) (detailForm)).bounds.y, ((Screen) (detailForm)).bounds.width, ((Screen) (detailForm)).bounds.height);
                    TextWrapper.drawText(painter, 5, ((Screen) (detailForm)).bounds.y - detailForm.scrollOffset, super.bounds.height, null, editText, Fonts.fonts, 0, 0, 0, editLayout);
                    painter.setClip(clip.x, clip.y, clip.width, clip.height);
                    detailForm.handleEvent(108, arg1, arg2, arg3, target, data, extra);
                    break;
                }
                painter.setColor(0xfefefe);
                painter.fillRect(((Screen) (list)).bounds.x, ((Screen) (list)).bounds.y, ((Screen) (list)).bounds.width, ((Screen) (list)).bounds.height);
                if (count > 0)
                {
                    list.handleEvent(108, arg1, arg2, arg3, target, data, extra);
                    break;
                }
                painter.setColor(0);
                // Shown when the loaded contact produced no rows.
                painter.drawString("(No detail)", super.bounds.width / 2, ((Screen) (list)).bounds.y + 20, 17);
                break;
            }

            case 301: 
                // A resize to the same size is skipped, so the list and the scroll position are
                // kept.
                if (super.bounds.width == arg1 && super.bounds.height == arg2)
                {
                    break;
                }
                super.bounds.width = arg1;
                super.bounds.height = arg2;
                ((Screen) (list)).bounds.y = (Fonts.fontHeight << 1) + 4;
                list.handleEvent(301, super.bounds.width, super.bounds.height - ((Screen) (list)).bounds.y, 0, null, null, null);
                ((Screen) (detailForm)).bounds.y = (Fonts.fontHeight << 1) + 4 + 1;
                detailForm.handleEvent(301, super.bounds.width, super.bounds.height - ((Screen) (detailForm)).bounds.y, 0, null, null, null);
                detailForm.scrollOffset = 0;
                break;

            case 1049089: 
            case 1049090: 
            case 1049091: 
            case 1049345: 
            case 1049346: 
            case 1049347: 
            case 1049348: 
                // Navigation keys either scroll the edit text or move the list selection. After a
                // move, the Options menu is swapped to fit the new row: phone rows get the call
                // menu, the email row (101) gets the email menu, and any other row gets
                // edit/delete only.
                if (editing)
                {
                    detailForm.handleEvent(event, arg1, arg2, arg3, target, data, extra);
                    break;
                }
                list.handleEvent(event, arg1, arg2, arg3, target, data, extra);
                switch (commands[list.selectedIndex])
                {
                    case 100: 
                    case 102: 
                    case 200: 
                    case 202: 
                        super.data.setItems(callMenu);
                        break;

                    case 101: 
                        super.data.setItems(emailMenu);
                        break;

                    default:
                        super.data.setItems(itemMenu);
                        break;
                }
                break;

            case 1049603: 
                return count;

            case 1049604: 
                // Each row has the same height as the header: two font heights plus 4.
                return (Fonts.fontHeight << 1) + 4;

            case 1049605: 
            {
                Painter painter = (Painter)target;
                ClipRect clip = (ClipRect)data;
                painter.setColor(0xe8efff);
                // The highlight extends one pixel past the clip on the right and bottom edges.
                painter.fillRect(clip.x, clip.y, clip.width + 1, clip.height + 1);
                break;
            }

            case 1049606: 
            {
                Painter painter = (Painter)target;
                ClipRect clip = (ClipRect)data;
                // When arg2 is 0 the row is filled white before the border is drawn.
                if (arg2 == 0)
                {
                    painter.setColor(0xffffff);
                    painter.fillRect(clip.x, clip.y, clip.width, clip.height);
                }
                painter.setColor(0xdddddd);
                painter.drawRect(clip.x, clip.y, clip.width, clip.height);
                painter.setColor(0);
                // An icon id of -1 marks the notes row, which is drawn as wrapped text with no
                // label.
                if (iconIds[arg1] == -1)
                {
                    painter.setFont(Fonts.smallFont);
                    String text = strings.getString(fieldIds[arg1]);
                    textLayout = TextWrapper.wrapText(null, text, super.bounds.width - 15, 1, null, textLayout);
                    TextWrapper.drawText(painter, clip.x + 5, clip.y + 2, clip.y + clip.height, null, text, Fonts.fonts, 0, 0, 0, textLayout);
                } else
                {
                    int textX;
                    String text;
                    // Icon ids 5 to 10 draw no icon, and their text starts at x 5. Id 5 (address)
                    // has its line breaks turned into spaces. Ids 8 and 9 (the date rows) are
                    // stored as millisecond values and formatted as dates.
                    if (iconIds[arg1] >= 5 && iconIds[arg1] < 11)
                    {
                        textX = 5;
                        if (iconIds[arg1] == 5)
                        {
                            text = strings.getString(fieldIds[arg1]).replace('\n', ' ');
                        } else
                        {
                            text = iconIds[arg1] >= 8 ? AppUtils2.formatDateMillis(strings.getLong(fieldIds[arg1], 0L)) : strings.getString(fieldIds[arg1]);
                        }
                    } else
                    {
                        textX = 26;
                        text = strings.getString(fieldIds[arg1]);
                        int iconIndex = iconIds[arg1];
                        // The Smart rows (12, 14, 15, 16) reuse the ordinary phone icons, shifted
                        // down by 12 to 0, 2, 3 and 4. For example, id 15 takes the 16-pixel frame
                        // starting at x 48.
                        if (iconIds[arg1] > 10)
                        {
                            iconIndex -= 12;
                        }
                        painter.drawRegion(PimIcons.getInstance().phoneIcon, iconIndex << 4, 0, 16, 16, 0, clip.x + 5, clip.y + 4, 20);
                    }
                    int labelIndex = iconIds[arg1];
                    // The Smart ids are packed into labels 11 to 14, so the label table is not
                    // indexed past 14. Ids up to 10 use their own number as the label index.
                    if (iconIds[arg1] > 10)
                    {
                        switch (iconIds[arg1])
                        {
                            case 12:
                                labelIndex = 11;
                                break;

                            case 14:
                                labelIndex = 12;
                                break;

                            case 15:
                                labelIndex = 13;
                                break;

                            case 16:
                                labelIndex = 14;
                                break;
                        }
                    }
                    painter.setFont(Fonts.boldFont);
                    painter.drawText(PresenceConstants.contactActions[labelIndex], clip.x + textX, clip.y + 2);
                    painter.setFont(Fonts.smallFont);
                    painter.drawShadowedText(text, clip.x + textX, (clip.y + 2) + Fonts.fontHeight, super.bounds.width - (clip.x + textX), 0);
                }
                break;
            }

            case 1049607: 
                // Activating a row has the same effect as pressing Select.
                handleEvent(1093635, 14, 0, 0, null, null, null);
                break;

            case 1093635: 
                switch (arg1)
                {
                    case 2:
                        // Back first leaves edit mode. Only when not editing does it close the
                        // screen through the 24 path.
                        if (editing)
                        {
                            editing = false;
                        } else
                        {
                            handleEvent(1093638, 24, 0, 0, null, null, null);
                        }
                        break;

                    case 7:
                        navigator.handleEvent(1093638, 2, 2, 0, selectedRecord, null, returnScreen);
                        break;

                    case 11:
                        navigator.handleEvent(1093638, 4, 0, 0, selectedRecord, null, null);
                        break;

                    case 14:
                        // Command 13 marks the address, IM and notes rows. These open in place
                        // instead of being sent to the navigator.
                        if (commands[list.selectedIndex] == 13)
                        {
                            editing = true;
                            switch (fieldIds[list.selectedIndex])
                            {
                                case 220: 
                                    StringBuffer buffer = new StringBuffer();
                                    // The address is built from street, city, state, country and
                                    // zip, in that order, skipping empty parts.
                                    appendLine(buffer, 220);
                                    appendLine(buffer, 221);
                                    appendLine(buffer, 222);
                                    appendLine(buffer, 224);
                                    appendLine(buffer, 223);
                                    editText = buffer.toString();
                                    break;

                                case 261: 
                                case 262: 
                                    editText = AppUtils2.formatDateMillis(strings.getLong(fieldIds[list.selectedIndex], 0L));
                                    break;

                                default:
                                    editText = strings.getStringOr(fieldIds[list.selectedIndex], "");
                                    break;
                            }
                            // The text is wrapped 10 pixels narrower than the screen with no line
                            // limit. contentHeight is then set from the line count, so that
                            // detailForm can scroll through all of it. With 7 lines and fontHeight
                            // 12 that gives 84.
                            editLayout = TextWrapper.wrapText(null, editText, super.bounds.width - 10, 0x7fffffff, null, editLayout);
                            // Rows that have a label are given one extra font height above the
                            // text area for the label drawn when painting.
                            if (iconIds[list.selectedIndex] >= 5)
                            {
                                ((Screen) (detailForm)).bounds.y = Fonts.fontHeight * 3 + 4 + 1;
                            } else
                            {
                                ((Screen) (detailForm)).bounds.y = (Fonts.fontHeight << 1) + 4 + 1;
                            }
                            detailForm.handleEvent(301, super.bounds.width, super.bounds.height - ((Screen) (detailForm)).bounds.y, 0, null, null, null);
                            detailForm.contentHeight = editLayout.lineCount * Fonts.fontHeight;
                            detailForm.scrollOffset = 0;
                            break;
                        }
                        // Any other row sends its command and raw field string to the navigator,
                        // for example 21 with the homepage.
                        navigator.handleEvent(1093638, commands[list.selectedIndex], -1, 0, strings.getString(fieldIds[list.selectedIndex]), null, null);
                        break;

                    case 10076: 
                        // Send email uses the first row whose command is 101, whatever row is
                        // selected.
                        for (int index = 0; index < commands.length; index++)
                        {
                            if (commands[index] == 101)
                            {
                                navigator.handleEvent(1093638, commands[index], -1, 0, strings.getString(fieldIds[index]), null, null);
                                break;
                            }
                        }

                        break;

                    case 10077: 
                        // The request is sent only when the selected row is a phone row. arg2 is
                        // forwarded as the command, so the chosen menu entry decides between a
                        // plain and a Smart action.
                        if (commands[list.selectedIndex] == 202 || commands[list.selectedIndex] == 200 || commands[list.selectedIndex] == 102 || commands[list.selectedIndex] == 100)
                        {
                            navigator.handleEvent(1093638, arg2, -1, 0, strings.getString(fieldIds[list.selectedIndex]), null, null);
                        }
                        break;

                    case 10078: 
                        if (commands[list.selectedIndex] == 202 || commands[list.selectedIndex] == 200 || commands[list.selectedIndex] == 102 || commands[list.selectedIndex] == 100)
                        {
                            navigator.handleEvent(1093638, arg2, -1, 0, strings.getString(fieldIds[list.selectedIndex]), null, null);
                        }
                        break;
                }
                break;

            case 1093638: 
                switch (arg1)
                {
                    case 24:
                        // Closing tells the navigator to return (103) and drops the loaded values
                        // and layouts.
                        navigator.handleEvent(1093638, 103, 0, 0, null, null, returnScreen);
                        strings = null;
                        textLayout = null;
                        editLayout = null;
                        editText = null;
                        break;

                    case 106:
                        selectedRecord = (Contact3)target;
                        strings = (Preferences)data;
                        // A load with no extra screen keeps the previous return screen.
                        returnScreen = extra != null ? (Screen)extra : returnScreen;
                        // The row count is reset before rebuilding, so rows from the previous
                        // contact are overwritten from slot 0.
                        count = 0;
                        list.handleEvent(1049609, 0, 0, 0, null, null, null);
                        // The order of these calls is the order of the rows: email first, then any
                        // Smart rows, then the phone rows, address, homepage, IM, dates and notes.
                        // A field with no value adds no row, and one field can add several rows,
                        // such as mobile (210).
                        addEntry(202, 101, 1);
                        boolean caps[];
                        if ((caps = (boolean[]) Resources2.getObject("session.cap"))[1] && caps[2])
                        {
                            addEntry(210, 202, 14);
                            addEntry(210, 200, 12);
                            addEntry(211, 202, 15);
                            addEntry(212, 202, 16);
                        }
                        addEntry(210, 102, 2);
                        addEntry(210, 100, 0);
                        addEntry(211, 102, 3);
                        addEntry(212, 102, 4);
                        addEntry(213, 102, 4);
                        addEntry(220, 13, 5);
                        addEntry(230, 21, 6);
                        addEntry(231, 13, 7);
                        addEntry(261, 0, 9);
                        addEntry(262, 0, 8);
                        addEntry(260, 13, -1);
                        break;
                }
                break;
        }
        return super.handleEvent(event, arg1, arg2, arg3, target, data, extra);
    }

    private void appendLine(StringBuffer buffer, int id)
    {
        String text;
        // Only non-empty values are added, each followed by a newline. A contact with only a city
        // and a zip gives "City\nZip\n".
        if (AppUtils2.isNotEmpty(text = strings.getStringOr(id, "")))
        {
            buffer.append(text);
            buffer.append('\n');
        }
    }

    private void addEntry(int fieldId, int command, int iconId)
    {
        boolean hasValue = false;
        // The birthday (261) and anniversary (262) fields are stored as numbers and count as
        // present only when non-zero. Every other field counts as present when its string is
        // non-empty.
        if (fieldId == 261 || fieldId == 262)
        {
            if (strings.getLong(fieldId, 0L) != 0)
            {
                hasValue = true;
            }
        } else
        {
            if (AppUtils2.isNotEmpty(strings.getString(fieldId)))
            {
                hasValue = true;
            }
        }
        if (hasValue)
        {
            // The three arrays are written at the same index, which keeps a row's command, field
            // and icon aligned.
            commands[count] = command;
            fieldIds[count] = fieldId;
            iconIds[count] = iconId;
            count++;
        }
    }
}
