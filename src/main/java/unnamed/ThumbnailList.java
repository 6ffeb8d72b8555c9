/*
 * Holds a three-slot Thumbnail array with a position and a size, as public fields.
 */
package unnamed;

public final class ThumbnailList {
    public int position;
    public Thumbnail[] thumbnails = new Thumbnail[3];
    public int size;
}
