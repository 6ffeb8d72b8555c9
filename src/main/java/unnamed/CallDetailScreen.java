/*
 * Shows one call or SMS history list, two text lines per row, and turns menu choices into events
 * for the app. The constructor asks the shared CsmsClient to load the list of the given type and
 * asks CsmsHandler to sync that list with the server. The loaded list comes back through
 * handleEvent as event 1093638 with code 101. Code 1000932 there triggers a reload. handleEvent
 * also paints each row from the CallRecord at that index and routes commands 101 to 106 to the
 * listener, the navigator or a detail dialog. records is replaced whole on each load, and
 * list.model.count has to follow its size.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CallDetailScreen extends LayeredScreen
{

	private MailListCanvas list;

	/**
	 * Replaced, not edited, each time the store answers; row indexes from list.model index
	 * straight into it.
	 */
	private ListStore records;
	private Navigator midlet;
	private AppMidlet listener;
	/**
	 * Index of the history list shown; it also picks the store part sent as sync id and, when 3,
	 * the SMS centre command.
	 */
	private int type;

	public CallDetailScreen(MainCanvas owner, Navigator midlet,
			AppMidlet listener, int type)
	{
		super(owner);

		this.midlet = midlet;
		this.listener = listener;

		SkinImages.loadImages();
		// Starts empty, so painting and commands see zero rows until the store calls back with
		// code 101.
		records = new ListStore();
		CsmsClient store =
				(CsmsClient) Resources2.getObject("locator.csms");
		store.loadWithCallback(this, 101, type);
		this.type = type;

		list = new MailListCanvas(owner);
		list.eventSink = this;
		list.model.count = records.size();
		// Each row holds two text lines plus 6 pixels of padding; with a 14-pixel font a row is 34
		// pixels tall.
		list.itemMetrics.unitSize = 2 * Fonts.fontHeight + 6;
		list.itemMetrics.lastUnitSize = list.itemMetrics.unitSize;
		list.bounds.y = 20 + Fonts.fontHeight + 8;

		data = MenuState.create(this, 
				7,
				"Options", -1, "Call Me", 101, "Back", 102, new MenuItem("Options", new MenuItem[]
				{
					new MenuItem("View Detail", 103),
					new MenuItem("Smart Call", 101),
					new MenuItem("Direct call", 104),
					new MenuItem("Smart SMS", 105),
					new MenuItem("Direct SMS", 106),
				}, (byte) 0), 1);
		data.commandMode = 3;
		// Records of type 3 get SMS wording in the painter below, so that list's centre key sends
		// Smart SMS; every other type gets Smart Call.
		if (type == 3)
		{
			data.centerCommand = 105;
			data.centerLabel = "Smart SMS";
		} else
		{
			data.centerCommand = 101;
			data.centerLabel = "Smart Call";
		}

		// ask the server to synchronize this history list
		final CsmsHandler hhandler =
				(CsmsHandler) Resources2.getObject("handler.csms");

		int refType = 1000932;
		// makeSync registers its pending request with code 1000932, which case 1000932 below
		// answers by reloading the list.
		hhandler.makeSync(this, refType, store.store.parts[type], type);

		background = list;
	}

	public final int handleEvent(int events, int resultCode,
			int param2, int param3, Object param4, Object param5,
			Object param6)
	{
		switch (events)
		{
			case 108:
				// Sets black, small-font drawing state before the base class paints, so its text
				// uses these settings.
				Painter g = (Painter) param4;
				g.setColor(0);
				g.setFont(Fonts.smallFont);
				super.handleEvent(events, resultCode, param2, param3, param4, param5, param6);

				break;

			case 1049606:
				g = (Painter) param4;
				ClipRect clip = (ClipRect) param5;
				// resultCode is the row index; the row equal to param2 gets the framed highlight,
				// and every other row is cleared to white.
				if (resultCode != param2)
				{
					g.setColor(0xffffff);
					g.fillRect(clip.x, clip.y, clip.width, clip.height);
				}
				else
				{
					DialogFactory.paintItemFrame(param4, param5, 0xcceeff);
				}
				g.setColor(0xdddddd);
				g.drawRect(clip.x, clip.y, clip.width, clip.height);
				g.setColor(0);
				CallRecord rec = (CallRecord) records.elementAt(resultCode);
				// init fills callId and type from stored keys; type picks SMS or call wording
				// below.
				rec.init();
				long t = rec.getLong(100, 0);
				String dt = AppUtils2.formatDateMillis(t);
				String tm = AppUtils2.formatTime24(t);

				g.drawString(dt, clip.x + clip.width - 2, clip.y + 4,
						24);
				g.drawString(tm, clip.x + clip.width - 2, clip.y + 6 + Fonts.fontHeight,
						24);

				g.setColor(0x888888);
				String s;
				// Prefers the label stored under 101 and falls back to the destination number
				// under 106 when it is empty.
				String topLabel = AppUtils2.isNotEmpty(s =
						rec.getStringOr(101, "")) ?
					s : rec.getStringOr(106, "");
				// Drawn in grey one pixel to the right, then in black, giving a shadowed label;
				// the width leaves 20 pixels on the left and 5 before the right-aligned date, so
				// the two do not overlap.
				g.drawFittedText(topLabel, clip.x + 18, clip.y + 4,
						clip.width - 20 - Fonts.smallFont.stringWidth(dt) - 5);
				g.setColor(0);
				g.drawFittedText(topLabel, clip.x + 17, clip.y + 4,
						clip.width - 20 - Fonts.smallFont.stringWidth(dt) - 5);

				g.setColor(0);
				String statusString;
				int statusImage;
				// Maps the status code to row text and an icon cell; -10 is the CallRecord
				// constructor's default and shows no text.
				switch (rec.getInt(102, 0))
				{
					case -10:
						statusString = "";
						statusImage = 0;
						break;
					case -1:
						statusString = "Service unavailable";
						statusImage = 2;
						break;
					case 0:
						statusString =
								(rec.type == 3) ? "Delivered" : "Success";
						statusImage = 3;
						break;
					case 1:
						statusString =
								(rec.type == 3) ? "SMS Sent" : "Call initiated";
						statusImage = 1;
						break;
					case 2:
						statusString =
								(rec.type == 3) ? "Invalid Sender #" : "Invalid Caller number";
						statusImage = 2;
						break;
					case 3:
						statusString = "Invalid Destination #";
						statusImage = 2;
						break;
					case 4:
						statusString = "Insufficient balance";
						statusImage = 2;
						break;
					case 5:
						statusString = "Invalid Account";
						statusImage = 2;
						break;
					case 6:
						statusString = "Destination # is busy";
						statusImage = 1;
						break;
					case 7:
						statusString = "Destination # no answer";
						statusImage = 1;
						break;
					case 8:
						statusString = "Account in use";
						statusImage = 2;
						break;
					case 9:
						statusString = "Caller hangup";
						statusImage = 1;
						break;
					case 10:
						statusString = "Unable to reach Caller #";
						statusImage = 2;
						break;
					case 11:
						statusString = "Destination # did not answer";
						statusImage = 2;
						break;
					case 12:
						statusString = "Account is not active";
						statusImage = 2;
						break;
					default:
						statusString = "Other error";
						statusImage = 2;
						break;
				}
				String s1;
				// A non-empty remark under key 103 replaces the mapped status text.
				if (!"".equals(s1 = rec.getStringOr(103, "")))
				{
					statusString = s1;
				}
				g.drawFittedText(statusString, clip.x + 17, clip.y + 6 + Fonts.fontHeight,
						clip.width - 20 - Fonts.smallFont.stringWidth(tm) - 5);
				// Icons are 10-pixel cells side by side, so statusImage 2 reads the strip from x =
				// 20.
				g.drawRegion(SkinImages.status2Image, statusImage * 10, 0,
						10, 10, 0, clip.x + 4, clip.y + 6, 20);

				break;
			case 1049607:

				break;

			case 1093635:
				// Every command except Back reads the selected record, so with no rows they are
				// ignored instead of indexing an empty store.
				if (records.size() == 0 && resultCode != 102)
				{
					return 0;
				}
				String fromAni, toAni, toName;
				switch (resultCode)
				{

					// Direct call hands over only the destination number from key 106.
					case 104:
						rec = (CallRecord) records.elementAt(list.model.selected);
						String to = rec.getString(106);
						listener.handleEvent(1093638, 67, 0, 0, to, null, null);
						break;

					// Smart call hands over destination (106), origin (105) and destination name
					// (107).
					case 101:
						rec = (CallRecord) records.elementAt(list.model.selected);
						fromAni = rec.getString(105);
						toAni = rec.getString(106);
						toName = rec.getString(107);
						listener.handleEvent(1093638, 991, 0, 0, toAni,
								fromAni, toName);
						break;

					case 102:
						this.midlet.handleEvent(1093638, 10005005, 0, 0, null, null, null);

						break;

					case 103:
						CallRecord rec_ = (CallRecord) records.elementAt(list.model.selected);
						int stat = rec_.getInt(102, 0);
						String statm;
						// Same mapping as the row painter, except that -1 and non-SMS 1 read
						// differently and -10 has no case, so it shows Other error.
						switch (stat)
						{
							case -1:
								statm = "Service is not available";
								break;

							case 0:
								if (rec_.type == 3)
								{
									statm = "Delivered";
								}
								else
								{
									statm = "Success";
								}
								break;

							case 1:
								if (rec_.type == 3)
								{
									statm = "SMS Sent";
								}
								else
								{
									statm = "Success (Caller Only)";
								}
								break;

							case 2:
								statm =
										(rec_.type == 3) ? "Invalid Sender #" : "Invalid Caller #";
								break;

							case 3:
								statm = "Invalid Destination #";
								break;

							case 4:
								statm = "Insufficient balance";
								break;

							case 5:
								statm = "Invalid Account";
								break;

							case 6:
								statm = "Destination # is busy";
								break;

							case 7:
								statm = "Destination # no answer";
								break;

							case 8:
								statm = "Account in use";
								break;

							case 9:
								statm = "Caller hangup";
								break;

							case 10:
								statm = "Unable to reach Caller #";
								break;

							case 11:
								statm = "Destination # did not answer";
								break;

							case 12:
								statm = "Account is not active";
								break;

							default:
								statm = "Other error";
						}
						String n, t_ = AppUtils2.isNotEmpty(n =
										rec_.getStringOr(101, "")) ?
							n : rec_.getStringOr(106, "");
						String popupText = "From: " +
								rec_.getStringOr(105, "") + "\n" +
								"To: " + t_ + "\n" +
								"Time: " +
								AppUtils2.formatDateTimeWithMillis(rec_.getLong(100,
								0)) + "\n" +
								"Status: " + statm + "\n";
						String remark;

						// The remark line is added only when key 103 holds text.
						if (AppUtils2.isNotEmpty(remark = rec_.getStringOr(103, "")))
						{
							popupText += "Remark: " + remark + "\n";
						}
						pushOverlay(DialogFactory.
								createDialog(owner, 2, 1, 0, 0,
								this, "Info", popupText));
						break;

					// Smart SMS hands over the destination number and name, without the origin.
					case 105:
						rec = (CallRecord) records.elementAt(list.model.selected);
						toAni = rec.getString(106);
						toName = rec.getString(107);
						listener.handleEvent(1093638, 964, 0,
								0, toAni,
								toName, null);

						break;
					case 106:
						rec = (CallRecord) records.elementAt(list.model.selected);
						to = rec.getString(106);
						listener.handleEvent(1093638, 64, 0, 0, to, null, null);
						break;
				}

				break;

			case 1093638:
				switch (resultCode)
				{
					case 101:
						// The store's answer replaces the list; count must be updated before the
						// repaint, or the list draws the old number of rows.
						records = (ListStore) param4;
						list.model.count = records.size();

						((Canvas) owner).repaint();

						break;
					case 1000932:
						CsmsClient store =
								(CsmsClient) Resources2.getObject("locator.csms");
						// Reloads after the sync; the fresh list arrives through code 101 above.
						store.loadWithCallback(this, 101, type);

						((Canvas) owner).repaint();

						break;

				}
				break;

			default:
				return super.handleEvent(events, resultCode, param2, param3, param4, param5, param6);

		}
		return 0;
	}
}
