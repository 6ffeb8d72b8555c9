/*
 * Note search results list that supplies the Options menu and draws each result as a two-line cell
 * with a tag icon, the note text and its time stamp. handleEvent forwards size events to the
 * owning list and reports a fixed row height. When painting, it lets the superclass go first so
 * that it can claim a row.
 */
package unnamed;

public final class SearchNoteView extends ItemListForm {

    private MenuItem menu = new MenuItem("Options",
            new MenuItem[]{
                new MenuItem("Open",     1),
                new MenuItem("New",      6,  0, 2),
                new MenuItem("Edit",     7),
                new MenuItem("Delete",   8,  0, 8),
                new MenuItem("Navigate to",
                new MenuItem[]{
                    new MenuItem("Home",        -1, 0, 10),
                    new MenuItem("First item",  27, 1,  1),
                    new MenuItem("Last item",   27, 2,  9)
                },
                (byte) 0
                )
            },
            (byte) 0
    );

    public SearchNoteView(MainCanvas owner, ItemBrowserScreen list) {
        super(owner, list, null, "Search Note", PresenceConstants.itemTypes[6]);
        // Hands the menu to the inherited data holder once, at construction.
        data.setItems(menu);
    }

    public final int handleEvent(int cmd, int index, int left, int top, Object gfx, Object rect, Object metrics) {
        switch (cmd) {
            // Size event: index and left carry the new width and height, which are stored in
            // bounds and passed on to the list.
            case 301:
                bounds.width  = index;
                bounds.height = left;
                list.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
                break;

            case 1049604:
                // Row height of two text lines plus 4 pixels of padding.
                return 2 * Fonts.fontHeight + 4;

            case 1049606:
                // A result of 1 from the superclass means it already drew this row, so nothing
                // more is painted.
                if (super.handleEvent(cmd, index, left, top, gfx, rect, metrics) == 1) {
                    return 0;
                }

                Painter  Q          = (Painter)  gfx;
                ClipRect clip       = (ClipRect) rect;

                // When the list is unfiltered, row indexes are one ahead of items, so row 1 shows
                // item 0.
                Contact3      n            = (Contact3) items.elementAt(index - (filtered ? 0 : 1));

                Q.setFont(Fonts.smallFont);

                // A left of 0 asks for an opaque white background; otherwise only the border is
                // drawn over what is already there.
                if (left == 0) {
                    Q.setColor(0xffffff);
                    Q.fillRect(clip.x, clip.y, clip.width,  clip.height);
                }
                Q.setColor(0xdddddd);
                Q.drawRect(clip.x, clip.y, clip.width,  clip.height);

                Q.setColor(0x000000);
                // Centres the two text lines: a 36-pixel cell with a 16-pixel font gives y = 2.
                int y = (clip.height - (Fonts.fontHeight << 1)) / 2;
                PimIcons.drawTag(Q, clip.x + 4, clip.y + y, n.ownerId);

                Q.drawShadowedText(n.text, clip.x + 24, clip.y + y, clip.width - 24, 0);
                Q.drawText(AppUtils2.formatDateTimeMillis(n.timestamp), clip.x + 24, clip.y + y + Fonts.fontHeight);

                break;

            default:
                return super.handleEvent(cmd, index, left, top, gfx, rect, metrics);

        }
        return 0;
    }
}
