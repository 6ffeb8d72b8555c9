/*
 * Holds one menu entry: a label, a width, and optionally child entries. The two-argument children
 * constructor keeps the full list in childrenCopy, so create() can refill children with only the
 * visible entries and set length to their count.
 */
package unnamed;

public final class MenuItem
{
	public int			x;
	public int			y;
	public int			group	= -1;
	public String		label;
	public int			width;
	public MenuItem[]	children;
	public MenuItem[]	childrenCopy;
	public boolean		selected;
	public boolean		enabled;
	public int			offsetX;
	public int			offsetY;
	public boolean		visible	= true;
	int				length;
	public boolean		built	= false;

	public MenuItem(String label, int width)
	{
		this.label = label;
		this.width = width;
	}

	public MenuItem(String label, int width, int group)
	{
		this.label = label;
		this.width = width;
		// The third argument is stored in y.
		this.y = group;
	}

	public MenuItem(String label, int width, int group, int group_)
	{
		this.label = label;
		this.width = width;
		this.y = group;
		this.group = group_;
	}

	public MenuItem(String label, MenuItem[] children, byte selected)
	{
		this.label = label;
		this.children = children;
		this.length = this.children.length;
	}

	public MenuItem(String label, MenuItem[] children)
	{
		this.label = label;
		this.children = children;
		this.childrenCopy = new MenuItem[children.length];
		System.arraycopy(children, 0, this.childrenCopy, 0, children.length);
		this.length = this.childrenCopy.length;
	}

	public final void create()
	{
		built = true;
		int i = 0;
		// Visible entries are packed to the front: four children with the second hidden leave
		// entries 0, 2, 3 and length 3, while later slots keep old references.
		for (int i1 = 0; i1 < childrenCopy.length; i1++)
		{
			if (childrenCopy[i1].visible)
			{
				children[i++] = childrenCopy[i1];
			}
		}
		length = i;
	}

	public final int getLength()
	{
		return length;
	}
}
