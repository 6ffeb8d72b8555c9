/*
 * Shows a two-tab screen: one tab draws a wrapped block of version and platform text, and the
 * other draws download and upload figures read from the engine's history. The tab bar is the
 * background and sees each paint and resize event before this screen does. A resize rewraps the
 * text into aboutText, which later paints reuse. Commands either go to the app or open a
 * MonitorScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AboutTrafficScreen extends LayeredScreen
{

	/**
	 * Application reference.
	 */
	private AppMidlet app;

	/**
	 * Tabs.
	 */
	private SoftKeyBar tabs;

	/**
	 * Text wrapper for the about statement.
	 */
	private TextWrapper aboutText;

	/**
	 * Traffic history.
	 */
	private History trafficStats;

	/**
	 * About statement.
	 */
	private String aboutInfo;

	/**
	 * Creates the screen.
	 *
	 * @param canvas
	 * @param app
	 */
	public AboutTrafficScreen(MainCanvas canvas, AppMidlet app)
	{
		super(canvas);
		this.app = app;
		// Tab ids 0 and 1 are what the paint step tests through tabs.current.itemId to choose
		// which content to draw.
		tabs = new SoftKeyBar(canvas, this);
		tabs.append("About", 0, null);
		tabs.append("Traffic", 1, null);
		data = new MenuState(this, 2, "",
			0, "Back", 1, null, 2);
		data.commandMode = 0;
		// Placeholders {0} to {3} are filled in array order: the MIDlet's Version property, then
		// the platform, profiles and configuration system properties.
		aboutInfo = Resources2.format("ringEmail\nExample Labs\nVersion {0}\n"
			+ "    Platform:{1}\n    Profile: {2}\n    Configuration: {3}\n", new Object[]{
				((MIDlet) AppMidlet2.getInstance()).getAppProperty("Version"),
				System.getProperty("microedition.platform"),
				System.getProperty("microedition.profiles"),
				System.getProperty("microedition.configuration")});
		// Only a reference is kept, so each repaint reads the history arrays as they are at that
		// moment.
		trafficStats = app.engine.history;
		background = tabs;
	}

	public final int handleEvent(int eventType, int param1, int param2, int param3,
		Object object, Object object2, Object object3)
	{
		switch (eventType)
		{
			// Paint order is tab bar, then tray, then the active tab's content on top.
			case 108:
			{
				Painter g = (Painter) object;
				tabs.handleEvent(eventType, param1, param2, param3, object, object2, object3);
				ThemeImages.drawTray(g, bounds.width);
				if (tabs.current.itemId == 0)
				{
					// display about info
					TextWrapper.drawText(g, 5, 50 + Fonts.fontHeight + 2, owner.contentSize.height,
						null, aboutInfo, Fonts.fonts, 0, 0, 0, aboutText);
				}
				else if (tabs.current.itemId == 1)
				{
					// display traffic stats
					int w = Math.max(Fonts.smallFont.stringWidth("Download: "),
						Fonts.smallFont.stringWidth("Upload: "));
					int h = Fonts.smallFont.getHeight() + 2;
					g.setFont(Fonts.boldFont);
					g.drawText("Total", 5, 65);
					g.setFont(Fonts.smallFont);
					g.drawString("Download: ", w + 5, 65 + h, Graphics.RIGHT | Graphics.TOP);
					g.drawText(AppUtils2.formatSize(trafficStats.syncTimes[1])
						+ " / " + AppUtils2.formatSize(trafficStats.syncLimits[1]), w + 5 + 2,
						65 + h);
					g.drawString("Upload: ", w + 5, 65 + (h * 2), Graphics.RIGHT | Graphics.TOP);
					g.drawText(AppUtils2.formatSize(trafficStats.syncTimes[0])
						+ " / " + AppUtils2.formatSize(trafficStats.syncLimits[0]), w + 5 + 2,
						65 + (h * 2));
				}
			}
			break;

			case 301:
			{
				bounds.width = param1;
				bounds.height = param2;
				tabs.bounds.y = 20;
				// The tab bar gets a height of at least 23 px, or font height plus 5 when that is
				// larger.
				tabs.handleEvent(301, param1, Math.max(
					23, Fonts.fontHeight + 5), 0, null, null, null);
				// Wrap width is bounds.width - 10, leaving 5 px on each side to match the x of 5
				// used when drawing.
				aboutText = TextWrapper.wrapText("", aboutInfo, bounds.width
					- 10, Integer.MAX_VALUE, null, null);
			}
			break;

			case 1093635:
			{
				// Command 1 goes to the app; command 2 clears app.screenActive and asks the owner
				// to show a MonitorScreen built with this screen.
				switch (param1)
				{
					case 1:
						app.handleEvent(1093638, 2, 1, 0, null, null, null);
						break;

					case 2:
						app.screenActive = false;
						owner.handleEvent(202, 0, 0, 0, new MonitorScreen(owner, this,
							app, AppMidlet.sharedState), null, null);
						break;
				}
			}
			break;

			default:
				return super.handleEvent(eventType, param1, param2, param3, object, object2, object3);
		}
		return 0;
	}

}
