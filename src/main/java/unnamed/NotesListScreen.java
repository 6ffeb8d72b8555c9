/*
 * A notes list built on ItemBrowserScreen: edits use the single-field note form, details use
 * NoteViewScreen, and items are stamped with the current time on save (key 501) and on load (key
 * 502, which NoteViewScreen shows as its header time).
 */
package unnamed;

public final class NotesListScreen extends ItemBrowserScreen
{
	public NotesListScreen(MainCanvas canvas,AppMidlet owner)
	{
		super(canvas,owner,"Notes",3,13);
		this.loadList(new SearchNoteView(canvas,this));
	}

	protected final Screen createEditForm()
	{
		return new EntryFormScreen(this.owner,this);
	}

	protected final Screen createDetailForm()
	{
		return new NoteViewScreen(this.owner,this);
	}

	protected final void onSaveItem(SettingsStore entry)
	{
		entry.putLong(501,System.currentTimeMillis());
	}

	protected final void onLoadItem(SettingsStore entry)
	{
		entry.putLong(502,System.currentTimeMillis());
	}
}
