/*
 * Shows one account's details as a text block in a scroll list, under a header with the service
 * bubble and name. The text is built from the status values under keys 50 and 51, the strings
 * under keys 1 and 4, and the alias. A 1093638 event with param1 3 replaces the settings and
 * rebuilds the text and the menu. Menu commands go to the navigator passed in. The screen also
 * acts as the text's image provider and reports empty images.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* This screen displays the details and the status of a single im service.
 *
 */
 final public class ImServiceDetailScreen extends LayeredScreen implements EventHandler  {
	private ConnectionSettings service;
	private TextFlow textView;
	/**
	 * Set to the negated param1 of event 1049859 and passed to the text painter as its vertical
	 * offset.
	 */
	private int scrollOffset;
	private ScrollList2 detailList;	
	private Size sizeHolder = new Size();
	private MenuItem[] menus;

	public ImServiceDetailScreen(MainCanvas container, Navigator listener, 
			ConnectionSettings service) {
		super(container);
		String status;
		// While in state 1 with keys 50 and 51 differing, a transition label is shown; otherwise
		// the online state and the status label.
		if (service.state == 1 && service.getInt(50, 0) != service.getInt(51, 0)) {
			status = service.getInt(50, 0) > 0 ? "Signing in" : "Signing out";
		} else {
			status = Resources2.format("{0} - {1}", 
					ServiceNames.onlineStates[service.getInt(51, 0) > 0 ? 1 : 0], 
					ServiceNames.statusLabels[service.getInt(51, 0)]);
		}
		// Lines in order: id label, key 1 string, key 4 string, blank, status, two blanks, alias.
		String text = new StringBuffer()
		.append("\u00a9ab\u00ae").append(ServiceNames.idLabels[ConfigKeys.serviceIndex[service.type]])
		.append("\u00a9aa\u00ae\n")
		.append(service.getString(1)).append("\n")
		.append(service.getString(4)).append("\n").append("\n")
		.append(status).append("\n\n").append("\n")
		.append(service.alias)
		.toString();
		this.service = service;
		char[] rawData = text.toCharArray();
		this.textView = new TextFlow();
		this.textView.imageProvider = this;
		this.textView.setText(rawData, rawData.length);
		this.detailList = new ScrollList2(container, this);
		// -1 leaves no row selected in the detail list.
		this.detailList.selectedIndex = -1;
		this.background = detailList;
		autoResize = false;
				menus = new MenuItem[5];
				MenuItem custom = new MenuItem("Custom", 11, 0);
				custom.enabled = true;
				MenuItem setStatus = new MenuItem("Set Status", new MenuItem[]{
						new MenuItem(ServiceNames.statusLabelsSignIn[1], 3, 1),
						new MenuItem(ServiceNames.statusLabelsSignIn[4], 3, 4),
						new MenuItem(ServiceNames.statusLabelsSignIn[2], 3, 2),
						new MenuItem(ServiceNames.statusLabelsSignIn[5], 3, 5),
						new MenuItem(ServiceNames.statusLabelsSignIn[3], 3, 3),
						custom,
						new MenuItem(ServiceNames.statusLabelsSignIn[0], 3, 0)
				}, (byte) 0);
				menus = new MenuItem[5];
				menus[0] = new MenuItem("Options", new MenuItem[]{
						new MenuItem("Open", 1),
						setStatus
				}, (byte) 0);
				
				menus[1] = new MenuItem("Options", new MenuItem[]{
						new MenuItem("Edit", 1),
						new MenuItem("Sign In", 3, 1),
						new MenuItem("Remove service", 5),
						setStatus
				}, (byte) 0);
				menus[2] = new MenuItem("Options", new MenuItem[]{
						new MenuItem("Edit", 1),
						new MenuItem("Sign Out", 4),
						new MenuItem("Remove service", 5),
						setStatus
				}, (byte) 0);
				menus[3] = new MenuItem("Options", 
						new MenuItem[]{
						new MenuItem("Edit", 1),
						new MenuItem("Reconnect", 3, 1),
						new MenuItem("Sign Out", 4),
						new MenuItem("Remove service", 5),
						setStatus }, (byte) 0);
				menus[4] = new MenuItem("Options", new MenuItem[]{
						new MenuItem("Open", 1),
						setStatus
				}, (byte) 0);
				// Commands go to the listener; with the accounts screen as caller, Back (7)
				// restores its list and Edit (1) opens the account form.
				this.data = new MenuState(listener, 3, "Edit", 1, "Back", 7,
					menus[4], 1); 
				data.commandMode = 1;
				if (service != null) {
					// State 1 gives menus[3] (Reconnect), an online value gives menus[2] (Sign
					// Out), anything else gives menus[1] (Sign In).
					data.rootItems = service.state == 1 ? menus[3] : 
						service.getInt(51, 0) > 0 ? menus[2] : menus[1];
				} else {
					data.rootItems = menus[0];
				}
	}
	
	public int handleEvent(int type, int param1, int param2, int param3,
			Object eventSource, Object eventData, Object invokingParam) {
		switch (type) {
		case 1049859:
			scrollOffset =  -param1;
			break;
		// Layout happens here: text wrapped to width - 12, list placed at y 56 and sized to the
		// rest of the owner, so content height 320 leaves 264.
		case 303:
			textView.layout(bounds.width - 12);
			detailList.contentHeight = textView.totalHeight;
			((Screen) detailList).bounds.y = 56;
			detailList.handleEvent(301, owner.contentSize.width, owner.contentSize.height - ((Screen) detailList).bounds.y, 0, null, null, null);
			break;
		case 108:
		{						
			final Painter painter = (Painter) eventSource;			
			super.handleEvent(type, param1, param2, param3, eventSource, eventData, invokingParam);
			painter.setColor(0);
			painter.setFont(Fonts.smallFont);
			int c = bounds.width / 20 + 1;
			for (int i = 0; i < c; i++) {
				painter.drawRegion(SkinImages.skinImage, 0, 0, 20, 36, 0, i * 20, 20, 20);
			}
			// Bubble column = service index * 32, with the icon drawn at (6, 22).
			painter.drawRegion(SkinImages.bubbleImage, ConfigKeys.serviceIndex[
					(int)this.service.type] << 5, 0, 32, 32, 0, 
                    6, 
                    22, 
                    Graphics.TOP | Graphics.LEFT);
			painter.drawColoredText(ServiceNames.serviceNames[ConfigKeys.serviceIndex[(int)this.service.type]], 
					44, 40, bounds.width, 1, 0, 0xCCCCCC, 36);
			// Text starts at (6, 61) and moves with scrollOffset.
			textView.paint(painter, 6, 61, scrollOffset, bounds.width - 10, bounds.height, 0);						
		}
			break;
		case 1093638:
			switch (param1)
			{
			case 3:
				if (eventSource != null) {
					this.service = (ConnectionSettings) eventSource; 
					this.data.rootItems = service.state == 1 ? menus[3] : 
						service.getInt(51, 0) > 0 ? menus[2] : menus[1];
				} else {
					// Null settings keep the old text and show only the basic menu.
					this.data.rootItems = menus[0];
					return 0;
				}
				String status;
				if (this.service.state == 1 && this.service.getInt(50, 0) != this.service.getInt(51, 0)) {
					status = this.service.getInt(50, 0) > 0 ? "Signing in" : "Signing out";
				} else {
					status = Resources2.format("{0} - {1}", 
							ServiceNames.onlineStates[this.service.getInt(51, 0) > 0 ? 1 : 0], 
							ServiceNames.statusLabels[this.service.getInt(51, 0)]);
				}
				String text = new StringBuffer()
				.append("\u00a9ab\u00ae").append(ServiceNames.idLabels[ConfigKeys.serviceIndex[this.service.type]])
				.append("\u00a9aa\u00ae\n")
				.append(this.service.getString(1)).append("\n")
				.append(this.service.getString(4)).append("\n").append("\n")
				.append(status).append("\n\n").append("\n")
				.append(this.service.alias)
				.toString();
				char[] rawData = text.toCharArray();
				this.textView.setText(rawData, rawData.length);
				// Relayout after setText keeps the list's content height in step with the new
				// text.
				this.textView.layout(bounds.width - 12);
				detailList.contentHeight = textView.totalHeight;
				return 0;
			default:
				// Other 1093638 values are consumed here and not passed to the superclass.
				return 0;
			}
		default:
			return super.handleEvent(type, param1, param2, param3, eventSource,
					eventData, invokingParam);
		}
		return 0;
	}

	public boolean hasImages() {
		// No images, matching the empty sizes from measureImage.
		return false;
	}
	
	public Size measureImage(Size size, int id, int param, Font font) {
		// Always returns the shared empty size, so inline items in the text take no space;
		// drawImage draws nothing for the same reason.
		return sizeHolder;
	}

	public void drawImage(Painter painter, int param1, int x, int y, int alignment) {
		
	}
}
