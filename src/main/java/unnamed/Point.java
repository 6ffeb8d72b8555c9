package unnamed;

/**
 * A pointer position; MainCanvas hands one with every pointer event.
 */
public class Point
{
    public int x;
    public int y;

    public Point()
    {
    }

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /** This point in the coordinates of a view whose origin is (dx, dy): a new point. */
    public final Point offsetBy(int dx, int dy)
    {
        // Example: (50, 40) offset by (10, 30) gives (40, 10). This point stays as it is.
        return new Point(this.x - dx, this.y - dy);
    }
}
