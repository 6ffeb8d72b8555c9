/*
 * Provides a titled pick list showing the first count entries of items, docked at the bottom of
 * the owner's content area. The form is its own ScrollList's model: the list asks it for the item
 * count, row height and row drawing through events. The form's paint draws the title panel first
 * and then lets the list draw over it. When a command arrives, command 0 forwards the selected
 * index and item, along with commandId and payload, to target. Any command then sends 8193 with
 * this form to target.
 */
package unnamed;

public final class ListForm extends ForwardingPanel {

  private ScrollList list;
  private int commandId;
  private Object[] items;
  private int count;
  private String title;

  public ListForm(MainCanvas canvas, Navigator target, String title, int commandId, Object[] items, int count) {
    super(canvas, target, null);
    this.title = title;
    this.commandId = commandId;
    this.items = items;
    this.count = count;
    this.list = new ScrollList(canvas);
    // Registers this form as the list's model; event 1049601 also zeroes the selection and top
    // row. It must come before any list event that queries the model.
    this.list.handleEvent(1049601, 0, 0, 0, this, null, null);
    this.data = new MenuState(this, 3, LanguagePack.okText, 0, LanguagePack.cancelText, 1, null, 2);
    this.data.commandMode = 1;
    this.background = this.list;
  }

  public final int handleEvent(int type, int a, int b, int c, Object p1, Object p2, Object p3) {
    switch (type) {
      // count must not exceed items.length, because the draw-item case indexes items directly with
      // the row index.
      case 1049603: // item count
        return this.count;

      case 1049604: // item height
        // Rows are the font height, at least 16, plus 4 pixels. For example, a font height of 14
        // gives rows of 20 pixels.
        return Math.max(16, Fonts.fontHeight) + 4;

      case 1049606: { // draw item
        Painter painter = (Painter)p1;
        ClipRect rect = (ClipRect)p2;
        painter.setColor(0);
        painter.setFont(Fonts.smallFont);
        // Centres the text vertically in the row. For example, a 20-pixel row with a 14-pixel font
        // starts the text 3 pixels down.
        painter.drawShadowedText(String.valueOf(this.items[a]), rect.x + 5, rect.y + (rect.height - Fonts.fontHeight) / 2, rect.width - 5, 0);
        break;
      }

      case 1093635: // command chosen; 0 passes the selected item on
        if (a == 0) {
          this.target.handleEvent(1093635, this.commandId, this.list.selectedIndex, 0, this.items[this.list.selectedIndex], this.payload, null);
        }
        this.target.handleEvent(8193, 0, 0, 0, this, null, null);
        break;

      case 301: { // layout
        this.bounds.width = a;
        this.bounds.height = b;
        // Three rows plus one pixel, since the list counts visible rows as (height-1)/rowHeight.
        // For example, 20-pixel rows give 61, and (61-1)/20 = 3.
        int listHeight = 3 * (Math.max(16, Fonts.fontHeight) + 4) + 1;
        this.list.bounds.x = 0;
        // Leaves one pixel between the list and the bottom of the content area.
        this.list.bounds.y = this.owner.contentSize.height - listHeight - 1;
        this.list.handleEvent(301, this.bounds.width, listHeight, 0, null, null, null);
        break;
      }

      case 108: { // paint
        Painter painter = (Painter)p1;

        painter.drawPanel(this.title, new ClipRect(0, this.list.bounds.y, this.bounds.width, this.list.bounds.height), false);
        this.list.handleEvent(108, 0, 0, 0, p1, null, null);
        break;
      }
    }

    // Handled cases also fall through to the superclass. Only the count and height queries return
    // early with their own values.
    return super.handleEvent(type, a, b, c, p1, p2, p3);
  }
}
