/*
 * Runs the sending of a composed MailMessage, which arrives with 1093638/4001, and lets the user
 * edit recipients and attachments through overlays. trySend asks the app, via request 144, whether
 * to run the message through oemHandler's queue or send it directly. On the direct path it sets
 * pending, calls afterSend and sends the owner event 104. Event 103/1, 4004, 65541 and dialog
 * command 4 each send the owner 105, post message 262146 and turn fast polling off. Subclasses
 * hook in through beforeSend and afterSend.
 */
package unnamed;

public class SendEmailScreen extends LayeredScreen
{
	/**
	 * Token passed along with owner notifications.
	 */
	private static Object lock = new Object();

	/**
	 * UI for sending mail.
	 */
	ComposeScreen sendView;

	/**
	 * Picker for attachment.
	 */
	private AttachmentPicker dialog;

	/**
	 * Recipient selection screen.
	 */
	private RecipientScreen editor;

	/**
	 * Reference to the mail application.
	 */
	AppMidlet app;

	/**
	 * Mail message for sending.
	 */
	private MailMessage message;

	/**
	 * Transaction payload.
	 */
	Object result;

	/**
	 * Defines if we have a transaction suspend for asynchronous operation.
	 */
	private boolean pending;

	/**
	 * Creates the screen.
	 *
	 * @param canvas
	 * @param app
	 */
	public SendEmailScreen(MainCanvas canvas, AppMidlet app)
	{
		super(canvas);
		this.app = app;
	}

	public int handleEvent(int eventType, int param1, int param2, int param3,
		Object object, Object object2, Object object3)
	{
		switch (eventType)
		{
			// beforeSend runs first, then the 105/262146/fast-polling-off steps, and finally a
			// retry dialog whose commands come back through 1093635.
			case 103:
			{
				switch (param1)
				{
					case 1:
					{
						beforeSend();
						owner.handleEvent(105, 1, 5000, 1000, this, lock, null);
						AppMidlet2.getInstance().handle(new Message3(app, 1093638,
							262146, 0, 0, this, null, null));
						app.engine.app.state.setFastPolling(0);
						pushOverlay(DialogFactory.createDialog(owner, 1,
							3, 3, 4, this, "Sending Email",
							"Sending email takes longer then expected, retry?"));
					}
					break;
				}
			}
			break;

			case 301:
			{
				bounds.width = param1;
				bounds.height = param2;
				// Needs sendView to be set already; the subclass sets it in its constructor.
				sendView.handleEvent(eventType, param1, param2, param3, object, object2, object3);
			}
			break;

			case 1093635:
			{
				switch (param1)
				{
					case 1:
						// Commands 1 and 3 both call trySend, with submitNow 0 and 1 respectively.
						trySend(0);
						break;

					case 2:
					{
						app.handleEvent(1093638, 30, 0, 0, null, null, null);
						result = null;
					}
					break;

					case 3:
						trySend(1);
						break;

					case 4:
					{
						owner.handleEvent(105, 1, 5000, 1000, this, lock, null);
						AppMidlet2.getInstance().handle(new Message3(app, 1093638,
							262146, 0, 0, this, null, null));
						app.engine.app.state.setFastPolling(0);
						// Clearing pending stops a later 65539 from starting a retry.
						pending = false;
					}
					break;

					default:
						super.handleEvent(eventType, param1, param2, param2, object, object2, object3);
				}
			}
			break;

			case 1093638:
			{
				switch (param1)
				{
					case 2003:
						// Recomputes the attachment summary, then falls through to relayout and
						// clear the overlay just like 1003.
						message.updateAttachmentSummary();
						// fall through
					case 1003:
						sendView.updateLayout();
						overlay = null;
						break;

					case 2001:
					{
						// A new picker is made each time and sized to the current bounds before it
						// receives the message's attachments.
						dialog = new AttachmentPicker(owner, this);
						dialog.handleEvent(301, bounds.width, bounds.height,
							0, null, null, null);
						// The attachment picker is given the message's attachments.
						dialog.handleEvent(1093638, 2001, 0, 0,
							message.attachments, null, null);
						pushOverlay(dialog);
					}
					break;

					case 4004:
					{
						owner.handleEvent(105, 1, 5000, 1000, this, lock, null);
						AppMidlet2.getInstance().handle(new Message3(app, 1093638,
							262146, 0, 0, this, null, null));
						app.engine.app.state.setFastPolling(0);
						// Sends the payload in object along with the engine connection and the
						// string in object2.
						MailActions.sendAndReturn(object, app.engine.connection, (String) object2);
					}
					break;

					case 1002:
						// editor exists only after a 4001 has been handled.
						editor.handleEvent(1093638, 1, param2, 0, null, null, null);
						pushOverlay(editor);
						break;

					case 4002:
						sendView.handleEvent(1093638, 4002, 0, 0,
							null, null, null);
						pushOverlay(DialogFactory.createDialog(owner, 3,
							1, 2, 2, this, "Sending Email",
							"Message Sent"));
						break;

					case 4003:
						pushOverlay(DialogFactory.createDialog(owner, 1, 3,
							1, 0, this, "Sending Email", "Sending failed. Retry?"));
						break;

					case 65541:
						AppMidlet2.getInstance().handle(new Message3(app, 1093638,
							262146, 0, 0, this, null, null));
						app.engine.app.state.setFastPolling(0);
						pending = false;
						owner.handleEvent(105, 1, 5000, 1000, this, lock, null);
						pushOverlay(DialogFactory.createDialog(owner, 1,
							3, 1, 0, this, "Sending Email",
							"ringEmail cannot send your email right now, retry?"));
						break;

					case 4001:
					{
						app.engine.app.state.setFastPolling(0);
						message = (MailMessage) object;
						// The warning appears only when all three hold: kind 3, source type 4, and
						// the source has attachments.
						if (message.kind == 3 &&
							message.sourceData.type == 4 &&
							message.sourceData.hasAttachments)
						{
							pushOverlay(DialogFactory.createDialog(owner,
								2, 1, this,
								"Attachment(s) will be removed, please add manually if required"));
						}
						editor = new RecipientScreen(owner, this, message);
						sendView.handleEvent(1093638, 4001, 0, 0, object, null, null);
					}
					break;

					case 3001:
						app.handleEvent(1093638, 30, 0, 0, null, null, null);
						break;

					case 3002:
						app.handleEvent(1093638, 43, 0, 0, object, null, null);
						break;

					case 5005:
					{
						// Turns fast polling on and sends the owner 104 with the same 5000/1000
						// arguments that the stop paths use for 105.
						app.engine.app.state.setFastPolling(1);
						owner.handleEvent(104, 1, 5000, 1000, this, lock, null);
					}
					break;

					case 65539:
					{
						// A retry happens only while pending is still set by trySend and no stop
						// path has cleared it.
						if (pending)
						{
							trySend(0);
						}
					}
					break;
				}
			}
			break;

			default:
				return super.handleEvent(eventType, param1, param2, param3, object, object2, object3);
		}
		return 0;
	}

	protected void beforeSend()
	{}

	/**
	 * Posts 262145 before asking the app, through request 144, how to send. A reply of 1 routes
	 * the message through oemHandler.runQueued, which receives the previous payload and returns
	 * the new one kept in the field. Any other reply takes the direct path: afterSend runs and the
	 * owner gets 104 with 10000 instead of 5000. The local result shadows the field, so
	 * this.result refers to the field.
	 */
	public final void trySend(int submitNow)
	{
		AppMidlet2.getInstance().handle(new Message3(app, 1093638,
			262145, 0, 0, this, null, null));
		int result = app.handleEvent(1093638, 144, submitNow, 0, null, null, null);
		if (result == 1)
		{
			this.result = app.oemHandler.runQueued(this.result, this, message);
			pending = true;
		}
		else
		{
			pending = true;
			afterSend();
			owner.handleEvent(104, 1, 10000, 1000, this, lock, null);
		}
	}

	protected void afterSend()
	{}
}
