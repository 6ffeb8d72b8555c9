/*
 * Keeps a list of mail account Preferences in a ValueList and opens the AccountSettingsScreen
 * editor on them. Menu commands arrive as event 1093635. They either open the editor on a copy of
 * an account or on a new default account, or send add, update and remove requests to the AppMidlet
 * as event 1093638 code 49 with paramB 1, 2 or 3. Answers come back as 1093638 events: code 2 from
 * the editor, code 4 with a downloaded account list and code 5 with the server's reply. After each
 * one the list, its menu and the session address array are rebuilt. The ids of pushed wait dialogs
 * are kept so later events can pass them to event 8193.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class AccountListScreen extends LayeredScreen
{
	private ValueList accountList;
	private AccountSettingsScreen accountEditor;
	private ListStore accounts;
	/**
	 * Index 0 offers only Add, for an empty list, and index 1 adds Edit and Remove. The list's
	 * data is switched between them after each change to the account count.
	 */
	private MenuState[] commands;
	private AppMidlet context;
	/**
	 * Set true by code 4, when an account list arrives, and false by codes 3 and 35. While it is
	 * false, a save from the editor also pushes the download dialog.
	 */
	public boolean fromServer;
	/**
	 * Dialog ids returned by pushOverlay; codes 4 and 6 use the first and code 5 the second when
	 * calling event 8193.
	 */
	private int downloadDialogId;
	private int updateDialogId;
	
	

	public AccountListScreen (MainCanvas owner, AppMidlet context)
	{

		super (owner);

		this.context = context;
		
		this.accounts = new ListStore();
		
		this.commands = new MenuState[2];
		
		this.commands[0] = new MenuState (this, 3, "Edit", 1, "Back", 2, new MenuItem ("Options", new MenuItem[] {new MenuItem("Add", 3)}, (byte) 0), 1);

		this.commands[1] = new MenuState (this, 3, "Edit", 1, "Back", 2, new MenuItem ("Options", new MenuItem[] {new MenuItem("Edit", 1),new MenuItem("Add", 3),new MenuItem("Remove", 4)}, (byte) 0), 1);
		// The editor gets the session labels and flags as choice names and keys; queryValue
		// matches an account's key 3 against the same flags array.
		this.accountEditor = new AccountSettingsScreen (owner, this, context.engine.app.session.labels, context.engine.app.session.flags);

		this.accountList = new ValueList (owner, this, "Account Management", true);

		// The store is empty at this point, so the list starts with the Add-only menu.
		this.accountList.data = this.commands[0];

		this.background = this.accountList;

	}
	

	/**
	 * Returns 0 for every event handled here; any other command type goes to the base class and
	 * its result is returned.
	 */
	public final int handleEvent (int commandType, int paramA, int paramB, int metadata, Object payload1, Object payload2, Object payload3)
	{

		switch (commandType)
		{			
			case 108:
			
			{

				// Paint event: the tray is drawn across the width first and the base class then
				// paints the background and overlays over it.
				Painter g = (Painter) payload1;

				ThemeImages.drawTray(g,bounds.width);

	
				super.handleEvent (commandType, paramA, paramB, metadata, payload1, payload2, payload3);

				break;

			}
			case 301:

			{
				// Resize event. Both children sit 20 pixels down. The editor's height is the
				// owner's content height minus those 20, while the list is passed the full content
				// size.
				bounds.width = paramA;
				bounds.height = paramB;
				
				((Screen)this.accountEditor).bounds.y = 20;
				((Screen)this.accountEditor).handleEvent (301, bounds.width, owner.contentSize.height - ((Screen)accountEditor).bounds.y, 0, null, null, null);

				((Screen)this.accountList).bounds.y = 20;
				((Screen) this.accountList).handleEvent (301, owner.contentSize.width, owner.contentSize.height, 0, null, null, null);

				if (this.overlay != null)
				{

					this.overlay.handleEvent (commandType, paramA, paramB, metadata, payload1, payload2, payload3);

				}

				break;

			}
			case 1093635:

			{

				switch (paramA)
				{
					case 1:
					{
						Preferences account;

						// selectedIndex would name no element on an empty store, so Edit does
						// nothing then.
						if (accounts.size() == 0)
						{
							break;
						}

						account = (Preferences)accounts.elementAt(this.accountList.panel.selectedIndex);

						// An account whose key 3 reads as 0 is locked; both Edit and Remove stop
						// with this dialog.
						if (account.getInt (3, -1) == 0)
						{

							pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, this, "Email account modification is not allowed"));
							
							break;

						}
						else
						{
							// The editor works on a shallow copy, so the stored entry changes only
							// when the editor reports a save. Key 2 of the original goes along as
							// the account name, and the editor hands it back with the result.
							Hashtable copy = new Preferences();
							for(Enumeration en = account.keys();en.hasMoreElements();)
							{

									Object key = en.nextElement();

									copy.put(key, account.get(key));

							}
							(this.accountEditor).handleEvent (1093638, 36865, 2, this.accountList.panel.selectedIndex, copy, account.getString(2), null);

							// Swapping the background shows the editor in place of the list.
							this.background = this.accountEditor;
						}

						

						break;

					}
					case 2:

					{

						context.handleEvent (1093638, 2, 1, 0, null, null, null);

						break;

					}
					case 3:

					{

						Preferences newAccount;

							// Defaults for a new account: key 3 holds "-2", which the editor's
							// first Next rejects until a server type is chosen. Keys 23 and 14
							// hold index 0, whose entries in the editor's port tables are 110 and
							// 25, the values put in keys 4 and 11.
							newAccount  = new Preferences();

							newAccount.putString(1, context.engine.app.session.username);
							newAccount.putString(3, "-2");
							newAccount.putInt(23,  0);
							newAccount.putInt(4,  110);
							newAccount.putInt(11,  25);
							newAccount.putInt(14,  0);
							(this.accountEditor).handleEvent (1093638, 36865, 1, 0, newAccount, null, null);

							this.background = this.accountEditor;
						
						break;

					}
					case 4:

					{
						Preferences account;

						if (accounts.size() == 0)
						{
							break;
						}

						account = (Preferences)accounts.elementAt(this.accountList.panel.selectedIndex);

						if (account.getInt (3, -1) == 0)
						{

							pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, this, "Email account modification is not allowed"));
							
							break;

						}
						else	{
						
							((Screen) this.accountList).data = this.commands[1];

							if (accounts.size() == 0)
							{
								((Screen) this.accountList).data = this.commands[0];
							}

							// Only a remove request is sent here; the account leaves the store
							// when code 5 arrives with paramB 3.
							context.handleEvent(1093638, 49, 3, 0, account, null, null);
							String title = "Please wait as this may take a while";
							updateDialogId = this.pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, this, title));

							break;
						}


					}
					// 431423 is the number given to the error dialog built for a failed code 5. It
					// is answered by sending the editor a Back (1093635 code 2), which returns it
					// to its detail page.
					case 431423:

					{

						this.accountEditor.handleEvent (1093635, 2, 0, 0, null, null, null);

						break;

					}
					case 5:

					{

						context.handleEvent (1093638, 2, 1, 0, null, null, null);

						break;

					}
				}

				break;

			}
			case 1093638:
			{
				switch (paramA)
				{
					case 2:

					{
						Preferences temp;
						String accountName;
					
						temp = (Preferences)payload1;
						accountName = (String)payload2;
						
						// A null account means the editor was cancelled, so only the list is shown
						// again.
						if(temp==null)
						{
							this.background = this.accountList;
						}else
						{
							// type is 1 for an account started through Add or code 35 and 2 for
							// one opened through Edit. For an edit, paramB is the list index the
							// editor was loaded with.
							switch(accountEditor.type)
							{
								case 1:

								{
									accounts.addElement (temp);
									
									this.context.handleEvent(1093638, 49, 1, 0, temp, null, null);
								}	
								break;
								case 2:
								{
									accounts.setElementAt(temp,paramB);
									this.context.handleEvent(1093638, 49, 2, 0, temp, null, accountName);
								}
							}
							// Sorting happens after the add or replace, so the new entry takes its
							// place by key 1 before the list is refreshed.
							sortAccounts(accounts);
									((Screen) this.accountList).data = this.commands[1];

									if (accounts.size() == 0)
									{
										((Screen) this.accountList).data = this.commands[0];
									}

									// The list receives the account count and element data to
									// redraw from.
									accountList.handleEvent (8449, accounts.size(), 0, 0, accounts.getElementData(), null, null);
									accountList.handleEvent (1049609, 0, 0, 0, null, null, null);
									updateDialogId = pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, 0, 0, this, "Please wait as this may take a while"));
						}
						
							// Also runs when the editor was cancelled, so a cancel while
							// fromServer is false still pushes the download dialog.
							if(!fromServer)
								downloadDialogId = this.pushOverlay(DialogFactory.createDialog(this.owner, 2, 2, 5, 0, this, "Downloading configuration from server"));

						break;

					}	
					case 3:			
					{
						fromServer = false;			
						
						this.downloadDialogId = this.pushOverlay(DialogFactory.createDialog(this.owner, 2, 2, 0, 5, this, "Downloading configuration from server"));
													
						break;
					}
					
					case 4:			
					{
						fromServer = true;
						
						// The received store replaces the current one outright, not merged.
						accounts = (ListStore)(payload1);
						sortAccounts(accounts);
						
						((Screen) this.accountList).data = this.commands[1];

						if (accounts.size() == 0)
						{
							((Screen) this.accountList).data = this.commands[0];
						}
						
						accountList.handleEvent (8449, accounts.size(), 0, 0, accounts.getElementData(), null, null);
						// Passes the download dialog's id to event 8193, which the default branch
						// hands to the base class.
						this.handleEvent(8193, this.downloadDialogId, 0, 0, null, null, null);
						break;
					}
					case 5:
					{
						
						// A nonzero metadata marks a failed request, and payload2 carries the
						// message shown.
						if (metadata != 0)
						{
							pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, 431423, 0, this, (String)payload2));
							// paramB 1 was an add, so the account appended under code 2 is taken
							// out again.
							if(paramB == 1)
								accounts.removeElement((Preferences)payload1);

							accountList.handleEvent (8449, accounts.size(), 0, 0, accounts.getElementData(), null, null);
							accountList.handleEvent (1049609, 0, 0, 0, null, null, null);
							break;
							
						} else
						{
						
							if(paramB ==3)
							{
								// The list is told which row went away through event 1049611
								// before the full refresh.
								int index = accounts.indexOf((Preferences)payload1);
								accounts.removeElementAt (index);
								accountList.handleEvent (1049611, index, 0, 0, null, null, null);
							}
							((Screen) this.accountList).data = this.commands[1];

							if (accounts.size() == 0)
							{
								((Screen) this.accountList).data = this.commands[0];
							}
							accountList.handleEvent (8449, accounts.size(), 0, 0, accounts.getElementData(), null, null);
							this.handleEvent(8193, updateDialogId, 0, 0, null, null, null);
							pushOverlay(DialogFactory.createDialog(this.owner, 2, 1, this, "Update to server completed"));
							// Rebuilds the session's address array from key 2 of each account, in
							// list order; port gets the count. For example, 3 accounts give an
							// array of length 3 and port 3.
							String[] temp = new String[accounts.size()];
							for(int i = 0; i < accounts.size(); i++)
							{
								temp[i] = ((Preferences)accounts.elementAt(i)).getString(2);
							}
							this.context.engine.app.session.addresses = temp;
							this.context.engine.app.session.port = temp.length;						
							
							this.background = this.accountList;
							break;
						}
					}
					case 6:
					{
						// Code 6 only hands the download dialog's id to event 8193.
						this.handleEvent(8193, downloadDialogId, 0, 0, null, null, null);
						break;
					}
					case 35:
					{
						fromServer = false;
						String username = this.context.engine.app.session.username;
						// When the application property FP equals "1", the new account starts with
						// an empty key 1 instead of the session username.
						if ("1".equals(((MIDlet) AppMidlet2.getInstance()).getAppProperty("FP")))
						{
							username = "";
						}
						Preferences newAccount = new Preferences();
						newAccount.putString(1, username);
						newAccount.putString(3, "-2");
						newAccount.putInt(23, 0);
						newAccount.putInt(4, 110);
						newAccount.putInt(11, 25);
						newAccount.putInt(14, 0);
						(this.accountEditor).handleEvent (1093638, 36865, 1, 0, newAccount, null, null);

						this.background = this.accountEditor;
						break;
					}
					default:
				}
				break;
			}
			default:

				return super.handleEvent (commandType, paramA, paramB, metadata, payload1, payload2, payload3);

		}

		return 0;

	}



	/**
	 * Query 98318 returns the text shown for one account row; other ids go to the base class.
	 */
	public final Object queryValue (int queryID, Object data)
	{

		switch (queryID)
		{

			case 98318:

			{

				Preferences account = (Preferences)data;

				// Key 26 caches the built label, so it is composed only the first time a row is
				// asked for.
				String accountNameString = account.getStringOr (26, "");

				if (accountNameString.equals(""))

				{
					accountNameString = account.getStringOr (1, "null?");



					String type = account.getString (3);

					boolean accountTypeMatch = false;

					// Example: key 1 "user1" and key 3 equal to flags[1] with labels[1] "Work"
					// give "user1 - Work".
					for (int i = 0; i < context.engine.app.session.flags.length; i++)
					{

						if (context.engine.app.session.flags[i].equals(type))
						{

							accountNameString = accountNameString+" - "+context.engine.app.session.labels[i];

							accountTypeMatch = true;

							break;

						}

					}

					// When no flag matches, the plain types "pop" and "imap" still get a suffix;
					// any other type leaves key 1 alone.
					if (accountTypeMatch == false)
					{

						if (type.equals("pop"))
						{

							accountNameString = accountNameString+" - "+"POP";

						}
						else if (type.equals("imap"))
						{

							accountNameString = accountNameString+" - "+"IMAP";

						}

					}
					account.putString(26,accountNameString);
				}
				return accountNameString;

			}
			default:

				return super.queryValue (queryID, data);

		}

	}
	
	/**
	 * Exchange sort, ascending by the key 1 string. Each pair element < other is compared and
	 * swapped, and elements are fetched again per pair. Example: c, a, b becomes a, c, b after the
	 * first swap, then a, b, c.
	 */
	private static void sortAccounts(Vector accountList)
	{
		int accountCount = accountList.size();
		for(int element = 0; element < accountCount; element++)
		{
			for(int other = element+1;other<accountCount;other++)
			{
				Preferences first = (Preferences)accountList.elementAt(element);
				Preferences second = (Preferences)accountList.elementAt(other);
				String secondName = second.getString(1);
				// An entry with no key 1 as the second of a pair is never swapped forward.
				if(secondName != null && first.getString(1).compareTo(secondName)>0)
				{
					accountList.setElementAt(second,element);
					accountList.setElementAt(first,other);
				}
			}
		}
	}
	
	
}
