/*
 * Shows a searchable contact list with a two-tab bar (Contacts and Phonebook) and keeps the
 * Options menu in step with the selected row. Each menu array is indexed by the current tab's item
 * id, 1 or 2, and slot 0 stays null. The sets are split by whether the contact is active, has a
 * phone, both or neither, with separate sets for filtered and unfiltered mode. In unfiltered mode
 * the tab bar is shown and list row 0 is a reserved header, so item i sits at row i+1; in filtered
 * mode rows map to items one to one. Key events, and a new item list delivered as 1093638 with x
 * 106 (through onItemsLoaded), re-pick the menu. Recognised commands are forwarded to the
 * ContactsScreen model as 1093638 requests.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// Class revealed to contain majority of menu options  
public final class SearchForm extends ItemListForm  {
  /**
   * Receives the requests this form raises, as 1093638 events.
   */
  private ContactsScreen model;
  
  // Option menus are indexed by the selected tab id (1 = Contacts, 2 = Phonebook)
  
  // Menus for the full list, chosen by the selected contact
  private MenuItem activeMenus[] = new MenuItem[3];
  /**
   * Unfiltered mode; chosen when the contact is active but has no phone.
   */
  private MenuItem pendingMenus[] = new MenuItem[3];
  /**
   * Unfiltered mode; chosen when the contact has a phone but is not active.
   */
  private MenuItem multiMenus[] = new MenuItem[3];
  /**
   * Unfiltered mode; chosen when the contact is neither active nor has a phone.
   */
  private MenuItem simpleMenus[] = new MenuItem[3];
  
  // Menus for the filtered list, chosen by the selected contact
  private MenuItem recentMenus[] = new MenuItem[3];
  /**
   * Filtered mode; chosen when the contact is active but has no phone.
   */
  private MenuItem recentMenusAlt[] = new MenuItem[3];
  /**
   * Filtered mode; chosen when the contact has a phone but is not active.
   */
  private MenuItem callMenus[] = new MenuItem[3];
  /**
   * Filtered mode when the contact is neither active nor has a phone. Both modes also fall back to
   * this set when the list is empty.
   */
  private MenuItem listMenus[] = new MenuItem[3];
  // Menus for the reserved first row of the full list
  private MenuItem defaultMenus[] = new MenuItem[3];
  
  /**
   * Tab bar. Its current.itemId (1 or 2) indexes every menu array. It is drawn, laid out and given
   * keys only when the list is not filtered.
   */
  private SoftKeyBar menu;
  
  public SearchForm(MainCanvas app, ContactsScreen model) {
    super(app, model, null, "Search", "");
    this.model = model;
    
    // The list starts empty, so the screen shows "(No item)" until a list arrives through event
    // 1093638 with x 106.
    super.items = new Vector();
    
    this.menu = new SoftKeyBar(app, this);
    // The tab ids 1 and 2 index the three-slot menu arrays, so a tab id above 2 would run past
    // their end.
    this.menu.append("Contacts", 1, null);
    this.menu.append("Phonebook", 2, null);
    
    // Create some menu for renewable usage
    MenuItem searchSubmenu = new MenuItem("Search", 10, 0, 0);
    MenuItem globalListSearchSubmenu = new MenuItem("Global List Search", 99, 0);
    MenuItem sendEmailContactSubmenu = new MenuItem("Send Contact via Email", 102, 0);
    MenuItem newSubmenu = new MenuItem("New", 6, 0, 2);
    MenuItem importSubmenu = new MenuItem("Import phonebook", 9);
    MenuItem openSubmenu = new MenuItem("Open", 1);
    MenuItem sendEmailSubmenu = new MenuItem("Send email", 3);
    MenuItem callSubmenu = new MenuItem("Make call", 4, 0);
    MenuItem smartCallSubmenu = new MenuItem("Make Smart Call", 50, 0);
    MenuItem sendTextSubmenu = new MenuItem("Send text", 5);
    MenuItem sendSmartSMSSubmenu = new MenuItem("Send Smart SMS", 51);
    MenuItem editSubmenu = new MenuItem("Edit", 7);
    MenuItem deleteSubmenu = new MenuItem("Delete", 8, 0, 8);
    deleteSubmenu.enabled = true;
    MenuItem listSubmenu = new MenuItem("Recent List", 26);
    MenuItem navigateSubmenu = new MenuItem("Navigate to", new MenuItem[] { new MenuItem("Home", -1, 0, 10), new MenuItem("First item", 27, 1, 1), new MenuItem("Last item", 27, 2, 9) }, (byte) 0);
    MenuItem allActionsSubmenu = new MenuItem("Action", new MenuItem[] { sendEmailSubmenu, smartCallSubmenu, sendSmartSMSSubmenu, callSubmenu, sendTextSubmenu });
    MenuItem emailActionSubmenu = new MenuItem("Action", new MenuItem[] { sendEmailSubmenu }, (byte) 0);
    MenuItem smartActionSubmenu = new MenuItem("Action", new MenuItem[] { smartCallSubmenu, sendSmartSMSSubmenu, callSubmenu, sendTextSubmenu });

			
		// Disable main menu's for devices that does not support in the session capabilities
		boolean sesscaps[];
		// When "session.cap" is present, index 1 hides position 1 of the full action list and
		// position 0 of the phone-only list (Smart Call in the arrays above). Index 2 hides
		// positions 2 and 1 (Smart SMS). The array must therefore hold at least three entries.
		// When the key is absent, every action stays visible.
		if ((sesscaps=(boolean[])Resources2.getObject("session.cap")) != null) {
			if (!sesscaps[1]) {
			allActionsSubmenu.children[1].visible = false;
			smartActionSubmenu.children[0].visible = false;
		}
		if (!sesscaps[2]) {
			allActionsSubmenu.children[2].visible = false;
			smartActionSubmenu.children[1].visible = false;
		}
		
			
	  }
		
		// Create the action submenu
		allActionsSubmenu.create();
		smartActionSubmenu.create();
		
		// The category submenu is used only in the tab 1 menus; the tab 2 menus carry Send Contact
		// via Email directly instead.
		MenuItem categorySubmenu = new MenuItem(PresenceConstants.itemTypes[3], new MenuItem[] { newSubmenu, editSubmenu, deleteSubmenu,sendEmailContactSubmenu }, (byte) 0);
		
		ClientModel mmodel = (ClientModel)Resources2.getObject("cli.model");
		// No setting of the client says whether the server offers the global list search, so it
		// is always offered.
		boolean allowNew = true;

    // Populate default menu's for default screen
    this.defaultMenus[1] = new MenuItem("Options",
                                        new MenuItem[] { 
                                          newSubmenu, 
                                          searchSubmenu,
                                          globalListSearchSubmenu,
                                          importSubmenu,
                                          listSubmenu,
                                          navigateSubmenu 
                                        });
										
	 // Index 2 of the array above is Global List Search. Because allowNew is fixed to true, the
	 // entry stays visible.
	 this.defaultMenus[1].childrenCopy[2].visible  = allowNew;									
                                        
    this.defaultMenus[2] = new MenuItem("Options",
                                        new MenuItem[] { 
                                          searchSubmenu,
                                          globalListSearchSubmenu,
                                          importSubmenu,
                                          listSubmenu,
                                          navigateSubmenu 
                                        });
	
	 // In this header menu Global List Search sits at index 1, since the tab 2 header menu has no
	 // New entry.
	 this.defaultMenus[2].childrenCopy[1].visible  = allowNew;																				
                                        
    // Populate menu's for a contact with both email and phone
    this.activeMenus[1] = new MenuItem("Options",
                                       new MenuItem[] {
                                          openSubmenu,
                                          searchSubmenu,
                                          globalListSearchSubmenu,
                                          categorySubmenu,
                                          allActionsSubmenu,
                                          importSubmenu,
                                          listSubmenu,
                                          navigateSubmenu
                                       });
	
	 // The per-contact unfiltered menus all keep Global List Search at index 2, after Open and
	 // Search.
	 this.activeMenus[1].childrenCopy[2].visible  = allowNew;																				
    this.activeMenus[2] = new MenuItem("Options",
                                       new MenuItem[] {
                                          openSubmenu,
                                          searchSubmenu,
                                          globalListSearchSubmenu,
                                          sendEmailContactSubmenu,
                                          allActionsSubmenu,
                                          importSubmenu,
                                          listSubmenu,
                                          navigateSubmenu
                                       });
	
	 this.activeMenus[2].childrenCopy[2].visible  = allowNew;																				
    // Populate menu's for a contact with email only
    this.pendingMenus[1] = new MenuItem("Options",
                                        new MenuItem[] {
                                           openSubmenu,
                                           searchSubmenu,
                                           globalListSearchSubmenu,
                                           categorySubmenu,
                                           emailActionSubmenu,
                                           importSubmenu,
                                           listSubmenu,
                                           navigateSubmenu
                                        });
	
	 this.pendingMenus[1].childrenCopy[2].visible  = allowNew;																				
    this.pendingMenus[2] = new MenuItem("Options",
                                        new MenuItem[] {
                                           openSubmenu,
                                           searchSubmenu,
                                           globalListSearchSubmenu,
                                           sendEmailContactSubmenu,
                                           emailActionSubmenu,
                                           importSubmenu,
                                           listSubmenu,
                                           navigateSubmenu
                                        });
	
	 this.pendingMenus[2].childrenCopy[2].visible  = allowNew;																				
    // Populate menu's for a contact with phone only
    this.multiMenus[1] = new MenuItem("Options",
                                      new MenuItem[] {
                                        openSubmenu,
                                        searchSubmenu,
                                        globalListSearchSubmenu,
                                        categorySubmenu,
                                        smartActionSubmenu,
                                        importSubmenu,
                                        listSubmenu,
                                        navigateSubmenu
                                      });
	 this.multiMenus[1].childrenCopy[2].visible  = allowNew;																				
    this.multiMenus[2] = new MenuItem("Options",
                                      new MenuItem[] {
                                        openSubmenu,
                                        searchSubmenu,
                                        globalListSearchSubmenu,
                                        sendEmailContactSubmenu,
                                        smartActionSubmenu,
                                        importSubmenu,
                                        listSubmenu,
                                        navigateSubmenu
                                      });
	 this.multiMenus[2].childrenCopy[2].visible  = allowNew;																				
    // Populate menu's for other contact
    this.simpleMenus[1] = new MenuItem("Options",
                                       new MenuItem[] {
                                          openSubmenu,
                                          searchSubmenu,
                                          globalListSearchSubmenu,
                                          categorySubmenu,
                                          importSubmenu,
                                          listSubmenu,
                                          navigateSubmenu
                                       });
	 this.simpleMenus[1].childrenCopy[2].visible  = allowNew;																				
    this.simpleMenus[2] = new MenuItem("Options",
                                       new MenuItem[] {
                                          openSubmenu,
                                          searchSubmenu,
                                          globalListSearchSubmenu,
                                          sendEmailContactSubmenu,
                                          importSubmenu,
                                          listSubmenu,
                                          navigateSubmenu
                                       });
	 this.simpleMenus[2].childrenCopy[2].visible  = allowNew;																				
    // Populate menu's for the filtered list
    // A. Contact with email and phone
    // B. Contact with email only
    // C. Contact with phone only
    // D. Contact other
    this.recentMenus[1] = new MenuItem("Options",
                                       new MenuItem[] {
                                          openSubmenu,
                                          categorySubmenu,
                                          allActionsSubmenu,
                                          importSubmenu,
                                          listSubmenu,
                                          navigateSubmenu
                                       });
    // The filtered-mode menus leave out Search and Global List Search entirely, so those indices
    // are not touched.
    this.recentMenus[2] = new MenuItem("Options",
                                       new MenuItem[] {
                                          openSubmenu,
                                          allActionsSubmenu,
                                          importSubmenu,
                                          listSubmenu,
                                          navigateSubmenu
                                       }, (byte) 0);
    this.recentMenusAlt[1] = new MenuItem("Options",
                                           new MenuItem[] {
                                              openSubmenu,
                                              categorySubmenu,
                                              emailActionSubmenu,
                                              importSubmenu,
                                              listSubmenu,
                                              navigateSubmenu
                                           }, (byte) 0);
    this.recentMenusAlt[2] = new MenuItem("Options",
                                           new MenuItem[] {
                                              openSubmenu,
                                              sendEmailContactSubmenu,
                                              emailActionSubmenu,
                                              importSubmenu,
                                              listSubmenu,
                                              navigateSubmenu
                                           }, (byte) 0);
    this.callMenus[1] = new MenuItem("Options",
                                      new MenuItem[] {
                                         openSubmenu,
                                         categorySubmenu,
                                         smartActionSubmenu,
                                         importSubmenu,
                                         listSubmenu,
                                         navigateSubmenu
                                      }, (byte) 0);
    this.callMenus[2] = new MenuItem("Options",
                                      new MenuItem[] {
                                         openSubmenu,
                                         sendEmailContactSubmenu,
                                         smartActionSubmenu,
                                         importSubmenu,
                                         listSubmenu,
                                         navigateSubmenu
                                      }, (byte) 0);
    this.listMenus[1] = new MenuItem("Options",
                                     new MenuItem[] {
                                        openSubmenu,
                                        categorySubmenu,
                                        importSubmenu,                                        
                                        listSubmenu,
                                        navigateSubmenu
                                     }, (byte) 0);
    this.listMenus[2] = new MenuItem("Options",
                                     new MenuItem[] {
                                        openSubmenu,
                                        sendEmailContactSubmenu,
                                        importSubmenu,                                        
                                        listSubmenu,
                                        navigateSubmenu
                                     }, (byte) 0);
                                            
    // Initialize menu
    super.data.setItems(this.activeMenus[1]);
  } //SearchForm
  
  public final int handleEvent(int type, int x, int y, int modifier, Object obj1, Object obj2, Object subj3) {
    int selectedIndex;
    Contact3 contactItem = null;
 
    switch (type) {
      case 108 : {
        Painter gc = (Painter)obj1;
        
        // The tab bar is painted only in unfiltered mode; filtered mode leaves its area to the
        // list.
        if (!super.filtered) {
          this.menu.handleEvent(108, x, y, modifier, obj1, obj2, subj3);
        }
        
        if ((super.items == null) ||
            (super.items.size() == 0)) {
          gc.setColor(0);
          // The text is centred with HCENTER at half the width, 20 px below the top of the list.
          gc.drawString("(No item)", (bounds.width/2), ((Screen)super.list).bounds.y+20, Graphics.TOP | Graphics.HCENTER);
          break;
        }
        
        super.list.handleEvent(type, x, y, modifier, obj1, obj2, subj3);
        break;
      }
      
      case 301 : {
        bounds.width = x;
        bounds.height = y;
        
        if (!super.filtered) {
          ((Screen)this.menu).bounds.y = 0;
          // The bar height is the larger of 23 and font height + 5. A font height of 14 gives 23;
          // a font height of 20 gives 25.
          this.menu.handleEvent(301, x, Math.max(23, (5 + Fonts.fontHeight)), 0, null, null, null);          
        }
        
        ((Screen)super.list).bounds.y = ((Screen)this.menu).bounds.height+2;
        super.list.handleEvent(301, bounds.width, bounds.height-((Screen)super.list).bounds.y, 0, null, null, null);
        break;
      }
      
      case 1049089 :
      case 1049090 :
      case 1049091 :
      case 1049345 :
      case 1049346 :
      case 1049347 :
      case 1049348 : {
        
        // In unfiltered mode the tab bar sees the key first. A return of 1 means the bar consumed
        // it, and the list is left alone; an empty list is never given the key.
        if (
            super.filtered 
            || 
            (this.menu.handleEvent(type, x, y, modifier, obj1, obj2, subj3) != 1)) {
          if (super.items.size() > 0) {
            super.list.handleEvent(type, x, y, modifier, obj1, obj2, subj3);
          }
        }
        
        // Menu selection runs whoever consumed the key, so switching tabs also switches to the
        // other tab's menu set.
        if (super.filtered) {
          // When filtered, the selected row is used directly as the item index. An empty list
          // gets the menu without per-contact actions.
          if (super.items.size() == 0) {
            super.data.setItems(this.listMenus[this.menu.current.itemId]);
            break;
          }
          // In filtered mode the selected row is the item index, e.g. row 2 is element 2.
          contactItem = (Contact3)super.items.elementAt(super.list.selectedIndex);
          
          // Choose menu base on contact status
          if ((contactItem.active) &&
              (contactItem.hasPhone)) {
            super.data.setItems(this.recentMenus[this.menu.current.itemId]);
          } else {
            if (contactItem.active) {
              super.data.setItems(this.recentMenusAlt[this.menu.current.itemId]);
            } else {
              if (contactItem.hasPhone) {
                super.data.setItems(this.callMenus[this.menu.current.itemId]);
              } else {
                super.data.setItems(this.listMenus[this.menu.current.itemId]);
              }
            }
          }
          
          break;
        }
        
        // Row 0 in unfiltered mode is the reserved header and gets the default menu.
        if (super.list.selectedIndex == 0) {
          super.data.setItems(this.defaultMenus[this.menu.current.itemId]);
          break;
        }
        
        // Index selected is always index > 0 with the top menu is displayed, index 0 is reserved
        if ((super.items == null) ||
            (super.items.size() == 0)) {
          super.data.setItems(this.listMenus[this.menu.current.itemId]);
          break;
        }
        
        // Choose menu base on contact status
        contactItem = (Contact3)super.items.elementAt(super.list.selectedIndex-1);
        
        if ((contactItem.active) &&
            (contactItem.hasPhone)) {
          super.data.setItems(this.activeMenus[this.menu.current.itemId]);
          break;
        }
        
        if (contactItem.active) {
          super.data.setItems(this.pendingMenus[this.menu.current.itemId]);
          break;
        }
        
        if (contactItem.hasPhone) {
          super.data.setItems(this.multiMenus[this.menu.current.itemId]);
          break;
        }
        
        super.data.setItems(this.simpleMenus[this.menu.current.itemId]);
        break;
      }
      
      case 1049606 : {
        Painter gc;
        ClipRect drawRect;
        ClipRect clipRect;
        
        // A return of 1 from the base handler means it has already drawn this row.
        if (super.handleEvent(type, x, y, modifier, obj1, obj2, subj3) == 1) {
          break;
        }
        
        // Draw some row item
        gc = (Painter)obj1;
        drawRect = (ClipRect)obj2;
        
        gc.setColor(0);
        // Row 4 maps to item 3 in unfiltered mode and to item 4 in filtered mode.
        contactItem = (Contact3)super.items.elementAt(x-((super.filtered)?0:1));
        
        if (contactItem == null) {
          break;
        }
        
        // The current clip is saved, then narrowed by 38 px so the name stops short of the two
        // status icons on the right. The saved clip is restored right after the text.
        clipRect = ClipRect.fromClip(gc);
        gc.clipRect(drawRect.x, drawRect.y, drawRect.width-38, drawRect.height);
        PimIcons.drawTag(gc, drawRect.x+2, drawRect.y+3, contactItem.ownerId);
        Contact3 x2 = contactItem;
        // The width passed is wider than the clip, so the narrowed clip is what cuts the text.
        gc.drawShadowedText(contactItem.text, drawRect.x+20, drawRect.y+3, (drawRect.width+20), 0);
        gc.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        
        if (contactItem.hasPhone) {
          // The phone icon is the 16×16 region at x 32 of the icon strip, placed 12 px from the
          // right edge.
          gc.drawRegion(PimIcons.getInstance().phoneIcon, 32, 0, 16, 16, Sprite.TRANS_NONE, drawRect.x+drawRect.width-12, drawRect.y+3, (Graphics.LEFT | Graphics.TOP));
        }
        
        if (contactItem.active) {
          // The active icon is the region at x 16, placed 32 px from the right edge, left of the
          // phone icon.
          gc.drawRegion(PimIcons.getInstance().phoneIcon, 16, 0, 16, 16, Sprite.TRANS_NONE, drawRect.x+drawRect.width-32, drawRect.y+3, (Graphics.LEFT | Graphics.TOP));
        }
        
        break;
      }
      
      case 1050881 : {
        // The value carried in x is passed on to the model as the argument of request 1.
        this.model.handleEvent(1093638, 1, x, 0, null, null, null);
        break;
      }
      
      case 1093635 : {
        // Menu command selected; x is the command id
        selectedIndex = (super.filtered)?super.list.selectedIndex:(super.list.selectedIndex-1);
        Object selectedItem = ((selectedIndex >= 0) && (super.items.size() > 0))?super.items.elementAt(selectedIndex):null;
        
        // Each recognised command becomes one fixed 1093638 request to the model, and only the
        // per-contact actions pass selectedItem. Send email and Send contact via email share
        // request 101 with y set to 202 and differ only in the modifier, 0 or 1.
        switch (x) {
          // Import phonebook
          case 9 : {
            this.model.handleEvent(1093638, 401, 0, 0, null, null, null);
            break;
          }

          // Recent list
          case 26 : {
            this.model.handleEvent(1093638, 406, 0, 0, null, null, null);
            break;
          }

          // Search
          case 10 : {
            this.model.handleEvent(1093638, 105, 0, 0, null, null, null);
            break;
          }
          
          // Global list search
          case 99 : {
             this.model.handleEvent(1093638, 4091, 0, 0, null, null, null);
             break;
          }
          
          // Make call
          case 4 : {
            this.model.handleEvent(1093638, 102, 0, 0, selectedItem, null, null);
            break;
          }

          // Send email
          case 3 : {
            
            this.model.handleEvent(1093638, 101, 202, 0, selectedItem, null, null);
            break;
          }
          
          // Send contact via email
           case 102 : {
            this.model.handleEvent(1093638, 101, 202, 1, selectedItem, null, null);
            break;
          }
          
          // Send text
          case 5 : {
            this.model.handleEvent(1093638, 100, 0, 0, selectedItem, null, null);
            break;
          }
          
          // Make smart call
          case 50 : {
            this.model.handleEvent(1093638, 202, 0, 0, selectedItem, null, null);
            break;
          }
          
          // Send smart SMS
          case 51 : {
            this.model.handleEvent(1093638, 200, 0, 0, selectedItem, null, null);
            
            break;
          }
          
          default : {
            // Unrecognised ids such as Open, New, Edit, Delete and Navigate are left to the base
            // class.
            return super.handleEvent(type, x, y, modifier, obj1, obj2, subj3);              
          }
        }
        
        break;
      }
      
      case 1093638 : {
        // New item list delivered in obj1
        if (x == 106) {
          if (!super.filtered) {
            this.menu.handleEvent(301, bounds.width, Math.max(23, (5 + Fonts.fontHeight)), 0, null, null, null);
            // The menu chosen here is replaced by onItemsLoaded at the end of this branch.
            super.data.setItems(this.activeMenus[this.menu.current.itemId]);
          } else {
            super.data.setItems(this.recentMenus[this.menu.current.itemId]);
          }
          
          ((Screen)super.list).bounds.y = ((Screen)this.menu).bounds.height+2;
          super.list.handleEvent(301, bounds.width, bounds.height-((Screen)super.list).bounds.y, 0, null, null, null);          
          // The delivered Vector itself becomes the item list; it is not copied.
          super.items = (Vector)obj1;
          // The list is notified before onItemsLoaded reads its selectedIndex.
          super.list.handleEvent(1049608, 0, 0, 0, null, null, null);
          
          this.onItemsLoaded();          
        } else {
          return super.handleEvent(type, x, y, modifier, obj1, obj2, subj3);
        }

        break;
      }
      
      default : {
        return super.handleEvent(type, x, y, modifier, obj1, obj2, subj3);
      }
    }

    return 0;
  } //handleEvent
  
  // Get notice when contact items is loaded
  protected final void onItemsLoaded() {
    // Same menu choice as the key handler, applied to the selection that exists after loading.
    if (super.filtered) {
      // This applies the same choice as the key handler: an empty filtered list gets the menu
      // without per-contact actions.
      if ((super.items == null) || (super.items.size() == 0)) {
        super.data.setItems(this.listMenus[this.menu.current.itemId]);
        return;
      }
      // In filtered mode the row index is the item index.
      Contact3 item = (Contact3)super.items.elementAt(super.list.selectedIndex);
      if ((item.active) && (item.hasPhone)) {
        super.data.setItems(this.recentMenus[this.menu.current.itemId]);
      } else if (item.active) {
        super.data.setItems(this.recentMenusAlt[this.menu.current.itemId]);
      } else if (item.hasPhone) {
        super.data.setItems(this.callMenus[this.menu.current.itemId]);
      } else {
        super.data.setItems(this.listMenus[this.menu.current.itemId]);
      }
      return;
    }
    
    // Row 0 is the reserved header in unfiltered mode.
    if (super.list.selectedIndex == 0) {
      super.data.setItems(this.defaultMenus[this.menu.current.itemId]);
      return;
    }
        
    // Index selected is always index > 0 with the top menu is displayed, index 0 is reserved
    if ((super.items == null) ||
        (super.items.size() == 0)) {
      // An empty unfiltered list gets the menu without per-contact actions.
      super.data.setItems(this.listMenus[this.menu.current.itemId]);
      return;
    }
    
    // Choose menu base on contact status
    Contact3 contactItem = (Contact3)super.items.elementAt(super.list.selectedIndex-1);
    
    // Active with a phone, active only, phone only and neither map to activeMenus, pendingMenus,
    // multiMenus and simpleMenus, in that order of checks.
    if ((contactItem.active) &&
        (contactItem.hasPhone)) {
      super.data.setItems(this.activeMenus[this.menu.current.itemId]);
      return;
    }
    
    if (contactItem.active) {
      super.data.setItems(this.pendingMenus[this.menu.current.itemId]);
      return;
    }
    
    if (contactItem.hasPhone) {
      super.data.setItems(this.multiMenus[this.menu.current.itemId]);
      return;
    }
    
    super.data.setItems(this.simpleMenus[this.menu.current.itemId]);
  } //onItemsLoaded
} //SearchForm
