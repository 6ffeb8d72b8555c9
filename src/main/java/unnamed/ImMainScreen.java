/*
 * Combines a strip of open chat tabs, a contact roster and a chat view into one instant-messaging
 * screen, and routes every event among them. `background` holds whichever of the roster or the
 * chat view is active. Painting and layout stack the strip above that view. Key and pointer input
 * goes either to the strip or to the active view. Menu commands (1093635) are handed to the
 * roster, the `FriendsController` listener or the `ImClient`, while notifications (1093638)
 * rebuild the Options menu and open, refresh or close chat tabs in the registry shared with
 * `im.state.chatList`.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ImMainScreen extends LayeredScreen
{
	/**
	 * Chat view; it becomes `background` once a tab is opened or selected, and is painted instead
	 * of the roster whenever the strip has a selected tab.
	 */
	private ChatScreen message;
	/**
	 * Qualifier captured when search command 4 starts the text editor; it is replayed to the
	 * roster when the editor returns its text as event 1050626.
	 */
	private int savedQualifier;
	RosterScreen roster;
	private FriendsController listener;
	/**
	 * Same object as `im.state.chatList`, so tabs opened through `contacts` here are the ones that
	 * case 2002 later finds through `im.state.chatList`.
	 */
	private ChatTabRegistry contacts;
	private ImClient im;
	/**
	 * Strip of open chat tabs; a selected index of -1 means no tab is selected and the roster is
	 * the view shown.
	 */
	private ThreadStrip selector;

	public ImMainScreen ( MainCanvas owner,FriendsController listener )
	{
		super(owner);
        
		this.listener = listener;
		this.im = (ImClient)Resources2.getObject("ext.im");
		this.contacts = im.state.chatList;
		
		selector = new ThreadStrip(owner,this);
		roster = new RosterScreen(owner,this);
		message = new ChatScreen(owner,this);

		autoResize=false;

        MenuItem [] manyMenu  = new MenuItem [2];

        MenuItem [] statusItems = new MenuItem [7];
        // Each status entry uses command 10 with a different third argument; case 10 forwards the
        // event's quals to `requestAllChecks`.
        statusItems[0]=new MenuItem(ServiceNames.statusLabelsSignIn[1],10,1);
        statusItems[1]=new MenuItem(ServiceNames.statusLabelsSignIn[2],10,2);
        statusItems[2]=new MenuItem(ServiceNames.statusLabelsSignIn[4],10,4);
        statusItems[3]=new MenuItem(ServiceNames.statusLabelsSignIn[5],10,5);
        statusItems[4]=new MenuItem(ServiceNames.statusLabelsSignIn[3],10,3);
        // "Custom" uses command 20, which hands a freshly loaded copy of account slot 0's
        // connection settings to the listener.
        MenuItem customStatus = new MenuItem("Custom",20,0);
        customStatus.enabled=true;
        statusItems[5]=customStatus;
        statusItems[6]=new MenuItem(ServiceNames.statusLabelsSignIn[0],10,0);
        MenuItem statusMenu = new MenuItem("Set Global Status", statusItems, (byte) 0);

        manyMenu[0]=new MenuItem("Options", new MenuItem[]{
                new MenuItem("View Profile",16),
        		new MenuItem("Configure services", 1),
        		new MenuItem("Search", new MenuItem[] {
                        new MenuItem("By Id", 4, 1),                        		
                        new MenuItem("By Nickname", 4, 2)
        		}, (byte) 0),
                new MenuItem("Contact", new MenuItem[] {
                        new MenuItem("Add IM Contact", 6),
                        new MenuItem("Remove", 7),
                        new MenuItem("Email", 15)
                }),
                statusMenu,
                new MenuItem("Request list",9),
                new MenuItem("Quicktext List",14),
                new MenuItem("Navigate to", new MenuItem[] {
                      new MenuItem("Home",-1,0,10),
                      new MenuItem("First item",17,0,1),
                      new MenuItem("Last item",18,0,9)
                }, (byte) 0)
        });
        // Positions 0 and 5 are hidden at start; case 3006 shows position 0 only while a `Channel`
        // is selected, and `showSearchItem`/`hideSearchItem` toggle position 5.
        manyMenu[0].childrenCopy[0].visible=false;
        manyMenu[0].childrenCopy[5].visible=false;

        
        // Visibility flags are set before `create()` is called, both here and in every later
        // rebuild of this menu.
        manyMenu[0].create();

        // Within the Contact submenu, "Remove" and "Email" start hidden and that submenu is
        // rebuilt on its own; case 3006 re-enables them to match the roster selection.
        manyMenu[0].childrenCopy[3].childrenCopy[1].visible=false;
        manyMenu[0].childrenCopy[3].childrenCopy[2].visible=false;
        manyMenu[0].childrenCopy[3].create();

        manyMenu[0].built=true;
        
		// The Options tree is passed to the menu state; later code reaches it through
		// data.rootItems.
		data = MenuState.create(this,7, "OK", -1, "", 3, "Back", 2, manyMenu[0],1);
		data.commandMode = 3;
		
		// The roster is shown first; the chat view replaces it only when a tab is opened or
		// selected.
		background = roster;
	}
	public final int handleEvent ( int event, int ms, int quals, int code, Object o1, Object o2, Object o3 )
	{
		
		switch (event)
		{
		// Paint event: `o1` is the `Painter`. The strip is drawn first, then the roster or the
		// chat view depending on the strip's selection, and the tray last so that it lies on top.
		case 108:
		{
			selector.handleEvent( event,ms,quals,code,o1,o2,o3);
			
			if ( selector.getSelectedIndex()==-1 )
			{
				roster.handleEvent( event,ms,quals,code,o1,o2,o3);
			}
			else
			{
				message.handleEvent( event,ms,quals,code,o1,o2,o3);
			}
			Painter gc = ((Painter)o1);
			
			ThemeImages.drawTray( gc, bounds.width);break;
		}
			
		// Layout event. For example, with a strip 30 pixels high the strip sits at y=20 and the
		// roster and chat view at y=51, and both get a height of `contentSize.height` minus 51.
		// The chat view's height is computed from `roster.bounds.y`, which equals its own y.
		case 303:
		{
			int selectorSize = selector.getHeight();
			// `trace` gains one name per child laid out. If a child's layout throws, the
			// `RuntimeException` message lists the children that finished; for example, "selector
			// roster " means the chat view failed.
			String trace = "";
			try {
			
			// selector sits below the 20 pixel service tab row
			selector.bounds.y = 20;
			selector.handleEvent( 301 ,bounds.width,selectorSize,0,null,null,null);
			trace += "selector ";
			
			roster.bounds.y = 20+selectorSize+1;
			roster.handleEvent ( 301 ,bounds.width,owner.contentSize.height-roster.bounds.y,0,null,null,null);
			trace += "roster ";
			message.bounds.y = 20+selectorSize+1;
			message.handleEvent ( 301 ,bounds.width,owner.contentSize.height-roster.bounds.y,0,null,null,null);
			trace += "message ";
			}
			catch ( Exception e )
			{
				throw new RuntimeException ( trace );
			}
		
			break;
		}
		// This event goes only to the active view.
		case 1049089:
			
			background.handleEvent(event,ms,quals,code,o1,o2,o3);
			break;
			
		case 1049090:
		case 1049091:
			
			switch ( quals )
			{
				// For qualifiers 2 and 5 the roster gets the first chance when it is active; a
				// return of 1 means it consumed the key, so the strip is skipped and 0 is
				// returned. Otherwise the strip handles the key.
				case 2:
				case 5:
					
					if ( background == roster &&
							background.handleEvent ( event,ms,quals,code,o1,o2,o3)==1 )
					{
						 return 0;
					}
					selector.handleEvent( event,ms,quals,code,o1,o2,o3);
					break;
					
				default:
					
					background.handleEvent(event,ms,quals,code,o1,o2,o3);
					break;
			}
			
			break;
		
		case 1049345:
		case 1049346:
		case 1049347:
		{
			// `o2` carries the pointer position; this local shadows the `bounds` field. With a
			// 30-pixel strip, y from 20 to 51 inclusive reaches the strip, and anything above 20
			// or below 51 goes to the active view.
			Point bounds = (Point)o2;
			// pointer on the selector strip goes to the selector
			if ( ( 20 <= bounds.y && bounds.y<= roster.bounds.y ) )
			{
			  selector.handleEvent ( event,ms,quals,code,o1,o2,o3);
			}
			else
			{
			  background.handleEvent ( event,ms,quals,code,o1,o2,o3);
			}
			break;
		}
			
		case 1050626:
			
			switch ( ms )
			{
				// search text entered
				case 5:
					// `o1` carries the entered text; the qualifier saved when the search started
					// (By Id or By Nickname) is passed back with it.
					roster.handleEvent( 1093638,103,savedQualifier,0,o1,null,null);
					break;
				default:break;
			}
			break;
			
		// Menu and soft-key commands; `ms` is the command number taken from the menu item.
		case 1093635:

			switch ( ms )
			{
			case 4:
			{
				// The editor is opened with id 5 and a 1024-character limit, and is shown by
				// sending event 203 to the owner; its result comes back through case 1050626.
				savedQualifier = quals;
    			EditScreen screen = new EditScreen(owner);
                screen.startLimitedTextEdit ( this, 5, "Search", "", 0, 1024 );
                owner.handleEvent(203,0,0,0,screen,null,null);
				break;
			}
				
			case 1:
				
				listener.handleEvent(1093638,1,0,0,null,null,null);
				break;
				
			case 2:
				
				// While a roster filter is active, this command only clears the filter; the
				// listener receives it only when no filter is active.
				if ( roster.contacts.filterActive )
				{
					roster.handleEvent( 1093638,104,0,0,null,null,null);
				}
				else
				{
					listener.handleEvent(1093638,2,0,0,null,null,null);
				}
				break;
			
			case 3:
				
				roster.handleEvent( 1093638,102,0,0,listener,null,null);
				break;
				
			// Email is offered only for channel types 1, 2 and 3. Types 1 and 3 use the address as
			// stored, type 2 gets "@yahoo.com" appended, and any other type sends nothing.
			case 15:
			{
				String address = null;
				Object contact=roster.queryValue(105,null);
				
				if ( contact instanceof Channel )
				{
					Channel channel = (Channel)contact;
					
					switch ( channel.type)
					{
					
					case 1:
					case 3:
					
						address = channel.address;break;
						
					case 2:
						
						address = channel.address+"@yahoo.com";break;
						
					default:break;
					}
				
					if ( address != null )
					{
						Navigator dispatcher = (Navigator)Resources2.getObject("client3");
						dispatcher.handleEvent( 1093638,28 , 0 ,0,address,null,null);
					}
				}
				break;
			}
			
			case 6:
				
				listener.handleEvent( 1093638,5,0,0,o1,null,null);
				break;
				
			// Groups are refused with an info dialog. For a contact, the confirmation dialog is
			// built with 8, the number handled by case 8, which passes the current roster
			// selection to the listener for removal. With no selection, nothing happens.
			case 7:
			{
				Object contact=roster.queryValue(105,null);
				
				if ( contact instanceof ContactGroup )
				{
					listener.pushOverlay( DialogFactory.createDialog( owner,2,1,0,0,this,"Info","Group delete is not allowed" ) );
				}
				else if ( contact != null )
				{
					listener.pushOverlay(DialogFactory
						.createDialog(
							owner,1,3,8,0,this,"Info","Are you sure to remove this contact?"));
				}
				
				break;
			}
				
			case 8:
				
				listener.handleEvent(1093638,8,0,0,roster.queryValue(105,null),null,null);
				break;
				
			case 9:

				listener.handleEvent(1093638,11,0,0,null,null,null);
				break;
			case 10:
			{
				ImClient client = (ImClient)Resources2.getObject("ext.im");
				client.requestAllChecks(quals);
				break;
			}

			case 11:
				
				roster.handleEvent( 1093638,106,quals,0,null,null,null);
				break;
			// `loadFromStore` runs on the `ConnectionSettings` created here and filled by
			// `copyInto` from slot 0, and that object is what the listener receives as 824.
			case 20:
			{
				ImClient client = (ImClient)Resources2.getObject("ext.im");
				ConnectionSettings settings = (ConnectionSettings)client.state.accounts.slots[0];
				ConnectionSettings settings1 = (ConnectionSettings)settings.copyInto( new ConnectionSettings() );
				settings1.loadFromStore();
				listener.handleEvent(1093638,824,0,0,settings1,null,null);
				break;
			}
				
			case 12:

				roster.handleEvent( 1093638,107,quals,0,null,null,null);
				break;
				
			case 13:
				roster.handleEvent( 1093638,108,quals,0,null,null,null);
				break;
		    case 14:
		    	
		    	listener.handleEvent(1093638,13,0,0,null,null,null);
		    	break;
		    
			case 16:
			{
				Object current=roster.queryValue(105,null);
				// A profile target passed in `o1` overrides the roster selection; only a `Channel`
				// is forwarded.
				if ( o1 != null ) current=o1;
				if ( current instanceof Channel )
				{
					listener.handleEvent(1093638,1123, 0,0,current,null,null);
				}
			    break;
			}
				
			// "First item" and "Last item" move the roster's list selection and repaint the owner
			// canvas directly.
			case 17:
				roster.listScroll.setSelected( roster.rowHeights, 0 );
				((Canvas)owner).repaint();
				break;
				
			case 18:
				roster.listScroll.setSelected( roster.rowHeights, roster.listScroll.count );
				((Canvas)owner).repaint();
				break;
				
			default:break;
			}
			break;
		  
		case 1093638:

          switch ( ms )
          {
		  case 16:
			  // A non-null `o1` is handed to the strip with 10003, which case 2001 also uses to
			  // select a given tab.
			  if ( o1 != null )
			  {
				  selector.handleEvent( 1093638,10003 , 0,0,o1,null,null);
			  }
			  break;
		  // The roster selection changed; `o1` is the new selection. null sets the soft-key flags
		  // to 3, and a group or channel sets them to 7 with "Collapse"/"Expand" or "Chat" as the
		  // centre label. Any other object leaves the flags and label unchanged.
		  case 3006:
              if ( o1 == null )
              {
              	this.data.flags = 3;
              }

              if ( o1 instanceof ContactGroup )
              {
                 this.data.flags = 7;
                 
                 if ( ( (ContactGroup)o1 ).expanded )
                    this.data.centerLabel = "Collapse";
                 else this.data.centerLabel = "Expand";
              }
              else
                  if ( o1 instanceof Channel )
                  {
                      this.data.flags = 7;
                      this.data.centerLabel = "Chat";
                  }
 
              this.data.rootItems.childrenCopy[0].visible=(o1 instanceof Channel);
        	  this.data.rootItems.create();
        	  
              this.data.rootItems.childrenCopy[3].childrenCopy[1].visible= ( o1 instanceof Channel );
              this.data.rootItems.childrenCopy[3].childrenCopy[2].visible= false;
              // "Email" is shown only for channel types 1, 2 and 3, the same types case 15 can
              // build an address for.
              if ( o1 instanceof Channel )
              {
            	  Channel channel=(Channel)o1;
            	  this.data.rootItems.childrenCopy[3].childrenCopy[2].visible= ( channel.type==1||
            			 channel.type==3 ||
            			 channel.type==2 );
              }
              
        	  this.data.rootItems.childrenCopy[3].create();
        	  this.data.rootItems.built=true;
		  break;
		  // Same label update as 3006, but it then runs the centre command at once by re-entering
		  // `handleEvent` as a 1093635 command. A null `o1` only resets the flags.
		  case 3007:
            if ( o1 == null )
            {
            	this.data.flags = 3;
            }

            if ( o1 instanceof ContactGroup )
            {
               this.data.flags = 7;
               
               if ( ( (ContactGroup)o1 ).expanded )
                  this.data.centerLabel = "Collapse";
               else  this.data.centerLabel = "Expand";
              
               handleEvent( 1093635,data.centerCommand,0,0,null,null,null);
            }
            else
                if ( o1 instanceof Channel )
                {
                    this.data.flags = 7;
                    this.data.centerLabel = "Chat";
                    
                    handleEvent( 1093635,data.centerCommand,0,0,null,null,null);
                }
            break;
		  // Looks up an existing tab by channel type and address. If none exists, it builds the
		  // local user's own `Channel` from the account slot indexed by the channel type (strings
		  // 1 and 4), opens a new tab with it, and then refreshes and selects that tab in the
		  // strip.
		  case 2001: // doubleclicked on roster
		  {
              Channel channel=(Channel)o1;
              ChatTab tab=(ChatTab)contacts.get ( channel.type , channel.address );

              // no tab for this contact yet
              if ( tab==null )
              {
            	Channel self=new Channel(); 
            	im = (ImClient)Resources2.getObject("ext.im");
            	self.address = im.state.accounts.slots[channel.type].getString(1);
            	self.setNickname( im.state.accounts.slots[channel.type].getString(4) );
        		self.commit();
        		self.type=channel.type ;

            	tab=contacts.open ( channel,self );
              }
              
              message.setContact ( tab );
              selector.handleEvent( 1093638,10002 , 0,0,null,null,null);
              selector.handleEvent( 1093638,10003 , 0,0,tab,null,null);
              background=message;
		  break;
		  }
		  case 2002:
		  {
			  // `quals` chooses the lookup key: 1 uses `port` and `host`, any other value uses
			  // `flags` and `path`.
			  AccountInfo received = (AccountInfo)o1;
			  ChatTab tab;
			  if ( quals == 1 )
			  {
				  tab = im.state.chatList.get( received.port, received.host );
			  }
			  else
			  {
				  tab = im.state.chatList.get( received.flags, received.path );
			  }
			  im = (ImClient)Resources2.getObject("ext.im");
			  // A chat party joins the Recent Chat group the first time a message passes.
			  if ( im.state.contacts.addRecent( tab.contact ) )
			  {
				  im.state.contacts.refreshVisible();
			  }
			  roster.handleEvent( 1093638,101,0,0,null,null,null);
			  selector.handleEvent( 1093638,10002 , 0,0,null,null,null);
			  // With a tab selected, its messages are always reloaded. It is marked read (state 0
			  // plus event 400090 to the client) only when it is the tab in `o2` and the listener
			  // is paused.
			  if ( selector.getSelectedIndex()!=-1 )
			  {
				  ChatTab selected=(ChatTab)contacts.order.elementAt( selector.getSelectedIndex() );
				  // the open chat is on screen - mark it read
				  if ( selected.equals( o2 ) && listener.paused )
				  {
					  message.contact.state=0;
					  im.handleEvent(1093638,400090,0,0,null,null,null);
				  }
				  message.reloadMessages();
			  }
			  break;
		  }
		  case 2003:
		  {
              ChatTab tab=(ChatTab)o1;
              // The tab to show next is chosen before removal. For example, with tabs [A,B,C],
              // closing B gives index 0, so A is shown; closing the only tab gives -1, so the
              // roster returns and the chat view's contact is cleared.
              int index = contacts.order.indexOf( tab );
              // if we closed last tab/chat screen
              if ( contacts.order.size()-1==0 )index=-1;
              else index--;

			  contacts.remove( tab.contact.type,tab.contact.address );
	          selector.handleEvent( 1093638,10002 , 0,0,null,null,null);
              if ( index >= 0 )
              {
        	      tab=(ChatTab)contacts.order.elementAt( index );
        	      message.setContact(tab);

        	      selector.handleEvent( 1093638,10003 , 0,0,tab,null,null);
        	  }
        	  else
        	  {
				  background = roster;
        		  message.setContact(null);
        	  }
        	  
              selector.setSelectedIndex (index);
              break;
		  }
          case 3003:
			  // Bit 4 of `accounts.version` selects owner event 104 or 105 for the strip, with
			  // arguments 15, 10 and 500. The strip's area is then repainted.
			  if ( ( im.state.accounts.version & 4 ) == 4 )
			  {
				  owner.handleEvent( 104,15,10,500,selector,null,null);
			  }
			  else
			  {
				  owner.handleEvent( 105,15,10,500,selector,null,null);
			  }
			  owner.repaintRect( selector.bounds );
              break;
          case 3005: // refresh the selected tab
          {
              selector.handleEvent( 1093638,10002 , 0,0,null,null,null);
              if ( selector.getSelectedIndex()!=-1 )
              {
            	ChatTab tab=(ChatTab)contacts.order.elementAt(selector.getSelectedIndex ());
            	
            	// Unread state is cleared, and the client notified with 400090, only when the tab
            	// was not already read; messages are reloaded either way.
            	if ( tab.state != 0 )
            	{
            		tab.state=0;
           			tab.contact.unread=0;
           			im.handleEvent(1093638,400090,0,0,null,null,null);
            	}
            	
  				message.reloadMessages();
              }
              		              
          break;
          }
          case 3002: // switch to the given tab
          {
        	  ChatTab tab=(ChatTab)o1;
       		  message.setContact ( tab );
        	  background=message;
          break;
          }
          case 3001: // close chat screen - switch to roster
        	 background=roster;  
          break;
          default:break;
  		  }
		
		  break;
		default:
			
			return super.handleEvent(event,ms,quals,code,o1,o2,o3);
		}
		
		return 0;
	}

    /**
     * Only the root Options menu is rebuilt, because position 5 lies directly in it.
     */
    public final void showSearchItem()
    {
        this.data.rootItems.childrenCopy[5].visible=true;
  	    this.data.rootItems.create();
    }

    public final void hideSearchItem()
    {
        this.data.rootItems.childrenCopy[5].visible=false;
        this.data.rootItems.create();
    }
    
}
