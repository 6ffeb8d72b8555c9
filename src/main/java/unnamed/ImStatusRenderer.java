/*
 * A panel that puts a scroll list at the bottom of its owner's content area and paints a titled
 * box with wrapped text over that region. On event 301, it lays out the text and derives the
 * list's height and position from it. The panel also supplies image sizes and icons for the text:
 * id 0 is 32x32, id 1 is 16x16, and other ids are empty.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A panel that paints a titled text box above a scrollable list and supplies
 * the sizes and icons of the list's items.
 */
public final class ImStatusRenderer extends ForwardingPanel
		implements EventHandler {
	private TextFlow innerText;
	private ScrollList2 formCanvas;

	public ImStatusRenderer(MainCanvas owner, Navigator target, Object payload) {
		super(owner, target, payload);
		this.innerText = new TextFlow();
		this.innerText.imageProvider = this;
		this.formCanvas = new ScrollList2(owner, this);
	}

	public int handleEvent(int type, int param1, int param2, int param3, Object eventSource,
			Object eventData, Object invokingParam) {
		switch (type)
		{
		case 301:
		{
			super.handleEvent(type, param1, param2, param3, eventSource, eventData, invokingParam);
			innerText.layout(bounds.width - 12);
			// The list is as tall as the text plus 5 and sits at the bottom: content height 320
			// and text height 60 give height 65 at y 255.
			formCanvas.contentHeight = innerText.totalHeight + 5;
			formCanvas.bounds.y = owner.contentSize.height - formCanvas.contentHeight;
			formCanvas.handleEvent(301, owner.contentSize.width, owner.contentSize.height - formCanvas.bounds.y, 0, null, null, null);
		}
			break;
		case 108:
		{
			final Painter painter = (Painter) eventSource;
			painter.setColor(0xFFFFFF);
			// The title is always the first service name.
			String title = ServiceNames.serviceNames[0];
			painter.drawTitledBox(title, formCanvas.bounds, false);
			// Text is painted from the list's top edge without scrolling.
			innerText.paint(painter, 4, formCanvas.bounds.y, 0, bounds.width - 10, formCanvas.bounds.y + formCanvas.bounds.height, 0);
		}
			return 0;
		default:
			return super.handleEvent(type, param1, param2, param3, eventSource, eventData, invokingParam);
		}
		return 0;
	}
	public Size measureImage(Size size, int id, int param, Font font) {
		switch (id) {
		case 0:
			size.width = 32;
			size.height = 32;
			break;
		case 1:
			size.width = 16;
			size.height = 16;
			break;
		default:
			size.width = 0;
			size.height = 0;
		}
		return size;
	}
	public boolean hasImages() {
		return false;
	}

	public void drawImage(Painter painter, int param1, int x, int y, int alignment) {
		switch (param1) {
		case 0:
			// Id 0 draws the photo icon and then, by falling through, the hd0 icon at the same
			// point; id 1 draws only the hd0 icon.
			painter.drawImage(ThemeImages.photoIcon, x, y, Graphics.TOP | Graphics.LEFT);
			// falls through
		case 1:
			
			painter.drawImage(ThemeImages.hd0Icon, x, y, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}
}
