/*
 * A two-field form for choosing a status (bound to key 50 of the given settings) and entering a
 * custom message. Command 1 returns the settings and command 2 returns null, both through a
 * 1093638 event with param1 100551. Event 1093638 with param1 9991 relays out the form.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sub-screen for choosing the status of a service and a custom status message.
 */
 final public class ImStatusEditScreen extends LayeredScreen {
	private FormCanvas statusForm;	
	private Navigator listener;
	private ConnectionSettings service;

	public ImStatusEditScreen(MainCanvas container, Navigator listener, 
		ConnectionSettings service) {
		super(container);
		this.listener = listener;
		this.service = service;				
		background = this.statusForm = new FormCanvas(container, this,
				this.service, new TextItem[]{
				TextItem.createChoiceWithValues("Please Select", "", 50, 
						ServiceNames.statusLabelsCompact, ConfigKeys.choiceValues), 
				new TextItem("Custom status message",
			15, 0, 0, 1024)
		});		
		
		((Screen) this.statusForm).bounds.y = 54;	
		// The menu targets this screen, so its commands arrive at the 1093635 case below.
		data = MenuState.create(this, 7, "Next", 1,
				"Edit", -1, "Back", 2, null, 1);	
	}

	public int handleEvent(int type, int param1, int param2, int param3,
			Object eventSource, Object eventData, Object invokingParam) {
		switch (type) {
		case 108:
		{
			Painter painter = (Painter) eventSource;
			// The tray, strip and bubble are drawn before the superclass paints, so the form draws
			// over them.
			ThemeImages.drawTray(painter, bounds.width);
			painter.setColor(0);
			painter.setFont(Fonts.smallFont);
			int c = bounds.width / 20 + 1;
			for (int i = 0; i < c; i++) {
				painter.drawRegion(SkinImages.skinImage, 0, 0, 20, 36, 0, i * 20, 20, 20);
			}
			painter.drawRegion(SkinImages.bubbleImage, 0, 0, 32, 32, 0, 
                    6, 
                    22, 
                    Graphics.TOP | Graphics.LEFT);
			super.handleEvent(type, param1, param2, param3, eventSource, eventData, invokingParam);
		}
			break;
		case 1093635:
		{
			switch (param1)
			{
			case 1:
				// The accounts screen copies these settings into slot 0 and restores its previous
				// view.
				listener.handleEvent(1093638, 100551, 0, 0, service, null, null);
				break;
			case 2:
				listener.handleEvent(1093638, 100551, 0, 0, null, null, null);
				break;
			}
		}
			break;
		case 1093638:
		{
		
			switch (param1)
			{
			case 9991:
				this.statusForm.relayout();
				break;
			}
		}
			break;
		default:	
			return super.handleEvent(type, param1, param2, param3, eventSource,
					eventData, invokingParam);
		}
		return 0;
	}
}
