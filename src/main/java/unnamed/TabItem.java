/*
 * One TabBar icon: its label, frame size, strip image with frame position and count, and hidden
 * and refresh flags.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TabItem
{
    public String text;
    public int width;
    public int height;
    public Image image;
    public int frameOffset;
    public int frame;
    public int frameCount;
    public boolean hidden;
    public boolean refreshOnSelect;
    
    public TabItem() {
        this.text = "";
    }
}
