/*
 * Draws the browser's items in a ScrollList and turns the user's commands into 1093638 requests to
 * the parent screen. Unless filtered is set, row 0 is a search row labelled listLabel, so each row
 * index is one above its item index. After input or a command, the options menu follows the state:
 * emptyMenu with no items, basicMenu on the search row, and fullMenu otherwise. The parent sets
 * items with sub-code 106 and reports removed and updated items with 22 and 23.
 */
package unnamed;

import java.util.Vector;

public class ItemListForm extends Screen
{
	private Screen parent;
	public ScrollList list;
	public Vector items; // [] Appointment
	public boolean filtered;
	private MenuItem fullMenu;
	private MenuItem basicMenu;
	private MenuItem emptyMenu;
	private String listLabel;

	public ItemListForm(MainCanvas screen, Screen parent, MenuItem menu, String label, String itemName)
	{
		super(screen);
		this.parent = parent;
		items = new Vector();
		list = new ScrollList(screen);
		list.handleEvent(1049601, 0, 0, 0, this, null, null);
		emptyMenu = new MenuItem("Options", new MenuItem[]{
				new MenuItem("New", 6, 0, 2)}, (byte) 0);
		fullMenu = new MenuItem("Options", new MenuItem[]{
						new MenuItem("Open", 1), new MenuItem("Search", 10, 0, 0), new MenuItem(itemName, new MenuItem[]{
								new MenuItem("New", 6, 0, 2), new MenuItem("Edit", 7), new MenuItem("Delete", 8, 0, 8)}, (byte) 0), new MenuItem("Navigate to", new MenuItem[]{
												new MenuItem("Home", -1, 0, 10), new MenuItem("First item", 27, 1, 1), new MenuItem("Last item", 27, 2, 9)}, (byte) 0)}, (byte) 0);
		basicMenu = new MenuItem("Options", new MenuItem[]{
						new MenuItem("New", 6, 0, 2), new MenuItem("Search", 10, 0, 0), new MenuItem("Navigate to", new MenuItem[]{
										new MenuItem("Home", -1, 0, 10), new MenuItem("First item", 27, 1, 1), new MenuItem("Last item", 27, 2, 9)}, (byte) 0)}, (byte) 0);
		super.data = new MenuState(this, 3, "Select", 1, "Back", 2, fullMenu, 1);
		super.data.commandMode = 1;
		listLabel = label;
	}

	public int handleEvent(int event, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
	{
		switch (event)
		{
			case 108:
			{
				Painter painter = (Painter)obj1;
				// With no items only a centred "(No item)" is drawn, and the list, search row
				// included, is not painted.
				if ((items != null) && (items.size() != 0))
				{
					list.handleEvent(event, arg1, arg2, arg3, obj1,
							obj2, obj3);
					return 0;
				}
				painter.setColor(0);
				painter.setFont(Fonts.smallFont);
				painter.drawString("(No item)", bounds.width / 2, list.bounds.y + 20, 17);
				return 0;
			}
			case 1049089:
			case 1049090:
			case 1049091:
			case 1049345:
			case 1049346:
			case 1049347:
			case 1049348:
				list.handleEvent(event, arg1, arg2, arg3, obj1,
						obj2, obj3);
				// The menu follows the new selection; falling out of the switch picks fullMenu.
				if (items.size() == 0)
				{
					super.data.setItems(emptyMenu);
					return 0;
				}
				if ((!filtered) && (list.selectedIndex == 0))
				{
					super.data.setItems(basicMenu);
					return 0;
				}
			break;
			case 1049603:
				// the unfiltered list has a search row on top
				return items == null ? 0 : items.size() + (filtered ? 0 : 1);
			case 1049604:
				// Row height, e.g. 22 pixels with a 16-pixel font.
				return 6 + Fonts.fontHeight;
			case 1049605:
			{
				Painter painter = (Painter)obj1;
				ClipRect rect = (ClipRect)obj2;
				painter.setColor(15265791);
				painter.fillRect(rect.x, rect.y,
						rect.width + 1, rect.height + 1);
				return 0;
			}
			case 1049606:
			{
				Painter painter = (Painter)obj1;
				ClipRect rect = (ClipRect)obj2;
				// arg1 is the row index and arg2 0 adds a white fill under the border; only the
				// unfiltered search row draws the label and returns 1.
				if (arg2 == 0)
				{
					painter.setColor(16777215);
					painter.fillRect(rect.x, rect.y,
							rect.width, rect.height);
				}
				painter.setColor(14540253);
				painter.drawRect(rect.x, rect.y,
						rect.width, rect.height);
				painter.setColor(0);
				painter.setFont(Fonts.smallFont);
				if ((arg1 == 0) && (!filtered))
					painter.drawText(listLabel, rect.x + 20, rect.y + 3);
				if ((arg1 == 0) && (!filtered))
					return 1;
				return 0;
			}
			case 1049607:
				// Activation does nothing on an empty list; otherwise it acts as Open.
				if ((items != null) && (items.size() > 0))
					handleEvent(1093635, 1, 0, 0, null, null, null);
				return 0;
			case 1093635:
			{
				// Row to item: unfiltered row 3 is items[2]; the search row gives -1 and leaves
				// selected null.
				int index = filtered ? list.selectedIndex : list.selectedIndex - 1;
				Object selected = null;
			
				if ((index >= 0) && (items.size() > 0))
					selected = items.elementAt(index);
				switch (arg1)
				{
					case 1:
						// Open on the search row starts a search (sub-code 105); any other row is
						// opened read-only by the parent (2 with arg2 1).
						if ((!filtered) && (list.selectedIndex == 0))
							parent.handleEvent(1093638, 105, 0, 0, null, null, null);
						else
							parent.handleEvent(1093638, 2, 1, 0, selected, null, null);
					break;
					case 2:
						// Back tells the parent whether a search result is showing.
						parent.handleEvent(1093638, 3, filtered ? 1 : 0, 0, null, null, null);
					break;
					case 8:
						parent.handleEvent(1093638, 4, 0, 0, selected, null, null);
					break;
					case 6:
						// New sends no item, so the parent creates one; Edit sends the selected
						// item.
						parent.handleEvent(1093638, 2, 2, 0, null, null, null);
					break;
					case 7:
						parent.handleEvent(1093638, 2, 2, 0, selected, null, null);
					break;
					case 27:
						switch (arg2)
						{
							case 1:
								list.handleEvent(1049609, 0, 0, 0, null, null, null);
							break;
							case 2:
								// The last item's row includes the search row offset when the list is
								// unfiltered.
								list.handleEvent(1049609, items.size() - 1 + (filtered ? 0 : 1), 0, 0, null, null, null);
							break;
						}
					break;
				}
				if ((items != null) && (items.size() == 0))
				{
					super.data.setItems(emptyMenu);
					return 0;
				}
				if ((!filtered) && (list.selectedIndex == 0))
				{
					super.data.setItems(basicMenu);
					return 0;
				}
			}
			break;
			case 1093638:
				if (arg1 == 106)
				{
					// The list is sized to the space below its own top before the new items are
					// set and the list is refreshed with 1049608.
					list.handleEvent(301,
							bounds.width, bounds.height - list.bounds.y, 0, null, null, null);
					items = ((Vector)obj1);
					list.handleEvent(1049608, 0, 0, 0, null, null, null);
					onItemsLoaded();
				}
				else if (arg1 == 22)
				{
					list.handleEvent(1049611, items.indexOf(obj1), 0, 0, null, null, null);
				}
				else if (arg1 == 23)
				{
					// Selects the updated item's row, adding the search-row offset when the list
					// is unfiltered.
					list.handleEvent(1049609, items.indexOf(obj1) + (filtered ? 0 : 1), 0, 0, null, null, null);
				}
				return 0;
			default:
				return 0;
		}
		super.data.setItems(fullMenu);
		return 0;
	}

	protected void onItemsLoaded()
	{
	}

	public final Object queryValue(int key, Object value)
	{
		// Key 1097737 returns the menu state; any other key gives null.
		switch (key)
		{
			default:
				break;
			case 1097737:
				return super.data;
		}
		return null;
	}
}
