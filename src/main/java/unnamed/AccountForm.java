/*
 * Edits one connection account: a form of text fields drawn under a header that shows the
 * account's service icon and name, plus a menu whose commands are passed back to a Navigator
 * listener. The account arrives through event 1093638 with param 1. That step stores it, clears
 * its key 8 and hands it to the form. Next, or command 4, then returns it to the listener as event
 * 1093638/4, with the selected flag as x.
 */
package unnamed;

/**
 * Account edition screen
 */
public final class AccountForm extends LayeredScreen {

	/** Form */
	private FormCanvas form;
	/** Account to edit/create */
	private ConnectionSettings account;
	/** Event listener */
	private Navigator listener;
	/** Mode flag sent along with the account */
	private int selected;

	/**
	 * Constructor
	 */
	public AccountForm(MainCanvas owner, Navigator listener) {
		super(owner);
		this.listener = listener;
		SkinImages.loadImages();
		// The first item's empty label is replaced with the service's id label each time an
		// account is loaded.
		TextItem[] formItems = new TextItem[] {
				new TextItem("", 1, 0, 0, 250),
				new TextItem("Password", 8, 0, 65536, 50),
				new TextItem("Auto sign in at startup",
						3, 1 << 3),
				new TextItem("Always reconnect ", 52,
						1 << 3), new TextItem("Save", 1, 7) };
		// The account field has not been assigned yet, so null is passed here; the real account
		// reaches the form later through event 1093638/9993.
		this.form = new FormCanvas(owner, this, account, formItems);
		((Screen) this.form).bounds.y = 54;
		this.background = form;
		MenuItem editCmd = new MenuItem("Edit", 3);
		MenuItem[] editCmds = new MenuItem[] { editCmd, new MenuItem("Next", 1) };
		MenuItem opt = new MenuItem("Options", editCmds, (byte) 0);
		this.data = new MenuState(this, 3, "Edit", 3, "Back", 2, opt, 1);
		this.data.commandMode = 1;
	}

	/**
	 * Handles an event
	 */
	public int handleEvent(int type, int param, int x, int y, Object item,
			Object bounds, Object event) {
		switch (type) {

		// Refresh display
		case 108:
			Painter g = (Painter) item;
			super.handleEvent(type, param, x, y, item, bounds, event);

			// Draw header background and IM service icon
			g.setColor(0);
			g.setFont(Fonts.smallFont);
			// One 20-px tile per step, plus one extra so a partial tile covers the right edge;
			// e.g. width 240 gives 13 tiles spanning 260 px.
			int ww = (this.bounds.width / 20 + 1);
			for (int k = 0; k < ww; k++) {
				g.drawRegion(SkinImages.skinImage, 0, 0, 20, 36, 0, k * 20,
						20, 20);
			}
			int servIDx = ConfigKeys.serviceIndex[this.account.type];
			// The service index picks a 32-px column of the bubble strip; e.g. index 2 starts at x
			// 64.
			g.drawRegion(SkinImages.bubbleImage, servIDx << 5, 0, 32, 32, 0, 6,
					22, 20);
			g.drawColoredText(ServiceNames.serviceNames[ConfigKeys.serviceIndex[this.account.type]], 44, 40, this.bounds.width, 1, 0x000000,
					0xCCCCCC, 36);
			break;

			// On option menu command
		case 1093635:
			switch (param) {

			// Submit without checks
			case 4:
				listener.handleEvent(1093638, 4,
						this.selected, 0, this.account, null, null);
				break;
				// Next
			case 1:
				// Next blocks submission while the id (1) or the password (8) is empty and shows a
				// dialog instead. Command 4 submits without this check.
				if ("".equals(account.getStringOr(1, "")) || "".equals(account.getStringOr(8, ""))) {
					ForwardingPanel dialog = DialogFactory.createDialog(super.owner, 2, 1, 0,
							0, this, "Info","Username or password cannot be empty");
					this.pushOverlay(dialog);
				} else {
					listener.handleEvent(1093638, 4,
							this.selected, 0, this.account, null, null);
				}
				break;
				// Edit field
			case 3:
				// Lets the form start editing whichever field it has selected.
				this.form.handleEvent(1049861, 0, 0, 0, null, null, null);
				break;
				// Back
			case 2:
				// Back sends the same event code as a submit, but with a null account and flag 0.
				listener
						.handleEvent(1093638, 4, 0, 0, null, null,
								null);
				break;
			}
			break;

		case 1093638:
			switch (param) {

			case 9991:
				// Records that the account came through 9991; the flag is sent as x when the
				// account is submitted.
				this.selected = 1;
				if (x != 3 && !this.account.hidden) {
				}
				break;

				// Edit account
			case 1:
				this.selected = 0;
				// Each newly loaded account starts with the first field selected.
				this.form.layout.selectedIndex = 0;
				this.account = (ConnectionSettings) item;
				// Clears key 8, the same key the Next check treats as the password.
				if (this.account.hasKey(1 << 3)) {
					this.account.putString(1 << 3, null);
				}
				this.form.items[0].text = ServiceNames.idLabels[ConfigKeys.serviceIndex[this.account
						.type]];
				// The label is set before the form receives the account, so its display uses the
				// new service's id label.
				this.form.handleEvent(1093638, 9993,
						0, 0, this.account, null, null);
				break;
			}
			break;

		default:
			return super.handleEvent(type, param, x, y, item, bounds, event);
		}
		return 0;
	}

}
