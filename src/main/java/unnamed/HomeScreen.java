/*
 * Implements the home dashboard: a grid of section icons, a header with the unread count, a tab
 * tray, and an ad banner that appears only when session capability flag 5 or 6 is set.
 * updateVisibleItems turns the capability flags into the shared visibleItems table. That table
 * maps each grid position to an item index, which in turn indexes labels, sectionIds,
 * altSectionIds and the icon strip. Paint and layout events fan out to the tray, banner, grid and
 * overlay. Input goes to an open overlay first, then to the banner or the grid depending on the
 * point. Softkey commands (1093635) and internal commands (1093638) either call the dashboard or
 * switch focus between grid and banner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class HomeScreen extends LayeredScreen {
    /**
     * Indexed by item index, not grid position. In command 207, values under 10 are matched
     * against mail folder ids and values over 20 open section 14; any other value opens the
     * section given by altSectionIds at the same index. For example, item 1 (30) opens section 14,
     * and item 5 (10) opens section 6.
     */
    private static int[] sectionIds = {0, 30, 17, 16, 1, 10, 11, 12, 13, 2, 20};

    private static int[] altSectionIds = {0, 30, 17, 16, 1, 6, 11, 9, 10, 2, 20};

    /**
     * Aligned with sectionIds; item i also uses column i of the 32-pixel icon strip.
     */
    private String[] labels = {
            PresenceConstants.syncSources[0], PresenceConstants.syncSources[1], "Call", "SMS",
            PresenceConstants.syncSources[3], PresenceConstants.itemTypes[3],
            PresenceConstants.itemTypes[4], PresenceConstants.itemTypes[5], PresenceConstants.itemTypes[6],
            PresenceConstants.syncSources[4], "Balance"
    };

    private GridView menu;
    public static Image icon;
    private AppMidlet dashboard;
    private TabBar tray;
    private boolean minimized;

    /**
     * Static, so every instance shares it. updateVisibleItems fills from 6 to 10 positions, always
     * starting with item 0.
     */
    private static int[] visibleItems;

    private AdBanner adBanner;
    private MenuItem rootItem;


    static {
        visibleItems = new int[12];
    }

    public HomeScreen(MainCanvas context, AppMidlet host) {
        super(context);

        dashboard = host;

        icon = AppUtils2.createImage("/dc.icon.png");
        menu = new GridView(context);
        // The grid calls back into this screen to paint each cell (1050117) and to report a
        // selection (1049607).
        menu.listener = this;
        menu.itemSize.width = 64;
        menu.itemSize.height = 64;
        menu.widthPercent = 100;
        // background holds whichever element has focus; commands 323 and 12381 switch it between
        // the banner and the grid.
        super.background = menu;

        adBanner = new AdBanner(context, this);

        tray = new TabBar(context);
        Resources2.putObject("ringemail.tray", tray);

        MenuItem open;
        open = new MenuItem("Open", 201);
        open.enabled = true;

        // Each number is a command code that comes back through 1093635. Entry 2 (Points System)
        // is shown or hidden by caps[8] in updateVisibleItems.
        MenuItem[] items = new MenuItem[9];
        items[0] = open;
        items[1] = new MenuItem("My profile", 212, 1120);
        items[2] = new MenuItem("Points System", 213);

        MenuItem browseFiles;
        browseFiles = new MenuItem("Browse files", 202, 4);
        browseFiles.enabled = true;
        items[3] = browseFiles;

        MenuItem[] siteTasks = new MenuItem[2];
        siteTasks[0] = new MenuItem("General", 202, 2);
        siteTasks[1] = new MenuItem("Emails", 202, 5);

        MenuItem settings;
        settings = new MenuItem("Settings", siteTasks, (byte) 0);
        items[4] = settings;

        items[5] = new MenuItem("Help", 203, 1040);

        MenuItem about;
        about = new MenuItem("About", 202, 7);
        about.enabled = true;
        items[6] = about;

        items[7] = new MenuItem("Minimize", 206);
        items[8] = new MenuItem("Logout", 204);
        rootItem = new MenuItem("Options", items);

        // The softkeys start as Open (201) and Logout (204), with rootItem as the Options menu;
        // commands 51, 52 and 421 later rewrite the right softkey.
        data = new MenuState(this, 3, "Open", 201,
                "Logout", 204, rootItem, 1);
    }

    /**
     * Fills visibleItems and menu.count together so the two always agree; caps needs at least 9
     * entries. For example, flags 0 and 2 set and 1 and 3 clear give [0,1,3,5,6,7,8,9] with count
     * 8.
     */
    private void updateVisibleItems(boolean[] caps) {
        int index = 1;

        visibleItems[0] = 0;
        menu.count = 1;

        if (caps[0]) {
            visibleItems[index++] = 1;
            menu.count++;
        }

        if (caps[1]) {
            visibleItems[index++] = 2;
            menu.count++;
        }

        if (caps[2]) {
            visibleItems[index++] = 3;
            menu.count++;
        }

        // childrenCopy[2] is the Points System entry. Its visibility is reset first, then set only
        // when caps[8] is true, before rootItem.create() runs.
        rootItem.childrenCopy[2].visible = false;
        if (caps[8]) {
            rootItem.childrenCopy[2].visible = true;
        }

        rootItem.create();

        if (caps[3]) {
            visibleItems[index++] = 4;
            menu.count++;
        }

        visibleItems[index++] = 5;
        menu.count++;

        visibleItems[index++] = 6;
        menu.count++;

        visibleItems[index++] = 7;
        menu.count++;

        visibleItems[index++] = 8;
        menu.count++;

        // The last slot does not advance index because nothing is added after it.
        visibleItems[index] = 9;
        menu.count++;
    }

    public final int handleEvent(int what, int arg0, int sourceY, int arg1, Object arg2, Object arg3, Object arg4) {
        int result = 0;

        switch (what) {
            case 108:
                Painter g = (Painter) arg2;

                // Paint order is header, unread total, tray, banner, grid, and the overlay last so
                // it sits on top.
                ThemeImages.drawHeader(g, super.bounds.width, super.bounds.height, dashboard.engine);

                // The unread total is the sum of the first three settings counters.
                int total = dashboard.engine.settings.firstValues[0] +
                        dashboard.engine.settings.firstValues[1] +
                        dashboard.engine.settings.firstValues[2];
                g.drawString(total + " unread alert(s)", 48, 42, 20);

                tray.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);

                // session.cap is read afresh in paint, layout and input, so all three agree on
                // whether the banner takes up space.
                boolean[] caps = (boolean[]) Resources2.getObject("session.cap");
                if (caps[5] || caps[6]) {
                    adBanner.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
                }

                menu.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);

                if (super.overlay != null) {
                    super.overlay.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
                }

                break;
            case 301:
                super.bounds.width = arg0;
                super.bounds.height = sourceY;

                // Screens narrower than 240 px use 50-pixel cells, wider ones 80. Cell height is
                // at least the 32-pixel icon plus one text line; for example, a 16-pixel font
                // gives max(48, 50) = 50.
                if (super.bounds.width < 240) {
                    menu.itemSize.width = 50;
                    menu.itemSize.height = Math.max(32 + Fonts.fontHeight, 50);
                } else {
                    menu.itemSize.width = 80;
                    menu.itemSize.height = Math.max(32 + Fonts.fontHeight, 80);
                }

                int maxWidth = 0;
                for (int i = 0; i < menu.count; i++) {
                    String label = labels[visibleItems[i]];
                    maxWidth = Math.max(maxWidth, Fonts.smallFont.stringWidth(label));
                }

                caps = (boolean[]) Resources2.getObject("session.cap");
                if (caps[5] || caps[6]) {
                    // The banner sits at y 63, below the header, and the grid starts one pixel
                    // below it. A banner 41 pixels high puts the grid at y 105, and the grid fills
                    // the rest of the content height.
                    adBanner.bounds.y = 63;

                    adBanner.handleEvent(301, super.bounds.width, 0, 0, null, null, null);
                    menu.bounds.y = adBanner.bounds.y + adBanner.bounds.height + 1;
                } else {
                    menu.bounds.y = 63;
                }

                menu.handleEvent(301, super.bounds.width, super.owner.contentSize.height - menu.bounds.y, 0, null, null, null);
                tray.handleEvent(301, super.bounds.width, super.owner.contentSize.height, 0, null, null, null);

                if (super.overlay != null) {
                    super.overlay.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
                }
                break;

            case 1049345:
            case 1049346:
            case 1049347:
            case 1049348:
                // An open dialog takes all pointer input, and 1 is returned for it.
                if (super.overlay != null) {
                    super.overlay.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
                    return 1;
                }

                Point point = (Point) arg3;

                caps = (boolean[]) Resources2.getObject("session.cap");
                // The banner receives a pointer event only when it is shown and the point falls
                // inside it.
                if ((caps[5] || caps[6]) && adBanner.bounds.contains(point.x, point.y)) {
                    adBanner.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
                } else {
                    menu.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
                }

                break;

            case 1049607:
                handleEvent(1093638, 207, menu.getSelectedIndex(), 0, null, null, null);
                break;

            case 1050117:
                g = (Painter) arg2;
                ClipRect r = (ClipRect) arg3;

                // arg0 is the cell being painted and sourceY is the selected cell; only the
                // selected cell gets the highlight frame.
                if (arg0 == sourceY) {
                    DialogFactory.paintItemFrame(g, r, 0xccefff);
                }

                int centerX = r.x + r.width / 2;
                int labelY = r.y + (r.height - 32 - Fonts.fontHeight) / 2 + 32;
                // The icon column is visibleItems[arg0] times 32. Icon and label are centred
                // together vertically; for example, with cell height 80 and font 16, the icon
                // starts 16 px down and the label at 48.
                g.drawRegion(icon, visibleItems[arg0] << 5, 0, 32, 32,
                        0, r.x + (r.width - 32) / 2, r.y + (r.height - 32 - Fonts.fontHeight) / 2, 20);

                g.setFont(Fonts.smallFont);
                g.setColor(0x0);

                int width = Fonts.smallFont.stringWidth(labels[visibleItems[arg0]]);
                // A label wider than the cell is drawn fitted within a 2-pixel margin on each
                // side; otherwise it is centred.
                if (width > r.width) {
                    g.drawFittedText(labels[visibleItems[arg0]], r.x + 2, labelY, r.width - 4);
                } else {
                    g.drawString(labels[visibleItems[arg0]], centerX, labelY, 17);
                }
                break;

            case 1050124:
                break;

            case 1093635:
                switch (arg0) {
                    case 201:
                        // Open follows the focus: with the banner focused it opens the ad link,
                        // otherwise the selected grid section.
                        if (background == adBanner) {
                            handleEvent(1093638, 437281, 0, 0, null, null, null);
                        } else {
                            handleEvent(1093638, 207, menu.getSelectedIndex(), 0, null, null, null);
                        }
                        break;

                    case 202:
                        dashboard.handleEvent(1093638, 2, sourceY, 0, null, null, null);
                        break;

                    case 203:
                        // The help link is built from the engine's record, the help id carried by
                        // the menu item (for example 1040), the version and the session id, then
                        // handed to the dashboard as command 32.
                        String info = FileIndex.buildAnchorUrl(dashboard.engine.getRecord(),
                                sourceY, dashboard.engine.getVersion(), dashboard.engine.getServices().sid);
                        dashboard.handleEvent(1093638, 32, 0, 0, info, null, null);
                        break;

                    case 204:
                        String message = "Continue to logout?";
                        // Logout asks for confirmation first; the dialog's command 205 performs
                        // it.
                        pushOverlay(DialogFactory.createDialog(super.owner, 2, 3,
                                205, -1, this, message));
                        break;

                    case 205:
                        dashboard.handleEvent(1093638, 37, 0, 0, null, null, null);
                        break;

                    case 206:
                        dashboard.handleEvent(1093638, 62, 0, 0, null, null, null);
                        break;

                    case 209:
                        dashboard.handleEvent(1093635, 43003, 0, 0, null, null, null);
                        break;

                    case 212:
                        dashboard.handleEvent(1093638, 2, 15, 0, null, null, null);
                        break;

                    case 213:
                        dashboard.handleEvent(1093638, 2, 20, 0, null, null, null);
                        break;

                    default:
                        break;
                }
                break;

            case 1093638:
                switch (arg0) {
                    case 51:
                        // The platform property may be null; it is replaced with an empty string
                        // so indexOf can run.
                        String platform = System.getProperty("microedition.platform");
                        if (platform == null) {
                            platform = "";
                        }

                        boolean s65 = platform.indexOf("MAUI") != -1 ||
                                platform.indexOf("tiphoneE88") != -1;

                        // The right softkey becomes Minimize only if the screen is not already
                        // minimized and the platform string contains neither marker; otherwise it
                        // shows Open.
                        if (!minimized && !s65) {
                            data.rightCommand = 206;
                            data.rightLabel = "Minimize";
                            ((Canvas) super.owner).repaint();
                        } else {
                            data.rightCommand = 201;
                            data.rightLabel = "Open";
                        }
                        break;

                    case 52:
                        data.rightCommand = 209;
                        data.rightLabel = "Login";
                        ((Canvas) super.owner).repaint();
                        break;

                    case 76:
                        // Finds the first grid position whose section id equals sourceY and asks
                        // the grid (321) to select it.
                        for (int i = 0; i < sectionIds.length; i++) {
                            if (sourceY == sectionIds[visibleItems[i]]) {
                                background.handleEvent(1093638, 321, i, 0, null, null, null);
                                break;
                            }
                        }
                        break;

                    case 207:
                        // Routes the selected cell by its section id. Grid position 0 (id 0)
                        // searches the mail folder ids and opens the matching folder index, and id
                        // 30 opens section 14.
                        if (sectionIds[visibleItems[sourceY]] < 10) {
                            for (int j = 0; j < MailListScreen.folderIds.length; j++) {
                                if (MailListScreen.folderIds[j] == sectionIds[visibleItems[sourceY]]) {
                                    dashboard.handleEvent(1093638, 1, j, 0, null, null, null);
                                    break;
                                }
                            }
                        } else if (sectionIds[visibleItems[sourceY]] > 20) {
                            dashboard.handleEvent(1093638, 2, 14, 0, null, null, null);
                        } else {
                            dashboard.handleEvent(1093638, 2, altSectionIds[visibleItems[sourceY]], 0, null, null, null);
                        }
                        break;

                    // Gives focus to the banner and turns on its outline; 12381 reverses both.
                    case 323:
                        adBanner.highlighted = true;
                        background = adBanner;
                        break;

                    case 421:
                        minimized = true;
                        data.rightCommand = 201;
                        data.rightLabel = "Open";
                        ((Canvas) super.owner).repaint();
                        break;

                    case 1003:
                        // arg2 carries the capability flags; the grid items are rebuilt from them.
                        caps = (boolean[]) arg2;
                        updateVisibleItems(caps);
                        break;

                    case 12381:
                        adBanner.highlighted = false;
                        background = menu;
                        break;

                    case 437281:
                        // This default link is used when the banner has no list or the current
                        // thumbnail slot is null; otherwise the thumbnail's own url is used.
                        String url = "http://www.portal.example";
                        AdBanner ad = adBanner;
                        Thumbnail thumb = ad.ads != null ? ad.ads.thumbnails[ad.adIndex] : null;
                        if (thumb != null) {
                            url = thumb.url;
                        }
                        dashboard.handleEvent(1093638, 32, 0, 0, url, null, null);
                        break;

                    default:
                        break;
                }
                break;

            default:
                result = super.handleEvent(what, arg0, sourceY, arg1, arg2, arg3, arg4);
                break;
        }

        return result;
    }

}
