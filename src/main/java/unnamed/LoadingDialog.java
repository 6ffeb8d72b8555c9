/*
 * Shows a wrapped message in a bordered box anchored to the bottom of the owner's content area,
 * with an optional header strip above it. One of the three init methods must run first to set the
 * title, result handler and soft commands and to build the text layout; painting (108) reads that
 * layout. Event 103 with param1 1 cycles trailing dots, 301 resizes and re-wraps, and 1093635
 * tells the owner 201 before passing the event, with extra as sender, to the result handler.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class LoadingDialog extends Screen
{
    /**
     * Wrapped lines of dialogMessage at bounds.width minus 10, rebuilt whenever the text or the
     * width changes; painting reads lineCount from it.
     */
    private TextWrapper textLayout;
    private String title;
    private String dialogMessage;
    private Object extra;
    /**
     * Cycles 0 to 3; the number of dots appended on the next animation tick.
     */
    private int dotCount;
    private Navigator resultHandler;
    /**
     * Spans drawn with the text when set by initWithItems; null selects plain text drawing.
     */
    private Event[] items;
    private int count;

    public LoadingDialog(MainCanvas owner, int messageKey, String letter, String message)
    {
        super(owner);
        // Default menu state; the init methods change its commands, and initWithLayout may swap it
        // out.
        this.data = new MenuState(this, messageKey, letter, 0, message, 0, (MenuItem)null, 2);
    }

    public final void init(int messageKey, int soundId, Object o, Object title, Object message)
    {
        this.resultHandler = (Navigator)o;
        this.title = (String)title;
        this.dialogMessage = this.title;
        this.data.listener = this;
        this.data.leftCommand = 3;
        this.data.rightCommand = 4;
        // The 10 pixel cut leaves a 5 pixel margin on each side, matching the x of 5 used when
        // drawing; with width 240 the lines wrap at 230.
        this.textLayout = TextWrapper.wrapText((String)null, this.dialogMessage, this.bounds.width - 10, Integer.MAX_VALUE, (int[])null, (TextWrapper)null);
    }

    public final void initWithLayout(int leftCommand, int rightCommand, Object o, Object title, Object data, Object message)
    {
        this.extra = message;
        this.resultHandler = (Navigator)o;
        this.title = (String)title;
        this.dialogMessage = this.title;
        this.data.listener = this;

        // A supplied state replaces this.data outright, so the listener set above stays on the
        // previous object and the two command arguments are not applied.
        if (data != null)
        {
            this.data = (MenuState)data;
        }
        else
        {
            this.data.leftCommand = leftCommand;
            this.data.rightCommand = rightCommand;
        }

        this.textLayout = TextWrapper.wrapText((String)null, this.dialogMessage, this.bounds.width - 10, Integer.MAX_VALUE, (int[])null, (TextWrapper)null);
    }

    public final void initWithItems(int messageKey, int soundId, Object o, Object title, Event[] items, int message)
    {
        this.resultHandler = (Navigator)o;
        this.title = (String)title;
        this.dialogMessage = this.title;
        this.data.listener = this;
        this.data.leftCommand = 0;
        // Both commands are 0 here, unlike the 3 and 4 set by init.
        this.data.rightCommand = 0;
        this.items = items;
        // Fixed span count later passed to drawSpans.
        this.count = 2;
        this.textLayout = TextWrapper.wrapText((String)null, this.dialogMessage, this.bounds.width - 10, Integer.MAX_VALUE, (int[])null, (TextWrapper)null);
    }

    public final int handleEvent(int event, int param1, int param2, int param3, Object painterObject, Object param5, Object param6)
    {
        Painter painter;
        int dialogHeight;
        int dialogY;
        ClipRect borderRect;
        String versionInfo;
        int headerHeight;
        ClipRect savedClip;
        int repeatCount;

        switch (event)
        {
            case 102:
                this.owner.handleEvent(105, 1, 200, 1000, this, (Object)null, (Object)null);

                break;

            case 1093635:
                // The owner receives 201 before the result handler runs; extra is only set by
                // initWithLayout, so after the other inits it holds whatever it last held, null at
                // first.
                this.owner.handleEvent(201, 0, 0, 0, (Object)null, (Object)null, (Object)null);
                this.resultHandler.handleEvent(event, param1, param2, param3, this.extra, param5, param6);

                break;

            case 108:
                painter = (Painter)painterObject;
                // Box height grows with the line count: 3 lines at a 14 pixel font give 42; with
                // content height 300 the text area starts at 258 and the border at 248, 52 tall.
                dialogHeight = this.textLayout.lineCount * Fonts.smallFont.getHeight();
                dialogY = this.owner.contentSize.height - dialogHeight;
                borderRect = new ClipRect(0, dialogY - 10, this.bounds.width, dialogHeight + 10);
                versionInfo = null;

                // The test is on a null string, not on a config value, so the header is drawn only
                // if isNotEmpty treats null as non-empty.
                if (AppUtils2.isNotEmpty((String)null))
                {
                    versionInfo = Resources2.getProperty("ui4me.languagepack.info");
                }

                // The background fill comes first so the border lines drawn next sit on top of it.
                BorderPainter.tileImage(painter, borderRect.x, borderRect.y, borderRect.width, borderRect.height, painter.background);

                painter.setColor(11184810);
                painter.drawRect(borderRect.x, borderRect.y, borderRect.width, borderRect.height);
                painter.setColor(14540253);
                painter.drawRect(borderRect.x, borderRect.y, borderRect.width, borderRect.height);
                painter.setColor(0);
                painter.setFont(Fonts.boldFont);

                if (versionInfo != null)
                {
                    headerHeight = 0;

                    if (versionInfo != null)
                    {
                        headerHeight = 8 + Fonts.fontHeight;
                    }

                    // The header sits directly above the border box and is 8 pixels taller than
                    // the font.
                    int headerY = borderRect.y - headerHeight;
                    // The clip is saved and narrowed to the header strip so the tiled images stay
                    // inside it, then restored once tiling ends.
                    savedClip = ClipRect.fromClip(painter);
                    painter.setClip(0, headerY, borderRect.width, headerHeight);
                    painter.setColor(16777215);
                    painter.fillRect(0, headerY, borderRect.width, headerHeight);

                    // One extra tile covers the remainder: width 240 with 50 pixel tiles gives 5
                    // tiles spanning 250.
                    int tileCount = borderRect.width / Painter.headerImage.getWidth() + 1;

                    repeatCount = 0;

                    while (repeatCount < tileCount)
                    {
                        painter.drawImage(Painter.headerImage, repeatCount * Painter.headerImage.getWidth(), borderRect.y - Painter.headerImage.getHeight() + 5, 0x14);
                        ++repeatCount;
                    }

                    painter.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
                    painter.setColor(0);

                    if (versionInfo != null)
                    {
                        painter.setFont(Fonts.boldFont);
                        painter.drawClippedText(versionInfo, borderRect.x + 4, headerY + 4, borderRect.width - 8, 1, 0, 13421772);
                    }
                }

                painter.setColor(0);

                if (this.items == null)
                {
                    // Text begins 5 pixels inside the border top, at dialogY minus 5, and is
                    // bounded by the box bottom.
                    TextWrapper.drawText(painter, 5, dialogY - 10 + 5, dialogY + dialogHeight, (String)null, this.dialogMessage, Fonts.fonts, 0, 0, 0, this.textLayout);
                }
                else
                {
                    TextWrapper.drawSpans(painter, 5, dialogY - 10 + 5, dialogY + dialogHeight, (String)null, this.dialogMessage, Fonts.fonts, 0, 0, 0, this.textLayout, this.items, this.count);
                }

                break;

            case 301:
                this.bounds.width = param1;
                this.bounds.height = param2;
                // The previous layout and its lineEnds are handed back to wrapText together with
                // the new width.
                this.textLayout = TextWrapper.wrapText((String)null, this.dialogMessage, this.bounds.width - 10, Integer.MAX_VALUE, this.textLayout.lineEnds, this.textLayout);

                break;

            case 103:
                switch (param1)
                {
                    case 1:
                        // animate up to three trailing dots after the title
                        this.dialogMessage = this.title + " ";

                        // Trace: dotCount 0 gives 'Title ', then 'Title .', 'Title ..', 'Title
                        // ...'; after 3 the counter resets to 0, so the fifth tick starts over.
                        for (repeatCount = 0; repeatCount < this.dotCount; ++repeatCount)
                        {
                            this.dialogMessage = this.dialogMessage + ".";
                        }

                        ++this.dotCount;

                        if (this.dotCount > 3)
                        {
                            this.dotCount = 0;
                        }

                        // The layout is rebuilt before the repaint because painting sizes the box
                        // from lineCount.
                        this.textLayout = TextWrapper.wrapText((String)null, this.dialogMessage, this.bounds.width - 10, Integer.MAX_VALUE, this.textLayout.lineEnds, this.textLayout);
                        ((Canvas)this.owner).repaint();

                        break;
                }

                break;

            default:
                return super.handleEvent(event, param1, param2, param3, painterObject, param5, param6);
        }

        return 0;
    }

    public final Object queryValue(int key, Object data)
    {
        Object result;

        switch (key)
        {
            // Returns the live menu state, which is the supplied object if initWithLayout received
            // one.
            case 1097737:
                result = this.data;

                break;

            default:
                result = super.queryValue(key, data);
        }

        return result;
    }
}
