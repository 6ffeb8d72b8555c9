/*
 * Screen where the user types a validation code received by SMS and submits it through the
 * ccr.handler. Submit shows a dialog and sends the text under key 200. Reply 1250385 either shows
 * the success text in a dialog with command 4897 and sets id.verified to "1", or shows the error
 * text. validated is set by Back or by 4897, after which success replies open no dialog.
 */
package unnamed;

public final class ValidationCodeForm extends LayeredScreen {

	private AppMidlet dispatcher;

	private Preferences fields;
	private FormCanvas form;
	private boolean validated = false;

	public ValidationCodeForm(MainCanvas appCtx, AppMidlet dispatcher) {
		super(appCtx);
		this.dispatcher = dispatcher;
		this.fields = new Preferences();
		TextItem[] fields = { new TextItem("Please enter code received:", 200,
				0, 0, 50),
				new TextItem("You will receive the Validation code via SMS shortly",
						13), new TextItem("Submit", 1, 6) };
		this.form = new FormCanvas(appCtx, this, this.fields, fields);
		(this.form).bounds.y = 20 + Fonts.fontHeight + 8;
		this.data = MenuState.create(this, 7, "Options", -1, "Edit", 4625,
				"Back", 4626, null, 1);
		this.data.commandMode = 3;
		this.background = this.form;
	}

	@Override
	public final int handleEvent(int msgGroupId, int msgId, int intParam1,
			int intParam2, Object param1, Object param2, Object param3) {
		switch (msgGroupId) {
		case 1093635:
			switch (msgId) {
			case 4625:
				this.form.handleEvent(1049861, 0, 0, 0, null, null, null);
				break;
			case 4626:
				this.validated = true;
				this.dispatcher.handleEvent(1093638, 2, 1, 16, null, null, null);
				break;
			// Command 1 is the Submit item's id; the reply comes back as group 1093638 message
			// 1250385, with intParam1 0 meaning success.
			case 1:
				this.pushOverlay(DialogFactory.createDialog(this.owner, 2,
						1, 0, 0, this, "Info",
						"Sending validation code"));
				ChatRequestHandler ccrm = (ChatRequestHandler) Resources2
						.getObject("ccr.handler");
				ccrm.sendWithText(this, 1093638, 1250385, this.fields
						.getStringOr(200, ""));
				break;
			case 4897:
				this.validated = true;
				// 4897 is the command id given to the success dialog, so confirming it moves on
				// with different arguments than Back.
				this.dispatcher.handleEvent(1093638, 2, 16, 0, null, null, null);
				break;
			}
			break;
		case 108:
			Painter g;
			ThemeImages.drawTray((g = (Painter) param1),
					this.bounds.width);
			g.drawTitledBox("Validation Code", new ClipRect(0, 20 + Fonts.fontHeight
					+ 8, this.bounds.width,
					(this.owner).contentSize.height
							- (20 + Fonts.fontHeight + 8)), true);
			super.handleEvent(msgGroupId, msgId, intParam1, intParam2, param1,
					param2, param3);
			break;
		case 1093638:
			switch (msgId) {
			case 1250385:
				if (intParam1 == 0) {
					if (!this.validated) {
						this
								.pushOverlay(DialogFactory
										.createDialog(this.owner, 2,
												1, 4897, 4897,
												this, "Info",
												(String) param1));
						// The verified flag is set only the first time, while validated is still
						// false.
						Resources2.setProperty("id.verified", "1");
					}
				} else {
					// Any nonzero result shows param1 as an error message; validated is left
					// unchanged, so the code can be resubmitted.
					this.pushOverlay(DialogFactory.createDialog(this.owner, 2,
							1, 0, 0, this, "Info",
							(String) param1));
				}
			}
			break;
		default:
			return super.handleEvent(msgGroupId, msgId, intParam1, intParam2,
					param1, param2, param3);
		}
		return 0;
	}
}
