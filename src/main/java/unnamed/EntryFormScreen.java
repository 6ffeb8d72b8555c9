/*
 * Builds item edit forms from fixed TextItem lists: one constructor makes the notes form with a
 * single Notes field under key 504, the other a task form with subject, dates, priority, status,
 * completion and notes fields.
 */
package unnamed;

public class EntryFormScreen extends ItemEditForm
{
	public EntryFormScreen(MainCanvas canvas,NotesListScreen browser)
	{
		super(canvas,browser,new TextItem[]
		{
			new TextItem("Notes: ",504,0,10)
		});
	}

	public EntryFormScreen(MainCanvas canvas,TaskList browser)
	{
		super(canvas,browser,new TextItem[]
			{
				new TextItem("Subject: ",400,0), new TextItem("Start Date: ",401,3,3,0),
				new TextItem("Due Date: ",406,3,3,0), new TextItem("Priority: ",PresenceConstants.priorityLevels,new String[]
				{
					"H","N","L"
				},403,2), new TextItem("Status: ",PresenceConstants.taskStatuses,new String[]
				{
					"1","2","3","4","5"
				},404,2), new TextItem("Completion: ",405,0,2,3,1,0,100), new TextItem("Notes: ",410,0,10)
			});
	}
}
