/*
 * Pairs an Image with a URL string as two public fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Thumbnail {
    public Image image;
    public String url;
}
