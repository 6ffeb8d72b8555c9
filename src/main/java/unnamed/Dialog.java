/*
 * Popup offering four actions for an id. The chosen index 0–3 is forwarded to the app as group
 * 1093638 message 991, 964, 67 or 64, with param2 passed along.
 */
package unnamed;

public final class Dialog implements Navigator {
	private AppMidlet app;
	private ListForm popup;

	public Dialog(MainCanvas appCtx,
			AppMidlet smsApp, String id, LayeredScreen screen) {
		this.app = smsApp;
		String[] options = new String[] { "Smart Call", "Smart SMS", "Direct call",
				"Send SMS" };
		// 13 is the list's command id, which handleEvent checks as msgId; id travels as the
		// popup's payload.
		this.popup = new ListForm(appCtx, this, "Action",
				13, options, 4);
		this.popup.payload = id;
		screen.pushOverlay(this.popup);
	}

	@Override
	public final int handleEvent(int msgGroupId, int msgId, int intParam1,
			int intParam2, Object param1, Object param2, Object param3) {
		switch (msgGroupId) {
		case 1093635:
			if (msgId == 13) {
				switch (intParam1) {
				case 0:
					this.app.handleEvent(1093638, 991, 0, 0, param2, null,
							null);
					break;
				case 1:
					this.app.handleEvent(1093638, 964, 0, 0, param2, null,
							null);
					break;
				case 2:
					this.app.handleEvent(1093638, 67, 0, 0, param2, null,
							null);
					break;
				case 3:
					this.app.handleEvent(1093638, 64, 0, 0, param2, null,
							null);
					break;
				}
			}
			break;
		}
		return 0;
	}

	@Override
	public final Object queryValue(int intA, Object param) {
		return null;
	}
}
