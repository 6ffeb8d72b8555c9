/*
 * Searches a global list and shows the results as rows. Event 1093638 with 132 sends the query to
 * the contact service and shows a searching dialog, and the reply 133 brings a ListStore that the
 * ScrollList paints through the 1049603 to 1049606 callbacks. Opening a row swaps the background
 * to an ItemDetailScreen until it answers 103. Key events pick one of four option menus from the
 * selected result's phone and email values. Menu actions either go to ContactsScreen or, for copy,
 * build a new contact entry from the selected result.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GlobalSearchScreen extends LayeredScreen
{
	/**
	 * Handle returned by pushOverlay for the searching dialog; the 133 reply passes it to event
	 * 8193 before the results are stored.
	 */
	private int searchHandle;
	/**
	 * Null-checked by the painting and count paths, and replaced whole by the ListStore delivered
	 * with reply 133.
	 */
	private ListStore results;
	private ContactsScreen contacts;
	/**
	 * The four option menus differ only in their Action submenu; key events pick one by whether
	 * the selected result has a key 4 (phone) and a key 1 (email) value.
	 */
	private MenuItem basicMenu;
	private MenuItem emailMenu;
	private MenuItem fullMenu;
	private MenuItem phoneMenu;
	private ScrollList resultList;
	/**
	 * Non-null only while a result is open; painting and resizing go to it instead of the list
	 * until reply 103 clears it.
	 */
	private ItemDetailScreen detailScreen;

	public GlobalSearchScreen(MainCanvas canvas,ContactsScreen contacts)
	{
		super(canvas);
		this.contacts = contacts;
		this.results = new ListStore();
		this.resultList = new ScrollList(canvas);
		// Registers this screen with the list as the source of its row count, row height and row
		// painting events.
		this.resultList.handleEvent(1049601,0,0,0,this,null,null);
		// Shared by all four menus; action 9 routes to 135, which copies the selected result into
		// a new contact.
		MenuItem menuitem = new MenuItem("Copy to Contact",9);
		
		MenuItem openitem = new MenuItem("Open",1);
		MenuItem mailitem = new MenuItem("Send email",3);
		MenuItem callitem = new MenuItem("Make call",4,0);
		MenuItem smsitem = new MenuItem("Send text",5);
		MenuItem editem = new MenuItem("Edit",7);
		MenuItem delitem = new MenuItem("Delete",8,0,8);
		delitem.enabled = true;
		MenuItem recentitem = new MenuItem("Recent List",26);
		MenuItem naviItem = new MenuItem("Navigate to",new MenuItem[]
		{
			new MenuItem("Home",-1,0,10),new MenuItem("First item",27,1,1),new MenuItem("Last item",27,2,9)
		},(byte) 0);
		MenuItem actionItem1 = new MenuItem("Action",new MenuItem[]
		{
			mailitem,callitem,smsitem
		},(byte) 0);
		MenuItem actionItem2 = new MenuItem("Action",new MenuItem[]
		{
			mailitem
		},(byte) 0);
		MenuItem actionItem3 = new MenuItem("Action",new MenuItem[]
		{
			callitem,smsitem
		},(byte) 0);
		this.fullMenu = new MenuItem("Options",new MenuItem[]
		{
			openitem,actionItem1,menuitem,naviItem
		},(byte) 0);
		this.emailMenu = new MenuItem("Options",new MenuItem[]
		{
			openitem,actionItem2,menuitem,naviItem
		},(byte) 0);
		this.phoneMenu = new MenuItem("Options",new MenuItem[]
		{
			openitem,actionItem3,menuitem,naviItem
		},(byte) 0);
		this.basicMenu = new MenuItem("Options",new MenuItem[]
		{
			openitem,menuitem,naviItem
		},(byte) 0);
		this.data = new MenuState(this,3,"Select",1,"Back",2,this.basicMenu,1);
		this.data.commandMode = 1;
		this.background = resultList;
	}
	public final int handleEvent(int eventType,int arg1,int arg2,int arg3,Object data1,Object data2,Object data3)
	{
		switch(eventType)
		{
		case 108:
		{
			Painter painter;
			(painter = (Painter) data1).drawTitledBox("Global List Search",new ClipRect(0,20 + Fonts.fontHeight + 8,this.bounds.width,this.owner.contentSize.height - (20 + Fonts.fontHeight + 8)),true);
			// An open detail screen hides the list, and with no results a centred placeholder
			// (anchor 17) is drawn; any overlay, such as the search dialog, is painted last so it
			// stays on top.
			if(this.detailScreen != null)
			{
				this.detailScreen.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
			}
			else if(this.results != null && this.results.size() != 0)
			{
				this.resultList.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
			}
			else
			{
				painter.setColor(0);
				painter.setFont(Fonts.smallFont);
				painter.drawString("(No item)",this.bounds.width / 2,this.resultList.bounds.y + 20,17);
			}
			if(this.overlay != null)
			{
				this.overlay.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
			}
			break;
		}
		// Row count for the list, 0 before any search reply.
		case 1049603:
			if(this.results == null)
			{
				return 0;
			}
			else
			{
				return this.results.size();
			}
		case 1049604:
			return Fonts.fontHeight + 6;
		case 1049606:
		{
			// A return of 1 from the superclass means it painted the row, so nothing more is
			// drawn.
			if(super.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3) == 1)
			{
				return 0;
			}
			Painter painter = (Painter) data1;
			ClipRect clipRect = (ClipRect) data2;
			painter.setColor(0);
			painter.setFont(Fonts.smallFont);
			Preferences contact;
			if((contact = (Preferences) this.results.elementAt(arg1)) != null)
			{
				boolean hasPhone = false;
				boolean hasEmail = false;
				// The clip is narrowed by 38 px so the name cannot run under the icons, then
				// restored before the icons are drawn.
				ClipRect clipRect1 = ClipRect.fromClip(painter);
				painter.clipRect(clipRect.x,clipRect.y,clipRect.width - 38,clipRect.height);
				PimIcons.drawTag(painter,clipRect.x + 2,clipRect.y + 3,6);
				painter.drawShadowedText(contact.getString(3),clipRect.x + 20,clipRect.y + 3,clipRect.width + 20,0);
				painter.setClip(clipRect1.x,clipRect1.y,clipRect1.width,clipRect1.height);
				hasPhone = !"".equals(contact.getString(4)) && !"".equals(contact.getString(4));
				hasEmail = !"".equals(contact.getString(1));
				if(hasPhone)
				{
					// Both icons come from one sheet: the 16x16 region at x 32 marks a phone value
					// and the one at x 16 an email value, placed 12 and 32 px left of the row's
					// right edge.
					painter.drawRegion(PimIcons.getInstance().phoneIcon,32,0,16,16,0,clipRect.x + clipRect.width - 12,clipRect.y + 3,20);
				}
				if(hasEmail)
				{
					painter.drawRegion(PimIcons.getInstance().phoneIcon,16,0,16,16,0,clipRect.x + clipRect.width - 32,clipRect.y + 3,20);
				}
			}
			break;
		}
		case 1049605:
		{
			Painter g2 = (Painter) data1;
			ClipRect clipRect = (ClipRect) data2;
			g2.setColor(15265791);
			g2.fillRect(clipRect.x,clipRect.y,clipRect.width + 1,clipRect.height + 1);
			break;
		}
		case 1093635:
		{
			int selectedIndex = this.resultList.selectedIndex;
			// dat is null when nothing is selected or the list is empty; only Open checks it, the
			// other actions pass it on as it is.
			Object dat = selectedIndex < 0 || this.results.size() <= 0 ? null : this.results.elementAt(selectedIndex);
			switch (arg1)
			{
			case 8:
				break;
			case 1:
				if(dat == null)
				{
					break;
				}
				// Each Open builds a fresh detail screen: placed under the header, sized by 301,
				// then loaded with the record via 106 with this screen as its return target, which
				// later gets 103 back.
				detailScreen = new ItemDetailScreen(this.owner,this.contacts);
				this.detailScreen.bounds.y = 20 + Fonts.fontHeight + 8;
				this.detailScreen.handleEvent(301,this.owner.contentSize.width,this.owner.contentSize.height - this.detailScreen.bounds.y,0,null,null,null);
				this.detailScreen.handleEvent(1093638,106,0,0,dat,null,this);
				this.background = this.detailScreen;
				break;
			case 2:
				this.contacts.handleEvent(1093638,3,2,0,null,null,null);
				break;
			case 3:
				this.contacts.handleEvent(1093638,101,202,0,dat,null,null);
				break;
			case 4:
				this.contacts.handleEvent(1093638,102,0,0,dat,null,null);
				break;
			case 5:
				this.contacts.handleEvent(1093638,100,0,0,dat,null,null);
				break;
			case 7:
				break;
			case 9:
				this.handleEvent(1093638,135,0,0,null,null,null);
				break;
			case 10:
				this.contacts.handleEvent(1093638,105,0,0,null,null,null);
				break;
			// 2032 is the code the searching dialog was created with; it is forwarded the same way
			// as Back.
			case 2032:
				this.contacts.handleEvent(1093638,3,2,0,null,null,null);
				break;
			// Navigate submenu: arg2 1 moves the selection to row 0, and 2 moves it to the last
			// row (size - 1).
			case 27:
				switch (arg2)
				{
				case 1:
					this.resultList.handleEvent(1049609,0,0,0,null,null,null);
					break;
				case 2:
					this.resultList.handleEvent(1049609,this.results.size() - 1,0,0,null,null,null);
					break;
				default:
					break;
				}
				break;
			default:
				return super.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
			}
			break;
		}
		// Fire opens the selection, but only when there are results.
		case 1049607:
		{
			if(this.results != null && this.results.size() > 0)
			{
				this.handleEvent(1093635,1,0,0,null,null,null);
			}
			break;
		}
		case 301:
		{
			// The list always sits under the header and is resized to the remaining content
			// height; an open detail screen is resized the same way.
			this.bounds.width = arg1;
			this.bounds.height = arg2;
			if(this.detailScreen != null)
			{
				this.detailScreen.handleEvent(eventType,this.owner.contentSize.width,this.owner.contentSize.height - this.detailScreen.bounds.y,0,null,null,null);
			}
			this.resultList.bounds.y = 20 + Fonts.fontHeight + 8;
			this.resultList.handleEvent(eventType,this.bounds.width,this.owner.contentSize.height - this.resultList.bounds.y,0,null,null,null);
			break;
		}
		case 1049089:
		case 1049346:
		case 1049347:
		case 1049348:
		case 1049090:
		case 1049091:
		case 1049345:
		{
			// The superclass handles the key first, and the menu is then chosen from the row at
			// the list's selected index; e.g. an email but no phone gives emailMenu, whose Action
			// holds only Send email.
			super.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
			if(this.results != null && this.results.size() > 0)
			{
				Preferences entry = (Preferences) this.results.elementAt(this.resultList.selectedIndex);
				boolean hasPhone = !"".equals(entry.getString(4)) && !"".equals(entry.getString(4));
				boolean hasEmail = !"".equals(entry.getString(1));
				if(hasPhone && hasEmail)
				{
					this.data.setItems(this.fullMenu);
				}
				else if (hasEmail)
				{
					this.data.setItems(this.emailMenu);
				}
				else if (hasPhone)
				{
					this.data.setItems(this.phoneMenu);
				}
				else
				{
					this.data.setItems(this.basicMenu);
				}
			}
			break;
		}
		case 1093638:
		{
			switch (arg1)
			{
			case 103:
				this.detailScreen = null;
				this.background = this.resultList;
				break;
			case 133:
			{
				// The stored dialog handle goes to event 8193 before the new results replace the
				// old list and a repaint is requested.
				this.handleEvent(8193,searchHandle,0,0,null,null,null);
				this.results = (ListStore) data1;
				((Canvas) this.owner).repaint();
				break;
			}
			case 132:
			{
				ContactService contactService;
				(contactService = (ContactService) Resources2.getObject("client3.handler.csr")).sendSearch(this,133,1,(String) data1);
				searchHandle = this.pushOverlay(DialogFactory.createDialog(this.owner,2,2,0,2032,this,null,"Global List is searching"));
				break;
			}
			case 135:
			{
				// Copying needs a selected result; the new entry gets a random id, 0 under key
				// 102, 6 under key 3, and the result's key 3 and key 1 values under 200 and 202.
				if(this.resultList.selectedIndex < 0 || this.results.size() <= 0)
				{
					break;
				}
				Preferences entry0 = (Preferences) this.results.elementAt(this.resultList.selectedIndex);
				Preferences entry1 = new Preferences();
				Contact3 appointment;
				(appointment = new Contact3()).type = 0;
				appointment.kind = 1;
				appointment.ownerId = 2;
				entry1.putString(101,Uuid.randomUUID().toString());
				entry1.putString(102,"0");
				entry1.putInt(3,6);
				entry1.putString(200,entry0.getString(3));
				entry1.putString(202,entry0.getString(1));
				// The Contact3 descriptor (type 0, kind 1, owner 2) and the entry go to the
				// contacts screen as event 408.
				this.contacts.handleEvent(1093638,408,0,0,appointment,entry1,null);
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			return super.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
		}
		return 0;
	}
}
