/*
 * Adds a SendingStatusPanel overlay to the base send flow to show per-item progress. It builds the
 * ComposeScreen the base class drives, removes the panel before a send attempt and shows it again
 * afterwards. Progress events 5002 to 5004 reach only the panel, 5005 reaches the base class and
 * then the panel, and 3004 cancels queued work and removes the panel. On 5001 the base class is
 * bypassed: the payload is stored and the progress codes are registered with oemHandler.
 */
package unnamed;

public final class SendEmailProgressScreen extends SendEmailScreen
{

	/**
	 * Status panel to view progress.
	 */
	private SendingStatusPanel statusPanel;

	/**
	 * Creates the screen.
	 *
	 * @param canvas
	 * @param app
	 */
	public SendEmailProgressScreen(MainCanvas canvas, AppMidlet app)
	{
		super(canvas, app);
		// sendView has to be set here, because the base class forwards resize and message events
		// to it.
		this.sendView = new ComposeScreen(canvas, this, app.engine.app.session);
		background = this.sendView;
		statusPanel = new SendingStatusPanel(canvas, this, null);
	}

	protected final void afterSend()
	{
		// The panel is switched to its "sending to server" text before it is shown.
		statusPanel.handleEvent(1093638, 5005, 0, 0, null, null, null);
		pushOverlay(statusPanel);
	}

	protected final void beforeSend()
	{
		// dismiss the status panel
		handleEvent(8193, 0, 0, 0, statusPanel, null, null);
	}

	public final int handleEvent(int eventType, int param1, int param2, int param3,
		Object object, Object object2, Object object3)
	{
		switch (eventType)
		{
			case 1093638:
			{
				switch (param1)
				{
					case 5001:
					{
						//do not call super
						this.result = object;
						// These are the codes this class routes below: 5002 to 5005 to the panel,
						// while 4004 and 4003 fall to the base class.
						app.oemHandler.setCodes(5002,
							5003, 5004,
							5005, 4004, 4003);
						pushOverlay(statusPanel);
						break;
					}

					case 3004:
					{
						app.oemHandler.cancelQueued();
						handleEvent(8193, 0, 0, 0, statusPanel, null, null);
					}
					break;

					case 5002:
					case 5003:
					case 5004:
						//pass through
						statusPanel.handleEvent(eventType, param1, param2, param3, object, object2, object3);
						break;

					case 5005:
					{
						// The base class first turns fast polling on and sends the owner event
						// 104; only then does the panel update its text.
						super.handleEvent(eventType, param1, param2, param3, object, object2, object3);
						statusPanel.handleEvent(eventType, param1, param2, param3, object, object2, object3);
					}
					break;

					default:
						return super.handleEvent(eventType, param1, param2, param3, object, object2, object3);
				}
				return 0;
			}

			default:
				return super.handleEvent(eventType, param1, param2, param3, object, object2, object3);
		}
	}
}
