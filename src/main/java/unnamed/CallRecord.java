package unnamed;

/**
 * Call or SMS history entry; values are kept under numeric keys
 * (102 holds the status, 104 the id, 206 the record type).
 */
public final class CallRecord extends Preferences
{

	Uuid callId;

	/**
	 * Copy of key 206, valid only after init().
	 */
	int type;

	public CallRecord()
	{
		// -10: no status received yet
		putInt(102, -10);
	}

	/**
	 * Must run before callId or type is read on a record loaded from storage.
	 */
	public final void init()
	{
		if (callId == null)
		{
			callId = Uuid.fromString(getStringOr(104, ""));
		}
		type = getInt(206, 0);
	}
}
