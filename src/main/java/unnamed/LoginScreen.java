/*
 * Login screen that shows an account form over a background image and switches between a form
 * state and a connecting state with a spinner. It works on a loaded copy of the session account,
 * so edits reach the controller only when Login sends that copy. Events are handled in a first
 * switch; cases that break rather than return fall into a second switch that maps command ids (101
 * to 113) to controller requests. A pushed overlay takes keys and commands first and is painted on
 * top. queryValue picks the soft-key set that matches the current state.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class LoginScreen extends LayeredScreen {

	private AppMidlet controller;
	private Screen content;
	private MenuState[] buttons;
	private Image background2;
	/**
	 * 0 shows the form; 1 shows the spinner and status text.
	 */
	private int state;
	/**
	 * Set while the form shows a reconnect countdown; any key then cancels it.
	 */
	private boolean connecting;
	private Sprite spinner;
	private AccountSettings account;
	/**
	 * Once set, the status line reads "Routing" whatever the engine reports.
	 */
	private boolean routing = false;
	
	public LoginScreen(MainCanvas owner, final AppMidlet controller) {
		this(owner, controller, controller.engine.session);
	}
	
	public LoginScreen(MainCanvas owner, final AppMidlet controller, AccountSettings account) {
		super(owner);
		new Object();
		
		this.controller = controller;
		if (account == null) {
			account = controller.engine.session;
		}
		// work on our own copy
		this.account = (AccountSettings) account.copyInto(new AccountSettings());
		// Loads the stored settings into the copy, after which unsaved passwords are cleared.
		this.account.load();
		
		if (!this.account.savePassword) {
			this.account.password = "";
		}
		// Auto-connect always starts off on this screen.
		this.account.autoConnect = false;
		
		buttons = new MenuState[2];
		
		content = MailActions.createView(owner, this.account, this);
		super.background = content;
		
		state = 0;
		
		if (!this.account.savePassword) {
			this.account.password = "";
			// Timeout is zeroed only when the password is not kept.
			this.account.timeoutSeconds = 0;
		}
		
		// JPEG is tried first, then PNG; if both give null, no background is drawn.
		background2 = AppUtils2.createImage("/bg.login.jpg");
		if (background2 == null) {
			background2 =  AppUtils2.createImage("/bg.login.png");
		}
		
		
		MenuItem menu = new MenuItem("Options", new MenuItem[] { 
				new MenuItem("Login", 101),
				new MenuItem("Register New ID", 112),
				new MenuItem("Renew", 113),
				new MenuItem("Settings", 102),
				new MenuItem("Exit", 103),
		});
		
		// Register and Renew stay hidden unless the build.prop resource exists.
		boolean installed = Resources2.getObject("build.prop") != null;
		if (!installed) {
			menu.children[1].visible = false;
		} 
		
		if (!installed) {
			menu.children[2].visible = false;
		} 
		
		menu.create();
		
		// Form-state keys: Login (101) and Back, with the options menu.
		buttons[0] = new MenuState(this, 3, "Login", 101, "Back", 0, menu, 2);
		buttons[0].commandMode = 0;
		
		// Connecting-state keys: only Cancel, which sends command 104.
		buttons[1] = new MenuState(this, 3, "", 0, "Cancel", 104, null, 1);
		buttons[1].commandMode = 0;
	}
	
	public final int handleEvent(int msgId, int p1, int p2, int p3, Object p4, Object p5, Object p6) {
		switch (msgId) {
			case 103: {
				switch (p1) {
					case 0: {
						// advance the loading animation
						if (spinner != null) {
							// p1 of 0 steps the animation one frame per call; p1 of 1 only
							// repaints.
							spinner.nextFrame();
						}
						((Canvas) owner).repaint();
						return 0;
					}
					case 1: {
						((Canvas) owner).repaint();
						return 0;
					}
				}
				return 0;
			}
			case 108: {
				Painter g = (Painter) p4;
				
				try {
					if (background2 != null) {	
						g.drawImage(background2, (bounds.width - background2.getWidth()) / 2, (bounds.height - background2.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
					}
				} catch (Exception e) { }
			
				if (state == 0) {		
					content.handleEvent(108, 0, 0, 0, p4, null, null);
				} else {
					g.setColor(0);
					g.setFont(Fonts.smallFont);
					
					if (spinner != null) {
						spinner.paint(g.graphics);
					}
					
					String text;
					// Status text, for example: engine version 3 with retryCount 2 shows
					// "Preparing", and with retryCount 5 it shows "Signing in...". Version 2
					// always skips the first branch.
					if (controller.engine.getVersion() != 2 && controller.engine.app.state.retryCount < 5) {
						text = "Preparing";
					} else if (controller.engine.getVersion() == 4) {
						text = "Online";
					} else if (controller.engine.getVersion() == 3) {
						text = "Signing in...";
					} else {
						text = "Connecting";
					}
					
					if (routing) {
						text = "Routing";
					}
					
					// Text is bottom-anchored 2 px above the spinner.
					g.drawString(text, (bounds.width - Fonts.smallFont.stringWidth(text)) / 2, ((Layer) spinner).getY() - 2, Graphics.BOTTOM | Graphics.LEFT);
				}
				
				// Header tiles are 40 px wide; on a 240 px screen 7 tiles cover 280 px, so the
				// last partial tile reaches the edge.
				for (int i = 0, j = (bounds.width / 40) + 1; i < j; i++) {
					g.drawRegion(ThemeImages.hdIcon, 0, 0, 40, 20, 0, i * 40, 0, Graphics.LEFT | Graphics.TOP);
				}
		
				ThemeImages.drawHdBadges(g);
				
				if (overlay != null) {
					overlay.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
				}
				
				return 0;
			}
			case 301: {
				bounds.width = p1;
				bounds.height = p2;
				// The form gets the owner's content height minus 20 rather than p2.
				content.handleEvent(301, bounds.width, super.owner.contentSize.height - 20, 0, null, null, null);
				
				if (spinner != null) {
					// Spinner is centred horizontally and placed a third of the way down.
					spinner.setPosition((bounds.width - spinner.getWidth()) / 2, bounds.height / 3);
				}
				
				if (overlay != null) {
					overlay.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
				}
				return 0;
			}
			case 1049089: 
			case 1049090:
			case 1049091:
			case 1049345: 
			case 1049346:
			case 1049347:  
			case 1049348: { 
				
				// handle subordinate screen
				if (overlay != null) {
					overlay.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
					// Returns 1 to report that the overlay used the key.
					return 1;
				}
				
				if (state == 0) {	
					// Any key during the countdown resets the screen and tells the controller
					// (39); the key then still goes to the form. In the connecting state keys are
					// dropped.
					if (connecting) {
						handleEvent(1093638, 105, 0, 0, null, null, null);
						controller.handleEvent(1093638, 39, 0, 0, null, null, null);
					}
					
					content.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
				}
				
				return 0;
			}

			case 1049858: {
				Painter g = (Painter) p4;
				ClipRect b = (ClipRect) p5;
				ListItem f = ((ListItem) p6);
				
				if (connecting) {
					if (f.itemId == 5) {
						// retryLimit is shown as seconds left; 125 gives "Connecting in 2:"
						// followed by 5 formatted by AppUtils2.twoDigits, and 45 gives "Connecting
						// in 45".
						int secs = controller.engine.retryLimit;
						if (secs / 60 > 0) {
							int mins = secs / 60;
							secs %= 60;
							g.drawText("Connecting in " + mins + ":" + AppUtils2.twoDigits(secs), b.x + b.width + 7, b.y + b.height + 5);
						} else {
							g.drawText("Connecting in " + secs, b.x + b.width + 7, b.y + b.height + 5);
						}
					}
				}
				
				return 0;
				
			}

			case 1093635: {
				// Breaks so that p1 is handled as a command by the second switch.
				break;
			}

			case 1093638: {
				switch (p1) {
					case 108: {
						owner.handleEvent(105, 0, 0, 0, this, null, null);
						owner.handleEvent(105, 1, 0, 0, this, null, null);
						break;
					}
					case 105: {
						// p2 picks the state: 0 form, 1 connecting with spinner, 2 form with
						// countdown.
						switch(p2) {
							case 0: { // default state
								state = 0;
								connecting = false;
								
								owner.handleEvent(105, 0, 0, 0, this, null, null);
								owner.handleEvent(105, 1, 0, 0, this, null, null);
								
								((Canvas) owner).repaint();
								break;
							} 
							case 1: {
								
								connecting = false;
								
								// load the loading animation
								try {
									Image i;
									try {
										// Any failure, including a null image, falls back to the
										// second animation strip.
										i = Image.createImage("/l.ani.png");
										if (i == null) {
											throw new NullPointerException();
										}
									} catch (Exception e2) {
										i = Image.createImage("/s.ani.png");
									}
									// Frames are square, with sides equal to the strip height.
									spinner = new Sprite(i, i.getHeight(), i.getHeight());
									spinner.setPosition((bounds.width - spinner.getWidth()) / 2, 100);
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								owner.handleEvent(105, 1, 0, 0, this, null, null);
								owner.handleEvent(104, 0, 0, 75,  this, null, null);
								
								state = 1;
								((Canvas) owner).repaint();
								break;
							}
							
							case 2: {
								state = 0;
								connecting = true;
								
								owner.handleEvent(104, 1, 100, 500,  this, null, null);
								
								((Canvas) owner).repaint();
								
								break;
							}
						}
						break;
					}
					case 109: {
						routing = true;
						((Canvas) owner).repaint();
						break;
					}
					
					case 110: {
						if (Resources2.getObject("build.prop") != null) {
							// The dialog appears only when the build.prop resource exists.
							pushOverlay(DialogFactory.createDialog(owner, 1, 3, 0, 111, this, "Do you have an existing account?"));
						}
						break;
					}
				}
				break;
			}

			default:
				return super.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
		}
		
		// Reached only from cases that break: 1093635 and 1093638.
		switch (p1) {
			case 101: {
				// password and username set
				if (!"".equals(account.username) && !"".equals(account.password)) {
					// Sends the edited copy, not the session object, to the controller.
					controller.handleEvent(1093638, 34, 0, 0, account, null, null);
				} else {
					owner.handleEvent(1052678, 1, 0, 0, this, "Login ID or password is empty", null);
				}
				break;
			}

			case 102: {
				controller.handleEvent(1093638, 2, 8, 0, null, null, null);
				break;
			}
			case 103: {
				controller.handleEvent(1093638, 38, 0, 0, null, null, null);
				break;
			}
			case 104: {
				// Cancel first returns the screen to the form state, then tells the controller
				// (35).
				handleEvent(1093638, 105, 0, 0, null, null, null);
			
				controller.handleEvent(1093638, 35, 0, 0, null, null, null);
				break;
			}
			// 111 and 112 make the same request to the controller.
			case 111:
			case 112: {
				controller.handleEvent(1093638, 2, 18, 0, null, null, null);
				break;
			}
			case 113: {
				controller.handleEvent(1093638, 2, 19, 0, null, null, null);
				break;
			}
		
		}
		
		return 0;
	}
	
	public final Object queryValue(int msgId, Object p2) {
		switch (msgId) {
			case 1097737: {
				MenuState cmd;
				
				// A command set from the overlay wins over this screen's own.
				if (overlay != null && (cmd = (MenuState) overlay.queryValue(1097737, null)) != null) {
					return cmd;
				}
			
				if (super.background != null) {
					// default commands
					if (state == 1) {
						return buttons[1];
					} else {
						return buttons[0];
					}					
				} else {
					// Without a background, the inherited data field is returned instead.
					return data;
				}
			}
		}
		return super.queryValue(msgId, p2);
	}
	
}
