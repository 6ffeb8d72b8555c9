/*
 * Draws a bottom-anchored box with a single wrapped status message while mail is sent. Events 5002
 * to 5005 rewrite statusText, rewrap it into textBlock and repaint. Paint sizes the box from
 * textBlock.lineCount, so the box grows with the wrapped text. The Cancel command sends 3004 to
 * the target.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class SendingStatusPanel extends ForwardingPanel
{
	/**
	 * Current item sending.
	 */
	private String currentItem;

	/**
	 * Status text.
	 */
	private String statusText;

	/**
	 * Text block wrapper.
	 */
	private TextWrapper textBlock;

	/**
	 * Creates the panel.
	 *
	 * @param canvas
	 * @param owner
	 * @param parent
	 */
	public SendingStatusPanel(MainCanvas canvas, Navigator owner, Object parent)
	{
		super(canvas, owner, null);
		// Starting with an empty wrapper lets the first wrap reuse textBlock.lineEnds.
		textBlock = new TextWrapper();
		statusText = "Preparing to send e-mail";
		data = new MenuState(this, 2, "Cancel",
			1, "Cancel", 1, null, 2);
	}

	public final int handleEvent(int eventType, int param1, int param2, int param3,
		Object object, Object object2, Object object3)
	{
		switch (eventType)
		{
			case 108:
			{
				Painter canvas = (Painter) object;
				// Box height is the line count times the small font height plus 8, and the box is
				// anchored to the bottom of the content area: 2 lines at 14 px give 36 px, placed
				// at content height - 36.
				int h = (textBlock.lineCount * Fonts.smallFont.getHeight()) + 8;
				int y = owner.contentSize.height - h;
				canvas.drawTitledBox("Sending Email",
					new ClipRect(0, y, bounds.width, h), false);
				canvas.setColor(0);
				TextWrapper.drawText(canvas, 4, y + 4,
					y + h, null, statusText, Fonts.fonts, 0, 0, 0, textBlock);
			}
			break;

			case 301:
			{
				bounds.width = param1;
				bounds.height = param2;
				// On resize the text is wrapped to width - 8; the progress events below wrap to
				// width - 10.
				textBlock = TextWrapper.wrapText(null, statusText, bounds.width - 8,
					Integer.MAX_VALUE, textBlock.lineEnds, textBlock);
			}
			break;

			case 1093635:
			{
				switch (param1)
				{
					case 1:
						// Cancel asks the target for 3004; the panel does not hide itself.
						this.target.handleEvent(1093638, 3004, 0, 0, null, null, null);
						break;

					default:
						break;
				}
			}
			break;

			case 1093638:
			{
				switch (param1)
				{
					case 5002:
						// The item name is kept so that 5003 and 5004 can repeat it.
						currentItem = (String) object;
						statusText = Resources2.format("Sending {0} {1}%", currentItem, "0");
						textBlock = TextWrapper.wrapText(null, statusText, bounds.width - 10,
							Integer.MAX_VALUE, textBlock.lineEnds, textBlock);
						break;

					case 5003:
						// Integer percentage: 3 of 8 gives 300 / 8 = 37. param3 must not be zero.
						statusText = Resources2.format("Sending {0} {1}%", currentItem, new Integer((param2 * 100) / param3));
						textBlock = TextWrapper.wrapText(null, statusText, bounds.width - 10,
							Integer.MAX_VALUE, textBlock.lineEnds, textBlock);
						break;

					case 5004:
						statusText = Resources2.format("Finished sending {0}", currentItem);
						textBlock = TextWrapper.wrapText(null, statusText, bounds.width - 10,
							Integer.MAX_VALUE, textBlock.lineEnds, textBlock);
						break;

					case 5005:
						statusText = "Sending your email to server";
						textBlock = TextWrapper.wrapText(null, statusText, bounds.width - 10,
							Integer.MAX_VALUE, textBlock.lineEnds, textBlock);
						break;
				}
				((Canvas) owner).repaint();
			}
			break;

			default:
				return super.handleEvent(eventType, param1, param2, param3, object, object2, object3);
		}
		return 0;
	}

}
