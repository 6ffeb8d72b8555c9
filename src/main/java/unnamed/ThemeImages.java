/*
 * Holds the shared theme images and the static routines that draw the top tray and the account
 * header. It also registers an instance under "ui4me.ui.theme" to handle paint and layout events
 * for screens with code 36865. loadIcons must run before any drawing, since the routines read
 * hdIcon, frameIcon and the badge images it loads. drawTray also needs a TabBar registered as
 * "ringemail.tray". hdIcon acts as a sprite sheet: its top 20 rows hold a 40 px tray tile, and
 * from row 20 down it holds 20 px header slices for the left edge, middle and right edge.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ThemeImages
        implements Navigator
{
    public static final Image mailIcon = AppUtils2.createImage("/ft.mail.png");
    public static Image photoIcon;
    public static Image trayIcon;
    private static Image frameIcon;
    public static Image hdIcon;
    public static Image hd0Icon;
    private static Image hd1Icon;
    public static Image avatar;

    public static void loadIcons()
    {
        trayIcon = AppUtils2.createImage("/tray.png");
        photoIcon = AppUtils2.createImage("/photo.png");
        hdIcon = AppUtils2.createImage("/hd.png");
        hd0Icon = AppUtils2.createImage("/hd0.png");
        hd1Icon = AppUtils2.createImage("/hd1.png");
        frameIcon = AppUtils2.createImage("/f.png");

        int i = Fonts.fontHeight;
        // The 40x20 tray tile is cut out and scaled using the font height and that height plus 8,
        // for example 12 and 20. initTheme repeats just this step.
        Painter.headerImage = Image.createImage(hdIcon, 0, 0, 40, 20, 0);
        Painter.headerImage = AppUtils2.scaleImage(Painter.headerImage, i, i + 8);

        AppUtils2.createImage("/fldr.mail.png");

        Resources2.putObject("ui4me.ui.theme", new ThemeImages());
    }

    public final int handleEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, Object paramObject1, Object paramObject2, Object paramObject3)
    {
        MainCanvas canvas;
        switch (paramInt1)
        {
            case 108:
                switch (paramInt2) {
                    case 36865:
                        drawTray((Painter) paramObject1, ((Screen) paramObject2).bounds.width);
                }
                break;
            case 301:
                switch (paramInt4) {
                    case 36865:
                        canvas = (MainCanvas) paramObject1;
                        ((Screen) paramObject2).bounds.y = 20;
                        ((Screen) paramObject2).handleEvent(301, canvas.contentSize.width, canvas.contentSize.height, 0, null, null, null);
                }
                break;
        }
        return 0;
    }

    public final Object queryValue(int paramInt, Object paramObject)
    {
        return null;
    }

    public static void initTheme()
    {
        int size = Fonts.fontHeight;
        Painter.headerImage = Image.createImage(hdIcon, 0, 0, 40, 20, 0);
        Painter.headerImage = AppUtils2.scaleImage(Painter.headerImage, size, size + 8);
    }

    public static void drawHeader(Painter paramPainter, int width, int height, ClientModel paramClientModel)
    {
        int srcY = 20;
        Image image;
        if ((image = avatar) == null)
            image = photoIcon;
        int k = image.getWidth();
        int i = image.getHeight();
        String str = paramClientModel.app.session.username.trim();
        int j = width;
        paramPainter.setClip(0, 0, j, 63);
        // Middle slices repeat every 20 px, width/20+1 of them, so a partial last slice reaches
        // the edge; for example, width 176 gives 9 slices. The left slice is then drawn over the
        // start, and the right slice is anchored by its right side (24) at x = width.
        j /= 20;
        for (int m = 0; m < j + 1; m++) {
            paramPainter.drawRegion(hdIcon, 20, srcY, 20, 63, 0, m * 20, 0, 20);
        }
        paramPainter.drawRegion(hdIcon, 0, srcY, 20, 63, 0, 0, 0, 20);
        paramPainter.drawRegion(hdIcon, 40, srcY, 20, 63, 0, width, 0, 24);
        drawTray(paramPainter, width);
        paramPainter.drawImage(frameIcon, 8, 23, 20);
        // The avatar, or the photo placeholder when none is set, is centred in a 32x32 clip inside
        // the frame. A 40 px wide image gets an offset of -4, so its middle shows.
        paramPainter.setClip(10, 25, 32, 32);
        paramPainter.drawImage(image, 10 + (32 - k) / 2, 25 + (32 - i) / 2, 20);
        paramPainter.setClip(0, 0, width, height);

        // user name followed by the presence state
        int x1 = width - 44;

        paramPainter.setColor(0);
        paramPainter.drawColoredText(str, 48, 40, x1, 1, 0, 0xCCCCCC, 36);
        paramPainter.setFont(Fonts.smallFont);
        // The presence label starts 5 px after the name's small-font width, measured from x 48.
        paramPainter.drawString(PresenceConstants.presenceStates[paramClientModel.getVersion()], 48 + Fonts.smallFont.stringWidth(str) + 5, 40, 36);
    }

    public static void drawHdBadges(Painter paramPainter)
    {
        paramPainter.drawImage(hd0Icon, 28, 1, 20);
        paramPainter.drawImage(hd1Icon, 31 + hd0Icon.getWidth(), 1, 20);
    }

    public static void drawTray(Painter paramPainter, int width)
    {
        // width/40+1 tiles cover the whole width; for example, 176 gives 5 tiles reaching 200 px.
        // The badges and the tab bar are then painted over them.
        int i1 = width / 40 + 1;
        for (int i = 0; i < i1; i++) {
            paramPainter.drawRegion(hdIcon, 0, 0, 40, 20, 0, i * 40, 0, 20);
        }
        drawHdBadges(paramPainter);

        TabBar tabBar = (TabBar) Resources2.getObject("ringemail.tray");
        tabBar.handleEvent(108, 0, 0, 0, paramPainter, null, null);
    }
}
