/*
 * Wraps a FormCanvas editor around a Preferences record for one item and reports the outcome to
 * the parent screen. The parent primes it with event 1093638 sub-code 106, passing the item, its
 * data, a caller tag and the save mode; sub-code 9991 marks it as changed. Save (103) or discard
 * (104) sends sub-code 104 back to the parent with saveMode and a save flag.
 */
package unnamed;

public class ItemEditForm extends Screen
{
	public FormCanvas editor;
	private Screen parent;
	private Object callerTag;
	private Contact3 item;
	public Preferences itemData;
	/**
	 * Is 0 after priming by the browser and becomes 1 on sub-code 9991; it is passed back as arg2,
	 * and the browser writes data back only in mode 1.
	 */
	public int saveMode;

	public ItemEditForm(MainCanvas screen, Screen parent, TextItem[] fields)
	{
		super(screen);
		this.parent = parent;
		itemData = new Preferences();
		editor = new FormCanvas(screen, this, itemData, fields, 1);
		super.data = new MenuState(this, 3, "Edit", 101, "Back", 102, 
				new MenuItem("Options", new MenuItem[]{
						new MenuItem("Edit", 101), new MenuItem("Save", 103)}, (byte) 0), 1);
	}

	public int handleEvent(int event, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
	{
		switch (event)
		{
			case 301:
				// The editor is laid out again only when the size actually changes.
				if ((bounds.width != arg1) || (bounds.height != arg2))
				{
					bounds.width = arg1;
					bounds.height = arg2;
					editor.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
				}
			break;
			case 1093635:
				if (arg1 == 101)
				{
					editor.layout.handleEvent(1049861, 0, 0, 0, null, null, null);
					break;
				}
				if ((arg1 == 103) || (arg1 == 104))
				{
					// 103 saves the changes, 104 discards them
					parent.handleEvent(1093638, 104, saveMode,
							arg1 == 103 ? 1 : 0, item, itemData, callerTag);
					// Once handed to the parent, the data is no longer referenced by this form.
					itemData = null;
				}
				else if (arg1 == 102)
				{
					// In mode 1, Back asks "Save changes?" with 103 and 104 as the two answers;
					// otherwise it discards at once.
					if (saveMode == 1)
						owner.handleEvent(1052677, 3, 103, 104, this, "Save changes?", null);
					else
						handleEvent(1093635, 104, 0, 0, null, null, null);
				}
			break;
			case 1049089:
			case 1049090:
			case 1049091:
			case 1049345:
			case 1049346:
			case 1049347:
			case 1049348:
				editor.handleEvent(event, arg1, arg2, arg3, obj1,
						obj2, obj3);
			break;
			case 1093638:
				if (arg1 == 106)
				{
					item = ((Contact3)obj1);
					itemData = ((Preferences)obj2);
					callerTag = obj3;
					saveMode = arg2;
					// Priming resets the editor to its first field before itemData is loaded into
					// it.
					editor.layout.selectedIndex = 0;
					editor.handleEvent(1049863, 0, 0, 0, null, null, null);
					editor.handleEvent(1093638, 9993, 0, 0, itemData, null, null);
				}
				else if (arg1 == 9991)
				{
					saveMode = 1;
				}
			break;
			case 108:
				Painter painter = (Painter)obj1;
				painter.setColor(15724527);
				painter.fillRect(0, 0, bounds.width, editor.bounds.y);
				editor.handleEvent(108, 0, 0, 0, painter, null, null);
				painter.setColor(16777215);
				painter.drawLine(0, editor.bounds.y, bounds.width, editor.bounds.y);
			break;
		}
		return 0;
	}
}
