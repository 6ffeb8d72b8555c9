/*
 * A bar of up to three animated icons with labels, drawn from the right edge. Event 1093638 puts a
 * TabItem into a slot (code 1) or hides it (code 2). Event 108 paints the visible items, event 103
 * steps their frames, and both empty the slots of hidden items. When a step finds nothing visible,
 * the owner is sent event 105, and every step repaints the owner.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class TabBar extends Screen
{
    private TabItem[] items;
    
    public TabBar(final MainCanvas appContext) {
        super(appContext);
        this.items = new TabItem[3];
        if (!Flags.enabled) {
            Flags.enabled = true;
        }
    }
    
    public final int handleEvent(final int n, final int n2, final int n3, final int n4, final Object o, final Object o2, final Object o3) {
        switch (n) {
            case 108: {
                final Painter graphics2 = (Painter)o;
                // items are laid out right to left from the right edge
                int n5 = super.bounds.width - 20;
                for (int i = this.items.length - 1; i >= 0; --i) {
                    final TabItem tabItem;
                    if ((tabItem = this.items[i]) != null && !tabItem.hidden) {
                        final TabItem tabItem2 = tabItem;
                        // Each item takes its icon width plus its label width, plus 4 pixels when
                        // it has a label. On a 240-pixel bar, a 16-pixel icon with a 30-pixel
                        // label starts at 220 - 50 = 170.
                        n5 -= tabItem.width + Fonts.smallFont.stringWidth(tabItem.text) + (tabItem.text.equals("") ? 0 : 4);
                        // The frame is cut from a horizontal strip at (frameOffset + frame) *
                        // width and anchored top-left.
                        graphics2.drawRegion(tabItem2.image, (tabItem2.frameOffset + tabItem2.frame) * tabItem2.width, 0, tabItem2.width, tabItem2.height, 0, n5, super.bounds.y + 3, 20);
                        graphics2.setColor(0);
                        // The label sits 18 pixels right of the icon's start, whatever the icon's
                        // width.
                        graphics2.drawString(tabItem.text, n5 + 16 + 2, super.bounds.y, 20);
                    }
                    else {
                        this.items[i] = null;
                    }
                }
                return 0;
            }
            case 103: {
                boolean b = true;
                for (int j = 0; j < this.items.length; ++j) {
                    final TabItem tabItem3 = this.items[j];
                    if (this.items[j] != null && !this.items[j].hidden) {
                        b = false;
                        ++tabItem3.frame;
                        if (tabItem3.frame >= tabItem3.frameCount) {
                            tabItem3.frame = 0;
                        }
                    }
                    else {
                        this.items[j] = null;
                    }
                }
                if (b) {
                    super.owner.handleEvent(105, 1, 100, 300, this, null, null);
                }
                ((Canvas)super.owner).repaint();
                return 0;
            }
            case 1093638: {
                switch (n2) {
                    default: {
                        return 0;
                    }
                    case 1: {
                        // n3 must be a slot from 0 to 2. An item flagged refreshOnSelect also
                        // sends event 104 to the owner.
                        this.items[n3] = (TabItem)o;
                        this.items[n3].hidden = false;
                        if (this.items[n3].refreshOnSelect) {
                            super.owner.handleEvent(104, 1, 100, 300, this, null, null);
                        }
                        return 0;
                    }
                    case 2: {
                        if (this.items[n3] != null) {
                            this.items[n3].hidden = true;
                        }
                        return 0;
                    }
                }
            }
        }
        return super.handleEvent(n, n2, n3, n4, o, o2, o3);
    }
}
