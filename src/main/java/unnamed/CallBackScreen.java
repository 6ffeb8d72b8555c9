/*
 * Drives a callback-call screen: a form holds a caller number and a destination number, and menu
 * commands start a callback, check a rate, dial directly, or pick numbers from contacts, call
 * history or a server list of recent caller numbers. Both numbers live in one Preferences object
 * under these keys: 100 for the caller, 101 for the destination, 103 for the contact name and 105
 * for the caller country code. The form edits these values and handleEvent reads them. Numbers
 * that arrive through the form, the contact list or the recent list are normalized by findContact,
 * which also puts the detected country in the field titles. Call requests go to the CSMS handler,
 * and its replies come back as results 1032 and 1033, which log the call and show a dialog.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class CallBackScreen extends LayeredScreen {
	/**
	 * Country code used for numbers without '+'. It is parsed from the session default, with 65
	 * passed as the fallback to parseInt, and it is not reassigned after construction.
	 */
	private int callerCountryCode;
	private FormCanvas form;
	private AppMidlet listener;
	private Preferences settings;
	/**
	 * Overlay id of the latest dialog pushed for a call request. A later reply hands it to command
	 * 8193 before the next dialog takes its place.
	 */
	private int pendingAlertId;

	/**
	 * Opens with an empty destination and no contact name, so the caller number falls back to the
	 * session or history value.
	 */
	public CallBackScreen(MainCanvas me, AppMidlet owner) {
		this(me, owner, "", null, null);
	}

	public CallBackScreen(MainCanvas me, AppMidlet mine, String callTo,
			String callFrom, String destName) {
		super(me);
		this.listener = mine;
		PimLocator i = PimLocator.getInstance();
		i.getRecords(1, 0, 8);

		TextItem[] items = new TextItem[] {
				new TextItem("Call Me", 100, 0, 3, 50),
				new TextItem("Call To", 101, 0, 3, 50),
				new TextItem("Use '+' to override country code", 13),
				new TextItem("Call", 12, 6), };

		// session.da is split into at most two parts: n[0] is the caller number and n[1] its
		// country code.
		String defaultCallFrom = Resources2.getPropertyOr("session.da", "");
		String n[] = Resources2.split(defaultCallFrom, ",", 2);
		this.callerCountryCode = AppUtils2.parseInt(n[1], 65);
		// override session data with the last used caller number
		CsmsClient history = (CsmsClient) Resources2
				.getObject("locator.csms");
		// The caller number saved after an earlier call (see result 1032) replaces the session
		// number. callerCountryCode was already parsed from the session value above, so the
		// history code does not change it.
		if (AppUtils2.isNotEmpty(history.store.accountName)) {
			n[0] = history.store.accountName;
			n[1] = history.store.accountCode;
		}
		if (callFrom == null)
			callFrom = n[0];
		this.settings = new Preferences();
		this.settings.putString(100, callFrom);
		this.settings.putInt(105, callerCountryCode);
		this.settings.putString(101, callTo);

		// The form edits the same Preferences object; items 0 and 1 are built with ids 100 and
		// 101, the keys read here.
		this.form = new FormCanvas(me, this, settings, items);
		((Screen) this.form).bounds.y = 20;
		this.background = this.form;
		// The hint names the home country, so the user can tell when a '+' prefix is needed.
		this.form.items[2].label = Resources2.format(
				"Use '+' for non {0} no.",
				CountryCodes.getCountryName(callerCountryCode));
		PhoneNumber np;
		// On a country match, the field title shows the country, and keys 100 and 105 take the
		// full number and its code. For example, "81234" with code 65 becomes "+6581234".
		if ((np = findContact(this.settings.getString(100),
				this.callerCountryCode)).countryName != null) {
			this.form.items[0].text = ("Call Me (" + np.countryName + ")");
			this.settings.putString(100, np.fullNumber);
			this.settings.putInt(105, np.countryCode);
		}

		// The destination is only normalized when one is supplied, and its country code is not
		// stored.
		if (AppUtils2.isNotEmpty(callTo)) {
			if ((np = findContact(this.settings.getString(101),
					this.callerCountryCode)).countryName != null) {
				this.form.items[1].text = ("Call To (" + np.countryName + ")");
				this.settings.putString(101, np.fullNumber);
			}
		}

		// fontName of item 1 holds the "name (number)" display string, which is later sent as the
		// destination's display name.
		if (AppUtils2.isNotEmpty(destName)) {
			this.form.items[1].fontName = (destName + " (" + this.settings
					.getString(101) + ")");
		}
		this.data = MenuState.create(this, 7, "Options", -1, "Edit", 10,
				"Back", 11, new MenuItem("Options", new MenuItem[] {
						new MenuItem("Add from Organizer", 13),
						new MenuItem("Call History", 16),
						new MenuItem("Check Rate", 14),
						new MenuItem("Smart Call", 12),
						new MenuItem("Direct call", 15),
						new MenuItem("Recent call me #", 1003), }, (byte) 0),
				1);
		this.data.commandMode = 3;
		((Screen) this.form).bounds.y = (20 + Fonts.fontHeight + 8);
	}

	/**
	 * Dispatches by cmd. 1093635 is a menu command with n as the command id. 1093638 is a result
	 * from a child screen, the recent-list request or the call handler, with n as the result id
	 * and n2 as a status or count. 108 paints, and anything else goes to LayeredScreen.
	 */
	public final int handleEvent(int cmd, int n, int n2, int n3, Object o,
			Object o2, Object o3) {
		CallRecord v;
		PhoneNumber np;
		switch (cmd) {
		case 1093635: // menu command
			String callMe;
			String callTo;
			switch (n) {
			case 10: // Edit
				this.form.handleEvent(1049861, 0, 0, 0, null, null, null);
				break;
			case 11: // Back
				// Back reloads the PIM contact records before reporting to the app midlet.
				PimLocator phoneLocator = PimLocator.getInstance();
				phoneLocator.loadRecords(1, 0, 8);
				this.listener.handleEvent(1093638, 2, 1, 17,
						null, null, null);
				break;
			case 12: // Smart Call
				// Smart Call needs both numbers. Caller and destination travel as CallParty
				// objects, the caller's kind is its country code, and replies return to this
				// screen as 1032 and 1033.
				callMe = this.settings.getString(100);
				if (AppUtils2.isNotEmpty(callMe)
						&& AppUtils2.isNotEmpty(callTo = this.settings
								.getString(101))) {
					CallParty from = new CallParty();
					from.number = callMe;
					from.kind = this.settings.getInt(105, 0);
					CallParty to = new CallParty();
					to.displayName = this.form.items[1].fontName; // may contain a contact name
					to.number = callTo;
					// Key 103 holds the destination contact name, sent as the remark; it is empty
					// when no contact matched.
					String remark = this.settings.getStringOr(103, "");
					CsmsHandler handler = (CsmsHandler) Resources2
							.getObject("handler.csms");
					handler.startCall(this, 1032, 1033, callMe, callTo,
							remark, from, to, null);
					// The wait dialog's id is kept so the 1032 or 1033 reply can be handled
					// against it.
					this.pendingAlertId = pushOverlay(
							DialogFactory.createDialog(this.owner,
									2, 1, 0, 0, this,
									"Initiating call back, please wait"));
				} else {
					pushOverlay(DialogFactory.createDialog(this.owner,
							2, 1, 0, 0, this,
							"Callback or destination is empty"));
				}

				break;
			case 13: // Add from Organizer
				ContactListScreen contacts;
				(contacts = new ContactListScreen(this.owner, this)).bounds.y = (20 + Fonts.fontHeight + 8);
				// Sizes the contact list to the screen width and to the content height left below
				// the header, then sends it load request 1. It reports back as 1093638 with n 2
				// when a number is picked or 3 on Back.
				contacts.handleEvent(301,
						this.bounds.width,
						this.owner.contentSize.height - contacts.bounds.y,
						0, null, null, null);
				contacts.handleEvent(1093638, 1, 0, 0,
						null, null, null);
				this.background = contacts;
				break;
			case 14: // Check Rate
				// Same request as Smart Call except for the trailing "C" argument, so replies
				// arrive through the same 1032 and 1033 cases.
				callMe = this.settings.getString(100);
				if (AppUtils2.isNotEmpty(callMe)
						&& AppUtils2.isNotEmpty(callTo = this.settings
								.getString(101))) {
					CallParty from = new CallParty();
					from.number = callMe;
					from.kind = this.settings.getInt(105, 0);
					CallParty to = new CallParty();
					to.displayName = this.form.items[1].fontName;
					to.number = callTo;
					String remark = this.settings.getStringOr(103, "");
					CsmsHandler handler = (CsmsHandler) Resources2
							.getObject("handler.csms");
					handler.startCall(this, 1032, 1033, callMe, callTo,
							remark, from, to, "C");
					this.pendingAlertId = pushOverlay(
							DialogFactory.createDialog(this.owner,
									2, 1, 0, 0, this,
									"Initiating check rate, please wait"));
				} else {
					pushOverlay(DialogFactory.createDialog(this.owner,
							2, 1, 0, 0, this,
							"Callback or destination is empty"));
				}

				break;
			case 15: // Direct call
				this.settings.getString(100);
				// Direct call uses only the destination, opened as a tel: URL.
				if (AppUtils2.isNotEmpty(callTo = this.settings
						.getString(101))) {
					AppMidlet2.getInstance()
							.openUrl("tel:" + callTo);
				} else {
					pushOverlay(DialogFactory.createDialog(this.owner,
							2, 1, 0, 0, this,
							"Destination is empty"));
				}

				break;
			case 16: // Call History
				CallDetailScreen cdrView;
				(cdrView = new CallDetailScreen(this.owner, this,
						this.listener, 2)).handleEvent(301,
						this.bounds.width, this.bounds.height, 0, null, null, null);
				// The history screen stays as background until a result such as 3, 2, 2001 or
				// 10005005 puts the form back.
				this.background = cdrView;
				break;
			case 1003: // Recent call me #
				MediaRequestHandler req = (MediaRequestHandler) Resources2
						.getObject("ext.request");
				// The reply comes back as result 3000 carrying the tab-separated list.
				req.createDocument(this, 3000, "alist", "2");
				break;
			case 4000: // number picked from the recent list
				ValueList lm = (ValueList) this.overlay;
				Object number;
				// The row index comes from lm.getRowHeight(). A null value leaves the settings
				// untouched, but 8193 with the overlay is still sent below.
				if ((number = lm.values[lm.getRowHeight()]) != null) {
					this.settings.putString(100, (String) number);
					if ((np = findContact(this.settings
							.getString(100), this.callerCountryCode)).countryName != null) {
						this.form.items[0].text = ("Call Me (" + np.countryName + ")");
						this.settings
								.putString(100, np.fullNumber);
						// When a number is picked it replaces the stored caller country code, as
						// on the initial load.
						this.settings.putInt(105,
								np.countryCode);
					} else {
						this.form.items[0].text = "Call Me";
					}
					// Clears any contact display string on the caller item, since the picked
					// number has no contact.
					this.form.items[0].fontName = null;
				}
				handleEvent(8193, 0, 0, 0, this.overlay, null, null);
				break;
			case 40001:
				// Back on the recent list only hands the overlay to 8193, without changing either
				// number.
				handleEvent(8193, 0, 0, 0, this.overlay, null, null);
				break;
			default:
				break;
			}
			break;
		case 1093638: // results from child screens and the call handler
			switch (n) {
			case 3:
				// Result 3 comes from Back on the contact list and restores the form.
				this.background = this.form;
				break;
			case 2001:
				// 2001 delivers a caller number; afterwards the form is laid out again below the
				// header and the canvas repainted.
				if (o != null) {
					this.settings.putString(100, (String) o);
					if ((np = findContact(this.settings
							.getString(100), this.callerCountryCode)).countryName != null) {
						this.form.items[0].text = ("Call Me (" + np.countryName + ")");
						this.settings
								.putString(100, np.fullNumber);
						this.settings.putInt(105,
								np.countryCode);
					} else {
						this.form.items[0].text = "Call Me";
					}
					this.form.items[0].fontName = null;
				}
				this.form.handleEvent(301, this.bounds.width,
						this.owner.contentSize.height - ((Screen) this.form).bounds.y,
						0, null, null, null);
				this.background = this.form;
				((Canvas) this.owner).repaint();
				break;
			case 2:
				// Result 2 is a number picked in the contact list, with its Contact3 in o2. On a
				// country match, the contact name goes to 103 and the item shows "name (+number)".
				// Otherwise the raw number is kept and the name is cleared.
				String number = (String) o;
				if ((np = findContact(number, this.callerCountryCode)).countryName != null) {
					Contact3 info = (Contact3) o2;
					this.form.items[1].text = ("Call To (" + np.countryName + ")");
					this.form.items[1].fontName = (info.text + " (" + np.fullNumber + ")");
					this.settings.putString(103,
							info.text);
					this.settings.putString(101,
							np.fullNumber);
				} else {
					this.form.items[1].text = "Call To";
					this.form.items[1].fontName = null;
					this.settings.deleteKey(103);
					this.settings.putString(101, number);
				}
				this.background = this.form;
				break;
			case 1032:
				CsmsClient hs = (CsmsClient) Resources2
						.getObject("locator.csms");
				// o is the original request: its payload is the call's Uuid, and its extras hold
				// the from and to CallParty objects built for Smart Call or Check Rate.
				PendingRequest pending = (PendingRequest) o;

				// Status 20 only shows the text in o2; any other status stores a call record
				// first.
				if (n2 != 20) {
					v = new CallRecord();
					v.callId = (Uuid) pending.payload;
					CallParty from = (CallParty) pending.extras[0];
					CallParty to = (CallParty) pending.extras[1];
					String destination = to.number;
					// For example, to.number "+6581234" with no display name is logged as
					// "6581234". With display name "Ann (+6581234)" it becomes "Ann (+6581234)
					// (6581234)".
					if (destination.startsWith("+")) {
						destination = destination.substring(1);
					}

					if (to.displayName != null) {
						destination = to.displayName + " (" + destination + ")";
					}
					v.putInt(206, 2);
					v.putString(101, destination);
					v.putInt(102, n2);
					v.putLong(100, System.currentTimeMillis());
					v.putString(104, v.callId.toString());
					v.putString(105, from.number);
					v.putString(106, to.number);
					v.putString(107, to.displayName);
					v.putString(103, (String) o3);
					hs.addItem(2, v);
					// Saving the caller as the account lets the next CallBackScreen start with
					// this number, as read in the constructor.
					hs.store.accountName = from.number;
					hs.store.accountCode = String.valueOf(from.kind);
					hs.syncItems();
					// Only status 0 sends 8193 for the wait dialog before pushing the
					// confirmation; other statuses push the server text on top.
					if (n2 == 0) {
						handleEvent(8193, pendingAlertId,
								0, 0, null, null, null);
						pendingAlertId = pushOverlay(DialogFactory
								.createDialog(
										this.owner,
										2,
										1,
										0,
										0,
										this,
										"A call will be made to your designated phone number."));
					} else {
						pendingAlertId = pushOverlay(DialogFactory
								.createDialog(
										this.owner,
										2,
										1,
										0,
										0,
										this,
										new StringBuffer("Server Response: ").append(o2).toString()));
					}
				} else {
					pendingAlertId = pushOverlay(DialogFactory
							.createDialog(this.owner, 2, 1, 0, 0, this, (String) o2));
				}
				break;

			case 1033:
				System.out.println("n2 = " + n2);
				String message = null;
				// Maps handler status codes to text; -1 and unlisted values still produce a
				// dialog.
				switch (n2) {
				case 0:
					message = "Success";
					break;
				case 1:
					message = "Call initated";
					break;
				case 2:
					message = "Invalid Caller number";
					break;
				case 3:
					message = "Invalid Destination number";
					break;
				case 4:
					message = "Insufficient balance";
					break;
				case 5:
					message = "Invalid Account";
					break;
				case 6:
					message = "Destination number is busy";
					break;
				case 7:
					message = "Unable to reach Destination #";
					break;
				case 8:
					message = "Account in use";
					break;
				case 9:
					message = "Caller hang up";
					break;
				case 10:
					message = "Unable to reach Caller number";
					break;
				case 11:
					message = "Destination # did not answer";
					break;
				case 12:
					message = "Account is not active";
					break;
				case -1:
					message = "Service is not available";
					break;
				default:
					message = "Other error";
					break;
				}
				// The wait dialog's id goes to 8193 before the status dialog replaces it in
				// pendingAlertId.
				handleEvent(8193, this.pendingAlertId, 0, 0,
						(Object) null, null, null);
				this.pendingAlertId = pushOverlay(DialogFactory
						.createDialog(this.owner, 2, 1, 0, 0, this, message));
				break;

			case 9991: // a form field was edited
				// n3 is the id of the edited item: 101 is the destination and 100 the caller.
				if (n3 == 101) {
					if ((np = findContact(this.settings
							.getStringOr(101, ""), this.callerCountryCode)).countryName != null) {
						this.form.items[1].text = ("Call To (" + np.countryName + ")");
						this.settings
								.putString(101, np.fullNumber);
					} else {
						this.form.items[1].text = "Call To";
						this.settings
								.putString(101, np.fullNumber);
					}
					// The stored number without '+' is searched for as a substring of each
					// phone-bearing contact's fields. For example, "+6581234" looks for "6581234",
					// so a contact matches only if its stored number contains the country code as
					// well.
					String pNumber = this.settings
							.getString(101);
					if (pNumber.startsWith("+")) {
						pNumber = pNumber.substring(1);
					}
					PimLocator pi = PimLocator.getInstance();
					Vector vs = pi.getRecords(1, 0, 8);
					new Vector(vs.size());
					this.form.items[1].fontName = null;
					// The first matching contact wins; its name becomes the remark (103) and part
					// of the item's display string.
					for (int i = 0; i < vs.size(); i++) {
						Contact3 info = (Contact3) vs
								.elementAt(i);
						if (info.hasPhone
								&& info.fields.indexOf(pNumber) != -1) {
							this.settings.putString(103,
									info.text);
							this.form.items[1].fontName = (info
									.text
									+ " (" + this.settings.getString(101) + ")");
							break;
						}
					}
				} else if (n3 == 100) {
					// Caller edits update key 105 only; callerCountryCode keeps its default for
					// later lookups.
					if ((np = findContact(this.settings
							.getString(100), this.callerCountryCode)).countryName != null) {
						this.form.items[0].text = ("Call Me (" + np.countryName + ")");
						this.settings
								.putString(100, np.fullNumber);
						this.settings.putInt(105,
								np.countryCode);
					} else {
						this.form.items[0].text = "Call Me";
					}
					this.form.items[0].fontName = null;
				}
				break;
			case 3000: // recent call me numbers received
				String lbl = (String) o;
				// n2 is the number of tab-separated entries in the reply (the cmr "rm" value), and
				// it limits both the split and the list rows.
				String[] lines = Resources2.split(lbl, "\t", n2);
				ValueList lm = new ValueList(this.owner, this,
						"Recent call me #");
				lm.handleEvent(8449, n2, 0, 0, (Object) lines, null,
						null);
				((Screen) lm).bounds.y = (20 + Fonts.fontHeight + 8);
				((Screen) lm).data = MenuState.create(this, 3, "OK", 4000, "Edit",
						0, "Back", 40001, null, 1);
				((Screen) lm).data.commandMode = 1;
				// Pushed as an overlay, so case 4000 reads the picked value from this.overlay; OK
				// sends 4000 and Back 40001.
				pushOverlay(lm);
				break;
			case 10005005:
				this.background = this.form;
				break;
			default:
				break;
			}
			break;
		case 108: // paint
			Painter g = (Painter) o;
			// The titled box starts at 20 + font height + 8, the same offset given to the form and
			// to the child lists.
			ThemeImages.drawTray(g, this.bounds.width);

			g.drawTitledBox("Smart Call", new ClipRect(0,
					20 + Fonts.fontHeight + 8, this.bounds.width,
					this.owner.contentSize.height - (20 + Fonts.fontHeight + 8)), true);
			super.handleEvent(cmd, n, n2, n3, o, o2, o3);
			break;
		default:
			return super.handleEvent(cmd, n, n2, n3, o, o2, o3);
		}
		return 0;
	}

	/**
	 * Strips every character except digits and '+', then splits the number by country. With a
	 * leading '+', it tries the first one to three digits as a country code and stops at the first
	 * one CountryCodes names, keeping fullNumber as cleaned. Without '+', it drops leading zeros
	 * and prefixes '+' and contryCode. The result is never null; countryName stays null on empty
	 * input or an unknown code, which callers treat as no match. Example: "(0)81-234" with 65
	 * gives local "81234" and full "+6581234".
	 */
	private PhoneNumber findContact(String phoneNumber, int contryCode) {
		StringBuffer paddedPhone = new StringBuffer();
		char[] raw = phoneNumber.toCharArray();

		for (int i = 0; i < raw.length; i++) {
			switch (raw[i]) {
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
			case '+':
				paddedPhone.append(raw[i]);
				break;
			default:
			}
		}
		phoneNumber = paddedPhone.toString();

		String countryName = CountryCodes.getCountryName(
				contryCode);
		String phone = null;
		PhoneNumber p = new PhoneNumber();
		p.fullNumber = phoneNumber;

		if (AppUtils2.isNotEmpty(phoneNumber)) {
			if (phoneNumber.startsWith("+")) {
				// try country codes of one to three digits
				for (int i = 1; i < 4 && i < phoneNumber.length(); i++) {
					String countryCode = phoneNumber.substring(1, 1 + i);
					// A prefix that fails to parse falls back to the callerCountryCode field, not
					// the contryCode argument.
					int countryNo = AppUtils2.parseInt(
							countryCode, callerCountryCode);
					if ((countryName = CountryCodes
							.getCountryName(countryNo)) != null) {
						p.localNumber = phoneNumber.substring(1 + i);
						p.countryCode = countryNo;
						p.countryName = countryName;
						return p;
					}
				}
				// No prefix named a country, so fullNumber stays the cleaned input and countryName
				// stays null.
				return p;
			}

			int p1, p2;
			char[] first = phoneNumber.toCharArray();
			// remove the prefix 0
			for (p1 = 0, p2 = first.length; p1 < p2 && first[p1] == '0'; p1++) {
			}

			// An all-zero number such as "000" leaves an empty local part, giving "+65" for code
			// 65.
			p.localNumber = phoneNumber.substring(p1);
			p.fullNumber = ("+" + contryCode + p.localNumber);
			p.countryCode = contryCode;
			p.countryName = CountryCodes.getCountryName(
					contryCode);
			return p;
		}

		return p;
	}
}
