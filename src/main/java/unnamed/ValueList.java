package unnamed;

/**
 *  It's a widget that presents a list of items
 */
public final class ValueList
    extends LayeredScreen
{
    /**
     *  Creates a value list
     *
     *  @param canvas the display owner
     *  @param dispatch the message dispatcher
     *  @param title the title
     */
    public ValueList(MainCanvas canvas, Navigator dispatch, String title)
    {
        this(canvas, dispatch, title, false);
    }

    /**
     *  Creates a value list
     *
     *  @param canvas the display owner
     *  @param dispatch the message dispatcher
     *  @param title the title
     *  @param localized localization flag
     */
    public ValueList(MainCanvas canvas, Navigator dispatch, String title,
                     boolean localized)
    {
        super(canvas);

        dispatcher = dispatch;
        this.title = title;
        this.localized = localized;

        panel = new ScrollList(canvas);
        // This registers this list with the scroll list as its item source. Row count, row height
        // and row drawing are then asked back through handleEvent.
        panel.handleEvent(0x00100401, 0, 0, 0, this, null, null);
        background = panel;
    }
    /**
     *  caches the values to be rendered
     */
    public Object[]values;
    /**
     *  caches the number of values
     */
    private int count;
    /**
     *  Defines the list title
     */
    private String title = "";
    /**
     *  Defines if the list should be localized
     */
    private boolean localized;
    /**
     *  It's the scroll list
     */
    public ScrollList panel;
    /**
     *  the message dispatcher
     */
    private Navigator dispatcher;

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
        switch (code) {
            case 0x0000012D: // Canvas is resized
                bounds.width = i1;
                bounds.height = i2;
                ((Screen) panel).bounds.x = bounds.x;
                ((Screen) panel).bounds.y = bounds.y + 8 + Fonts.fontHeight;
                panel.handleEvent(code, bounds.width, bounds.height - ((Screen) panel).bounds.y, 0, null,
                                  null, null);
                break;

            case 0x0000006C: // Draw the contents
                ((Painter) obj1).drawTitledBox(title,
                                                       new ClipRect(0, ((Screen) panel).bounds.y,
                    bounds.width, ((Screen) panel).bounds.height),
                                                       false);
                // When there are no values, only the titled box is drawn and the scroll list is
                // skipped.
                if (count > 0) {
                    panel.handleEvent(code, 0, 0, 0, obj1, null, null);
                }
                break;

            case 0x00100406: // Draw an item
                ((Painter) obj1).setColor(0);
                ((Painter) obj1).setFont(Fonts.smallFont);
                // Localized values are passed to the dispatcher to turn into display text.
                // Otherwise the value's own string form is shown.
                if (localized == true) {
                    ((Painter) obj1).drawFittedText((String) dispatcher.
                        queryValue(
                            0x0001800E,
                            values[i1]),
                        ((ClipRect) obj2).
                        x + 5,
                        ((ClipRect) obj2).
                        y +
                        (((ClipRect) obj2).
                         height - Fonts.fontHeight) /
                        2, ((ClipRect) obj2).width - 5,
                        0);
                } else {
                    ((Painter) obj1).drawFittedText(String.valueOf(values[i1]),
                        ((ClipRect) obj2).x + 5,
                        ((ClipRect) obj2).y +
                        (((ClipRect) obj2).
                         height - Fonts.fontHeight) /
                        2, ((ClipRect) obj2).width - 5,
                        0);
                }
                break;

            case 0x00100404: // Get a row height
                // Rows are at least 16 pixels plus 4 pixels of padding. With a 14-pixel font that
                // gives 20.
                return Math.max(16, Fonts.fontHeight) + 2 + 2;

            case 0x00002101: // Set the values
                values = (Object[]) obj1;
                // The count is taken from i1 and is not checked against the array length. A count
                // larger than values makes drawing throw.
                count = i1;
                break;

            case 0x00100403: // get the number of items
                return count;

            case 0x00100409:
                panel.handleEvent(code, i1, i2, i3, obj1, obj2, obj3);
                break;

            default:
                return super.handleEvent(code, i1, i2, i3, obj1, obj2, obj3);
        }
        return 0;
    }

    /**
     *  Gets the selected index of the scroll list
     */
    public final int getRowHeight()
    {
        // Despite its name, this returns the selected index of the scroll list, not a height.
        return panel.selectedIndex;
    }
}
