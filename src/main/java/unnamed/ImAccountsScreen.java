/*
 * Shows the ten IM account slots from the shared accounts store as a list, and switches the
 * background between that list, an account form, a detail screen and a status editor. Each row is
 * painted from its slot's connection state, status values and tick counter. Event 103 advances the
 * tick of every slot in state 1 so the row icon cycles. Menu commands arrive as type 1093635 with
 * the command id in param1, and results from child screens and dialogs arrive as type 1093638.
 * After each such change, the options menu is chosen again from the selected slot's state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
* This screen display the list of all registered/unregistered im services, and
 * their status.
 *
 */
 final public class ImAccountsScreen extends LayeredScreen  {
	/**
	 * Receives a 1093638 event with param1 3 when command 2 runs.
	 */
	private Navigator listener;
	/**
	 * Option trees by slot state: 0 for an empty slot, 1 for configured but offline, 2 when the
	 * value under key 51 is above zero, 3 for state 1; entry 4 stays null and is the initial root.
	 */
	private MenuItem[] menus;
	private MailListCanvas mainList;
	private SettingsStore2 imServices;
	private AccountForm editScreen;
	/**
	 * Background to restore when the account form or status editor reports back through 1093638
	 * (param1 100551 or 4).
	 */
	private Screen savedScreen;
	/**
	 * Overlay id returned by pushOverlay for the waiting dialog, later passed as param1 of event
	 * 8193.
	 */
	private int pendingAlertId;
	
	public ImAccountsScreen(MainCanvas container, Navigator listener ) {
		super(container);
		this.listener = listener;		
		this.imServices = ((ImClient)Resources2.getObject("ext.im")).state.accounts;
		SkinImages.loadImages();
		mainList = new MailListCanvas(container);
		mainList.eventSink = this;
		// Row height is the larger of 32 (the bubble icon size) and three font lines, plus 4:
		// fontHeight 14 gives 42 + 4 = 46, and fontHeight 10 gives 32 + 4 = 36.
		mainList.itemMetrics.lastUnitSize = Math.max(32, Fonts.fontHeight * 3) + 4;
		mainList.itemMetrics.unitSize =Math.max(32, Fonts.fontHeight * 3) + 4;
		// Ten fixed rows; the row painter indexes slots[row] and ConfigKeys.serviceIndex[row], so
		// both need at least ten entries.
		mainList.model.setCount(10);
		int h=Fonts.fontHeight;
		((Screen) mainList).bounds.y = 20+h+4;
		background = mainList;
		
		MenuItem setStatus = new MenuItem("Set Status", new MenuItem[]{
				new MenuItem(ServiceNames.statusLabelsSignIn[1], 3, 1),
				new MenuItem(ServiceNames.statusLabelsSignIn[2], 3, 2),
				new MenuItem(ServiceNames.statusLabelsSignIn[4], 3, 4),
				new MenuItem(ServiceNames.statusLabelsSignIn[5], 3, 5),
				new MenuItem(ServiceNames.statusLabelsSignIn[3], 3, 3),
				new MenuItem(ServiceNames.statusLabelsSignIn[0], 3, 0),
		}, (byte) 0);
		this.menus = new MenuItem[5];
		menus[0] = new MenuItem("Options", new MenuItem[]{
				new MenuItem("Open", 1),
				setStatus
		}, (byte) 0);
		menus[1] = new MenuItem("Options", new MenuItem[]{
				new MenuItem("Open", 6),
				new MenuItem("Sign In", 3, 1),
				setStatus,
				new MenuItem("Remove service", 5)
		});
		menus[2] = new MenuItem("Options", new MenuItem[]{
				new MenuItem("Open", 6),
				new MenuItem("Sign Out", 4),
				setStatus
		}, (byte) 0);
		menus[3] = new MenuItem("Options", 
				new MenuItem[]{
				new MenuItem("Open", 6),
				new MenuItem("Reconnect", 3, 1),
				new MenuItem("Sign Out", 3, 0),
				setStatus }, (byte) 0);
		// With a null initial root, no options menu is set until a slot matches below or a later
		// event picks one.
		menus[4] = null;
		this.data = new MenuState(this, 3, "Open", 6, "Back", 2,
				menus[4], 1); 
		data.commandMode = 1;
		ConnectionSettings conn;
		// The initial menu is chosen from slot 0; if slot 0 is empty the root stays null.
		if ((conn = this.imServices.slots[ 0 ]) != null) {
			if (conn.state == 1) {
				data.rootItems = menus[3];
			} else {
				// Visibility is set on childrenCopy before create() is called; every later menu
				// update uses the same order.
				menus[ 1 ].childrenCopy[ 2 ].visible = false;
				menus[ 1 ].childrenCopy[ 3 ].visible = false;
				menus[ 1 ].create();
				// A value above zero under key 51 selects the Sign Out tree (menus[2]); otherwise
				// the Sign In tree (menus[1]).
				data.rootItems = conn.getInt(51, 0) > 0 ? menus[ 2 ] : menus[ 1 ];
			}
		}
		
	}
	
	public int handleEvent(int type, int param1, int param2, int param3, Object eventSource,
			Object eventData, Object invokingParam) {
		switch (type) {
		case 101:
			owner.handleEvent(104, 1, 10, 500, this, null, null);
			break;
		case 102:
			owner.handleEvent(105, 1, 10, 500, this, null, null);
			break;
		case 108://paint
		{
			super.handleEvent(type, param1, param2, param3, eventSource, eventData, invokingParam);
			Painter painter = (Painter) eventSource;
			painter.setColor(0);
			painter.setFont(Fonts.smallFont);
			if (background == mainList) {
				// One tile more than width / 20 covers a partial last tile: width 240 draws 13
				// tiles of 20px.
				int c = bounds.width / 20 + 1;
				for (int i = 0; i < c; i++) {
					painter.drawRegion(SkinImages.skinImage, 0, 0, 20, 36, 0, i * 20, 20 - Fonts.fontHeight - 3, 20);
				}
				painter.drawColoredText("Available IM Services", 6, 21, bounds.width, 1,
                    0, 0xAAAAAA,  20);
				
			}
			ThemeImages.drawTray(painter, bounds.width);
		}
			return 0;
		// Row paint: param1 is the row index and param2 the selected index, and eventData is the
		// row rectangle; the local bounds shadows the screen's bounds field.
		case 1049606:
		{
				Painter painter = (Painter) eventSource;
				ClipRect bounds = (ClipRect) eventData;
				if (param1 == param2) {
					DialogFactory.paintItemFrame(painter, bounds, 0xCCEEFF);
				}
				painter.setColor(0xDDDDDD);
				painter.drawOutline(bounds);
				painter.setColor(0);
				painter.drawShadowedText(ServiceNames.serviceNames[ConfigKeys.serviceIndex[param1]], 
						bounds.x + 6 + 32 + 12, bounds.y + 2, this.bounds.width, 1);
				String status = "No registration";
				int icon = 0;
			
				// Null slot: "Not configured" with icon 0. State 0 or 2: icon 3 if online, else 1.
				// State 1: transition icon or as 0. State 3: icon 2. Any other state: "No
				// registration", icon 0.
				ConnectionSettings conn = null;
				if ((conn = this.imServices.slots[param1]) != null) {
					switch (conn.state) {
					case 0:
					case 2:
						icon =  conn.getInt(51, 0) > 0 ?
								3 : 1;
						status = Resources2.format("{0} - {1}", 
								ServiceNames.onlineStates[conn.getInt(51, 0) > 0 ? 1 : 0], 
								ServiceNames.statusLabels[conn.getInt(51, 0)]);
						break;
					case 1:
						// In state 1, keys 50 and 51 differ while a change is pending; a value
						// above zero under key 50 means the pending change is a sign-in.
						if (conn.getInt(50, 0) != conn.getInt(51, 0)) {
							status = conn.getInt(50, 0) > 0 ? "Signing in" : "Signing out";
							// Tick wraps from 3 to 0 in event 103, so the icon cycles through 4 to
							// 7.
							icon = 4 + conn.tick;
						} else {
							icon = conn.getInt(51, 0) > 0 ?
									3 : 1;
							status = Resources2.format("{0} - {1}", 
									ServiceNames.onlineStates[conn.getInt(51, 0) > 0 ? 1 : 0], 
									ServiceNames.statusLabels[conn.getInt(51, 0)]);
						}
						break;
					case 3:
						icon = 2;
						status = Resources2.format("{0} - {1}", 
								ServiceNames.onlineStates[conn.getInt(51, 0) > 0 ? 1 : 0], 
								ServiceNames.statusLabels[conn.getInt(51, 0)]);
						break;
					}
				} else {
					status = "Not configured";
					icon = 0;
				}
				// Icon sheet columns are 10px wide: icon 3 is read from x 30. Text starts at 6 +
				// 32 + 12 = 50, and the status text leaves 14px for the icon.
				painter.drawRegion(SkinImages.status2Image, icon * 10, 0, 10, 10, 0, 
						bounds.x + 6 + 32 + 12, bounds.y + 2 + Fonts.fontHeight + (Fonts.fontHeight - 10) / 2, 20);
				painter.drawText(status, bounds.x + 6 + 32 + 12 + 14, bounds.y + 2 + Fonts.fontHeight);
				if (conn != null) {
					painter.drawText(conn.getString(1),
							bounds.x + 6 + 32 + 12, bounds.y + 2 + (Fonts.fontHeight << 1));
				}
				// Bubble columns are 32px wide: a shift by 5 gives service index 2 an x of 64.
				painter.drawRegion(SkinImages.bubbleImage,  ConfigKeys.serviceIndex[param1] << 5, 0, 32, 32, 0, 
                     bounds.x + 6, 
                     bounds.y + bounds.height / 2 + 2, 
                     Graphics.VCENTER | Graphics.LEFT);
				// Vertical separator at x + 42, between the bubble and the text, inset 8px at top
				// and bottom.
				painter.setColor(0x77DDDDDD);
				painter.drawLine(bounds.x + 6 + 32 + 4, bounds.y + 8, 
						 bounds.x + 6 + 32 + 4, bounds.y + bounds.height - 8);
				painter.setColor(0x77EEEEEE);
				painter.drawLine(bounds.x + 6 + 32 + 4, bounds.y + 8, 
						 bounds.x + 6 + 32 + 4, bounds.y + bounds.height - 8);
			}
			break;
		case 1049607:
			// Re-enters this handler as a command event, using the width field of the first root
			// item as param1.
			handleEvent(1093635, this.data.rootItems.children[0].width, 0, 0,
					null, null, null);
			break;
		case 103:
		{
			// r records whether any slot advanced its tick, so a repaint happens only while
			// something animates.
			boolean r = false;
			ConnectionSettings conn;
			for (int i = 0; i < imServices.slots.length; i++)
			{
				if ((conn = this.imServices.slots[i]) != null) {
					if (conn.state == 1) {
						r = true;
						conn.tick++;
						conn.tick = conn.tick > 3 ? 0 : conn.tick;
					}
				}
			}
			if (r) {
				((Canvas) super.owner).repaint();
			}
		}
			break;
		// Re-picks the menu for the selected row; entries 2 and 3 of menus[1] are shown only for a
		// slot whose type is not 0.
		case 1049609:
		{
			ConnectionSettings conn;
			if ((conn = this.imServices.slots[this.mainList.model.selected]) != null) {
				if (conn.state == 1) {
					this.data.rootItems = menus[3];
				} else {
					menus[1].childrenCopy[2].visible = 
							menus[1].childrenCopy[3].visible = conn.type != 0;
					menus[1].create();
					this.data.rootItems = conn.getInt(51, 0) > 0 ? menus[2] : menus[1];
				}					
			} else {
				this.data.rootItems = menus[0];
			}
		}
			break;
	case 1093635:	
		{
			ConnectionSettings conn;
			switch (param1) {
			case 2:
				listener.handleEvent(1093638, 3, 0, 0, null, null, null);
				break;
			case 1:
				// Editing is refused while the slot is online (key 51 non-zero) or in state 1.
				if ((conn = this.imServices.slots[ this.mainList.model.selected ])!= null &&
						(conn.getInt(51, 0) != 0 || 
						conn.state == 1)) {
					ForwardingPanel dialog = DialogFactory.createDialog(((MainCanvas)this.owner), 
							2, 1, 0, 0, this, "Info",
							"Please sign out first before edit");
					this.pushOverlay(dialog);
				}else {
					this.savedScreen = this.background;
					// An empty slot gets fresh hidden settings keyed to the row's service index;
					// an existing slot is edited through a copy, so the stored slot is unchanged
					// until saved.
					if (conn == null) {
						conn = new ConnectionSettings();
						conn.putInt(2, ConfigKeys.serviceIndex[ this.mainList.model.selected ]);
						conn.hidden = true;
						conn.index = this.mainList.model.selected;
					} else {
						(conn = (ConnectionSettings) conn.copyInto(new ConnectionSettings())).index = this.mainList.model.selected;
					}
					conn.loadFromStore();
					if (editScreen == null) {
						editScreen = new AccountForm(((MainCanvas)this.owner), this);
					}
					// The form receives the settings (1093638 with param1 1) and is sized through
					// 301 before it becomes the background.
					editScreen.handleEvent(1093638, 1, 0, 0, conn, null, null);
					editScreen.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
					this.background = editScreen;
				}
				break;
			case 6:
				// An empty slot falls back to command 1, which creates new settings.
				if ((conn = this.imServices.slots[ this.mainList.model.selected ]) != null) {
					this.background = new ImServiceDetailScreen(((MainCanvas)this.owner), this, conn);
					this.background.handleEvent(301, bounds.width, bounds.height, 0,
							null, null, null);
				} else {
					this.handleEvent(1093635, 1, 0, 0, null, null, null);
				}
				break;
			case 7:
				this.background = this.mainList;
				break;
			case 5:
				{
					ForwardingPanel dialog = DialogFactory.createDialog(((MainCanvas)this.owner), 
						2, 3, 10, 0, 
						this, "Info",
						"Remove this service?");
						pushOverlay(dialog);
				}
				break;
			case 3:
				{
					// Sign-off (param2 0) on row 0 asks for confirmation first; any other status
					// goes straight to requestConnect with param2.
					if (param2 == 0 && this.mainList.model.selected == 0) {
						ForwardingPanel dialog = DialogFactory.createDialog(((MainCanvas)this.owner), 
							2, 3, 12, 0, 
							this, "Info",
							"Signing off rim service will automatically sign you off from all other services," +
							" Proceed?");
						this.pushOverlay(dialog);
					} else {
						conn = this.imServices.slots[this.mainList.model.selected];
						ImClient client = (ImClient) Resources2.getObject("ext.im");
						// An empty slot has no connection, so no request is sent for it.
						if (conn != null) {
							client.requestConnect(conn.index, param2);
						}
					}
					// Both branches return to the list.
					this.background =  this.mainList;
				}
				break;
			case 4:
				{
					// Row 0 asks for confirmation; other rows request status 0 for their slot.
					if (this.mainList.model.selected == 0) {
						ForwardingPanel dialog = DialogFactory.createDialog(((MainCanvas)this.owner), 
							2, 3, 12, 0, 
							this, "Info",
							"Signing off rim service will automatically sign you off from all other services," +
							" Proceed?");
						this.pushOverlay(dialog);
					} else {
						conn = this.imServices.slots[this.mainList.model.selected];
						ImClient client = (ImClient) Resources2.getObject("ext.im");
						client.requestConnect(conn.index, 0);
					}
					this.background =  this.mainList;
				}
				break;
			case 9:
				if ((conn = this.imServices.slots[this.mainList.model.selected]) != null) {
					menus[1].childrenCopy[2].visible = 
							menus[1].childrenCopy[3].visible = conn.type != 0;
					menus[1].create();
					data.rootItems = conn.getInt(51, 0) > 0 ? menus[2] : menus[1];
				} else {
					data.rootItems = menus[0];
				}
				// Sends requestConnect with value 1 after the menu is refreshed, but only for a
				// configured slot.
				if (conn != null) {
					((ImClient) Resources2.getObject("ext.im")).requestConnect(conn.index, 1);
				}
				this.background = this.mainList;
				break;
			case 10:
				if ((conn = this.imServices.slots[ this.mainList.model.selected ]) != null) {
					((ImClient) Resources2.getObject("ext.im")).requestItem(conn.index);
					data.rootItems = menus[0];
				}
				this.background = this.mainList;
				break;
			case 12:
				ImClient client = (ImClient)Resources2.getObject("ext.im");
				client.requestAllChecks(0);
				break;
			// The status editor works on a copy reloaded from the store; savedScreen lets the
			// 100551 result restore the current view.
			case 8:
			case 11:
				{
					conn = this.imServices.slots[ this.mainList.model.selected ];
					ConnectionSettings s = (ConnectionSettings) conn.copyInto(new ConnectionSettings());
					s.loadFromStore();
					ImStatusEditScreen ise = new ImStatusEditScreen((((MainCanvas) this.owner)), this, s);
					ise.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
					savedScreen = this.background;
					this.background = ise;
				}
				break;
			}
		}
		break;
	case 1093638:
		{
			ConnectionSettings conn;
			switch (param1) {
			case 2:
				// Store state 0 runs event 8193 with the saved overlay id; state 1 shows the
				// waiting dialog and keeps its id.
				switch (this.imServices.state) {
				case 0:
					this.handleEvent(8193, pendingAlertId, 0, 0, null, null, null);
					break;
				case 1:
					ForwardingPanel dialog = DialogFactory.createDialog(((MainCanvas)this.owner), 
							2, 1, 2, 0,
							this,
							"Waiting for configuration from server, please wait or choose OK " + 
								"to leave this window and continue your work");
					pendingAlertId = this.pushOverlay(dialog);
					break;
				}
				break;
			case 3:
				if ((conn = this.imServices.slots[this.mainList.model.selected]) != null) {
					if (conn.state == 1) {
						data.rootItems = menus[3];
					} else {
						menus[1].childrenCopy[2].visible = 
								menus[1].childrenCopy[3].visible = conn.type != 0;
						menus[1].create();
						data.rootItems = conn.getInt(51, 0) > 0 ? menus[2] : menus[1];
					}					
				} else {
					data.rootItems = menus[0];
				}				
				((Canvas) this.owner).repaint();
				break;
			// Non-null settings come from the status editor's command 1 and are copied into slot
			// 0, which is then reloaded before requestFirstItem uses its bits; a null source only
			// restores the view.
			case 100551:
				if (eventSource != null) {
					conn = (ConnectionSettings)eventSource;
					conn.copyInto(this.imServices.slots[0]);
					this.imServices.slots[0].loadFromStore();
					ImClient client = (ImClient)Resources2.getObject("ext.im");
					client.requestFirstItem(client.state.accounts.slots[0].bits);
				}
				this.background = savedScreen;
				break;
			case 4:
				this.background= savedScreen;
				conn = (ConnectionSettings)eventSource;
				// param2 1 saves the returned settings and offers an immediate sign-in dialog.
				if (param2 == 1) {
					if (conn != null) {
						ImClient client = (ImClient)Resources2.getObject("ext.im");
						client.saveItem(conn);
					}
				}
				
				if (param2 == 1) {
					ForwardingPanel dialog = DialogFactory.createDialog(((MainCanvas)this.owner), 
							1, 3, 9, 0, 
							this, "Info",
							"Do you want to sign in the selected im service now?");
					this.pushOverlay(dialog);
				}	
				
				
				// The menu is recomputed because saving may have filled an empty slot.
				if ((conn = this.imServices.slots[this.mainList.model.selected]) != null) {
					menus[1].childrenCopy[2].visible = 
							menus[1].childrenCopy[3].visible = conn.type != 0;
					menus[1].create();
					this.data.rootItems = conn.getInt(51, 0) > 0 ? menus[2] : menus[1];
				} else {
					this.data.rootItems = menus[0];
				}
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
