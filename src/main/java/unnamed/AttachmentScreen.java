package unnamed;

/**
 * The attachment list over a message (an overlay of MailScreen): one row per PreviewEntry with
 * its type icon, name, size and date. Open passes the chosen entry back to the mail screen as
 * 1093638/201005 (p2 0 = chosen from this list, p3 0 = first chunk); Back closes the list.
 * The mail screen puts its download dialogs on this screen's own overlay.
 */
public final class AttachmentScreen extends LayeredScreen {

    private Navigator mailScreen;
    private ScrollList list;
    /**
     * Empty until a list arrives, so the row count is 0 and Open finds nothing.
     */
    private PreviewEntry[] entries = new PreviewEntry[0];

    public AttachmentScreen(MainCanvas canvas, Navigator mailScreen, AppMidlet app) {
        super(canvas);
        this.mailScreen = mailScreen;
        list = new ScrollList(canvas);
        list.handleEvent(1049601, 0, 0, 0, this, null, null);
        data = new MenuState(this, 3, "Open", 1, "Back", 2, null, 1);
        background = list;
        autoResize = false;
    }

    public final int handleEvent(int type, int p1, int p2, int p3, Object obj1, Object obj2, Object obj3) {
        switch (type) {
            case 108: {
                Painter painter = (Painter) obj1;
                painter.drawTitledBox("Attachments", list.bounds, false);
                return super.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
            }
            case 301:
                bounds.width = p1;
                bounds.height = p2;
                // The list starts below a 20 px band plus one text line and 8 px, where the titled
                // box is drawn.
                list.bounds.y = 20 + Fonts.fontHeight + 8;
                // The height comes from the owner's content area, not from p2.
                list.handleEvent(301, bounds.width, owner.contentSize.height - list.bounds.y, 0, null, null, null);
                // An open download dialog is resized with the screen.
                if (overlay != null) {
                    overlay.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
                }
                break;
            case 1049603: // row count
                return entries.length;
            case 1049604: // row height: name line and size/date line
                // Each line is at least 16 px high so the icon fits. A 14 px font gives 18 px
                // lines and a 36 px row.
                return (Math.max(Fonts.fontHeight, 16) + 2) << 1;
            case 1049606: { // draw row p1
                Painter painter = (Painter) obj1;
                ClipRect clip = (ClipRect) obj2;
                if (p2 == 0) {
                    painter.setColor(0xffffff);
                    painter.fillRect(clip.x, clip.y, clip.width, clip.height);
                }
                painter.setColor(0xdddddd);
                painter.drawRect(clip.x, clip.y, clip.width, clip.height);
                // A row past the end of entries gets only its frame.
                if (p1 >= entries.length) {
                    break;
                }
                PreviewEntry entry = entries[p1];
                int line = Math.max(Fonts.fontHeight, 16) + 2;
                // The icon strip has one 16 px cell per mime code.
                painter.drawRegion(ThemeImages.mailIcon, entry.getMimeCode() << 4, 0, 16, 16, 0,
                        clip.x + 2, clip.y + (line - 16) / 2 + 1, 20);
                painter.setColor(0);
                painter.setFont(Fonts.smallFont);
                painter.drawShadowedText(entry.name, clip.x + 22, clip.y + 2, clip.width - 24, 0);
                painter.setColor(0x444444);
                painter.drawShadowedText(entry.sizeText, clip.x + 22, clip.y + line + 1, clip.width - 24, 0);
                // Anchor 24 is RIGHT | TOP, so the date ends 3 px from the right edge.
                painter.drawTextWithFlags(entry.dateString, clip.x + clip.width - 3, clip.y + line + 1,
                        clip.width / 2, 0, 0L, 24);
                break;
            }
            case 1093635:
                switch (p1) {
                    case 1: // open the selected attachment
                        // Also guards the empty list, where selectedIndex 0 is not below a length
                        // of 0.
                        if (list.selectedIndex < entries.length) {
                            mailScreen.handleEvent(1093638, 201005, 0, 0, entries[list.selectedIndex], null, null);
                        }
                        break;
                    case 2: // back to the message
                        mailScreen.handleEvent(8193, 0, 0, 0, this, null, null);
                        break;
                    default:
                        break;
                }
                break;
            case 1093638:
                // Other 1093638 commands are ignored and not passed on.
                if (p1 == 1) {
                    if (obj2 != null) {
                        // a new list: starts at the first row
                        entries = (PreviewEntry[]) obj2;
                        list.handleEvent(1049608, 0, 0, 0, null, null, null);
                    } else if (obj1 != null) {
                        // back from the viewer: selects the entry that was shown
                        for (int i = 0; i < entries.length; i++) {
                            // Compared by identity, so only the same entry object is selected
                            // again.
                            if (entries[i] == obj1) {
                                list.handleEvent(1049609, i, 0, 0, null, null, null);
                                break;
                            }
                        }
                    }
                    owner.repaint();
                }
                break;
            default:
                return super.handleEvent(type, p1, p2, p3, obj1, obj2, obj3);
        }
        return 0;
    }
}
