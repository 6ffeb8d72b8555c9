/*
 * Shows the records of one item type and category as a list, and routes the user's commands to
 * detail and edit forms, the record store and the app's listener. loadList puts up a wait dialog
 * and queues a worker message that comes back as event 1093638 with sub-code 5, which fetches,
 * sorts and shows the records. Sub-code 2 opens an item in a detail or edit form that replaces
 * background, and the form hands control back with sub-code 103 or 104 plus the screen to restore.
 * A search swaps items for a filtered vector and keeps the full one in savedItems until Back;
 * dirty makes leaving rewrite the store's summaries.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class ItemBrowserScreen extends LayeredScreen
{
	public AppMidlet listener;
	public ItemListForm itemList;
	public Screen editForm;
	public Screen detailForm;
	private String title;
	private int itemType;
	private int categoryId;
	/**
	 * Origin of the current background screen, copied from its bounds; pointer events are offset
	 * by it before they reach the background.
	 */
	public Point scrollPos;
	/**
	 * Vector of Contact3 records shown in the list: the store's vector after loading, or a
	 * filtered copy while a search result is shown.
	 */
	public Vector items;	// [] Appointment
	/**
	 * Kind given to items created without a source item.
	 */
	private int defaultKind;
	/**
	 * Set when an item is saved or deleted; when the screen is left, the summaries for groups 1
	 * and 2 are saved and reloaded only if it is set.
	 */
	private boolean dirty;
	/**
	 * Full list kept while items holds search results; Back from a filtered list puts it back and
	 * clears this field.
	 */
	private Vector savedItems; // [] Appointment
	/**
	 * Id returned by pushOverlay for the loading dialog, passed to event 8193 once the records are
	 * in.
	 */
	private int loadingId;
	
	public ItemBrowserScreen(MainCanvas screen, AppMidlet listener, String title, int itemType, int categoryId)
	{
		super(screen);
		this.listener = listener;
		this.title = title;
		this.itemType = itemType;
		this.categoryId = categoryId;
		scrollPos = new Point();
		defaultKind = 1;
	}

	public final void loadList(ItemListForm lform)
	{
		itemList = lform;
		background = lform;
		// 13 is the command code that the 1093635 case below turns into the Back step (sub-code
		// 3).
		loadingId = pushOverlay(DialogFactory.createDialog(owner, 2, 2, 0, 13, this, "Please wait while loading"));
		// the records are loaded in the background; event 5 fills the list when done
		PushWorker worker = (PushWorker)Resources2.getObject("pushclient.worker");
		worker.recycleMessage(
			new Message3(this, 1093638, 5, 6, 0, null, null, null));
	}

	public void setBackground(Screen screen)
	{
		// remember the offset used to translate pointer events
		scrollPos.x = screen.bounds.x;
		scrollPos.y = screen.bounds.y;
		super.setBackground(screen);
	}

	public int handleEvent(int event, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
	{
		switch (event)
		{
			case 301:
			{
				// Height of the bar the forms sit under, e.g. 20 + 16 + 8 = 44 with a 16-pixel
				// font; each child form gets the content height left below it.
				int barHeight = 20 + Fonts.fontHeight + 8;
				int available = owner.contentSize.height - barHeight;
				bounds.width = arg1;
				bounds.height = arg2;
				itemList.bounds.y = barHeight;
				itemList.handleEvent(301, bounds.width, available, 0, null, null, null);
				if (editForm != null)
				{
					editForm.bounds.y = barHeight;
					editForm.handleEvent(301, bounds.width, available, 0, null, null, null);
				}
				if (detailForm != null)
				{
					detailForm.bounds.y = barHeight;
					detailForm.handleEvent(301, bounds.width, available - 1, 0, null, null, null);
				}
				// Refreshed here because the code below assigns background directly in some cases,
				// which bypasses setBackground.
				scrollPos.x = background.bounds.x;
				scrollPos.y = background.bounds.y;
				if (overlay != null)
					overlay.handleEvent(event, arg1, arg2, arg3, obj1,
							obj2, obj3);
			}
			break;
			case 1093638:
			{
				PimLocator store = PimLocator.getInstance();
				try
				{
					// arg1 selects the action; an exception not caught inside a case is printed
					// and reported to the listener as code 68 along with the action code.
					switch (arg1)
					{
						case 2:
							try
							{
								Preferences itemData;
								// arg2 1 opens the item read-only in a detail form and 2 opens it
								// for editing; 2 with a null obj1 means a new item.
								if (arg2 == 1)
								{
									itemData = new Preferences();
									Contact3 item = (Contact3)obj1;
									store.saveSyncMap(itemType,
											item.kind, item.recordId, itemData);
									detailForm = createDetailForm();
									int barHeight = 20 + Fonts.fontHeight + 8;
									int available = owner.contentSize.height - barHeight;
									detailForm.bounds.y = barHeight;
									detailForm.handleEvent(301, bounds.width, available - 1, 0,
											null, null, null);
									// The current background goes along as obj3, so the form can
									// hand it back with sub-code 103 or 104 when it closes.
									detailForm.handleEvent(1093638, 106, 0, 0, item, itemData, background);
									background = detailForm;
								}
								else if (arg2 == 2)
								{
									itemData = new Preferences();
									Contact3 item;
									// A new record gets a fresh UUID under key 101, "0" under key
									// 102 and 2 under key 3, and onSaveItem can add more before
									// the form opens.
									if (obj1 == null)
									{
										item = new Contact3();
										item.type = itemType;
										item.kind = defaultKind;
										item.ownerId = 2;
										itemData.putString(101,
												Uuid.randomUUID().toString());
										itemData.putString(102, "0");
										itemData.putInt(3, 2);
										onSaveItem(itemData);
									}
									else
									{
										item = (Contact3)obj1;
										store.saveSyncMap(itemType,
												item.kind, item.recordId, itemData);
									}
									editForm = createEditForm();
									int barHeight = 20 + Fonts.fontHeight + 8;
									int available = owner.contentSize.height - barHeight;
									editForm.bounds.y = barHeight;
									editForm.handleEvent(301, bounds.width, available - 1, 0, null, null, null);
									// arg2 0 becomes the form's saveMode, so nothing is written
									// back unless the form later switches to mode 1.
									editForm.handleEvent(1093638, 106, 0, 0, item, itemData, background);
									background = editForm;
								}
								break;
							}
							catch (Exception ex)
							{
								pushOverlay(
									DialogFactory.createDialog(owner, 2, 1, this, "Unable to open item"));
								break;
							}
						case 3:
							// arg2 1, sent by a filtered list, leaves the search; 2 only returns
							// to the list; any other value leaves the screen.
							if (arg2 == 2)
							{
								setBackground(itemList);
							}
							else if (arg2 == 1)
							{
								items = savedItems;
								savedItems = null;
								itemList.filtered = false;
								// 1049609 with 0 moves the selection to the first row, the same
								// call ItemListForm uses for "First item".
								itemList.handleEvent(1049609, 0, 0, 0, null, null, null);
								itemList.handleEvent(1093638, 106, 0, 0, items, null, null);
								setBackground(itemList);
							}
							else
							{
								// Leaving the screen: summaries are rewritten only after a save or
								// delete, then the listener gets code 12 with the category, and
								// the store reloads both record groups and releases the summary.
								if (dirty)
								{
									store.saveSummary(2, itemType);
									store.saveSummary(1, itemType);
									store.loadSummaries(itemType);
								}
								listener.handleEvent(1093638, 2, 12, categoryId, null, null, null);
								store.loadRecords(1, itemType, 4);
								store.loadRecords(2, itemType, 4);
								store.releaseSummary(itemType, 4);
							}
						break;
						// The item goes along as the dialog's last argument; command 12 under
						// event 1093635 deletes the item it receives in obj1.
						case 4:
							pushOverlay(DialogFactory.createDialog(owner, 2, 3, 12, 0, this,
									null, "Confirm to permanently delete this item?", obj1));
						break;
						case 5:
							items = store.getRecords(1, itemType, 4);
							store.getRecords(2, itemType, 4);
							store.sortRecords(itemType, 1);
							itemList.handleEvent(1093638, 106, 0, 0, items, null, null);
							// Passes the id recorded by loadList to event 8193, which
							// LayeredScreen handles, then repaints the canvas.
							handleEvent(8193, loadingId, 0, 0, null, null, null);
							((Canvas)owner).repaint();
						break;
						case 103:
							// Detail form closed: obj3 is the screen it was opened over.
							background = (Screen)obj3;
							detailForm = null;
						break;
						case 104:
							dirty = true;
							background = (Screen)obj3;
							editForm = null;
							// The item is written back only when the form was in save mode 1
							// (arg2) and the user chose Save (arg3).
							if ((arg2 == 1) && (arg3 == 1))
							{
								Contact3 item = (Contact3)obj1;
								Preferences itemData = (Preferences)obj2;
								// onLoadItem sees the edited data first, then fillRecord copies it
								// into the item; the record id comes from key 1 (0 if absent) and
								// the UUID from key 101.
								onLoadItem(itemData);
								PimLocator.fillRecord(itemType,
										itemData, item);
								item.op = 2;
								item.recordId = itemData.getInt(1, 0);
								itemData.getStringOr(102, "");
								item.uuid = Uuid.fromString(itemData.getString(101));
								// The record is replaced and its kind group resorted, then the
								// detail form it came from (if any) is refreshed, the list selects
								// its row and the listener gets code 58.
								store.getSummaries(itemType, 4);
								store.replaceRecord(itemType,
										item.kind, item.uuid, item, itemData);
								store.sortRecords(itemType, item.kind);
								if (obj3 == detailForm)
									detailForm.handleEvent(1093638, 106, 0, 0, item, itemData, null);
								itemList.handleEvent(1093638, 23, 0, 0, item, null, null);
								listener.handleEvent(1093638, 58, 0, 0, null, null, null);
							}
						break;
						case 105:
						{
							EditScreen searchEditor = new EditScreen(owner);
							// Search text starts empty and is limited to 512 characters.
							searchEditor.startLimitedTextEdit(this, 0, "Search", "", 0, 512);
							owner.handleEvent(203, 0, 0, 0, searchEditor, null, null);
						}
						break;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					listener.handleEvent(1093638, 68, arg1, 0, ex, null, null);
				}
			}
			break;
			case 1093635:
				try
				{
					switch (arg1)
					{
						case 12:
						{
							// Delete also sets dirty, so that leaving the screen rewrites the
							// summaries.
							dirty = true;
							Contact3 item = (Contact3)obj1;
							PimLocator store = PimLocator.getInstance();
							// When items is a search copy rather than the store's own vector, the
							// item is removed from that copy here as well.
							if (items != store.getRecords(1, itemType, 4))
								items.removeElement(item);
							store.getSummaries(itemType, 4);
							store.deleteRecord(itemType, item.kind, item);
							// The list drops the row, the current background gets sub-code 24
							// (which ItemMenuForm treats as its own Back), and the listener gets
							// code 58.
							itemList.handleEvent(1093638, 22, 0, 0, item, null, null);
							background.handleEvent(1093638, 24, 0, 0, null, null, null);
							listener.handleEvent(1093638, 58, 0, 0, null, null, null);
						}
						break;
						case 13:
							handleEvent(1093638, 3, 0, 0, null, null, null);
						break;
					}
				}
				catch (Exception ex)
				{
					listener.handleEvent(1093638, 68, arg1, 0, ex, null, null);
				}
			break;
			case 1049345:
			case 1049346:
			case 1049347:
				// Events carrying a Point in obj2 go unchanged to an open overlay; otherwise they
				// go to the background with the point offset by scrollPos.
				if (overlay != null)
				{
					overlay.handleEvent(event, arg1, arg2, arg3, obj1,
							obj2, obj3);
				}
				else if (background != null)
				{
					Point point = (Point)obj2;
					background.handleEvent(event, arg1, arg2, arg3,
							obj1, point.offsetBy(scrollPos.x, scrollPos.y), obj3);
				}
			break;
			case 108:
			{
				Painter painter = (Painter)obj1;
				int count;
				if (items == null)
					count = 0;
				else
					count = items.size();
				// The title shows the item count, e.g. "Notes (3)" for three items, above a box
				// running from the bar height to the bottom of the content area.
				painter.drawTitledBox(title + " (" + count + ")", new ClipRect(0, 20 + Fonts.fontHeight + 8, bounds.width, owner.contentSize.height - (20 + Fonts.fontHeight + 8)), true);
				// The background paints in its own coordinates, so the painter is shifted to its
				// origin and shifted back afterwards.
				painter.translate(background.bounds.x, background.bounds.y);
				background.handleEvent(event, arg1, arg2, arg3, obj1,
						obj2, obj3);
				painter.translate(-background.bounds.x, -background.bounds.y);
				painter.setColor(16777215);
				ThemeImages.drawTray(painter, bounds.width);
				if (overlay != null)
					overlay.handleEvent(event, arg1, arg2, arg3,
							obj1, obj2, obj3);
			}
			break;
			case 1050626:
			{
				// An item matches if getText() contains the lower-cased text as is, if its text
				// contains it ignoring case, or if its lower-cased fields contain it right after a
				// comma; e.g. "bo" matches fields "x,Bob" through ",bo".
				String searchText = ((String)obj1).toLowerCase();
				Vector results = new Vector(items.size());
				Enumeration e = items.elements();
				while (e.hasMoreElements())
				{
					Contact3 appt;
					if ((appt = (Contact3)e.nextElement()).
						getText().indexOf(searchText) != -1)
						results.addElement(appt);
					else if (appt.text.toLowerCase().indexOf(searchText) != -1)
						results.addElement(appt);
					else if (appt.fields.toLowerCase().indexOf("," + searchText) != -1)
						results.addElement(appt);
				}
				// The full list is kept so Back can restore it; filtered drops the list's search
				// row, and the list is moved to the top before it gets the results.
				savedItems = items;
				items = results;
				itemList.filtered = true;
				itemList.handleEvent(1049609, 0, 0, 0, null, null, null);
				itemList.handleEvent(1093638, 106, 0, 0, items, null, null);
			}
			break;
			default:
				return super.handleEvent(event, arg1, arg2, arg3,
						obj1, obj2, obj3);
		}
		return 0;
	}

	/**
	 * Returns null here; case 2 calls handleEvent on the result at once, so screens that open
	 * items supply the real form.
	 */
	protected Screen createDetailForm()
	{
		return null;
	}

	protected Screen createEditForm()
	{
		return null;
	}

	public final Object queryValue(int key, Object value)
	{
		return super.queryValue(key, value);
	}

	/**
	 * Hook run on the edited data just before fillRecord copies it into the item.
	 */
	protected void onLoadItem(SettingsStore rset)
	{
	}

	/**
	 * Hook run on the seeded data of a new item before its edit form opens.
	 */
	protected void onSaveItem(SettingsStore rset)
	{
	}
}
