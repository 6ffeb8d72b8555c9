/*
 * Screen for composing an SMS sent through the csms handler, with destination and message fields
 * and an options menu. Typed or picked numbers are normalised by findNumber against a default
 * country code from the session.da property, and key 101 of fields holds the number that Send
 * uses. Sending shows a wait dialog whose id is kept in pendingMessageId. The handler's replies
 * 101 and 102 follow that dialog with a result, and results other than 20 are stored in CsmsClient
 * history slot 3. Other menu entries swap the background for a contact picker or history screen,
 * and messages 2, 3 and 10005005 restore the form.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class SmartSmsForm extends LayeredScreen {

	/**
	 * Form holding the input items; the usual background of this screen.
	 */
	private FormCanvas form;
	private AppMidlet parent;
	/**
	 * Form values: 101 destination number, 102 message text, 103 matched contact name.
	 */
	private Preferences fields;
	/**
	 * Country code applied to numbers without a '+' prefix.
	 */
	private int defaultCountryCode;
	/**
	 * session.da split at commas: [0] is the sender number, [1] the default country code.
	 */
	private String[] sessionParts;
	/**
	 * Id returned by pushOverlay for the current wait or status dialog; later sent with group 8193
	 * to the base screen.
	 */
	private int pendingMessageId;

	public SmartSmsForm(MainCanvas appCtx, AppMidlet parent) {
		this(appCtx, parent, "", null);
	}

	public SmartSmsForm(MainCanvas context, AppMidlet parent, String to,
			String message) {
		super(context);
		// to is reduced to '+' and digits, so it must not be null; the short constructor passes
		// "".
		to = digitsOnly(to);
		this.parent = parent;
		PimLocator store;
		(store = PimLocator.getInstance())
				.getRecords(1, 0, 8);
		TextItem[] fields;
		(fields = (new TextItem[] {
				new TextItem("Send To", 101, 0, 3, 50),
				new TextItem("Message", 102, 0, 999),
				new TextItem("Use '+' to override country code", 13),
				new TextItem("Send", 12, 6) }))[1].maxWidth = 100;
		this.sessionParts = Resources2.split(Resources2.getPropertyOr(
				"session.da", ""), ",", 2);
		// If the second part of session.da does not parse, 65 is used.
		this.defaultCountryCode = AppUtils2.parseInt(
				this.sessionParts[1], 65);
		// The hint names the default country, so users know when a '+' prefix is needed.
		fields[2].label = Resources2.format(
				"Use '+' for non {0} no.", CountryCodes
						.getCountryName(this.defaultCountryCode));
		// The initial destination is normalised: "0123" with code 65 becomes "+65123".
		PhoneNumberInfo info;
		String destNumber = (info = this.findNumber(to,
				this.defaultCountryCode)).fullNumber;
		this.fields = new Preferences();
		this.fields.putString(101, destNumber);
		this.form = new FormCanvas(context, this, this.fields, fields);
		((Screen) this.form).bounds.y = 20 + Fonts.fontHeight
				+ 8;
		this.background = this.form;
		// Menu ids 13, 16, 14, 12 and 15 and soft keys 10 and 11 come back as group 1093635
		// commands in handleEvent.
		this.data = MenuState
				.create(this, 7, "Options", -1, "Edit", 10, "Back",
						11, new MenuItem("Options",
								new MenuItem[] {
										new MenuItem(
												"Add from Organizer", 13),
										new MenuItem(
												"SMS History", 16),
										new MenuItem(
												"Check Rate", 14),
										new MenuItem(
												"Smart SMS", 12),
										new MenuItem("Direct SMS", 15) },
								(byte) 0), 1);
		this.data.commandMode = 3;
		((Screen) this.form).bounds.y = 20 + Fonts.fontHeight
				+ 8;
	}

	@Override
	public final int handleEvent(int msgGroupId, int msgId, int intParam1,
			int intParam2, Object param1, Object param2, Object param3) {
		switch (msgGroupId) {
		case 1093638:
			switch (msgId) {
			// param1 is the picked number and param2 its contact. A recognised country stores the
			// contact name in 103 and the normalised number in 101. Otherwise the raw number is
			// kept and 103 is removed, so Send passes no stale name.
			case 2: { // contact selected
				String to = (String) param1;
				PhoneNumberInfo info;
				if ((info = this.findNumber(to,
						this.defaultCountryCode)).countryName != null) {
					Contact3 contact = (Contact3) param2;
					// fontName of the first item holds the contact label that Send later uses as
					// the receiver's display name.
					this.form.items[0].text = ("Send To ("
							+ info.countryName + ")");
					(this.form.items[0]).fontName = (contact.text
							+ " (" + info.fullNumber + ")");
					Preferences settings = this.fields;
					
					settings.putString(103, contact.text);
					this.fields.putString(101, info.fullNumber);
				} else {
					this.form.items[0].text = ("Send To");
					(this.form.items[0]).fontName = null;
					this.fields.deleteKey(103);

					this.fields.putString(101, to);
				}
				this.background = this.form;
				return 0;
			}
			case 3:
				this.background = this.form;
				return 0;
			case 10005005:
				this.background = this.form;
				return 0;
			// Result of startSms. Code 20 only opens a dialog with param2 and records nothing. Any
			// other code is saved to history slot 3, stamped with the current time under key 100,
			// the key the history comparators sort on.
			case 101: { // send result
				CsmsClient locator = (CsmsClient) Resources2
						.getObject("locator.csms");
				PendingRequest resp = (PendingRequest) param1;
				if (intParam1 == 20) {
					this.pendingMessageId = pushOverlay(DialogFactory
							.createDialog(this.owner, 2,
									1, 0, 0, this,
									(String) param2));
					return 0;
				} else {
					CallRecord record = new CallRecord();
					record.callId = (Uuid) resp.payload;
					CallParty caller = (CallParty) resp.extras[0];
					CallParty receiver = (CallParty) resp.extras[1];
					// The label drops a leading '+': receiver "+65123" with no name gives "65123",
					// and with a name gives "name (65123)".
					String number = receiver.number;
					if (number.startsWith("+")) {
						number = number.substring(1);
					}
					String label;
					if (receiver.displayName != null) {
						label = receiver.displayName + " (" + number
								+ ")";
					} else {
						label = number;
					}
					record.putString(101, label);
					record.putInt(102, intParam1);
					record.putInt(206, 3);
					record.putLong(100, System
							.currentTimeMillis());
					record.putString(104, record.callId
							.toString());
					record.putString(105, caller.number);
					record.putString(106, receiver.number);
					record.putString(107, receiver.displayName);
					record.putString(103, (String) param3);
					locator.addItem(3, record);
					// Code 0 forwards group 8193 with the wait dialog's id to the base screen and
					// shows nothing more; other codes add a dialog with param2.
					if (intParam1 == 0) {
						this.handleEvent(8193,
								this.pendingMessageId, 0, 0, null,
								null, null);
						return 0;
					}
					this.pushOverlay(DialogFactory.createDialog(this.owner, 2,
							1, 0, 0, this, (String) param2));
				}
				break;
			}
			case 102: { // sms status
				String status;
				// Maps the status code to text; codes not listed fall to "Other error".
				switch (intParam1) {
				case -1:
					status = "Service unavailable";
					break;
				case 0:
					status = "Delivered";
					break;
				case 1:
					status = "SMS Sent";
					break;
				case 2:
					status = "Invalid Caller number";
					break;
				case 3:
					status = "Invalid Destination number";
					break;
				case 4:
					status = "Insufficient balance";
					break;
				case 5:
					status = "Invalid Account";
					break;
				case 12:
					status = "Account is not active";
					break;
				default:
					status = "Other error";
				}
				// The previous dialog's id goes to the base screen first, then the new status
				// dialog's id is kept for the next reply.
				this.handleEvent(8193, this.pendingMessageId, 0, 0,
						null, null, null);
				this.pendingMessageId = (this.pushOverlay(DialogFactory
						.createDialog(this.owner, 2, 1,
								0, 0, this, status)));
				break;
			}
			case 9991:
				// Runs when item 101 reports; the typed number is rewritten in normalised form.
				if (intParam2 == 101) {
					String to = this.fields.getStringOr(101, "");
					PhoneNumberInfo info = this.findNumber(to,
							this.defaultCountryCode);
					if (info.countryName != null) {
						this.form.items[0].text = ("Send To ("
								+ info.countryName + ")");
						this.fields.putString(101,
								info.fullNumber);
					} else {
						this.form.items[0].text = ("Send To");
						this.fields.putString(101,
								info.fullNumber);
					}
					to = this.fields.getString(101);
					// Contacts are matched on the number without its '+'.
					if (to.startsWith("+")) {
						to = to.substring(1);
					}
					Vector v;
					PimLocator store;
					v = (store = PimLocator
							.getInstance()).getRecords(
							1, 0, 8);
					// The shown name is cleared first, so it stays empty when no contact matches.
					this.form.items[0].fontName = null;
					for (int i = 0; i < v
							.size(); i++) {
						Contact3 contact = (Contact3) v
								.elementAt(i);
						// The first contact with a phone whose fields contain the number wins; its
						// name goes to key 103 and into the label.
						if (contact.hasPhone
								&& contact.fields.indexOf(to) != -1) {
							this.fields.putString(
									103,
									contact.text);
							(this.form.items[0]).fontName = (contact.text
									+ " (" + this.fields.getString(101) + ")");
							break;
						}
					}
				}
				return 0;
			}
			return 0;
		case 1093635:
			switch (msgId) {
			case 10: // edit
				// Edit passes the form message 1049861.
				this.form.handleEvent(1049861, 0, 0, 0, null, null, null);
				break;
			case 11: { // back
				// Back reloads contact records, then sends message 2 to the parent.
				PimLocator store;
				(store = PimLocator.getInstance())
						.loadRecords(1, 0, 8);
				this.parent.handleEvent(1093638, 2, 1, 16,
						null, null, null);
				break;
			}
			case 12: { // send SMS
				String to = this.fields.getString(101);
				String message = this.fields.getString(102);
				// Both fields must be non-empty. The sender number comes from session.da, and the
				// receiver carries the label shown for the contact.
				if (AppUtils2.isNotEmpty(to) && AppUtils2.isNotEmpty(message)) {
					CallParty sender = new CallParty();
					sender.number = String
							.valueOf(this.sessionParts[0]);
					CallParty receiver = new CallParty();
					receiver.displayName = this.form.items[0].fontName;
					receiver.number = to;
					String extParam = this.fields
							.getString(103);
					CsmsHandler stackHandler;
					(stackHandler = (CsmsHandler) Resources2
							.getObject("handler.csms"))
							.startSms(this, 101,
									102, to, extParam,
									message, sender,
									receiver, null);
					// The wait dialog's id is kept so the result handlers can pass it on.
					this.pendingMessageId = pushOverlay(DialogFactory
							.createDialog(this.owner, 2, 1, 0,
									0, this,
									"Sending Smart SMS, please wait"));
					return 0;
				}
				this.pushOverlay(DialogFactory.createDialog(this.owner, 2,
						1, 0, 0, this,
						"Destination or message is empty"));
				return 0;
			}
			case 13: { // showcontacts
				// The picker sits below the header and gets the width and the height left under it
				// through message 301.
				ContactListScreen contacts = new ContactListScreen(
						this.owner, this);
				((Screen) contacts).bounds.y = 20 + Fonts.fontHeight
						+ 8;
				contacts.handleEvent(301, this.bounds.width,
						this.owner.contentSize.height
								- (contacts).bounds.y, 0, null,
						null, null);
				contacts.handleEvent(1093638, 1, 0, 0, null,
						null, null);
				this.background = contacts;
				break;
			}
			case 14: { // check rate
				String to = this.fields.getString(101);
				this.fields.getString(102);
				// check rate with empty message
				if (AppUtils2.isNotEmpty(to)) {
					CallParty sender = new CallParty();
					sender.number = String
							.valueOf(this.sessionParts[0]);
					CallParty receiver = new CallParty();
					receiver.displayName = this.form.items[0].fontName;
					receiver.number = to;
					String extParam = this.fields
							.getString(103);
					CsmsHandler stackHandler;
					(stackHandler = (CsmsHandler) Resources2
							.getObject("handler.csms"))
							.startSms(this, 101, 102, to,
									extParam, "", sender, receiver, "C");
					this.pendingMessageId = pushOverlay(DialogFactory
							.createDialog(this.owner, 2, 1, 0, 0, this,
									"Initiating check rate, please wait"));
					return 0;
				} else {
					this.pushOverlay(DialogFactory
							.createDialog(this.owner, 2, 1, 0, 0, this,
									"Destination or message is empty"));
				}
				return 0;
			}
			case 15: // direct SMS
				try {
					// Direct SMS bypasses the csms handler and sends through SmsSender; an I/O
					// failure is printed and shown in an alert.
					String to = this.fields.getStringOr(101, "");
					String message = this.fields.getStringOr(102, "");
					if (AppUtils2.isNotEmpty(to) && AppUtils2.isNotEmpty(message)) {
						SmsSender.sendSms(to, message);
						break;
					}
					this.pushOverlay(DialogFactory.createDialog(this.owner, 2,
							1, 0, 0, this,
							"Destination or message is empty"));
					break;
				} catch (IOException e) {
					e.printStackTrace();
					this.pushOverlay(DialogFactory.createDialog(this.owner, 2,
							1, 0, 0, this,
							"Failed to send SMS."));
					break;
				}
			case 16: { // SMS history
				// The history screen is bound to slot 3, where send results are stored.
				CallDetailScreen history = new CallDetailScreen(
						this.owner, this, this.parent, 3);
				history.handleEvent(301, this.bounds.width,
						this.bounds.height, 0, null, null, null);
				this.background = history;
				break;
			}
			}
			break;
		case 108: {
			// Paints the tray, then a titled box from the header bottom (20 + font height + 8) to
			// the content bottom, then lets the base class paint.
			Painter g;
			ThemeImages.drawTray((g = (Painter) param1),
					this.bounds.width);
			g.drawTitledBox("Smart SMS", new ClipRect(
					0, 20 + Fonts.fontHeight + 8,
					this.bounds.width,
					(this.owner).contentSize.height
							- (20 + Fonts.fontHeight + 8)),
					true);
			super.handleEvent(msgGroupId, msgId, intParam1,
					intParam2, param1, param2, param3);
			break;
		}
		default:
			return super.handleEvent(msgGroupId, msgId, intParam1,
					intParam2, param1, param2, param3);
		}
		return 0;
	}

	/**
	 * countryName stays null when the number is empty or when a '+' number matches no code. A '+'
	 * number keeps fullNumber as given. Without '+', leading zeros are dropped and countryCode is
	 * prefixed: "0071" with 65 gives "+6571".
	 */
	private PhoneNumberInfo findNumber(String number, int countryCode) {
		number = digitsOnly(number);
		CountryCodes.getCountryName(countryCode);
		PhoneNumberInfo info;
		(info = new PhoneNumberInfo()).fullNumber = number;
		if (AppUtils2.isNotEmpty(number)) {
			int len;
			if (number.startsWith("+")) {
				// try country codes of one to three digits
				for (int i = 1; i < 4 && i < number.length(); i++) {
					String code = number.substring(1, 1 + i);
					int parseInt = AppUtils2.parseInt(code,
							this.defaultCountryCode);
					String country;
					if ((country = CountryCodes
							.getCountryName(parseInt)) != null) {
						(info).localNumber = number
								.substring(1 + i);
						info.countryName = country;
						break;
					}
				}
			} else {
				int i = 0;
				len = number.length();
				while (i < len && number.charAt(i) == '0') {
					i++;
				}
				(info).localNumber = number.substring(i);
				info.fullNumber = "+" + countryCode + (info).localNumber;
				info.countryName = CountryCodes
						.getCountryName(countryCode);
			}
		}
		return info;
	}

	/**
	 * Keeps '+' and digits wherever they appear and drops everything else: "+65 (12) 3-4" becomes
	 * "+651234".
	 */
	private static String digitsOnly(String number) {
		StringBuffer buffer = new StringBuffer();
		char[] c = number.toCharArray();
		for (int i = 0; i < c.length; i++) {
			char c1;
			switch (c1 = c[i]) {
			case '+':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				buffer.append(c1);
			default:
				break;
			}
		}
		return buffer.toString();
	}
}
