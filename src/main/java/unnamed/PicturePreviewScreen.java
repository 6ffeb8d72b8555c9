/*
 * Shows a screen of profile text and a picture, laid out in a scrolling list, with an options
 * menu. handleEvent paints the screen on 108 and re-lays out the text on 303. It runs the menu
 * commands on 1093635 and takes results on 1093638: result 1 carries the ClientModel whose
 * username, domain and stored photo path fill the screen. The text flow has this screen as its
 * image provider, which drawImage and measureImage serve with a 64-pixel box.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class PicturePreviewScreen extends LayeredScreen implements
		EventHandler {

	private TextFlow textEditor;
	private ScrollList2 layout;
	private AppMidlet navigator;
	private CameraCanvas cameraView;
	private Image picture;

	public PicturePreviewScreen(MainCanvas canvas, AppMidlet appRef) {
		super(canvas);

		navigator = appRef;

		// The text starts as one newline, so the flow has a line to lay out before result 1
		// supplies client data.
		final char[] text = "\n".toCharArray();
		textEditor = new TextFlow();
		textEditor.imageProvider = this;
		textEditor.setText(text, text.length);

		layout = new ScrollList2(canvas, this);
		layout.selectedIndex = -1;
		background = layout;

		autoResize = false;

		final MenuItem item = new MenuItem("Options", new MenuItem[]{
			new MenuItem("Open on WAP", 1),
			new MenuItem("Take picture", 3)}, (byte) 0);

		// The command codes 1, 2 (Back) and 3 are the same anArg1 values the 1093635 branch
		// switches on.
		super.data = MenuState.create(this, 3, "", 1, "", -1, "Back", 2, item,
				1);
		super.data.commandMode = 1;
	}

	@Override
	public final int handleEvent(final int aCode, 
			final int anArg1, final int anArg2, final int anArg3, final Object anObj1, 
			final Object anObj2, final Object anObj3) {
		switch (aCode) {
		case 108:
			final Painter painter = (Painter) anObj1;
			ThemeImages.drawTray(painter, bounds.width);
			// The text starts at x 6, below the 25-pixel tray band, and the overlay is handled
			// after it so it paints on top.
			textEditor.paint(painter, 6, 25, 0, bounds.width - 10, bounds.height, 0);
			if (overlay != null)
				overlay.handleEvent(aCode, anArg1, anArg2, anArg3, anObj1,
						anObj2, anObj3);
			break;

		case 303:
			// The content height comes from the laid-out text, and the list gets the owner's
			// height minus its own y. For example, an owner height of 300 gives a list 280 high.
			textEditor.layout(bounds.width - 12);
			layout.contentHeight = textEditor.totalHeight;
			layout.bounds.y = 20;
			layout.handleEvent(301, super.owner.contentSize.width,
					super.owner.contentSize.height - layout.bounds.y, 0, null, null,
					null);
			break;

		case 1093635:

			switch (anArg1) {
				case 1:
					final ClientModel client = navigator.engine;
					final String emailBase = FileIndex.buildAnchorUrl(
							client.getRecord(),
							1120,
							navigator.engine.getVersion(),
							navigator.engine.getServices().sid);
					// A null URL means nothing is forwarded to the navigator.
					if (emailBase != null)
						navigator.handleEvent(1093638, 32, 0, 0,
								emailBase, null, null);
					break;

				case 2:
					navigator.handleEvent(1093638, 2, 1, 0, null,
							null, null);
					break;

				case 3:
					// Any exception while creating or showing the camera leaves the current
					// display as it is and pushes a dialog instead.
					try {
						cameraView = CameraCanvas.createCamera(
								this, AppMidlet2.getInstance());
						Display.getDisplay(AppMidlet2.getInstance()).setCurrent(cameraView);
						cameraView.initialize();
					} catch (Exception e) {
						pushOverlay(DialogFactory.createDialog(
								super.owner,
								2,
								1,
								0,
								0,
								this,
								"No camera function library"));
					}
					break;
			}
			break;

		case 1093638:

			switch (anArg1) {
				case 1:
					final ClientModel aClient = (ClientModel) anObj1;
					StringBuffer builder = new StringBuffer(
							"\u00A9ca\u00AE\n\nOnline\n");
					// Each field ends in a newline, so the username and domain sit on their own
					// lines under the fixed header. The layout then runs at the same width as
					// event 303, keeping contentHeight in step.
					builder = builder.append(aClient.app.session.username).append("\n")
							.append(aClient.session.domain).append("\n");
					final char[] text = builder.toString().toCharArray();
					textEditor.setText(text, text.length);
					textEditor.layout(bounds.width - 12);
					layout.contentHeight = textEditor.totalHeight;

					// load the picture
					final String photoLocation = aClient.session
							.getStringOr(10, "");
					try {
						final RmsFileSystem filesystem = RmsFileSystem
								.getInstance();
						FilePath file = new FilePath(photoLocation);
						final byte[] buffer = filesystem.readFile(file);
						// A null read leaves the previous picture in place, while an exception
						// switches the theme avatar to the photo icon.
						if (buffer != null)
							picture = Image.createImage(buffer, 0,
									buffer.length);
					} catch (final Exception anException) {
						anException.printStackTrace();
						ThemeImages.avatar = ThemeImages.photoIcon;
					}
					break;

				case 100005:
					// The camera view reference is dropped. Captured bytes in anObj2 go to the
					// ext.request handler only when anObj1 is non-null.
					super.owner.handleEvent(3, 0, 0, 0, null, null, null);
					cameraView = null;
					if (anObj1 != null) {
						final MediaRequestHandler blog = (MediaRequestHandler) Resources2
								.getObject("ext.request");
						blog.buildLog((byte[]) anObj2);
					}
					break;

				case 100006:
					// clear
					super.owner.handleEvent(3, 0, 0, 0, null, null, null);
					cameraView = null;
					break;
			}
			break;

		default:
			return super.handleEvent(aCode, anArg1, anArg2, anArg3, anObj1,
					anObj2, anObj3);
		}

		return 0;
	}

	public final void drawImage(final Painter painter, final int type,
			final int worldLeft, final int worldTop, final int boxSize) {

		painter.setColor(0xDFE6EB);
		// The box is always 64 by 64 at the given origin, and the picture or fallback icon is
		// drawn at its centre (offset 32) with anchor 3.
		painter.fillRect(worldLeft, worldTop, 64, 64);
		// image paint code
		if (picture != null)
			painter.drawImage(picture, worldLeft + 32, worldTop + 32, 3);
		else
			painter.drawImage(
					ThemeImages.photoIcon, worldLeft + 32, worldTop + 32, 3);
		painter.setColor(0xBBBED6); // border
		painter.drawRect(worldLeft, worldTop, 64, 64);
	}

	public final Size measureImage(final Size size, final int type, final int flow,
			Font font) {
		// Types 0 and 1 match drawImage's 64-pixel box; any other type is measured as zero. The
		// caller's Size object is filled and returned.
		switch (type) {
		case 0:
			size.width = 64;
			size.height = 64;
			break;

		case 1:
			size.width = 64;
			size.height = 64;
			break;

		default:
			size.width = 0;
			size.height = 0;
			break;
		}
		return size;
	}

	public final boolean hasImages() {
		return false;
	}
}
