/*
 * Holds a ScrollList2 of actions for one selected item and forwards Edit and Delete to the parent,
 * passing backForm as the screen to return to. Back (command 2) and sub-code 24 both send sub-code
 * 103 to the parent and clear the item, its data, titles and commands.
 */
package unnamed;

public class ItemMenuForm extends Screen
{
	public Screen backForm;
	private Screen parent;
	public Contact3 selectedItem;
	public Preferences editData;
	public ScrollList2 list;
	public int scrollOffset;
	public String title;
	public String subtitle;
	public TextWrapper editCommand;
	public TextWrapper deleteCommand;
	public int pendingState;

	public ItemMenuForm(MainCanvas screen, Screen parent)
	{
		super(screen);
		this.parent = parent;
		list = new ScrollList2(screen, this);
		// Starts with no row selected.
		list.selectedIndex = -1;
		super.data = new MenuState(this, 3, "Select", 14, "Back", 2, 
				new MenuItem("Options", new MenuItem[]{
						new MenuItem("Edit", 7), new MenuItem("Delete", 11)}, (byte) 0), 1);
	}

	public int handleEvent(int event, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
	{
		switch (event)
		{
			case 301:
				if ((bounds.width != arg1) || (bounds.height != arg2))
				{
					bounds.width = arg1;
					bounds.height = arg2;
					list.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
				}
			break;
			case 1093635:
				// Edit uses the parent's edit path (sub-code 2 with arg2 2) and Delete its confirm
				// step (sub-code 4).
				if (arg1 == 7)
					parent.handleEvent(1093638, 2, 2, 0, selectedItem, null, backForm);
				else if (arg1 == 11)
					parent.handleEvent(1093638, 4, 0, 0, selectedItem, null, backForm);
				else if (arg1 == 2)
					handleEvent(1093638, 24, 0, 0, null, null, null);
			break;
			case 1093638:
				if (arg1 == 24)
				{
					parent.handleEvent(1093638, 103, 0, 0, null, null, backForm);
					editData = null;
					selectedItem = null;
					deleteCommand = null;
					editCommand = null;
					title = null;
					subtitle = null;
				}
			break;
			case 1049089:
			case 1049090:
			case 1049091:
			case 1049345:
			case 1049346:
			case 1049347:
			case 1049348:
				list.handleEvent(event, arg1, arg2, arg3, obj1,
						obj2, obj3);
			break;
			case 1049859:
				// Keeps the list's scroll offset negated, e.g. 30 becomes -30.
				scrollOffset = (-list.scrollOffset);
			break;
		}
		return 0;
	}
}
