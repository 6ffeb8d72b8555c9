/*
 * Lists four organizer sections, each row showing its icon and a record count taken from
 * PimLocator. Choosing a row asks the app (command 56) to open the section given by ITEM_IDS for
 * that row. The panel serves as the ScrollList's data source: it answers the row count (4) and row
 * height (36), paints the highlight and each row, and handles a selected row (1049607). Key and
 * pointer input is forwarded to the list. Every event except the two size queries also reaches
 * Screen.handleEvent at the end.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class OptionsPanel extends Screen {

    /**
     * Row i opens id ITEM_IDS[i] and uses icon column i and organizerSections[i].
     */
    private static final int[] ITEM_IDS = {10, 11, 12, 13};

    private AppMidlet app;
    private ScrollList list;
    /** Strip of 32-pixel section icons. */
    private Image icons;

    public OptionsPanel(MainCanvas canvas, AppMidlet app) {
        super(canvas);
        this.app = app;
        this.icons = HomeScreen.icon;
        this.list = new ScrollList(canvas);
        // Passes this panel to the list as the object of event 1049601.
        this.list.handleEvent(1049601, 0, 0, 0, this, null, null);
        data = new MenuState(this, 3, "Open", 201, "Back", 218, null, 1);
    }

    public final int handleEvent(int what, int arg0, int sourceY, int arg1, Object arg2, Object arg3, Object arg4) {
        switch (what) {
            case 108:
                Painter g = (Painter) arg2;
                ThemeImages.drawHeader(g, bounds.width, bounds.height, app.engine);
                list.handleEvent(108, 0, 0, 0, g, null, null);
                break;

            case 301:
                // Layout runs only when the size changes; the list starts at y 63, below the
                // header, and takes the rest of the content height.
                if (bounds.width != arg0 || bounds.height != sourceY) {
                    bounds.width = arg0;
                    bounds.height = sourceY;
                    ((Screen) list).bounds.y = 63;
                    list.handleEvent(301, bounds.width, owner.contentSize.height - 63, 0, null, null, null);
                }
                break;

            case 1049089:
            case 1049090:
            case 1049091:
            case 1049345:
            case 1049346:
            case 1049347:
            case 1049348:
                list.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
                break;

            case 1049603:
                return 4;

            case 1049604:
                return 36;

            case 1049605:
                g = (Painter) arg2;
                ClipRect item = (ClipRect) arg3;
                g.setColor(0xccefff);
                // The fill is one pixel larger than the item and the border is inset by one pixel,
                // so the border sits inside the fill.
                g.fillRect(item.x, item.y, item.width + 1, item.height + 1);
                g.setColor(0x29b8ff);
                g.drawRect(item.x + 1, item.y + 1, item.width - 2, item.height - 2);
                break;

            case 1049606:
                g = (Painter) arg2;
                ClipRect r = (ClipRect) arg3;

                g.setColor(0xdddddd);
                g.drawRect(r.x, r.y, r.width, r.height);

                g.setFont(Fonts.smallFont);
                g.setColor(0x0);
                // The icon column is the row index times 32, so row 2 takes x 64; the icon is
                // centred vertically.
                g.drawRegion(icons, arg0 << 5, 0, 32, 32,
                        0, r.x + 5, r.y + (r.height - 32) / 2, 20);

                PimLocator store = PimLocator.getInstance();
                int total;
                // The count is the sum of the record counts in store rows 1 and 2 for this
                // section.
                total = store.recordCounts[1][arg0] +
                        store.recordCounts[2][arg0];

                String text = PresenceConstants.organizerSections[arg0] + " (" + total + ")";

                g.setColor(0x0);
                // The text starts 42 px in (32-pixel icon plus a 10-pixel gap) and is limited to
                // the remaining width.
                g.drawShadowedText(text, r.x + 32 + 10, r.y + (r.height - Fonts.fontHeight) / 2, r.width - 42, 0);

                break;

            case 1049607:
                app.handleEvent(1093638, 56, ITEM_IDS[arg0], 0, null, null, null);
                break;

            case 1093635:
                switch (arg0) {
                    case 201:
                        app.handleEvent(1093638, 56, ITEM_IDS[list.selectedIndex], 0, null, null, null);
                        break;
                    case 218:
                        // Back (218) sends the app command 2 with values 1 and 14.
                        app.handleEvent(1093638, 2, 1, 14, null, null, null);
                        break;
                }
                break;

            case 1093638:
                switch (arg0) {
                    case 202:
                        // Maps a section id back to its row; an id that is not listed selects row
                        // 0.
                        int index = 0;
                        for (int i = 0; i < ITEM_IDS.length; i++) {
                            if (sourceY == ITEM_IDS[i]) {
                                index = i;
                            }
                        }

                        list.handleEvent(1049609, index, 0, 0, null, null, null);
                        break;
                }
                break;

            default:
                break;
        }

        // Handled events still reach the superclass, and its result is returned.
        return super.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
    }
}
