/*
 * A two-page form wizard that edits one account Preferences and returns it to the Navigator given
 * as callback. Event 1093638 code 36865 binds the account, the add or edit type and the list
 * index, and resets step to 0. Next (1093635 code 3) checks the current page and advances step. On
 * the detail page it shows or hides cells by server type and SMTP authentication, and at step 2 it
 * passes the account to the callback with code 2 and paints a wait message. Back walks step down
 * and at -1 returns null to the callback. Field changes (code 9991) keep default ports, the copied
 * username and the detail heading in step.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class AccountSettingsScreen extends LayeredScreen
{
	private FormCanvas panels[];
	/**
	 * Values 0 and 1 index panels; 2 means the account was handed to the callback and no panel is
	 * shown.
	 */
	private int step;
	private MenuState commands[];
	private Navigator callback;
	/**
	 * Read by the list screen to choose between appending and replacing.
	 */
	int type;
	private int index;
	
	private Preferences account;
	/**
	 * Passed back to the callback unchanged with every result.
	 */
	private String accountName;

	public AccountSettingsScreen (MainCanvas owner, Navigator callback, String[] accountNames, String[] accountKeys)
	{
		super(owner);
		this.callback = callback;
		TextItem[] fields = new TextItem[4];
		fields[0] = new TextItem("Account Information");
		fields[1] = new TextItem("Mail Account", accountNames, accountKeys, 3, 2);
		fields[2] = new TextItem("Your Name", 1, 0);
		fields[3] = new TextItem("Next", 3, 7);
		TextItem[] detailFields = new TextItem [19];
		// The heading starts from the first choice name; code 9991 case 3 replaces it with the
		// selected one.
		detailFields[0] = new TextItem(accountNames[0]+"-"+"Account Information");
		detailFields[1] = new TextItem("Your Name", 1, 0);
		detailFields[2] = new TextItem("Email Address", 2, 0, 0, 255);
		detailFields[3] = new TextItem("Logon Information");
		detailFields[4] = new TextItem("Email Address", 2, 0, 0, 255);
		detailFields[5] = new TextItem("Username", 6, 0, 0, 255);
		detailFields[6] = new TextItem("Password", 7, 0, 65536, 255);
		detailFields[7] = new TextItem("Incoming Server");
		detailFields[8] = new TextItem("Type", PresenceConstants.protocolNames, 23, 1);
		detailFields[9] = new TextItem("Incoming Server", 5, 0);
		detailFields[10] = new TextItem(Resources2.format("Port (Default={0})", "110"), 4, 0, 2, 5, 1, 1, 65535);
		detailFields[11] = new TextItem("Outgoing Server");
		detailFields[12] = new TextItem("SMTP Server", 9, 0);
		detailFields[13] = new TextItem(Resources2.format("Port (Default={0})", "25"), 11, 0, 2, 5, 1, 1, 65535);
		detailFields[14] = new TextItem("Secure Mode", new String[]{LanguagePack.noText, "SSL", "TLS"}, 14, 1);
		detailFields[15] = new TextItem("SMTP Authentication", new String[]{"No Auth Required", "Same with POP", "SMTP Auth"}, 10, 1);
		detailFields[16] = new TextItem("SMTP Username", 12, 0);
		detailFields[17] = new TextItem("SMTP Password", 13, 0, 65536, 255, 3, 0, 0);
		detailFields[18] = new TextItem("Next", 3, 7);
		// Both panels hold empty Preferences until code 36865 hands them the real account.
		this.panels = new FormCanvas[2];
		this.panels[0] = new FormCanvas(owner, this, new Preferences(), fields, 1);
		this.panels[1] = new FormCanvas(owner, this, new Preferences(), detailFields, 1);
		step =0;
		this.background = this.panels[step];
		this.commands = new MenuState [2];
		this.commands[0] = new MenuState (this, 3, "Edit", 1, "Back", 2, new MenuItem ("Options", new MenuItem[] {new MenuItem("Next", 3), new MenuItem("Edit", 1)}, (byte) 0), 1);
		this.commands[0].commandMode = 1;
		// Shown at step 2, leaving only Back.
		this.commands[1] = new MenuState (this, 2, "", 0, "Back", 2, null, 1);
		this.commands[1].commandMode = 0;
		this.background = this.panels[step];
		this.data = this.commands[0];
	}

	public final int handleEvent (int command, int param1, int param2, int param3, Object obj1, Object obj2, Object obj3)
	{

		switch (command)
		{

			case 108:
			{

				Painter g = (Painter) obj1;

				// The caption shows key 1, or "New Account", in a rect starting 20 plus font
				// height plus 8 pixels down, the same top offset used for the panels on resize.
				g.drawCaption (account.getStringOr (1, "New Account"), 
				new ClipRect (0, 20+Fonts.fontHeight+8, bounds.width, this.owner.contentSize.height - (20+Fonts.fontHeight+8)));

				// Only after the account was handed over is there no background, so the wait text
				// appears.
				if (this.background==null && step ==2)
				{
					String text = "Please wait while sending configuration to server..";
					int x = 5;
					int y = 20+Fonts.fontHeight+14;
					// Wraps to the width minus the 5-pixel margins on each side.
					TextWrapper w = TextWrapper.wrapText(null, text, bounds.width - x-5, Integer.MAX_VALUE, null, null);
					TextWrapper.drawText(g, x, y, bounds.height, null, text, Fonts.fonts, 0, 0, 0, w);
				}
	
				super.handleEvent(command, param1, param2, param3, obj1, obj2, obj3);

				break;

			}
			case 1093635:

			{

				switch (param1)
				{

					case 1:

					{

						this.panels[step].handleEvent (1049861, 0, 0, 0, null, null, null);

						break;

					}
					case 2:

					{

						step--;

						switch (step)
						{

							// Going back past the first page cancels; step is put back to 0 and
							// the callback gets a null account.
							case -1:

							{
								step=0;
								callback.handleEvent(1093638, 2, 0, 0, null, accountName, null);
								break;								
							}
							case 0:

							case 1:

							{

								this.data = this.commands[0];

								// The panel is refreshed before it becomes the background again.
								this.panels[step].handleEvent (1093638, 9992, 0, 0, null, null, null);

								this.panels[step].handleEvent (1093638, 1049863, 0, 0, null, null, null);


								this.background = this.panels[step];

								this.background.handleEvent (1093638, 1049863, 0, 0, null, null, null);
								break;

							}
							case 2:

							{

								this.data = this.commands[1];

								this.background = null;

								break;

							}
							default: 
						}

						((Canvas) owner).repaint ();

						break;

					}
					case 3:

					{
						switch(step)
						{
							case 0:
								// -2 is both the new-account value and the default, so a missing
								// or untouched type is rejected.
								if(account.getInt(3,-2)==-2)
								{
									this.pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, 0, 0, this, "You must select server type"));
									return 0;	
								}
								break;
							case 1:
							{
								// An absent key 3 is treated like -5, the type that needs the full
								// server form.
								if(account.getInt(3,-5)==-5)
								{
									if("".equals(account.getStringOr(5,""))||
									"".equals(account.getStringOr(9,""))||
									"".equals(account.getStringOr(2,""))||
									"".equals(account.getStringOr(7,"")))
									{
										this.pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, 0, 0, this, "One or more required field is still empty"));
										return 0;	
									}
									// SMTP authentication choice 2 also needs the SMTP username
									// and password, keys 12 and 13.
									if(account.getInt(10,0)==2)
									{
										if("".equals(account.getStringOr(13,""))||"".equals(account.getStringOr(12,"")))
										{
											this.pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, 0, 0, this, "One or more required field is still empty"));
											return 0;	
										}
									}
								}else
								{
									// For the other types the email address is always required,
									// and the password only once key 18 was set, which code 9991
									// case 7 does.
									if("".equals(account.getStringOr(2,""))||("".equals(account.getStringOr(7,""))&&1==account.getInt(18,0)))
									{
										this.pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, 0, 0, this, "One or more required field is still empty"));
										return 0;	
									}
								}
							}
							default:

						}
						// A rejected check returns above, so step only advances after the page
						// passed.
						step++;
						switch(step)
						{
							case 1:
							case 0:

							{

								this.data = this.commands[0];

								this.panels[step].handleEvent (1093638, 9992, 0, 0, null, null, null);

								this.panels[step].handleEvent (1049863, 0, 0, 0, null, null, null);

								// fields 7 to 17 only apply to accounts of type -5
								boolean enable = account.getInt(3,-5)==-5?true:false;
								// Loop bound 18 makes the range 7 to 17 inclusive.
								for(int cell = 7; cell<18;cell++)
								{
									this.panels[1].cells[cell].visible = enable;
								}
								// For these types the address is entered in cell 4 and the
								// username cell 5 is hidden; the -5 type uses cells 2 and 5
								// instead.
								if(!enable)
								{
									this.panels[1].cells[2].visible = false;
									this.panels[1].cells[4].visible = true;
									this.panels[1].cells[5].visible = false;
								}
								else 
								{
									this.panels[1].cells[2].visible = true;
									this.panels[1].cells[4].visible = false;
									this.panels[1].cells[5].visible = true;
								}
	
								// Only choice 2 shows the SMTP username and password cells.
								switch(account.getInt(10,0))
								{
									case 0:
									case 1:
									this.panels[1].cells[16].visible = false;
									this.panels[1].cells[17].visible = false;
									break;
									case 2:
									this.panels[1].cells[16].visible = true;
									this.panels[1].cells[17].visible = true;
								}
									// Layout is recomputed after visibility changes so hidden
									// cells take no space.
									this.panels[step].relayout();


								this.background = this.panels[step];

								this.background.handleEvent (1049863, 0, 0, 0, null, null, null);
								break;

							}
							case 2:

							{
								this.data = this.commands[1];
	
								// The callback's paramB is the stored list index, which the list
								// uses for a replace.
								callback.handleEvent(1093638, 2, this.index, 0, account, accountName, null);

								this.background = null;
							}
							
							default: 
						}

						((Canvas) owner).repaint ();

						break;

					}
					case 4:
					{
						// Code 4 hands the account over without the Next checks or a change of
						// step.
						callback.handleEvent(1093638, 2, this.index, 0, account, accountName, null);
						break;
					}
					case 5:
					{
						// Code 5 cancels with a null account, as Back does at step 0.
						callback.handleEvent(1093638, 2, 0, 0, null, accountName, null);						
						break;
					}
					default: 
				}

				break;

			}
			case 1093638:
			{
				switch (param1)
				{
					case 9991:
					{
						switch (param3)
						{						

							case 3:

							{

								// The choice index arrives as an Integer in obj1 and names the
								// detail heading.
								int selected = ((Integer) obj1).intValue();

								String name = this.panels[0].items[1].choices[selected];

								String t = name+"-"+"Account Information";
								panels[1].items[0].label = t;
								break;
							}
							case 14:
							{
								// The table is indexed by the value read from key 14 and by the
								// one parsed from obj2. Key 11 is set to the first only while it
								// holds, or by default reads as, the second, so a custom port
								// stays. Example: key 14 reads 1 and obj2 is "0"; key 11 at 25
								// becomes 465, and the label shows 465.
								int old = account.getInt(14,0);
								int current = AppUtils2.parseInt((String)obj2,0);
								// default SMTP port for each secure mode
								int[] temp = new int[]{25,465,25};
								if(account.getInt(11,temp[current])==temp[current])
								{
									account.putInt(11,temp[old]);
								}
								this.panels[1].items[13].label = Resources2.format("Port (Default={0})", String.valueOf(temp[old]));
								break;
							}
							case 23:
							{
								// Same rule for key 4 with the four-entry table; for example key
								// 23 reading 2 and obj2 "0" turn a key 4 of 110 into 143.
								int old = account.getInt(23,0);
								int current = AppUtils2.parseInt((String)obj2,0);
								// default incoming port for each server type
								int[] temp = new int[]{110,995,143,993};
								if(account.getInt(4,temp[current])==temp[current])
								{
									account.putInt(4,temp[old]);
								}
								this.panels[1].items[10].label = Resources2.format("Port (Default={0})", String.valueOf(temp[old]));
								break;
							}
							case 7:
							{
								// Records that the password field was edited, which the step 1
								// check reads.
								account.putInt(18,1);
								break;
							}
							case 13:
							{
								account.putInt(19,1);
								break;					
							}
							case 2:
							{
								// Copies the email address into key 6.
								account.putString(6,account.getStringOr(2,""));
								break;
							}
							case 10:
							{
								// Repeats the SMTP authentication visibility rule from Next so the
								// cells follow the choice at once.
								switch(account.getInt(10,0))
								{
									case 0:
									case 1:
									this.panels[1].cells[16].visible = false;
									this.panels[1].cells[17].visible = false;
									break;
									case 2:
									this.panels[1].cells[16].visible = true;
									this.panels[1].cells[17].visible = true;
								}
								break;
							}
						}
						// Every field change ends with a refresh of the visible panel.
						this.panels[step].handleEvent (1093638, 9992, 0, 0, null, null, null);
						break;
					}
					case 36865:
					{
						// Loads a new account. Both panels get it before the refresh events, and
						// step 0 is shown with the edit menu.
						this.account = (Preferences) obj1;
						accountName = (String)obj2;
						this.type = param2;
						this.index = param3;
						this.step = 0;
						this.panels[0].handleEvent (1093638, 9993, 0, 0, this.account, null, null);
						this.panels[1].handleEvent (1093638, 9993, 0, 0, this.account, null, null);
						this.panels[0].handleEvent (1093638, 1049863, 0, 0, null, null, null);
						this.panels[1].handleEvent (1093638, 1049863, 0, 0, null, null, null);
						this.background = this.panels[step];
						this.data = this.commands[0];
						this.panels[0].handleEvent (1093638, 9992, 0, 0, null, null, null);
						this.panels[1].handleEvent (1093638, 9992, 0, 0, null, null, null);
						break;
					}
					default:
				}
				break;
			}
			case 301:

			{
				// Both panels start below the caption and are given the content height minus that
				// offset.
				bounds.width = param1;
				bounds.height = param2;

				((Screen)this.panels[0]).bounds.y = 20+Fonts.fontHeight+8;
				this.panels[0].handleEvent (301, bounds.width, owner.contentSize.height - ((Screen)panels[0]).bounds.y, 0, null, null, null);

				((Screen)this.panels[1]).bounds.y = 20+Fonts.fontHeight+8;
				this.panels[1].handleEvent (301, bounds.width, owner.contentSize.height - ((Screen)panels[1]).bounds.y, 0, null, null, null);
				if (this.overlay != null)
				{

					this.overlay.handleEvent (command, param1, param2, param3, obj1, obj2, obj3);

				}

				break;

			}
			
			default:

				return super.handleEvent (command, param1, param2, param3, obj1, obj2, obj3);

		}

		return 0;

	}


}
