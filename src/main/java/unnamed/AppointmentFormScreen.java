package unnamed;

/**
 * Editor of one appointment. It answers the opener with event 104 like ItemEditForm, but with
 * arg2 1 only when the changes are to be saved, which is what the calendar screens test.
 */
public final class AppointmentFormScreen extends ItemEditForm
{
	/**
	 * Stored values for off and on, in the same order as PresenceConstants.onOffLabels.
	 */
	private static final String[] onOffValues = { "0", "1" };

	public AppointmentFormScreen(MainCanvas canvas, Screen parent)
	{
		super(canvas, parent, new TextItem[]
		{
			new TextItem("Subject: ", 300, 0), new TextItem("Location: ", 301, 0),
			new TextItem("Start: ", 302, 3, 3, 0), new TextItem("End: ", 303, 3, 3, 0),
			new TextItem("Reminder: ", PresenceConstants.onOffLabels, onOffValues, 310, 2),
			new TextItem("Minutes before: ", 311, 0, 2, 4, 1, 0, 9999),
			new TextItem("Notes: ", 304, 0, 10)
		});
	}

	public final int handleEvent(int event, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3)
	{
		// Only commands 103 and 104 touch saveMode; every other command and event leaves it as it
		// is.
		if (event == 1093635 && (arg1 == 103 || arg1 == 104))
		{
			// Save (103) of a changed form keeps saveMode 1; a discard sends 0.
			saveMode = (arg1 == 103 && saveMode == 1) ? 1 : 0;
		}
		return super.handleEvent(event, arg1, arg2, arg3, obj1, obj2, obj3);
	}
}
