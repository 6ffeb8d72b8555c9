/*
 * Shows a list of TextItem entries as rows of a ScrollList2 scroll list, reading each row's value
 * from a Preferences store and writing edits back to it. The constructor builds one ListItem per
 * item with matching indexes, so a row index in any message is also an index into items. relayout
 * places every visible row and sets the list's content height, and handleEvent paints rows by item
 * kind, opens an EditScreen when a row is selected, stores the returned value and reports changes
 * to the Navigator. relayout and drawItem share the lineBreak wrapper, and the mode field chooses
 * between titles above values and titles in a left column.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

/**
 *  Defines a form canvas object
 */
public final class FormCanvas
    extends Screen
{
    /**
     *  Defines a form canvas object
     *
     *  @param owner the display owner
     *  @param dispatch the message dispatcher
     *  @param conf the configuration to provide forms data
     *  @param items the form items
     *  @param cols not used
     */
    public FormCanvas(MainCanvas owner, Navigator dispatch, Preferences conf,
                      TextItem[]items, int cols)
    {
        super(owner);

        dispatcher = dispatch;
        mode = 1;
        config = conf;
        this.items = items;
        // One cell per form item, so row i in the scroll list always describes items[i].
        cells = new ListItem[items.length];

        layout = new ScrollList2(owner, this);
        layout.setItems(cells);

        for (int i = 0; i < items.length; i++) {
            // Separators (kind 5) get 0 as the last ListItem argument and every other kind gets 1.
            layout.items[i] =
                new ListItem(i, items[i].getKind(), 0, 0, 0, 1,
                             ((items[i].kind == 5)
                              ? 0 : 1));
        }

        // Select the first item whose type is not -1
        int first;
        // The loop has no upper bound, so the constructor requires at least one item whose cell
        // type is not -1; an empty array or all -1 types would run past the end and throw.
        for (first = 0; layout.items[first].type == -1; first++) {
        }
        layout.selectedIndex = first;
    }

    /**
     *  Defines a form canvas object
     *
     *  @param owner the display owner
     *  @param dispatch the message dispatcher
     *  @param conf the configuration to provide forms data
     *  @param items the form items
     */
    public FormCanvas(MainCanvas owner, Navigator dispatch, Preferences conf,
                      TextItem[]items)
    {
        // The fifth argument is ignored by the main constructor, so 1 is only a placeholder.
        this(owner, dispatch, conf, items, 1);
    }

    /**
     *  Gets or sets the form items
     */
    public TextItem[]items;

    /**
     *  The scroll pane containing the items
     */
    public ScrollList2 layout;
    /**
     *  Keeps the list items
     */
    public ListItem[]cells;

    /**
     *  Keeps the message dispatcher
     */
    private Navigator dispatcher;
    /**
     *  Keeps the configuration data
     */
    private Preferences config;
    /**
     * Set to 1 by the constructor. Value 2 puts titles in a left column beside the values; any
     * other value draws each title above its value box.
     */
    private int mode;
    /**
     *  Line break manager
     */
    private TextWrapper lineBreak;


    /**
     *  Allows the object to process messages
     *
     *  @param code the message code, which define event handler behavior
     *  @param i1 the first message parameter
     *  @param i2 the second message parameter
     *  @param i3 the third message parameter
     *  @param obj1 the first message parameter, passed as object
     *  @param obj2 the second message parameter, passed as object
     *  @param obj3 the third message parameter, passed as object
     *
     *  @return the execution status (depends on message code)
     */
    public final int handleEvent(int code, int i1, int i2, int i3,
                                 Object obj1, Object obj2, Object obj3)
    {
        // Set by configuration changes and stored edits, so the layout is recomputed once after
        // the switch and before the base class sees the message.
        boolean relayout = false;

        switch (code) {
            case 1049345:
            case 1049346:
            case 1049347:
            case 1049348:
            case 1049089:
            case 1049090:
            case 1049091:
                // Navigation messages go straight to the scroll list, which owns selection and
                // scrolling.
                layout.handleEvent(code, i1, i2, i3, obj1, obj2, obj3);
                break;

            // Paints one row: i1 is the row index, obj1 the Painter, obj2 the row box and obj3 the
            // row's cell; i2 equal to 1 changes the link color and adds the button frame.
            case 1049858: {
                Painter gc = (Painter) obj1; // Graphics context
                ClipRect view = (ClipRect) obj2;
                ListItem cell = (ListItem) obj3;
                // Centres one font line in the row, e.g. view.y 40, height 20 and fontHeight 14
                // give 40 + 3 = 43.
                int dy = view.y + (view.height - Fonts.fontHeight) / 2;
                
                switch (items[i1].kind) {
                    // Draws the label as a first value under the title, then falls into the text
                    // case, which draws the stored value in the same box.
                    case 13: // title separator, followed by the text value
                        drawItem(gc, items[i1].text, items[i1].label, view,
                                 dy,
                                 items[i1], cell);
                        // falls through

                    case 0: { // text
                        String val = null;
                        boolean missing;

                        // A fixed value in fontName takes precedence over the stored configuration
                        // value.
                        if (items[i1].fontName != null) {
                            val = items[i1].fontName;
                            missing = val == null;
                            if (missing) {
                                val = "";
                            }
                        }
                        else {
                            val = config.getString(items[i1].style);
                            missing = val == null;
                            if (missing) {
                                val = "";
                            }
                        }
                        // When bit 0x10000 of offset is set and a value exists, it is shown as
                        // exactly eight asterisks, so neither the text nor its length is visible;
                        // an empty value stays blank.
                        if (((items[i1].offset & 0x10000) == 0x10000) && !missing) {
                            char[]str = new char[8];

                            for (int k = 0; k < 8; k++) {
                                str[k] = '*';
                            }
                            val = new String(str);
                        }

                        drawItem(gc, items[i1].text, val, view, dy,
                                 items[i1], cell);
                        break;
                    }
                    case 1: { // choice
                        // The stored integer is used directly as an index into choices, so it must
                        // lie within that array or painting throws.
                        int idx = config.getInt(items[i1].style, 0);

                        drawItem(gc, items[i1].text,
                                 items[i1].choices[idx], view, dy,
                                 items[i1], cell);
                        break;
                    }

                    case 2: { // enum
                        // Convert the string into an index
                        String str = config.getString(items[i1].style);
                        String val = "";

                        if (str != null) {
                            for (int j = 0; j < items[i1].values.length; j++) {
                                if (str.equals(items[i1].values[j])) {
                                    val = items[i1].choices[j];
                                    break;
                                }
                            }
                        } else {
                            val = items[i1].choices[0];
                        }
                        drawItem(gc, items[i1].text, val, view, dy,
                                 items[i1], cell);
                        break;
                    }

                    case 4: { // link
                        gc.setFont(Fonts.underlineFont);
                        // Links are underlined and use color 0x00FF when i2 is 1, otherwise black.
                        gc.drawClippedText(items[i1].text, view.x, dy,
                                           view.width, 1,
                                           i2 == 1 ? 0x00FF : 0,
                                           0xCCCCCC);
                        break;
                    }

                    case 3: { // date
                        // Dates are stored as milliseconds, and 0 means unset, which leaves the
                        // value blank.
                        long when = config.getLong(items[i1].style, 0L);
                        String val = "";

                        if (when != 0) {
                            Date dt = new Date(when);
                            Calendar cal = AppUtils2.getFormatCalendar();

                            // The calendar from getFormatCalendar is locked while it is set and
                            // formatted, so no other thread that locks it can change its time in
                            // between.
                            synchronized (cal) {
                                cal.setTime(dt);
                                // offset picks the format: 1 date only, 2 time with am/pm, 3 date
                                // and time; any other value leaves the field blank.
                                switch (items[i1].offset) {
                                    case 1:
                                        val = AppUtils2.appendDate(new StringBuffer(),
                                        cal,
                                        true);
                                        break;

                                    case 2:
                                        val =
                                            AppUtils2.appendTimeAmPm(new StringBuffer(),
                                        cal,
                                        true);
                                        break;

                                    case 3:
                                        val =
                                        AppUtils2.formatDateTimeMillis(cal.getTime().getTime());
                                        break;
                                }
                            }
                        }
                        drawItem(gc, items[i1].text, val, view, dy,
                                 items[i1], cell);
                        break;
                    }

                    case 5: { // separator
                        // Separators fill the full form width from x = 0 and run 2 pixels below
                        // the row, with the title in bold black.
                        gc.setColor(items[i1].backgroundColor);
                        gc.fillRect(0, view.y, bounds.width,
                                    view.height + 2);
                        gc.setColor(0);
                        gc.setFont(Fonts.boldFont);
                        gc.drawFittedText(items[i1].text, view.x + 2, view.y,
                                          view.width - 2,
                                          0);
                        break;
                    }

                    case 6: // action
                    case 7: // cancel
                    case 12: // toggle link
                    {
                        // Action, cancel and toggle buttons share one look: light gray fill, a
                        // frame only when i2 is 1, and the label centred horizontally.
                        gc.setColor(0xEEEEEE);
                        gc.fillRect(view.x, view.y, view.width,
                                    view.height + 2);
                        if (i2 == 1) {
                            BorderPainter.drawFrame(gc, i2, view,
                                                    cells[i1].visible);
                        }
                        gc.setColor(0);
                        gc.setFont(Fonts.boldFont);
                        // For example, view.width 100 and a text width of 40 give dx = 30.
                        int dx = (view.width - Fonts.smallFont.stringWidth(items[i1].text)) / 2;
                        
                        gc.drawFittedText(items[i1].text, view.x + dx, view.y + 2,
                                          view.width - 2,
                                          0);
                        break;
                    }

                    case 8: { // check box
                        // A stored 1 draws the check image in the 16 pixel box; the label is
                        // placed 7 pixels to the right of the box.
                        int flag = config.getInt(items[i1].style, 0);
                        if (flag == 1) {
                            gc.drawImage(Fonts.checkImage, view.x + 1, view.y + 1, 0x0010 | 0x0004);
                        }
                        
                        gc.setFont(Fonts.smallFont);
                        gc.setColor(0);
                        gc.drawText(items[i1].text, view.x + view.width + 7, view.y);
                        break;
                    }
                    
                    case 10: { // multi option
                        // -1 marks no selection yet, and the item label is then shown as a
                        // placeholder.
                        int idx = config.getInt(items[i1].style, -1);
                        String val;

                        if (idx == -1) {
                            val = items[i1].label;
                        } else {
                            val = items[i1].choices[idx];
                        }
                        drawItem(gc, items[i1].text, val, view, dy,
                                 items[i1], cell);
                        break;
                    }

                    case 11: { // enum type
                        // Convert the string into an index
                        String str = config.getString(items[i1].style);
                        // The label is the default. A matching stored string shows the choice at
                        // the same index, or the raw stored string when the item has no choices.
                        String val = items[i1].label;

                        if (str != null) {
                            for (int j = 0; j < items[i1].values.length; j++) {
                                if (str.equals(items[i1].values[j])) {
                                    if (items[i1].choices != null) {
                                        val = items[i1].choices[j];
                                    } else {
                                        val = str.toString();
                                    }
                                    break;
                                }
                            }
                        }
                        drawItem(gc, items[i1].text,
                                 val, view, dy,
                                 items[i1], cell);
                        break;
                    }
                }
                break;
            }

            case 1049863:
                layout.handleEvent(code, i1, i2, i3, obj1, obj2, obj3);
                break;

            case 1049861:
                // This message reaches the scroll list with every parameter cleared.
                layout.handleEvent(code, 0, 0, 0, null, null, null);
                break;

            case 1049862: {
                // Item selected
                EditScreen editor = new EditScreen(owner);
                switch (items[i1].getKind()) {
                    case 0: {
                        // Check boxes toggle in place: 1 - flag turns 0 into 1 and 1 into 0.
                        // Listeners get code 9991 with the row, the key, i2 and the previous flag,
                        // and no editor is shown.
                        if (items[i1].kind == 8) {
                            int flag = config.getInt(items[i1].style, 0);
                            config.putInt(items[i1].style, 1 - flag);
                            dispatcher.handleEvent(0x0010B006, 9991, i1,
                                                   items[i1].style,
                                                   new Integer(i2),
                                                   new Integer(flag), null);
                            return super.handleEvent(code, i1, i2, i3, obj1, obj2, obj3);
                        }
                        if (items[i1].kind == 0) {
                            // The editor receives the current stored text together with the item's
                            // offset flags, length, rows and padding.
                            editor.startTextEdit(this, i1, items[i1].text,
                                                 config.getString(items[i1].style),
                                                 items[i1].offset,
                                                 items[i1].length,
                                                 items[i1].rows,
                                                 items[i1].paddingX,
                                                 items[i1].paddingY);
                        }
                        else {
                            // An unset date starts the editor at the current time instead of the
                            // epoch.
                            long val = config.getLong(items[i1].style, 0L);
                            if (val == 0) {
                                val = System.currentTimeMillis();
                            }
                            editor.startDateEdit(this, i1, items[i1].text,
                                                 val, items[i1].offset);
                        }
                        break;
                    }

                    case 1: {
                        if (items[i1].kind == 2 ||
                            items[i1].kind == 11) {
                            // Convert enum value into an integer
                            String val = config.getString(items[i1].style);
                            int num = 0;

                            for (int j = 0;
                                 (val != null && j < items[i1].values.length);
                                 j++) {
                                if (val.equals(items[i1].values[j])) {
                                    num = j;
                                    break;
                                }
                            }
                            editor.startChoiceEdit(this, i1, items[i1].text,
                                                   items[i1].choices, num,
                                                   null);
                        }
                        else {
                            // Integer choices store the index itself, which is passed directly as
                            // the starting selection.
                            editor.startChoiceEdit(this, i1, items[i1].text,
                                                   items[i1].choices,
                                                   config.getInt(items[i1].style,
                                                                 0),
                                                   null);
                        }
                        break;
                    }

                    case 2:
                        if ((items[i1].kind == 6) ||
                            (items[i1].kind == 7) ||
                            (items[i1].kind == 12)) {
                            // Buttons send 0x0010B003 with the item's style as the command. The
                            // other items in this category report 9994 through 0x0010B006, and
                            // both paths return 0 without calling the base class.
                            dispatcher.handleEvent(0x0010B003, items[i1].style,
                                                   i1, 0, null, null, null);
                        } else {
                            dispatcher.handleEvent(0x0010B006, 9994, i1,
                                                   items[i1].style, null, null,
                                                   null);
                        }
                        return 0;

                    default:
                        break;
                }
                // Hands the prepared editor to the owner to be shown. This is reached for
                // categories 0 and 1, except check boxes, which return early.
                owner.handleEvent(0x000000CB, 0, 0, 0, editor, null, null);
                break;
            }

            case 108: // Draw the contents
                layout.handleEvent(code, i1, i2, i3, obj1, obj2, obj3);
                break;

            case 301: // Resize
                // The new size is stored before relayout because row widths are computed from
                // bounds.width; the scroll list is then resized as well.
                bounds.width = i1;
                bounds.height = i2;
                relayout();
                layout.handleEvent(code, i1, i2, 0, null, null, null);
                break;

            case 1093638:
                switch (i1) {
                    case 9992:
                        relayout = true;
                        break;

                    case 9993: // New configuration
                        // Swapping the store and relaying out makes every row read and size itself
                        // from the new preferences.
                        config = (Preferences) obj1;
                        relayout = true;
                        break;
                }
                break;

            // Result of an editor opened by selection: i1 is the row, obj1 the new text for
            // category 0, and i2 the chosen index for category 1.
            case 1050626: {
                // Store the edited value
                String oldValue = config.getString(items[i1].style);

                switch (items[i1].getKind()) {
                    case 0:
                        config.putString(items[i1].style, (String) obj1);
                        break;

                    case 1:
                        if (items[i1].kind == 2 ||
                            items[i1].kind == 11) {
                            // String enums store the value string at the chosen index, and plain
                            // choices store the index.
                            config.putString(items[i1].style,
                                             (String) items[i1].values[i2]);
                        } else {
                            config.putInt(items[i1].style, i2);
                        }
                        break;
                }
                // Notify others
                dispatcher.handleEvent(0x0010B006, 9991, i1, items[i1].style,
                                       new Integer(i2), oldValue, null);
                relayout = true;
                break;
            }
        }
        if (relayout) {
            relayout();
        }
        // The base class sees every message except the early returns for buttons and links.
        return super.handleEvent(code, i1, i2, i3, obj1, obj2, obj3);
    }
    
   
    /**
     *  Recompute the coordinates
     */
    public final void relayout()
    {
        // Right margin of 4 pixels, widened by 3 when the canvas reports pointer support.
        int wid = 2+2;
        if (((Canvas) owner).hasPointerEvents()) {
            wid +=3;
        }

        int y = 5;

        // In mode 1 the first row needs room for a title line above it (2 + fontHeight + 8, i.e.
        // 24 for a 14 pixel font), unless the first cell's type is -1.
        if (mode != 2) {
            if (layout.items != null && layout.items.length > 0 &&
                layout.items[0].type == -1) {
                y = 2;
            } else {
                y = 2 + Fonts.fontHeight + 5 + 3;
            }
        }

        int maxTitleWidth = 0;
        int x = 10;

        // In mode 2 values start after the widest non-separator title plus one space and 2 pixels,
        // e.g. a 60 pixel title and a 4 pixel space give x = 66.
        if (mode == 2) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].kind == 5) {
                    // Skip it
                    continue;
                }
                maxTitleWidth = Math.max(Fonts.smallFont.stringWidth(items[i].
                    text), maxTitleWidth);
            }
            x = maxTitleWidth + (Fonts.smallFont.stringWidth(" ") + 2);
        }

        boolean usePairs = false;

        for (int i = 0; i < layout.items.length; i++) {
            ListItem item = layout.items[i];

            // Hidden rows are skipped and take no vertical space.
            if (item.visible == false) {
                continue;
            }
            // Kind 13 rows move up half a line, and untitled rows in mode 1 move up a full line
            // because no title is drawn above them.
            if(items[i].kind == 13) {
                y-=Fonts.fontHeight/2;
            }
            if (items[i].text == null && mode != 2) {
                y-=Fonts.fontHeight;
            }

            item.bounds.x = x;
            item.bounds.y = y;
            // Default width, e.g. 240 - 30 - 4 = 206. In mode 2 it shrinks by how far x lies past
            // 20.
            item.bounds.width = bounds.width - 30 - wid;
            if (mode == 2) {
                item.bounds.width = item.bounds.width - (item.bounds.x - 20);
            }
            // Action buttons move up 10 and start at x = 10. maxWidth 1 fits three buttons per
            // row, (240 - 40 - 4) / 3 = 65, and otherwise two, (240 - 60 - 4) / 2 = 88. y is not
            // advanced, so following buttons share the row.
            if(items[i].kind == 6) {
                y-=10;
                item.bounds.x = 10;
                item.bounds.y = y;

                item.bounds.width = (bounds.width - ((items[i].maxWidth == 1) ? 40 : 60) - wid) / ((items[i].maxWidth == 1) ? 3 : 2);
                item.bounds.height = (Fonts.fontHeight + 4);
                
                usePairs = true;
            } else if(items[i].kind == 12) {
                item.bounds.width = (bounds.width - ((items[i].maxWidth == 1) ? 40 : 60) - wid) / ((items[i].maxWidth == 1) ? 3 : 2);
                item.bounds.height = (Fonts.fontHeight + 4);
                // The toggle link is centred, e.g. (240 - 88 - 4) / 2 - 5 = 69.
                item.bounds.x = (bounds.width - item.bounds.width -wid)/2 - 5;
                
                usePairs = true;
            } else if(items[i].kind == 7) {
                item.bounds.width = (bounds.width - ((items[i].maxWidth == 1) ? 40 : 60) - wid) / ((items[i].maxWidth == 1) ? 3 : 2);
                item.bounds.height = (Fonts.fontHeight + 4);
                // Cancel is right-aligned, e.g. 240 - 88 - 4 - 20 = 128. It ends the button row by
                // advancing y and clearing usePairs.
                item.bounds.x=bounds.width - item.bounds.width -wid - 20 ;
                y+=(Fonts.fontHeight+4)*((mode==2)?0:1)+((mode==2)?5:0)+item.bounds.height;
                usePairs = false;
            } else if (items[i].kind == 8) {
                // Check boxes move up 10, use a 16 pixel box at x + 5, and advance y 2 pixels more
                // than other rows.
                y -= 5 + 5;

                item.bounds.width = 16;
                item.bounds.height = Math.max(Fonts.fontHeight, 16);
                item.bounds.y = y;
                item.bounds.x =  x + 5;
                
                y += 2 + (Fonts.fontHeight + 4) * ((mode == 2) ? 0 : 1) + ((mode == 2) ? 5 : 0) + item.bounds.height;
            } else {
                // Multi-line rows wrap the stored value (or the label for kind 13) at the width
                // minus 7, which is the same width drawItem wraps at. The height is fontHeight per
                // line plus 2, e.g. 3 lines at 14 give 44.
                if (items[i].maxWidth > 1) {
                    String val = config.getStringOr(items[i].style, "");
                    if (items[i].kind == 13) {
                        val = items[i].label;
                    }
                    lineBreak = TextWrapper.wrapText(null, val, item.bounds.width - 7,
                                                     items[i].maxWidth, null,
                                                     lineBreak);
                    item.bounds.height =
                        (Fonts.fontHeight) * lineBreak.lineCount + 1 + 1;
                }
                else {
                    // Single-line rows are one font line plus 2 pixels, and separators exactly one
                    // font line.
                    item.bounds.height = Fonts.fontHeight + 2;
                    if(items[i].kind == 5) {
                        item.bounds.height = (Fonts.fontHeight);
                    }
                }
                // Mode 1 leaves fontHeight + 4 for the next row's title and mode 2 a 5 pixel gap,
                // e.g. 18 + 16 = 34 for a 14 pixel font.
                y +=
                    (Fonts.fontHeight + 4) * ((mode == 2) ? 0 : 1) + ((mode == 2) ? 5 :
                        0) + item.bounds.height;
            }
        }
        // A button row not closed by a cancel item has not advanced y yet, so its height, taken
        // from the last cell, is added here.
        if(usePairs) {
            y += (Fonts.fontHeight + 4) *((mode == 2) ? 0 : 1) + ((mode == 2) ? 5 :
                        0) + layout.items[layout.items.length-1].bounds.height;
        }
        ((Screen) layout).bounds.x = bounds.x;
        ((Screen) layout).bounds.y = bounds.y;
        // Extra 50 pixels below the last row. The resize message then lets the scroll list
        // recompute its scrolling from the new content height.
        layout.contentHeight = y + 50;
        layout.handleEvent(0x0000012D, bounds.width, bounds.height, 0,
                           null, null, null);
    }

    /**
     *  Draws a form item
     *
     *  @param gc the graphics context
     *  @param title the item title
     *  @param value the item value
     *  @param view the item box
     *  @param y the current y coordinate
     *  @param item the I/O Text Form data
     *  @param cell the list data
     */
    private void drawItem(Painter gc, String title, String value,
                          ClipRect view, int y, TextItem item,
                          ListItem cell)
    {
        int textColor = 0;
        gc.setColor(textColor);
        // A kind 13 item with empty text draws no title, but its value is still drawn.
        if ((item.kind == 13 && "".equals(item.text))) {
        } else {
            // Mode 2 draws the title at x = 3 in the left column, top-aligned for multi-line rows
            // and centred otherwise.
            if (mode == 2) {
                gc.setFont(Fonts.smallFont);
                if (item.maxWidth > 1) {
                    y = view.y + 1;
                }
                gc.drawFittedText(title, 3, y, view.width - 3, 0);
            } else {
                gc.setFont(Fonts.smallFont);
                if (title != null) {
                    // In mode 1 the title sits one font line above the value box.
                    gc.drawFittedText(title, view.x + 2, view.y - Fonts.fontHeight - 1,
                                      view.width - 2, 1);
                    // The last '*' in the title is drawn again in red at its measured offset, e.g.
                    // for "Name*" it is placed after the width of "Name".
                    int pos = title.lastIndexOf('*');
                    if (pos != -1) {
                        gc.setColor(0xFF0000);
                        gc.drawClippedText("*",
                                view.x + 2 + Fonts.smallFont.substringWidth(title, 0, pos),
                                view.y - Fonts.fontHeight - 1,
                                view.width - 2, 1, 0xFF0000,
                                0x880000);
                        gc.setColor(0);
                    }

                }
            }
        }
        // Separators have no value box.
        if (item.kind == 5) {
            return;
        }
        gc.setFont(Fonts.smallFont);
        
        // The cell paints its own box before the value is drawn over it.
        cell.handleEvent(1049864, 0, 0, 0, gc, view, null);
        
        if (value != null) {
            // Clipping to the row keeps long values out of neighbouring rows. The text is inset 6
            // pixels, or 2 for kind 13.
            gc.clipRect(view.x, view.y, view.width, view.height);
            int dx = view.x + 3 * 2;
            if (item.kind == 13) {
                dx -= 4;
            }
            if (item.maxWidth > 1) {
                // The value is wrapped again with the same width and line settings as relayout,
                // reusing the shared wrapper, and drawn from the top of the box.
                lineBreak = TextWrapper.wrapText(null, value,
                                                 view.width - 7,
                                                 item.maxWidth, null,
                                                 lineBreak);
                TextWrapper.drawText(gc, dx, view.y + 2 - 1, bounds.height, null,
                                     value, Fonts.fonts, 0, 0, 0, lineBreak);
            }
            else {
                // Draw the value
                gc.drawFittedText(value, dx, y, view.width - 3 * 2,
                                  0);
            }
        }
    }
    
}
