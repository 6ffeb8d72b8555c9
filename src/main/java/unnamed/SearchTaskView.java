/*
 * Task search results list whose rows show the task text beside its tag icon. Size events are
 * forwarded to the owning list, and every other event is left to ItemListForm.
 */
package unnamed;

public final class SearchTaskView extends ItemListForm {

    public SearchTaskView(MainCanvas owner, TaskList list) {
        super(owner, list, null, "Search Task", PresenceConstants.itemTypes[5]);
    }


    public final int handleEvent(int cmd,
                                 int index,
                                 int left,
                                 int top,
                                 Object gfx,
                                 Object rect,
                                 Object metrics) {

        switch (cmd) {
            case 301:
                bounds.width  = index;
                bounds.height = left;
                list.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
                break;
            case 1049606:{
                // Returns early when the superclass reports that it drew the row (1); otherwise
                // the base row is drawn first and the text and icon are added on top.
                if (super.handleEvent(cmd, index, left, top, gfx, rect, metrics) == 1) return 0;
                super.handleEvent(cmd, index, left, top, gfx, rect, metrics);
                Painter Q = (Painter) gfx;
                ClipRect clip = (ClipRect) rect;
                // When the list is unfiltered, row indexes are one ahead of items.
                Contact3 item = (Contact3) items.elementAt(index - (filtered ? 0 : 1));
                Q.setColor(0x444444);
                Q.drawShadowedText(item.text, clip.x + 24, clip.y + 3, clip.width - 24, 0);

                PimIcons.drawTag(Q, clip.x + 4, clip.y, item.ownerId);

            }
            break;
            default:
                return super.handleEvent(cmd, index, left, top, gfx, rect, metrics);
        }

        return 0;
    }

}
