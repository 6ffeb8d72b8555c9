/*
 * Carries a grid cell position and flat index between views and hosts.
 */
package unnamed;

public final class Cursor
{
	public Point	position	= new Point();
	public int		index;
	public boolean	indexValid;

}
