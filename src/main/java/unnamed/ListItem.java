/*
 * Draws one entry of a scrollable list when asked through handleEvent. Its bounds are relative to
 * the list content, and ScrollList2 reads visible, type and layoutMode to decide which entries it
 * paints, can select and counts as fully in view. Event 1049864 narrows the painter's clip for the
 * entry's type. Event 1049857 draws the frame and, for type 1, a right-hand button strip; any
 * other type passes it on to a non-null Navigator target.
 */
package unnamed;

public final class ListItem extends AbstractEventHandler {

   public int itemId;
   /**
    * Picks the drawing branch below; ScrollList2 also treats -1 as an entry that can be neither
    * selected nor activated.
    */
   public int type;
   /**
    * Chooses the rule ScrollList2 uses to judge whether the entry is fully in view; values other
    * than 0, 1 and 2 never count as in view.
    */
   public int layoutMode;
   public ClipRect bounds;
   public ClipRect contentBounds;
   public Object data;
   /**
    * Hidden entries are skipped by ScrollList2 when painting, selecting and hit-testing; the flag
    * also goes to the frame painter.
    */
   public boolean visible;

   public ListItem(int id, int type, int x, int y, int width, int height, int layoutMode) {
      this.itemId = id;
      this.type = type;
      this.layoutMode = layoutMode;
      this.bounds = new ClipRect(x, y, width, height);
      this.visible = true;
   }

   public final int handleEvent(int eventType, int a, int b, int c, Object g, Object rect, Object target) {
      if (eventType == 1049864 || eventType == 1049857) {
         Painter painter = (Painter)g;
         ClipRect clip = (ClipRect)rect;
         if (eventType == 1049864) {
            if (this.type == 0) {
               painter.clipRect(clip.x, clip.y, clip.width, clip.height);
            } else if (this.type == 1) {
               // Keeps the rightmost 14 pixels out of the clip; that strip is painted by the frame
               // branch below.
               painter.clipRect(clip.x, clip.y, clip.width - 14, clip.height);
            }
         } else if (eventType == 1049857) {
            if (this.type == 0) {
               // b is the state flag; ScrollList2 passes 1 for the selected row and 0 otherwise.
               BorderPainter.drawFrame(painter, b, clip, this.visible);
            } else if (this.type == 1) {
               BorderPainter.drawFrame(painter, b, clip, this.visible);
               // Top row of the four-row mark, centred in the strip: for a clip 20 high, (20 - 4)
               // / 2 + 1 = 9.
               int yOffset = (clip.height - 4) / 2 + 1;
               if (b == 0) {
                  painter.setColor(8947848);
                  // Unselected: one divider 14 pixels from the right, then rows 7, 5, 3 and 1
                  // pixels wide, narrowing to a point at width - 7.
                  painter.drawLine(clip.x + clip.width - 14, clip.y, clip.x + clip.width - 14, clip.y + clip.height);
                  painter.setColor(8947848);
                  painter.drawLine(clip.x + clip.width - 4, clip.y + yOffset, clip.x + clip.width - 10, clip.y + yOffset);
                  painter.drawLine(clip.x + clip.width - 5, clip.y + yOffset + 1, clip.x + clip.width - 9, clip.y + yOffset + 1);
                  painter.drawLine(clip.x + clip.width - 6, clip.y + yOffset + 2, clip.x + clip.width - 8, clip.y + yOffset + 2);
                  painter.drawLine(clip.x + clip.width - 7, clip.y + yOffset + 3, clip.x + clip.width - 7, clip.y + yOffset + 3);
               } else {
                  painter.setColor(5144518);
                  // Selected: a double divider, two inner lines beside it, and a mark built from
                  // short rows plus diagonals meeting at width - 7, yOffset + 3.
                  painter.drawLine(clip.x + clip.width - 14, clip.y, clip.x + clip.width - 14, clip.y + clip.height);
                  painter.drawLine(clip.x + clip.width - 15, clip.y, clip.x + clip.width - 15, clip.y + clip.height);
                  painter.setColor(14540253);
                  painter.drawLine(clip.x + clip.width - 13, clip.y + 2, clip.x + clip.width - 13, clip.y + clip.height - 1);
                  painter.setColor(15658734);
                  painter.drawLine(clip.x + clip.width - 12, clip.y + 3, clip.x + clip.width - 12, clip.y + clip.height - 1);
                  painter.setColor(5144518);
                  painter.drawLine(clip.x + clip.width - 4, clip.y + yOffset, clip.x + clip.width - 7, clip.y + yOffset);
                  painter.drawLine(clip.x + clip.width - 5, clip.y + yOffset + 1, clip.x + clip.width - 7, clip.y + yOffset + 1);
                  painter.drawLine(clip.x + clip.width - 6, clip.y + yOffset + 2, clip.x + clip.width - 6, clip.y + yOffset + 2);
                  painter.setColor(7313104);
                  painter.drawLine(clip.x + clip.width - 7, clip.y + yOffset + 3, clip.x + clip.width - 10, clip.y + yOffset);
                  painter.drawLine(clip.x + clip.width - 7, clip.y + yOffset + 3, clip.x + clip.width - 9, clip.y + yOffset);
                  painter.drawLine(clip.x + clip.width - 7, clip.y + yOffset + 3, clip.x + clip.width - 8, clip.y + yOffset);
                  painter.setColor(13622511);
                  painter.drawLine(clip.x + clip.width - 6, clip.y + yOffset + 3, clip.x + clip.width - 3, clip.y + yOffset);
               }
            } else if (target != null) {
               ((Navigator)target).handleEvent(1049857, this.itemId, this.type, 0, painter, clip, target);
            }
         }
      }

      return 0;
   }
}
