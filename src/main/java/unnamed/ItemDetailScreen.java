/*
 * Shows one record as a list of detail rows and acts on the selected row. Event 106 loads a record
 * and adds a row for each non-empty field in a fixed order, keeping each row's action type, record
 * key and display kind in three parallel arrays. Select or fire (action 14) either passes the
 * row's value and action to the browser or, for the type 13 row, switches to an edit view that
 * shows the whole wrapped text in a scrollable pane. Back leaves the edit view first, and closing
 * reports 103 to the return screen and drops the record.
 */
package unnamed;

public final class ItemDetailScreen extends Screen
{
	/**
	 * Number of filled rows; the three arrays below hold each row's action type, record key and
	 * display kind at the same index, with room for 13 entries.
	 */
	private int itemCount;
	private int[] itemKinds;
	private int[] itemKeys;
	private int[] itemTypes;
	/**
	 * Record being shown; set by 106 and cleared by 24, so painting needs a record loaded.
	 */
	private Preferences currentRecord;
	/**
	 * Screen that gets 103 on close and 135 for copy; 106 keeps the old one when data3 is null.
	 */
	private Screen returnScreen;
	private Screen browser;
	private MenuItem copyOptions;

	private MenuItem emailOptions;

	private MenuItem phoneOptions;

	private ScrollList2 detailPane;

	/**
	 * Text and wrap layout of the row being edited; used only while editing is true.
	 */
	private String editText;

	private ScrollList itemList;
	
	private TextWrapper editBox;

	private TextWrapper detailLayout;

	/**
	 * While true, painting shows the full text in detailPane, and scroll keys go there instead of
	 * to itemList.
	 */
	private boolean editing;

	public ItemDetailScreen(MainCanvas canvas,ContactsScreen browser)
	{
		super(canvas);
		this.browser = browser;
		this.itemTypes = new int[13];
		this.itemKeys = new int[13];
		this.itemKinds = new int[13];
		this.editing = false;
		this.detailPane = new ScrollList2(canvas,this);
		this.detailPane.setItems(new ListItem[0]);
		this.detailPane.selectedIndex = -1;
		this.itemList = new ScrollList(canvas);
		this.itemList.handleEvent(1049601,0,0,0,this,null,null);
		MenuItem copyItem = new MenuItem("Copy to Contact",9);
		this.emailOptions = new MenuItem("Options",new MenuItem[]{new MenuItem("Send email",14),copyItem},(byte)0);
		this.phoneOptions = new MenuItem("Options",new MenuItem[]{new MenuItem("Make call",14,102),new MenuItem("Send text",14,100),copyItem},(byte)0);
		this.copyOptions = new MenuItem("Options",new MenuItem[]{copyItem},(byte)0);
		// Select sends action 14, the same action fire sends, so both act on the selected row.
		this.data = new MenuState(this,3,"Select",14,"Back",2,this.copyOptions,1);
	}
	public final int handleEvent(int eventType,int arg1,int arg2,int arg3,Object data1,Object data2,Object data3)
	{
		switch (eventType)
		{
			case 108:
			{
				Painter g2;
				(g2 = (Painter) data1).setColor(15724527);
				g2.fillRect(0,20 + Fonts.fontHeight + 8,this.bounds.width,this.bounds.height);
				String s2 = this.currentRecord.getStringOr(3,"");
				g2.setColor(0);
				g2.setFont(Fonts.boldFont);
				g2.drawShadowedText(s2,4,20 + Fonts.fontHeight + 8 + 2,this.bounds.width - 4,0);
				g2.setFont(Fonts.smallFont);
				if (!this.editing)
				{
					g2.setColor(16711422);
					g2.fillRect(this.itemList.bounds.x,this.itemList.bounds.y,this.itemList.bounds.width,this.itemList.bounds.height);
					if (this.itemCount > 0)
					{
						this.itemList.handleEvent(108,arg1,arg2,arg3,data1,data2,data3);
						break;
					}
					else
					{
						g2.setColor(0);
						g2.drawString("(No detail)",this.bounds.width / 2,this.itemList.bounds.y + 20,17);
						break;
					}
				}
				// In the edit view, rows of kind 5 or more also get their label above the pane, so
				// the white fill reaches one font height higher.
				ClipRect clip = ClipRect.fromClip(g2);
				g2.setColor(16777215);
				if (itemKinds[this.itemList.selectedIndex] >= 5)
				{
					g2.fillRect(this.detailPane.bounds.x,this.detailPane.bounds.y - 1 - Fonts.fontHeight,this.detailPane.bounds.width,this.detailPane.bounds.height + 1 + Fonts.fontHeight);
					g2.setColor(0);
					g2.setFont(Fonts.boldFont);
					g2.drawText(PresenceConstants.contactActions[itemKinds[this.itemList.selectedIndex]],4,4 + (Fonts.fontHeight << 1));
				}
				else
				{
					g2.fillRect(this.detailPane.bounds.x,this.detailPane.bounds.y - 1,this.detailPane.bounds.width,this.detailPane.bounds.height + 1);
				}
				g2.clipRect(this.detailPane.bounds.x,this.detailPane.bounds.y,this.detailPane.bounds.width,this.detailPane.bounds.height);
				// The text is drawn shifted up by the pane's scrollOffset and clipped to the pane,
				// so scrolling moves it without wrapping it again.
				TextWrapper.drawText(g2,5,this.detailPane.bounds.y - this.detailPane.scrollOffset,this.bounds.height,null,this.editText,Fonts.fonts,0,0,0,this.editBox);
				g2.setClip(clip.x,clip.y,clip.width,clip.height);
				this.detailPane.handleEvent(108,arg1,arg2,arg3,data1,data2,data3);
				break;
			}
			case 301:
			{
				// Equal sizes return early, so a repeated 301 does not reset scrollOffset.
				if (this.bounds.width == arg1 && this.bounds.height == arg2)
				{
					break;
				}
				this.bounds.width = arg1;
				this.bounds.height = arg2;
				// The list and the pane share one top just below the title line.
				this.itemList.bounds.y = this.bounds.y + Fonts.fontHeight + 4;
				this.itemList.handleEvent(301,this.bounds.width,this.owner.contentSize.height - this.itemList.bounds.y,0,null,null,null);
				this.detailPane.bounds.y = this.bounds.y + Fonts.fontHeight + 4;
				this.detailPane.handleEvent(301,this.bounds.width,this.owner.contentSize.height - this.detailPane.bounds.y,0,null,null,null);
				this.detailPane.scrollOffset = 0;
				break;
			}
			case 1049607:
			{
				this.handleEvent(1093635,14,0,0,null,null,null);
				break;
			}
			case 1049089:
			case 1049090:
			case 1049091:
			case 1049345:
			case 1049346:
			case 1049347:
			case 1049348:
			{
				if(this.editing)
					detailPane.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
				else
				{
					this.itemList.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
					// The menu follows the selected row's type: 101 gets email actions, 100 and
					// 102 phone actions, others only copy. Without a valid selection only copy
					// is offered.
					switch (this.itemList.selectedIndex >= 0 && this.itemList.selectedIndex < this.itemCount ? itemTypes[this.itemList.selectedIndex] : 0)
					{
					case 101:
						this.data.setItems(this.emailOptions);
						break;
					case 100:
					case 102:
						this.data.setItems(this.phoneOptions);
						break;
					default:
						this.data.setItems(this.copyOptions);
						break;
					}
				}
				break;
			}
			case 1049603:
				return this.itemCount;
			case 1049604:
				// Two-line rows hold a label and a value, e.g. 28 px with a 12 px font.
				return (Fonts.fontHeight << 1) + 4;
			case 1049605:
			{
				Painter g2 = (Painter) data1;
				ClipRect cell = (ClipRect) data2;
				g2.setColor(15265791);
				g2.fillRect(cell.x,cell.y,cell.width + 1,cell.height + 1);
				break;
			}
			case 1049606:
			{
				Painter g2 = (Painter) data1;
				ClipRect cell = (ClipRect) data2;
				// arg2 0 gets a white fill; other values keep the background painted by 1049605.
				if (arg2 == 0)
				{
					g2.setColor(16777215);
					g2.fillRect(cell.x,cell.y,cell.width,cell.height);
				}
				g2.setColor(14540253);
				g2.drawRect(cell.x,cell.y,cell.width,cell.height);
				g2.setColor(0);
				// Kind -1 rows show the wrapped value with no label; the others show a bold label
				// from contactActions[kind] over a one-line value.
				if (this.itemKinds[arg1] == -1)
				{
					g2.setFont(Fonts.smallFont);
					String s2 = this.currentRecord.getString(this.itemKeys[arg1]);
					this.detailLayout = TextWrapper.wrapText(null,s2,this.bounds.width - 15,1,null,this.detailLayout);
					TextWrapper.drawText(g2,cell.x + 5,cell.y + 2,cell.y + cell.height,null,s2,Fonts.fonts,0,0,0,this.detailLayout);
					break;
				}
				else
				{
					int textX = 5;
					String text;
					if (this.itemKinds[arg1] >= 5)
					{
						// Kind 5 turns newlines into spaces, kind 8 or more reads a long (default
						// 0) and formats it as a date, and kinds 6 and 7 show the raw string.
						if (this.itemKinds[arg1] == 5)
						{
							text = this.currentRecord.getString(this.itemKeys[arg1]).replace('\n',' ');
						}
						else
						{
							text = this.itemKinds[arg1] >= 8 ? AppUtils2.formatDateMillis(this.currentRecord.getLong(this.itemKeys[arg1],0L)) : this.currentRecord.getString(this.itemKeys[arg1]);
						}
					}
					else
					{
						// Kinds below 5 get an icon and their text starts at 26 instead of 5; the
						// icon's source x is kind * 16, e.g. kind 2 takes x 32.
						textX = 26;
						text = this.currentRecord.getString(this.itemKeys[arg1]);
						g2.drawRegion(PimIcons.getInstance().phoneIcon,this.itemKinds[arg1] << 4,0,16,16,0,cell.x + 5,cell.y + 4,20);
					}
					g2.setFont(Fonts.boldFont);
					g2.drawText(PresenceConstants.contactActions[this.itemKinds[arg1]],cell.x + textX,cell.y + 2);
					g2.setFont(Fonts.smallFont);
					g2.drawShadowedText(text,cell.x + textX,cell.y + 2 + Fonts.fontHeight,this.bounds.width - (cell.x + textX),0);
					break;
				}
			}
			case 1093635:
			{
				switch (arg1)
				{
					case 2:
						// Back first leaves the edit view; only a second Back closes the screen
						// through 24.
						if (this.editing)
						{
							this.editing = false;
							break;
						}
						else
						{
							this.handleEvent(1093638,24,0,0,null,null,null);
						}
						break;
					case 7:
						browser.handleEvent(1093638,2,2,0,this.currentRecord,null,this.returnScreen);
						break;
					case 9:
						this.returnScreen.handleEvent(1093638,135,0,0,null,null,null);
						break;
					case 14:
						if (itemList.selectedIndex < 0 || itemList.selectedIndex >= itemCount)
						{
							break;
						}
						// Type 13 rows open the edit view: the text is wrapped to width - 10, the
						// pane moves one pixel lower, and its content height is lines *
						// fontHeight, e.g. 5 lines at 12 px give 60.
						if (itemTypes[itemList.selectedIndex] == 13)
						{
							editing = true;
							editText = currentRecord.getStringOr(itemKeys[itemList.selectedIndex],"");
							editBox = TextWrapper.wrapText(null,editText,this.bounds.width - 10,Integer.MAX_VALUE,null,editBox);
							int index = itemKinds[itemList.selectedIndex];
							this.detailPane.bounds.y = this.bounds.y + Fonts.fontHeight + 4 + 1;
							this.detailPane.handleEvent(301,this.bounds.width,this.bounds.height - this.detailPane.bounds.y,0,null,null,null);
							this.detailPane.contentHeight = (this.editBox.lineCount * Fonts.fontHeight);
							this.detailPane.scrollOffset = 0;
							break;
						}
						else
						{
							// Make call and Send text carry their action (102, 100) in arg2; Select
							// and fire send 0 or 1 and take the row's own.
							browser.handleEvent(1093638,arg2 >= 100 ? arg2 : itemTypes[itemList.selectedIndex],-1,0,currentRecord.getString(itemKeys[itemList.selectedIndex]),null,null);
						}
						break;
					case 11:
						browser.handleEvent(1093638,4,0,0,currentRecord,null,null);
						break;
					default:
						break;
				}
				break;
			}
			case 1093638:
				switch (arg1)
				{
				case 106:
				{
					this.currentRecord = (Preferences) data1;
					this.returnScreen = data3 != null ? (Screen) data3 : this.returnScreen;
					// A reload resets the row count and moves the list to row 0 before the rows
					// are added in this fixed order; keys with empty values add no row.
					this.itemCount = 0;
					this.itemList.handleEvent(1049609,0,0,0,null,null,null);
					addItem(1,101,1);
					// Key 4 gives two rows, types 102 and 100, sharing one value.
					addItem(4,102,2);
					addItem(4,100,0);
					addItem(5,102,3);
					addItem(7,21,6);
					// Key 6 is the only type 13 row, so it is the one that opens the edit view.
					addItem(6,13,-1);
					break;
				}
				case 24:
				{
					// Closing sends 103 to the return screen and drops the record, both layouts
					// and the edit text.
					this.returnScreen.handleEvent(1093638,103,0,0,null,null,this.returnScreen);
					this.currentRecord = null;
					this.detailLayout = null;
					this.editBox = null;
					this.editText = null;
					break;
				}
			}
		}
		// Every event that did not return above also reaches the superclass handler.
		return super.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
	}
	// Adds a detail row only when the record holds a value under the given key.
	private void addItem(int index,int itemType,int kind)
	{
		boolean available = false;
		if (AppUtils2.isNotEmpty(this.currentRecord.getString(index)))
		{
			available = true;
		}
		if (available)
		{
			this.itemTypes[this.itemCount] = itemType;
			this.itemKeys[this.itemCount] = index;
			this.itemKinds[this.itemCount] = kind;
			this.itemCount++;
		}
	}
}
