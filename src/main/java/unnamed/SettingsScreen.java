/*
 * Holds a tabbed settings screen, where a SoftKeyBar maps each tab id to a page. The pages are
 * forms bound to the transport settings (ConfigDefaults) or the IM alert settings, plus two
 * ScrollList2 grids whose cells this class paints and toggles. Event 301 lays out the title, tabs
 * and every page; key events try the tab bar first. Grid toggles and the hour pickers edit the
 * settings object in place. Command 1 copies profile values under numeric keys and, if a quantity
 * field changed and now sits below an existing count, asks for confirmation before closing. Tab
 * ids 3 and 4 pick the cell painter and selection rules.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class SettingsScreen extends LayeredScreen {

	/**
	 * Indexed by text-size row: 0 Large is 16, 1 Medium is 0 and 2 Small is 8. drawTextSizeCell
	 * checks the same three values.
	 */
	private static final int[] textSizeCodes = new int[]{16, 0, 8};
	/**
	 * The same array serves as both labels and values for every ringtone picker.
	 */
	private static final String[] ringtoneFiles = new String[]{"mail.mid",
			"user.mid", "admin.mid", "re1.mid", "re2.mid", "re3.mid",
			"re4.mid", "re5.mid", "re6.mid", "re7.mid"};
	private ConfigDefaults settings;
	private AlertSettings account;
	private FormCanvas generalMenu;
	private FormCanvas alertMenu;
	private FormCanvas mailMenu;
	private FormCanvas organizerMenu;
	private ScrollList2 itemGrid;
	private ScrollList2 alertGrid;
	private FormCanvas chatMenu;
	private AppMidlet host;
	/**
	 * Set by result 9991 when a field with code 201 to 205 gets a new value. On save it decides
	 * whether the stored limits are compared against the mailbox counts.
	 */
	private boolean quantityChanged;
	private SoftKeyBar tabs;

	public SettingsScreen(
			final MainCanvas canvas, final Navigator navigator, final AppMidlet midletRef) {
		super(canvas);

		host = midletRef;
		final ClientModel client = (ClientModel) Resources2
				.getObject("pushclient.client");
		settings = client.app.transport;
		account = ((ImClient) Resources2.getObject("ext.im")).state.alertSettings;

		// This is the starting y for the pages, below the tray and title. Event 301 replaces it
		// with the tab bar's bottom plus 2.
		final int size = 23 + Fonts.fontHeight + 3;
		generalMenu = new FormCanvas(canvas, this, settings,
				new TextItem[]{
						new TextItem("Setup new email account", 0, 4),
						new TextItem("Show notification", PresenceConstants.visibilityModes,
								1, 1),
						new TextItem("Notify gesture", PresenceConstants.alertModes,
								2, 1),
						new TextItem("Heart-Beat interval ", 3, 0, 2, 3, 1, 0,
								50),
						new TextItem("Sync delete with server", PresenceConstants.onOffLabels,
								4, 1)});
		generalMenu.bounds.y = size;

		// The codes 201, 204 and 205 here are among the quantity codes 201 to 205 watched in the
		// 9991 branch.
		alertMenu = new FormCanvas(canvas, this, settings,
				new TextItem[]{
						new TextItem("Receive alert", PresenceConstants.enabledStates,
								101, 1),
						new TextItem("Max item per mailbox", 201, 0, 2, 4, 1, 9,
								9001),
						new TextItem("Max latest alert", 211, 0, 2, 2, 1, 0,
								50),
						new TextItem("Ringing Tone", ringtoneFiles,
								ringtoneFiles, 301, 2),
						new TextItem("Ringing Volume", PresenceConstants.ringerVolumes, 401, 1),
						new TextItem("Max Draft items", 204, 0, 2, 4, 1, 0, 1000),
						new TextItem("Max Sent items", 205, 0, 2, 4, 1, 0, 1000)});
		alertMenu.bounds.y = size;

		// All codes are 0 because one form serves two tabs. Event 1050881 assigns codes 1x2 or 1x3
		// (for example 202 or 203) before the form is shown.
		mailMenu = new FormCanvas(canvas, this, settings,
				new TextItem[]{
						new TextItem("Receive alert", PresenceConstants.enabledStates, 0, 1),
						new TextItem("Max item per mailbox", 0, 0, 2, 4, 1, 9, 9001),
						new TextItem("Max latest alert", 0, 0, 2, 2, 1, 0, 30),
						new TextItem("Ringing Tone", ringtoneFiles,
								ringtoneFiles, 0, 2),
						new TextItem("Ringing Volume", PresenceConstants.ringerVolumes, 0, 1)});
		mailMenu.bounds.y = size;

		organizerMenu = new FormCanvas(canvas, this, settings,
				new TextItem[]{
						new TextItem("Organizer synchronization", PresenceConstants.enabledStates,
								1500, 1),
						new TextItem("Calendar Reminder (mins)",
								new String[]{"5", "10", "15", "30", "60",
										"120", "180", "300"}, new String[]{
										"5", "10", "15", "30", "60", "120",
										"180", "300"}, 633, 2),
						new TextItem("Ringing Tone", ringtoneFiles,
								ringtoneFiles, 634, 2),
						new TextItem("Ringing Volume", PresenceConstants.ringerVolumes, 635, 1)});
		organizerMenu.bounds.y = size;

		final int height = Fonts.fontHeight + 6;
		final int fontheight = Fonts.fontHeight;
		final int availableWidth = super.bounds.width - 10;
		itemGrid = new ScrollList2(canvas, this);
		// Item 0 is the smart-silent checkbox, and items 1 to 7 are day cells on one row at y = 2
		// * height. Each day cell is fontheight + 4 to the right of the last. Because + binds
		// tighter than <<, (fontheight + 4 << 1) is twice that step. With fontHeight 12, the x
		// values are 5, 21, 37 and so on. Items 8 and 9 are full-width hour rows.
		itemGrid.setItems(new ListItem[]{
				new ListItem(0, 0, 5, 5, (fontheight), (fontheight), 1),
				new ListItem(1, 0, 5, 0 + height * 2, (fontheight), (fontheight),
						1),
				new ListItem(2, 0, 5 + (fontheight + 4), 0 + height * 2, (fontheight),
						(fontheight), 1),
				new ListItem(3, 0, 5 + (fontheight + 4 << 1), 0 + height * 2,
						(fontheight), (fontheight), 1),
				new ListItem(4, 0, 5 + ((fontheight + 4) * 3), 0 + height * 2, (fontheight),
						(fontheight), 1),
				new ListItem(5, 0, 5 + (fontheight + 4 << 2), 0 + height * 2,
						(fontheight), (fontheight), 1),
				new ListItem(6, 0, 5 + ((fontheight + 4) * 5), 0 + height * 2, (fontheight),
						(fontheight), 1),
				new ListItem(7, 0, 5 + ((fontheight + 4) * 6), 0 + height * 2, (fontheight),
						(fontheight), 1),
				new ListItem(8, 1, 5, 0 + height * 4, availableWidth, height, 1),
				new ListItem(9, 1, 5, 0 + height * 6, availableWidth, height, 1)});
		itemGrid.bounds.y = size;
		// This totals 8 * height + 7. With fontHeight 12 (height 18), that is 151.
		itemGrid.contentHeight = height * 6 + height + 7 + height;

		alertGrid = new ScrollList2(canvas, this);
		// The three 14-pixel cells are the text-size rows that drawTextSizeCell paints for tab id
		// 4.
		alertGrid.setItems(new ListItem[]{
				new ListItem(0, 0, 5, 0 + height, 14, 14, 1),
				new ListItem(1, 0, 5, 0 + (height << 1), 14, 14, 1),
				new ListItem(2, 0, 5, 0 + height * 3, 14, 14, 1)});
		alertGrid.bounds.y = size;
		alertGrid.contentHeight = height * 3 + 14 + 10;

		// This form edits the IM alert settings rather than the transport settings the other forms
		// use.
		chatMenu = new FormCanvas(canvas, this, account, new TextItem[]{
				new TextItem("Contact List"),
				TextItem.createPopup("Group Contact by", "", 8,
						ServiceNames.serviceNamesAlt),
				TextItem.createPopup("Sort contact", "", 1,
						ServiceNames.sortModes),
				TextItem.createPopup("Show Contact by", "", 7,
						ServiceNames.idTypes),
				new TextItem("Group offline contact", 2, 8),
				new TextItem("Hide empty group", 3, 8),
				new TextItem("Chat"),
				new TextItem("Show time (hh:mm)", 9, 8),
				new TextItem("Show id as arrow", 10, 8),
				new TextItem("Enable Buzzers", 11, 8),
				new TextItem("Message Tone", ringtoneFiles,
						ringtoneFiles, 6, 2),
				new TextItem("Buzz Tone", ringtoneFiles, ringtoneFiles,
						12, 2),
				new TextItem("Volume level", PresenceConstants.ringerVolumes, 4, 1),
				new TextItem("Max Chat Log Lines", 13, 0, 2, 2, 1, 0, 50),
				new TextItem("Max Recent Chat", 14, 0, 2, 2, 1, 0,
						10), new TextItem("Other"),
				TextItem.createPopup("Contact Status Update", "", 19,
						ServiceNames.notifyModes),
				new TextItem("Show IM Status in Email", 15, 8),
				new TextItem("Show Email Status in IM", 16, 8),
				new TextItem("Service Alert Popup", 17, 8),
				new TextItem("Request List Max Items", 18, 0, 2, 3, 1, 0,
						100)});
		chatMenu.bounds.y = 20;

		tabs = new SoftKeyBar(canvas, this);
		tabs.bounds.height = Math.max(23, Fonts.fontHeight + 5);

		// The ids matter: 3 and 4 select the grid painters and toggles below, and ids 1 and 2
		// share mailMenu.
		tabs.append("General",
				-1, generalMenu);
		tabs.append(PresenceConstants.filterCategories[0], 0, alertMenu);
		tabs.append(PresenceConstants.filterCategories[5], 6, chatMenu);
		tabs.append(PresenceConstants.filterCategories[1], 1, mailMenu);
		tabs.append(PresenceConstants.filterCategories[2], 2, mailMenu);
		tabs.append(PresenceConstants.filterCategories[3], 5,
				organizerMenu);
		tabs.append(PresenceConstants.filterCategories[4], 3, itemGrid);
		tabs.append(PresenceConstants.filterCategories[6], 4, alertGrid);

		super.background = generalMenu;
		super.data = MenuState.create(this, 6, "", 0, "Edit", -1, "Back",
				1, null, 1);
		super.data.commandMode = 0;
	}

	@Override
	public final int handleEvent(
			final int aCode, final int anArg1, final int anArg2, final int anArg3,
			final Object anObj1, final Object anObj2, final Object anObj3) {
		switch (aCode) {
		case 108:
			final Painter painter = (Painter) anObj1;
			ThemeImages.drawTray(painter, super.bounds.width);
			// fixed header
			final String title = "Settings";
			// The title is drawn in a rectangle starting below the tray. The tab bar comes next,
			// then a divider 2 pixels under it, and super paints the rest last.
			painter.drawTextInRect(title, new ClipRect(0, 20 + Fonts.fontHeight + 8,
					super.bounds.width, super.owner.contentSize.height
							- tabs.bounds.y), true);
			tabs.handleEvent(108, anArg1, anArg2, anArg3, anObj1,
					anObj2, anObj3);
			painter.drawLine(0, tabs.bounds.y + tabs.bounds.height + 2,
					super.bounds.width, tabs.bounds.y + tabs.bounds.height + 2);
			super.handleEvent(aCode, anArg1, anArg2, anArg3, anObj1, anObj2,
					anObj3);
			break;

		case 301:
			super.bounds.width = anArg1;
			super.bounds.height = anArg2;
			// The tab bar sits below the title area, and every page is placed at the same y just
			// under it. Each page's height is the owner's height minus the current background
			// page's y.
			tabs.bounds.y = 20 + Fonts.fontHeight + 8 + 4;
			tabs.handleEvent(301, anArg1, Math.max(23,
					Fonts.fontHeight + 5), 0, null, null, null);
			final int maxHeight = super.owner.contentSize.height;
			final int assignedY = tabs.bounds.y + tabs.bounds.height
					+ 2;
			generalMenu.bounds.y = assignedY;
			generalMenu.handleEvent(301, super.bounds.width,
					maxHeight - background.bounds.y, 0, null, null,
					null);
			alertMenu.bounds.y = assignedY;
			alertMenu.handleEvent(301, super.bounds.width,
					maxHeight - background.bounds.y, 0, null, null,
					null);
			mailMenu.bounds.y = assignedY;
			mailMenu.handleEvent(301, super.bounds.width,
					maxHeight - background.bounds.y, 0, null, null,
					null);
			organizerMenu.bounds.y = assignedY;
			organizerMenu.handleEvent(301, super.bounds.width,
					maxHeight - background.bounds.y, 0, null, null,
					null);
			alertGrid.bounds.y = assignedY;
			alertGrid.handleEvent(301, super.bounds.width,
					maxHeight - background.bounds.y, 0, null, null,
					null);
			itemGrid.bounds.y = assignedY;
			itemGrid.handleEvent(301, super.bounds.width,
					maxHeight - background.bounds.y, 0, null, null,
					null);
			chatMenu.bounds.y = assignedY;
			chatMenu.handleEvent(301, super.bounds.width,
					maxHeight - background.bounds.y, 0, null, null,
					null);
			// The hour rows lose room for a scroll bar only when the grid content is taller than
			// the space left. For example, a 240-wide screen with pointer events gives 240 - 20 -
			// 7 = 213. The grids are then sized again with this tighter height.
			final int scrollbarWidth = ((Canvas) super.owner).hasPointerEvents() ? 7
					: 4;
			final int availableHeight = super.owner.contentSize.height
					- (assignedY + 5) - 2;
			final int maxWidth = super.bounds.width - 20
					- (itemGrid.contentHeight > availableHeight ? scrollbarWidth
					: 0);
			itemGrid.items[8].bounds.width = maxWidth;
			itemGrid.items[9].bounds.width = maxWidth;
			itemGrid.handleEvent(301, super.bounds.width,
					availableHeight, 0, null, null, null);
			alertGrid.handleEvent(301, super.bounds.width,
					availableHeight, 0, null, null, null);
			break;

		case 1049089:
		case 1049090:
		case 1049091:
		case 1049345:
		case 1049346:
		case 1049347:
		case 1049348:
			// the tab bar gets the key first, the current page otherwise
			if (tabs.handleEvent(aCode, anArg1, anArg2, anArg3, anObj1,
					anObj2, anObj3) != 1)
				background.handleEvent(aCode, anArg1, anArg2, anArg3, anObj1,
						anObj2, anObj3);
			break;

		case 1049858:
			// anArg1 is the row index and anObj2 the cell rectangle. The colour is reset to black
			// before the painter for the selected tab id runs.
			final Painter cellPainter = (Painter) anObj1;
			final ClipRect cellRect = (ClipRect) anObj2;
			cellPainter.setColor(0);
			switch (tabs.getSelectedId()) {
			case 3:
				drawSettingCell(cellPainter, cellRect, anArg1, settings);
				break;

			case 4:
				drawTextSizeCell(cellPainter, cellRect, anArg1, settings);
				break;
			}
			break;

		case 1049862:
			// The payload is cast to ScrollList2, so the selected tab must be one of the grid tabs
			// (ids 3 or 4) when this event arrives.
			final ScrollList2 list = (ScrollList2) tabs.getSelectedPayload();
			final int index = list.selectedIndex;
			switch (tabs.getSelectedId()) {
			case 3:
				switch (index) {
				case 0:
					settings.secure = !settings.secure;
					return 0;

				case 8:
					final EditScreen dialog = new EditScreen(super.owner);
					// The 0 and 1 passed as the picker's second argument match the anArg1 cases of
					// event 1050626 that store the lower and upper hour. The picker is preset to
					// the current value by 1050625.
					dialog.openScreen(3, 0, 0, this, "Silent Start from",
							PresenceConstants.hourLabels);
					dialog.handleEvent(1050625, settings.lowerBound, 0, 0, null,
							null, null);
					super.owner.handleEvent(203, 0,
							0, 0, dialog, null, null);
					break;

				case 9:
					final EditScreen dialog2 = new EditScreen(super.owner);
					dialog2.openScreen(3, 1, 0, this, "Silent End on", PresenceConstants.hourLabels);
					dialog2.handleEvent(1050625, settings.upperBound, 0, 0,
							null, null, null);
					super.owner.handleEvent(203, 0,
							0, 0, dialog2, null, null);
					break;

				default:
					// Rows 1 to 7 map to options[0] to options[6], one flag per day.
					settings.options[index - 1] = !settings.options[index - 1];
					return 0;
				}
				break;

			case 4:
				settings.bufferSize = textSizeCodes[index];
				return 0;
			}
			break;

		case 1050626:
			switch (tabs.getSelectedId()) {
			case 3:
				switch (anArg1) {
				case 0:
					settings.lowerBound = anArg2;
					break;

				case 1:
					settings.upperBound = anArg2;
					break;

				default:
					break;
				}
				break;

			}
			break;

		case 1050881:
			// anArg1 1 and 2 are the ids given to the two mail tabs. The shared form gets distinct
			// codes per tab, and anObj1 becomes the shown page.
			switch (anArg1) {
			case 1:
				mailMenu.items[0].style = 102;
				mailMenu.items[1].style = 202;
				mailMenu.items[2].style = 212;
				mailMenu.items[3].style = 302;
				mailMenu.items[4].style = 402;
				break;

			case 2:
				mailMenu.items[0].style = 103;
				mailMenu.items[1].style = 203;
				mailMenu.items[2].style = 213;
				mailMenu.items[3].style = 303;
				mailMenu.items[4].style = 403;
				break;
			}
			background = (Screen) anObj1;
			break;

		case 1093638:

			switch (anArg1) {
			case 9991:
				switch (anArg3) {
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
					// The stored string for code anArg2 is compared with the new value. Any
					// difference marks the quantities as changed.
					final String value = settings.getString(anArg2);
					if (!value.equals(anObj1))
						quantityChanged = true;
					break;
				}
				break;

			case 9994:
				host.handleEvent(1093635, 4441, 0, 0, null, null,
						null);
				break;
			}
			break;

		case 1093635:

			switch (anArg1) {
			case 1:
				final ImClient app = (ImClient) Resources2
						.getObject("ext.im");
				try {
					// Failures in the IM send or reload are swallowed, so the profile copy and
					// close still happen.
					app.state.sendThird();
					app.state.alertSettings.loadValues();
				} catch (final Exception anException) {
				} 

				// propagate changes
				final ConfigDefaults c = host.engine.getProfile();
				final ConfigDefaults prefs = c;
				// The profile's own fields are written back under numeric keys: 500 for secure,
				// 510 and 511 for the hours, 501 to 507 for the seven day flags, and 5 for the
				// text-size code.
				c
						.putBoolean(500,
								prefs.secure);
				prefs.putInt(510, prefs.lowerBound);
				prefs.putInt(511, prefs.upperBound);
				prefs.putBoolean(501, prefs.options[0]);
				prefs.putBoolean(502, prefs.options[1]);
				prefs.putBoolean(503, prefs.options[2]);
				prefs.putBoolean(504, prefs.options[3]);
				prefs.putBoolean(505, prefs.options[4]);
				prefs.putBoolean(506, prefs.options[5]);
				prefs.putBoolean(507, prefs.options[6]);
				prefs.putInt(5, prefs.bufferSize);
				host.handleEvent(1093638,
						40, 0, 0, null, null,
						null);

				final MailboxCounts counts = host.engine.settings;
				if (quantityChanged) {
					// The first of the five limits that falls below its existing count opens a
					// Yes/No dialog and returns without closing. The dialog's codes 3 and 4 match
					// cases 3 and 4 below. With no such limit, the screen closes through host
					// event 2.
					for (int i = 0; i < 5; ++i) {
						if (prefs.limits[i] < counts.secondValues[i]) {
							final LoadingDialog da = new LoadingDialog(
									super.owner, 3, "Yes", "No");
							da
									.init(
											3,
											4,
											this,
											"ringEmail will delete existing oldest items base on new quantity. Proceed?",
											null);
							super.owner.handleEvent(201, 0, 0, 0, da,
									null, null);
							return 0;
						}
					}
				}
				host.handleEvent(1093638, 2,
						1, 0, null, null, null);
				break;

			case 3:
				host.handleEvent(1093638,
						11, 0, 0, null,
						null, null);
				host.handleEvent(1093638,
						2, 1, 0, null, null,
						null);
				break;

			case 4:
				host.handleEvent(1093638, 2,
						1, 0, null, null, null);
				break;
			}
			break;

		default:
			return super.handleEvent(
					aCode, anArg1, anArg2, anArg3, anObj1, anObj2, anObj3);
		}

		return 0;
	}

	private static void drawSettingCell(final Painter painter, final ClipRect cell,
			final int aRow, final ConfigDefaults aStateObj) {
		// Gives the bottom position that centres a line of font height in the cell. For example, y
		// 36, height 18 and fontHeight 12 give 36 + 18 - 3 = 51.
		final int b = cell.y + cell.height
				- (cell.height - Fonts.fontHeight) / 2;
		switch (aRow) {
		case 0:
			if (aStateObj.secure)
				painter.drawImage(Fonts.checkImage, cell.x, cell.y, 20);
			painter.setFont(Fonts.smallFont);
			painter.drawString("Enable smart silent", cell.x + cell.width + 6, b,
					36);
			return;

		case 1:
			painter.setFont(Fonts.boldFont);
			// Row 1 draws its heading above the cell and then breaks rather than returning, so it
			// also falls through to the day-cell drawing.
			painter.drawString("Enable notification on", cell.x + 7, cell.y - 2,
					36);
			break;

		case 8:
			painter.setFont(Fonts.boldFont);
			painter.drawString("Silent start hour", cell.x + 7, cell.y - 2, 36);
			painter.setFont(Fonts.smallFont);
			painter.drawString(PresenceConstants.hourLabels[aStateObj.lowerBound],
					cell.x + 6, b, 36);
			return;

		case 9:
			painter.setFont(Fonts.boldFont);
			painter.drawString("Silent end hour", cell.x + 7, cell.y - 2, 36);
			painter.setFont(Fonts.smallFont);
			painter.drawString(PresenceConstants.hourLabels[aStateObj.upperBound],
					cell.x + 6, b, 36);

			painter.setFont(Fonts.boldFont);
			// Silent hours wrap past midnight. For example, a lower bound of 22 and an upper bound
			// of 6 give -16 + 24 = 8, shown as "Silent for 8 hour(s)".
			int h = aStateObj.upperBound - aStateObj.lowerBound;
			if (h < 0)
				h += 24;
			painter.drawText("Status: ", cell.x + 7, cell.y + cell.height + 7);
			final int statusOffset = Fonts.boldFont.stringWidth("Status: ");
			painter.setFont(Fonts.smallFont);
			if (h == 24) {
				painter
						.drawText("Always notify", statusOffset + cell.x + 7,
								cell.y + cell.height + 7);
			} else {
				painter.drawText(
						new StringBuffer().append("Silent for ").append(h)
								.append(" hour(s)").toString(), statusOffset
								+ cell.x + 7, cell.y + cell.height + 7);
			}

			return;

		default:
			break;
		}
		// day toggle cell, row 1 also carries the heading above
		final int margin = (cell.width - Fonts.smallFont
				.stringWidth(PresenceConstants.dayInitials[aRow - 1])) / 2 + 2;
		if (aStateObj.options[aRow - 1]) {
			painter.setColor(0xCFDCEF);
			painter.fillRect(cell.x + 2, cell.y + 2, cell.width - 3,
					cell.height - 3);
		}
		if (!aStateObj.options[aRow - 1])
			painter.setColor(0xCCCCCC);
		else
			painter.setColor(0);
		painter.setFont(Fonts.smallFont);
		painter.drawString(PresenceConstants.dayInitials[aRow - 1],
				cell.x + margin, b, 36);
	}

	private static void drawTextSizeCell(
			final Painter aGraphics, final ClipRect aCellRect,
			final int aRowIndex, final ConfigDefaults refObj) {
		// Each row shows a check only when bufferSize equals the code textSizeCodes gives that
		// row. Row 0 also carries the "Text size" heading above it.
		switch (aRowIndex) {
		case 0:
			aGraphics.setFont(Fonts.boldFont);
			aGraphics.drawString("Text size", aCellRect.x + 7,
					aCellRect.y - 2, 36);
			aGraphics.setFont(Fonts.smallFont);
			if (refObj.bufferSize == 16)
				aGraphics.drawImage(Fonts.checkImage, aCellRect.x,
						aCellRect.y, 20);
			aGraphics.drawText("Large", aCellRect.x + 20, aCellRect.y);
			break;

		case 1:
			if (refObj.bufferSize == 0)
				aGraphics.drawImage(Fonts.checkImage, aCellRect.x,
						aCellRect.y, 20);
			aGraphics.drawText("Medium", aCellRect.x + 20, aCellRect.y);
			break;

		case 2:
			if (refObj.bufferSize == 8)
				aGraphics.drawImage(Fonts.checkImage, aCellRect.x,
						aCellRect.y, 20);
			aGraphics.drawText("Small", aCellRect.x + 20, aCellRect.y);
			break;
		}
	}
}
