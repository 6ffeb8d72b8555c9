/*
 * Handles the server's call and SMS messages and sends the matching requests. makeSync, startCall
 * and startSms build a request with XmlRequests, register it in the shared PendingRequest.pending
 * table under its id and queue it on the dispatcher's ConnectionManager. handleMessage must
 * therefore store a dispatcher before any of them is called. readEntry dispatches replies by tag:
 * 'cpr' acknowledges a request, 'spu' creates or updates one history record, and 'cpq' delivers a
 * whole list. Each reply looks up its request by id and reports to that request's sink. Records
 * are CallRecord key/value sets held by the CsmsClient found under 'locator.csms'.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class CsmsHandler implements ResponseHandler
{

	/**
	 * Set by handleMessage; the request builders read its session id and connection state, so it
	 * has to be set before they run.
	 */
	private MailClient dispatcher;

	public static final String[] commands = {"cpr", "spu", "cpq"};

	public CsmsHandler()
	{
		new CsmsClient();
		// Registers this instance under 'handler.csms', the key screens use to reach makeSync.
		Resources2.putObject("handler.csms", this);
	}

	public final void handleMessage(MailClient dispatcher)
	{
		this.dispatcher = dispatcher;
	}

	public final boolean readEntry(TagReader reader)
	{
		if ("cpr".equals(reader.getName()))
		{
			String id = reader.readAttrOr("id", "");
			// The request is taken out and put back under its payload's string. For startCall and
			// startSms that string equals the id, so a later 'spu' with the same id can still find
			// the request.
			PendingRequest req_ = (PendingRequest) PendingRequest.pending.remove(id);
			int rc = reader.readIntAttr("rc", 0);
			String rm = reader.readEncodedAttr("rm");
			if (req_ != null)
			{
				// Reports the request's first code with the server's result code and decoded
				// remark.
				req_.sink.handleEvent(1093638, req_.params[0],
						rc, 0, req_, rm, null);
				PendingRequest.pending.put(req_.payload.toString(), req_);
			}
		}
		else if ("spu".equals(reader.getName()))
		{
			String id = reader.readAttrOr("id", "");
			// Unlike 'cpr', 'spu' removes the request for good.
			PendingRequest req = (PendingRequest) PendingRequest.pending.remove(id);
			int type = reader.readIntAttr("type", 0);
			CsmsClient store =
					(CsmsClient) Resources2.getObject("locator.csms");
			// Loads the list for this type before itemLists[type] is searched.
			store.requestLoad(type);

			// reuse the stored record with the same id, if there is one
			CallRecord rec = null;
			String id_ = reader.readAttrOr("id", "");
			Uuid key = Uuid.fromString(id_);
			boolean isNew = true;
			// Linear search by Uuid, so a repeated id updates the stored record in place instead
			// of adding a second one.
			for (int i = 0; i < store.itemLists[type].size(); ++i)
			{
				CallRecord candidate = (CallRecord) store.itemLists[type].elementAt(i);
				candidate.init();
				if (candidate.callId.equals(key))
				{
					isNew = false;
					rec = candidate;
					break;
				}
			}
			if (rec == null)
			{
				rec = new CallRecord();
			}

			rec.putInt(206, type);
			rec.putString(104, id_);
			rec.callId = key;
			rec.putString(201, reader.readAttrOr("pa", ""));
			String from = reader.readAttrOr("a", "");
			// Numbers are stored with a leading '+': '4412' becomes '+4412', and one that already
			// starts with '+' stays as it is.
			if (!from.startsWith("+"))
			{
				from = "+" + from;
			}
			String pureFrom = from;
			rec.putString(105, from);
			rec.putString(109, reader.readAttrOr("ac", ""));
			rec.putString(108, reader.readEncodedAttr("an"));
			String to = reader.readAttrOr("b", "");
			if (!to.startsWith("+"))
			{
				to = "+" + to;
			}
			String pureTo = to;
			rec.putString(106, to);
			rec.putString(110, reader.readAttrOr("bc", ""));
			String toName = reader.readEncodedAttr("bn");
			rec.putString(107, toName);
			rec.putString(111, reader.readAttrOr("c", ""));
			// The calendar is shared, so it stays locked while fields are set and the time is read
			// back.
			Calendar cal = AppUtils2.getLocalCalendar();
			synchronized (cal)
			{
				long t;
				String tt;
				// 'it' is read by character position: 0–3 year, 5–6 month (minus 1, as Calendar
				// months start at 0), 8–9 day, 11–12 hour, 14–15 minute, 17–18 second. A missing
				// attribute or a non-number falls back to the current time.
				if ((tt = reader.readAttrOr("it", null)) != null)
				{
					try
					{
						cal.set(Calendar.YEAR, Integer.parseInt(tt.substring(0, 4)));
						cal.set(Calendar.MONTH, Integer.parseInt(tt.substring(5, 7)) - 1);
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tt.substring(8, 10)));
						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tt.substring(11, 13)));
						cal.set(Calendar.MINUTE, Integer.parseInt(tt.substring(14, 16)));
						cal.set(Calendar.SECOND, Integer.parseInt(tt.substring(17, 19)));
						cal.set(Calendar.MILLISECOND, 0);
					}
					catch (NumberFormatException e)
					{
						cal.setTime(new Date());
					}
				} else
				{
					cal.setTime(new Date());
				}
				t = cal.getTime().getTime();

				rec.putLong(100, t);

				// 'sdt' is parsed the same way into key 202, with the same fallback to now.
				if ((tt = reader.readAttrOr("sdt", null)) != null)
				{
					try
					{
						cal.set(Calendar.YEAR, Integer.parseInt(tt.substring(0, 4)));
						cal.set(Calendar.MONTH, Integer.parseInt(tt.substring(5, 7)) - 1);
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tt.substring(8, 10)));
						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tt.substring(11, 13)));
						cal.set(Calendar.MINUTE, Integer.parseInt(tt.substring(14, 16)));
						cal.set(Calendar.SECOND, Integer.parseInt(tt.substring(17, 19)));
						cal.set(Calendar.MILLISECOND, 0);
					}
					catch (NumberFormatException e)
					{
						cal.setTime(new Date());
					}
				} else
				{
					cal.setTime(new Date());
				}
				t = cal.getTime().getTime();

				rec.putLong(202, t);
			}

			rec.putString(203, reader.readAttrOr("dur", ""));
			rec.putString(204, reader.readAttrOr("tc", ""));
			rec.putString(205, reader.readAttrOr("rt", ""));
			int stat = reader.readIntAttr("stat", 0);
			rec.putInt(102, stat);
			rec.putString(207, reader.readAttrOr("p", ""));
			rec.putString(103, reader.readEncodedAttr("rm"));

			// Strips the '+' again for the label: destination '+4412' with name 'Home' becomes
			// 'Home (4412)', and just '4412' without a name.
			String short_to = pureTo;
			if (pureTo.startsWith("+"))
			{
				short_to = short_to.substring(1);
			}
			String callee = short_to;
			if (AppUtils2.isNotEmpty(toName))
			{
				callee = toName + " (" + short_to + ")";
			}
			rec.putString(101, callee);

			// Only new records with status 0 or 1 are added; an existing record was already
			// updated in place, and a new one with any other status is not stored.
			if (isNew && (stat == 0 || stat == 1))
			{
				store.addItem(type, rec);
			}
			store.refreshSlot(type);

			if (req != null)
			{
				// Posts the request's second code with the status and both '+'-prefixed numbers.
				AppMidlet2.getInstance().handle(new Message3(req.sink,
						1093638, req.params[1], stat, 0, pureFrom,
						pureTo, req));
			}
			return true;
		}
		else if ("cpq".equals(reader.getName()))
		{
			try
			{
				// Errors are printed and swallowed, and readEntry still returns true.
				sendRecordList(reader);
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Assumes that current token is cpq
	 * @param reader
	 * @throws IOException
	 * @throws ProtocolException
	 */
	private static void sendRecordList(TagReader reader) throws IOException,
			ProtocolException
	{
		String id = reader.readAttrOr("id", "");
		String syncid = reader.readAttrOr("syncid", "");
		int type = reader.readIntAttr("type", 0);
		reader.readIntAttr("ct", 0);

		// Looked up with get, so the request stays in the table.
		PendingRequest request = (PendingRequest) PendingRequest.pending.get(id);
		CsmsClient store =
				(CsmsClient) Resources2.getObject("locator.csms");
		store.requestLoad(type);

		// Moves from the 'cpq' header to the first entry.
		reader.next();

		Vector items = new ListStore();
		boolean empty = true;
		// Runs until the reader reaches no tag or another 'cpq' tag, which ends the entries.
		while (empty)
		{
			try
			{
				if (null == reader.getName() ||
						"cpq".equals(reader.getName()))
				{
					empty = false;
					continue;
				}

				// Entries carry their id as 'aid' rather than 'id'.
				String id_ = reader.readAttrOr("aid", "");
				Uuid key = Uuid.fromString(id_);

				CallRecord rec = new CallRecord();
				rec.putInt(206, type);
				rec.putString(104, id_);
				rec.callId = key;
				rec.putString(201, reader.readAttrOr("pa", ""));
				String from = reader.readAttrOr("a", "");
				if (!from.startsWith("+"))
				{
					from = "+" + from;
				}
				rec.putString(105, from);
				rec.putString(109, reader.readAttrOr("ac", ""));
				rec.putString(108, reader.readEncodedAttr("an"));
				String to = reader.readAttrOr("b", "");
				if (!to.startsWith("+"))
				{
					to = "+" + to;
				}
				String pureTo = to;
				rec.putString(106, to);
				rec.putString(110, reader.readAttrOr("bc", ""));
				String toName = reader.readEncodedAttr("bn");
				rec.putString(107, toName);
				rec.putString(111, reader.readAttrOr("c", ""));
				Calendar cal = AppUtils2.getLocalCalendar();
				synchronized (cal)
				{
					long t;
					String tt;
					// A missing attribute reads as empty; only NumberFormatException falls back to
					// now, while any other throwable reaches the outer catch and that entry is
					// left out.
					tt = reader.readAttrOr("it", "");
					try
					{
						cal.set(Calendar.YEAR, Integer.parseInt(tt.substring(0, 4)));
						cal.set(Calendar.MONTH, Integer.parseInt(tt.substring(5, 7)) - 1);
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tt.substring(8, 10)));
						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tt.substring(11, 13)));
						cal.set(Calendar.MINUTE, Integer.parseInt(tt.substring(14, 16)));
						cal.set(Calendar.SECOND, Integer.parseInt(tt.substring(17, 19)));
						cal.set(Calendar.MILLISECOND, 0);
					}
					catch (NumberFormatException e)
					{
						cal.setTime(new Date());
					}
					t = cal.getTime().getTime();

					rec.putLong(100, t);

					tt = reader.readAttrOr("sdt", "");
					try
					{
						cal.set(Calendar.YEAR, Integer.parseInt(tt.substring(0, 4)));
						cal.set(Calendar.MONTH, Integer.parseInt(tt.substring(5, 7)) - 1);
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tt.substring(8, 10)));
						cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tt.substring(11, 13)));
						cal.set(Calendar.MINUTE, Integer.parseInt(tt.substring(14, 16)));
						cal.set(Calendar.SECOND, Integer.parseInt(tt.substring(17, 19)));
						cal.set(Calendar.MILLISECOND, 0);
					}
					catch (NumberFormatException e)
					{
						cal.setTime(new Date());
					}
					t = cal.getTime().getTime();

					rec.putLong(202, t);
				}

				rec.putString(203, reader.readAttrOr("dur", ""));
				rec.putString(204, reader.readAttrOr("tc", ""));
				rec.putString(205, reader.readAttrOr("rt", ""));
				rec.putString(102, reader.readAttrOr("stat", ""));
				rec.putString(207, reader.readAttrOr("p", ""));
				rec.putString(103, reader.readEncodedAttr("rm"));

				String short_to = pureTo;
				if (pureTo.startsWith("+"))
				{
					short_to = short_to.substring(1);
				}
				String callee = short_to;
				if (AppUtils2.isNotEmpty(toName))
				{
					callee = toName + " (" + short_to + ")";
				}
				rec.putString(101, callee);

				items.addElement(rec);

			} catch (Throwable e)
			{
				e.printStackTrace();
				// A failed entry is logged, a message is stored under 100, and the loop goes on to
				// the next entry.
				AppUtils2.storeString(100,
						"Database has problem");
			}

			// Two steps per entry move the reader to the next entry's tag.
			reader.next();
			reader.next();
		}

		// Order: the list goes to the store with code 2, the slot is refreshed, the sync id is
		// queued with code 3, and only then is the requester told with its first code.
		AppMidlet2.getInstance().handle(new Message3(store,
				1093638, 2, type, 0, items,
				null, null));

		store.refreshSlot(type);
		AppMidlet2.getInstance().enqueueSync(new Message3(store,
				1093638, 3, type, 0, syncid,
				null, null));

		AppMidlet2.getInstance().handle(new Message3(request.sink,
				1093638, request.params[0], 0, 0, null, null, null));
	}

	public final void handleStatus(int status)
	{
	}

	public final void makeSync(Navigator handler, int what, String syncId,
			int type)
	{

		System.out.println("CSMSHandler.make_sync");

		Resources2.getProperty("session.pa");

		// The sink gets code 1000932 when sendRecordList finishes the list for this request.
		PendingRequest req = new PendingRequest(handler, null,
				1000932, 0, 0);
		PendingRequest.pending.put(req.key, req);

		GrowableOutputStream payload =
				XmlRequests.buildCpqRequest(dispatcher.session.sid, req.key,
						syncId, type);
		ConnectionManager state = dispatcher.state;

		state.queuePacket(payload);
	}

	/**
	 * Sends a "cpr" of kind 2 and registers the request under the returned id before sending; the
	 * id is used as both request and payload key.
	 */
	public final Uuid startCall(Navigator handler, int ani, int callType,
			String message, String callTime, String durationAllowed,
			CallParty caller, CallParty callee, String callerAccountCode)
	{
		String from = Resources2.getProperty("session.pa");
		Uuid id = Uuid.randomUUID();

		PendingRequest req_ = new PendingRequest(handler, null,
				1032, 1033, 0);
		req_.payload = id;
		req_.extras = new Object[]{caller, callee};

		String key = id.toString();

		GrowableOutputStream payload =
				XmlRequests.buildCprRequest(dispatcher.session.sid, key, key, from,
						2, message, callTime, durationAllowed, "",
						"", callerAccountCode);
		ConnectionManager state = dispatcher.state;

		PendingRequest.pending.put(key, req_);
		state.queuePacket(payload);
		return id;
	}

	public final Uuid startSms(Navigator handler, int ani, int callType,
			String message, String callTime, String durationAllowed,
			CallParty caller, CallParty callee, String callerAccountCode)
	{
		String from = Resources2.getProperty("session.pa");
		// 'session.da' is split at most once on a comma; only the first part is sent.
		String[] ia = Resources2.split(Resources2.getPropertyOr("session.da", ""),
				",", 2);
		Uuid id = Uuid.randomUUID();

		PendingRequest req_ = new PendingRequest(handler, null,
				101, 102, 0);
		req_.payload = id;
		req_.extras = new Object[]{caller, callee};

		String key = id.toString();

		// Kind 3 marks this as an SMS request, where startCall sends kind 2.
		GrowableOutputStream payload =
				XmlRequests.buildCprRequest(dispatcher.session.sid, key, key, from,
						3, ia[0], message, callTime, "", durationAllowed, callerAccountCode);
		ConnectionManager state = dispatcher.state;

		PendingRequest.pending.put(key, req_);
		state.queuePacket(payload);
		return id;
	}
}
