package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Supplies the inline images of a TextFlow (its imageProvider): the '©c' codes of the markup name
 * an image id that the owner screen measures and draws.
 */
public interface EventHandler
{
    /** False when the flow holds no images, so the image codes can be skipped. */
    boolean hasImages();

    /** Fills size with the width and height of image id drawn in mode next to text in font. */
    Size measureImage(Size size, int id, int mode, Font font);

    /**
     * id and mode are those of the markup code, as passed to measureImage.
     */
    void drawImage(Painter painter, int id, int x, int y, int mode);
}
