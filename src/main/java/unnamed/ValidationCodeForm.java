package unnamed;

/**
 * Form for entering the validation code received by SMS; a success reply marks the identity as
 * verified.
 */
public final class ValidationCodeForm extends BaseScreen2 {

	private Application dispatcher;

	private Settings fields;
	private ChoiceList form;
	private boolean validated = false;

	public ValidationCodeForm(AppContext appCtx, Application dispatcher) {
		super(appCtx);
		this.dispatcher = dispatcher;
		this.fields = new Settings();
		FieldDef[] fields = { new FieldDef("Please enter code received:", 200,
				0, 0, 50),
				new FieldDef("You will receive the Validation code via SMS shortly",
						13), new FieldDef("Submit", 1, 6) };
		this.form = new ChoiceList(appCtx, this, this.fields, fields);
		(this.form).bounds.y = 20 + Fonts.fontHeight + 8;
		this.data = CommandMenu.create(this, 7, "Options", -1, "Edit", 4625,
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
				// Setting validated first prevents a late success reply from showing the
				// confirmation alert after leaving.
				this.validated = true;
				this.dispatcher.handleEvent(1093638, 2, 1, 16, null, null, null);
				break;
			case 1:
				this.pushOverlay(AlertFactory.createTitled(this.owner, 2,
						1, 0, 0, this, "Info",
						"Sending validation code"));
				ChatRequestHandler ccrm = (ChatRequestHandler) Resources2
						.getObject("ccr.handler");
				// The reply returns to this form as group 1093638, message 1250385.
				ccrm.sendWithText(this, 1093638, 1250385, this.fields
						.getStringOr(200, ""));
				break;
			case 4897:
				this.validated = true;
				this.dispatcher.handleEvent(1093638, 2, 16, 0, null, null, null);
				break;
			}
			break;
		case 108:
			Graphics2 g;
			Divider.drawTray((g = (Graphics2) param1),
					this.bounds.width);
			g.drawTitledBox("Validation Code", new Rect(0, 20 + Fonts.fontHeight
					+ 8, this.bounds.width,
					(this.owner).bounds.height
							- (20 + Fonts.fontHeight + 8)), true);
			super.handleEvent(msgGroupId, msgId, intParam1, intParam2, param1,
					param2, param3);
			break;
		case 1093638:
			switch (msgId) {
			case 1250385:
				// Result 0 is success: the alert's commands carry 4897, which leads back to the
				// dispatcher, and "id.verified" is set to "1". Any other result only shows the
				// message.
				if (intParam1 == 0) {
					if (!this.validated) {
						this
								.pushOverlay(AlertFactory
										.createTitled(this.owner, 2,
												1, 4897, 4897,
												this, "Info",
												(String) param1));
						Resources2.setProperty("id.verified", "1");
					}
				} else {
					this.pushOverlay(AlertFactory.createTitled(this.owner, 2,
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
