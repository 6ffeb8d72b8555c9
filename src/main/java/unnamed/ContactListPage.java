/*
 * Lists contacts returned by a global list search and lets the user mark some to hand back to the
 * parent SendScreen. The page registers itself with its ScrollList, which then calls back here for
 * the row count, the row height and the drawing of each row. A search starts with 1093638/33,
 * which sends a request and shows a dialog overlay; the reply arrives as 1093638/34, which removes
 * the dialog and replaces the list. The OK command returns the marked contacts to the parent, and
 * Back tells it the page was left.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ContactListPage extends LayeredScreen
{

	/**
	 * List of contacts to display.
	 */
	private Vector contacts;

	/**
	 * Scrolling list to display contacts.
	 */
	private ScrollList menu;

	/**
	 * Parent screen.
	 */
	private SendScreen parent;

	/**
	 * Index of the searching dialog overlay.
	 */
	private int searchId;

	/**
	 * Value handed to each contact entry built from a search result.
	 */
	private int listHeight;

	/**
	 * Creates the page.
	 *
	 * @param app
	 * @param parent
	 */
	public ContactListPage(MainCanvas app, SendScreen parent)
	{
		super(app);
		this.parent = parent;
		menu = new ScrollList(app);
		// this page supplies the list's cells
		menu.handleEvent(1049601, 0, 0, 0, this, null, null);
		// Starts empty, so paint skips the list until a search reply fills it.
		contacts = new Vector();
		data = new MenuState(this, 3, "Mark",
			1, "Back", 2,
			new MenuItem("Options", new MenuItem[]{
				new MenuItem("OK", 3),
				new MenuItem("Mark", 1)
			}, (byte) 0), 1);
		background = menu;
	}

	public final int handleEvent(int eventType, int param1, int param2, int param3,
		Object object, Object object2, Object object3)
	{
		switch (eventType)
		{
			case 108:
			{
				Painter canvas = (Painter) object;
				canvas.drawTitledBox("Contact list", menu.bounds, true);
				// The titled box is always drawn; the list itself only once there is at least one
				// contact.
				if (contacts.size() > 0)
				{
					menu.handleEvent(108, 0, 0, 0, canvas, null, null);
				}
				if (overlay != null)
				{
					overlay.handleEvent(eventType, param1, param2, param3, object, object2, object3);
				}
			}
			break;

			case 301:
			{
				bounds.width = param1;
				bounds.height = param2;
				// The list starts below the title area, and its height is whatever content height
				// remains under it.
				menu.bounds.y = 20 + Fonts.fontHeight + 8;
				menu.handleEvent(301, bounds.width,
					owner.contentSize.height - menu.bounds.y, 0, null, null, null);
			}
			break;

			case 1049603:
				return contacts.size();

			case 1049604:
				// Each row holds two text lines, a name and an address, plus 6 px; with a font
				// height of 12 a row is 30 px.
				return 2 * Fonts.fontHeight + 6;

			case 1049605:
			{
				Painter g = (Painter) object;
				ClipRect r = (ClipRect) object2;
				g.setColor(0xE8EFFF);
				g.fillRect(r.x, r.y, r.width + 1, r.height + 1);
			}
			break;

			case 1049606:
			{
				Painter g = (Painter) object;
				ClipRect r = (ClipRect) object2;
				// Only when param2 is 0 is the row cleared to white before the text is drawn;
				// param1 is the row index into contacts.
				if (param2 == 0)
				{
					g.setColor(0xFFFFFF);
					g.fillRect(r.x, r.y, r.width, r.height);
				}
				g.setColor(0);
				g.setFont(Fonts.smallFont);
				Contact2 entry = (Contact2) contacts.elementAt(param1);
				// Text starts 20 px in to leave room for the tag icon drawn at x + 2; the second
				// line sits one font height lower.
				g.drawShadowedText(entry.name, r.x + 20,
					r.y + 3, r.width - 20, 0);
				g.drawShadowedText(entry.address, r.x + 20,
					r.y + Fonts.fontHeight + 3, r.width - 20, 0);
				PimIcons.drawTag(g, r.x + 2, r.y + 3, 6);
				if (entry.selected)
				{
					g.drawImage(Fonts.checkImage, r.x + r.width - 4, r.y +
						3, Graphics.TOP | Graphics.RIGHT);
				}
			}
			break;

			case 1049607:
				// Activating a row acts like the Mark command and toggles that row's mark.
				handleEvent(1093635, 1, 0, 0, null, null, null);
				break;

			case 1093635:
			{
				switch (param1)
				{
					case 3:
					{
						// Marked contacts are collected in list order; the vector is sent even
						// when nothing is marked.
						Vector selected = new Vector();
						for (int i = 0; i < contacts.size(); i++)
						{
							Contact2 entry = (Contact2) contacts.elementAt(i);
							if (entry.selected)
							{
								selected.addElement(entry);
							}
						}
						parent.handleEvent(1093638, 2, 0, 0, selected, null, null);
					}
					break;

					case 2:
						parent.handleEvent(1093638, 3, 0, 0, null, null, null);
						break;

					case 1:
					{
						// Only a selectedIndex inside the list toggles a mark; an empty list does nothing.
						if (menu.selectedIndex >= 0 && menu.selectedIndex < contacts.size())
						{
							Contact2 entry = (Contact2) contacts.elementAt(menu.selectedIndex);
							entry.selected = !entry.selected;
						}
					}
					break;

				}
			}
			break;

			case 1093638:
			{
				switch (param1)
				{
					case 33:
					{
						// param2 is kept so that every Contact2 built from this search's reply
						// receives it.
						listHeight = param2;
						// start a global list search
						ContactService service = (ContactService) Resources2.getObject("client3.handler.csr");
						service.sendSearch(this, 34, 1, (String) object);
						// The overlay index is saved so the reply handler can remove exactly this
						// dialog.
						searchId = pushOverlay(DialogFactory.createDialog(owner,
							2, 2, 0,
							2, this, null, "Global List is searching"));
					}
					break;

					case 34:
					{
						// The search dialog is removed by its saved index before the list is
						// rebuilt.
						handleEvent(8193, searchId, 0, 0, null, null, null);
						Vector result = (ListStore) object;
						// The whole list is replaced, so earlier contacts and their marks are
						// dropped; each entry is built from fields 3 and 1 of a result record.
						contacts = new ListStore(result.size());
						for (int i = 0; i < result.size(); i++)
						{
							Preferences entry = (Preferences) result.elementAt(i);
							Contact2 contact = new Contact2(entry.getString(3),
								entry.getString(1), listHeight);
							contacts.addElement(contact);
						}
						((Canvas) owner).repaint();
					}
					break;
				}
			}
			break;

			default:
				return super.handleEvent(eventType, param1, param2, param3, object, object2, object3);
		}
		return 0;
	}

}
