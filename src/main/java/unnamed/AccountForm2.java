/*
 * Builds and runs an account form: a ScrollList2 of seven items (mobile ID and password boxes, two
 * optional links and three check boxes) that edit the AccountSettings it was given. The
 * constructor stacks the items top to bottom, and a resize event then sets their widths and
 * centres them horizontally. The list calls back here to draw each item, and again when an item is
 * activated; activation opens an EditScreen, toggles account flags, shows a message through the
 * owner or asks the navigator. Edited text returns through event 1050626, and every event is
 * finally passed to Screen.handleEvent.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AccountForm2 extends Screen {

	private ScrollList2 form;
	private Navigator navigator;
	private AccountSettings account;
	/**
	 * Holds the password blanked out when the third check box (autoConnect) is turned on, so that
	 * turning it off again can put it back.
	 */
	private String password;
	
	public AccountForm2(MainCanvas owner, AccountSettings account, Navigator navigator) {
		super(owner);

		this.account = account;
		this.navigator = navigator;
		
		this.form = new ScrollList2(owner, this);
		
		// Row pitch is one font line plus 2 px. With a font height of 14 the margin is 16 and the
		// y values passed are 8, 24, 58, 92 (link), 120, 139 and 158.
		int margin = Fonts.fontHeight + 2;
		
		ListItem[] items = new ListItem[7];
		int y = margin + 8;
		items[0] = new ListItem(6, 0, 5, 8, 0, margin, 1);
		items[0].type = 2;
		// Slot 0 (the "(Get new ID)" link) only shows when the build.prop resource exists.
		items[0].visible = Resources2.getObject("build.prop") != null;
		
		items[1] = new ListItem(0, 0, 5, y, 0, margin, 1);
		y += margin + margin + 2;
		items[2] = new ListItem(2, 0, 5, y, 0, margin, 1);
		
		// leave room for the "Forgot Password" link when it is enabled
		if ("1".equals(((MIDlet) AppMidlet2.getInstance()).getAppProperty("FP"))) {
			y += margin + margin + 2;
		}
		// Without FP the link keeps the password row's y value and stays hidden, so the check
		// boxes move up 34 px (86, 105, 124 in the example above).
		items[3] = new ListItem(7, 0, 5, y, 0, margin, 1);
		items[3].type = 2;
		items[3].visible = "1".equals(((MIDlet) AppMidlet2.getInstance()).getAppProperty("FP"));
		
		y += margin + 12;
		items[4] = new ListItem(3, 0, 5, y, 14, 14, 1);
		y += margin + 3;
		items[5] = new ListItem(4, 0, 5, y, 14, 14, 1);
		items[6] = new ListItem(5, 0, 5, y + (margin + 3), 14, 14, 1);
		
		this.form.setItems(items);
		((Screen) form).bounds.y = 31;
		
		// Starts with slot 1, the mobile ID box, selected rather than the link above it.
		this.form.selectedIndex = 1;
		
		// Scroll height reaches 40 px past the bottom edge of the last check box.
		this.form.contentHeight = 40 + items[items.length - 1].bounds.y + items[items.length - 1].bounds.height;
	}

	public final int handleEvent(int msgId, int p1, int p2, int p3, Object p4,
			Object p5, Object p6) {
		switch (msgId) {
			case 301: {
				// Layout runs only when the size really changes; the form is resized first, then
				// its items are placed.
				if (bounds.width != p1 || bounds.height != p2) {
					bounds.width = p1;
					bounds.height = p2;
					
					form.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
					
					int w = AppUtils2.maxOf(new int[] {
							Fonts.smallFont.stringWidth("Save password"),
							Fonts.smallFont.stringWidth("Auto sign-in"),
							Fonts.smallFont.stringWidth("Work offline"), });
					
					// Boxes are as wide as the widest check box label plus 16, and otherwise
					// screen width minus 50, capped at 400. On a 240 px screen this gives 190 px
					// at x = 25, unless a label is wider than 174 px.
					form.items[1].bounds.width = Math.max(w + 16, Math.min(400, bounds.width - 50));
					form.items[1].bounds.x = (bounds.width - form.items[1].bounds.width) / 2;
					// The get-new-ID link sits on the label line, 5 px right of the "Mobile ID"
					// text.
					form.items[0].bounds.x = form.items[1].bounds.x + Fonts.smallFont.stringWidth("Mobile ID") + 5;
					form.items[0].bounds.width = Fonts.smallFont.stringWidth("(Get new ID)");
					
					form.items[2].bounds.width = form.items[1].bounds.width;
					form.items[2].bounds.x = form.items[1].bounds.x;
					// Link and check boxes are indented 2 px inside the box column.
					form.items[3].bounds.x = form.items[1].bounds.x + 2;
					form.items[4].bounds.x = form.items[1].bounds.x + 2;
					form.items[5].bounds.x = form.items[1].bounds.x + 2;
					form.items[6].bounds.x = form.items[1].bounds.x + 2;
				}
				break;
			}
			case 108:{
				form.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
				break;
			}
			case 1049089: 
			case 1049090:
			case 1049091: 
			case 1049345: 
			case 1049346:
			case 1049347: 
			case 1049348: {
				// forward to the form
				form.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
				break;
			}
			case 1049858: { // list item decoration
				Painter g = (Painter) p4;
				
				ClipRect b = (ClipRect) p5;
				ListItem item = ((ListItem) p6);
				g.setColor(0);
				g.setFont(Fonts.smallFont);
				// Top y that centres one small-font line inside the item box.
				int h = b.y + (b.height - Fonts.smallFont.getHeight()) / 2;
				switch (item.itemId) {
					case 0: { // mobile id
						g.setColor(0xcccccc);
						// Labels are drawn above the box, first in grey 1 px to the right and then
						// in black, to give a shadow.
						g.drawText("Mobile ID", b.x + 1, b.y - 1 - Fonts.fontHeight);
						g.setColor(0);
						g.drawText("Mobile ID", b.x, b.y - 1 - Fonts.fontHeight);
						g.setFont(Fonts.smallFont);
						g.drawShadowedText(account.username, b.x + 4, h, b.width -4, 0);
						
						break;
					}
					case 2: { // password
						g.setColor(0xcccccc);
						g.drawText("Password", b.x + 1, b.y - 1 - Fonts.fontHeight);
						g.setColor(0);
						g.drawText("Password", b.x, b.y - 1 - Fonts.fontHeight);
						// Shows one asterisk per password character, so only the length is
						// visible.
						char[] chars = new char[account.password.length()];
						for (int i = 0; i < chars.length ; i++) {
							chars[i] = '*';
						}
						g.setFont(Fonts.smallFont);
						g.drawChars(chars, 0, chars.length, b.x + 4, h, Graphics.LEFT | Graphics.TOP);
						break;
					}
					case 3: { // save
						// Check box labels start 7 px right of the box; the check image is drawn
						// only while the matching account flag is set.
						g.drawText("Save password", b.x + b.width + 7, b.y);
						if (account.savePassword) {
							g.drawImage(Fonts.checkImage, b.x, b.y, Graphics.LEFT | Graphics.TOP);
						}
						break;
					}
					case 4: { // auto login
						g.drawText("Auto sign-in", b.x + b.width + 7, b.y);
						if (account.rememberMe) {
							g.drawImage(Fonts.checkImage, b.x, b.y, Graphics.LEFT | Graphics.TOP);
						}
						break;
					}
					case 5: { // work offline
						g.drawText("Work offline", b.x + b.width + 7, b.y);
						if (account.autoConnect) {
							g.drawImage(Fonts.checkImage, b.x, b.y, Graphics.LEFT | Graphics.TOP);
						}
						// let the navigator draw its own text below this item
						navigator.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
						break;
					}
					case 6: { // get new id
						// A p2 of 1 draws the link underlined in blue over a light-blue shadow;
						// any other value draws it in black.
						if (p2 != 1) {
							g.setColor(0);
							g.setFont(Fonts.smallFont);
						} else {
							
							g.setFont(Fonts.underlineFont);
							g.setColor(0xccccff);
						}
						String s = "(Get new ID)";
						g.drawText(s, b.x + 1, b.y);
						if (p2 != 1) {
							g.setColor(0);
						} else {
							g.setColor(0x0000ff);
						}
						g.drawText(s, b.x , b.y);
						
						g.setFont(Fonts.smallFont);
						break;
					}
					case 7: { // forget pass
						if (p2 != 1) {
							g.setColor(0);
							g.setFont(Fonts.smallFont);
						} else {
							
							g.setFont(Fonts.underlineFont);
							g.setColor(0xccccff);
						}
						String s = "Forgot Password";
						g.drawText(s, b.x + 1, b.y);
						if (p2 != 1) {
							g.setColor(0);
						} else {
							g.setColor(0x0000ff);
						}
						g.drawText(s, b.x , b.y);
						
						g.setFont(Fonts.smallFont);
						break;
					}
				}
				break;
			}
			case 1049862: {
				// p1 is the id of the activated item.
				switch (p1) {
					case 0: {
						EditScreen edit = new EditScreen(super.owner);
						// The edit result comes back as event 1050626 with the id given here (0 or
						// 2), and that handler stores it.
						edit.startLimitedTextEdit(this, 0, "Mobile ID", account.username, 0, 999);
						super.owner.handleEvent(203, 0, 0, 0, edit, null, null);
						break;
					} 
					case 2: {
						EditScreen edit = new EditScreen(super.owner);
						edit.startLimitedTextEdit(this, 2, "Password", account.password, TextField.PASSWORD, 40);
						super.owner.handleEvent(203, 0, 0, 0, edit, null, null);
						break;
					} 
					case 3: {
						account.savePassword = !account.savePassword;
						// Clearing the save flag also wipes the stored password, the timeout and
						// auto sign-in, since auto sign-in needs a saved password.
						if (!account.savePassword) {
							account.password = "";
							account.timeoutSeconds = -1;
							account.rememberMe = false;
						} else {
							// tell user password is not safe for lost device
							owner.handleEvent(1052678, 3, 0, 0, this, "For your security, if this device is lost or stolen, go to Postbox site on your browser to change your password", null);
						}
						
						((Canvas) owner).repaint();
						break;
					} 
					case 4: { // auto login
						account.rememberMe = !account.rememberMe;
						if (account.rememberMe) {
							owner.handleEvent(1052678, 3, 0, 0, this, "For your security, if this device is lost or stolen, go to Postbox site on your browser to change your password", null);
							// Auto sign-in forces the save flag on, so rememberMe set always means
							// savePassword set after this handler.
							account.savePassword = true;
						}
						
						((Canvas) owner).repaint();
						break;
					}
					case 5: {
						account.autoConnect = !account.autoConnect;
						if (account.autoConnect) {
							
							// The password is stashed and cleared so the user must type it again
							// before this mode is used.
							password = account.password;
							account.password = "";
							
							super.owner.handleEvent(1052678, 1, 0, 0, this, 
								"For security reason, please enter your password again for verification", null);
						} else {
							// restore password
							if (password != null) {
								account.password = password;
							}
						}
						
						((Canvas) owner).repaint();
						break;
					}
					case 6: { // get new login id
						// Asks the navigator with the same command id 111 that LoginScreen maps to
						// its registration request.
						navigator.handleEvent(1093635, 111, 0, 0, null, null, null);
						
						break;
					}
					case 7: {
						owner.handleEvent(1052678, 1, 0, 0, this, "To recover your password send \"PASS\" for 3030", null);
						break;
					}
				}
				break;
			}
			case 1050626: {
				switch (p1) {
				case 0: {
					// p4 carries the edited text; p1 says which account field it belongs to.
					account.username = (String) p4;
					break;
				}
				case 1: {
					account.domain = (String) p4;
					break;
				}
				
				case 2: {
					account.password = (String) p4;
					break;
				}
				}
				break;
			}
			case 1093638: {
				switch (p1) {
					case 1: {
						// Replaces the account reference, so later drawing and toggles act on the
						// new object.
						account = (AccountSettings) p4;
						break;
					} 
					
				} // end switch
				break;
			}
		}
		// Every case breaks here, so the base screen also sees each event.
		return super.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
	}
}
