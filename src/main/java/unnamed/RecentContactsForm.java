/*
 * Shows the recently used contacts and acts on the selected one. The constructor loads the recents
 * from the ContactStore2 singleton into contacts and gives the list view this form as obj1.
 * handleEvent answers the row-count, row-height and row-drawing cases for that list and also
 * handles the screen's own drawing, resizing and menu commands. Commands arrive as event 1093635
 * with the command id in x, act on the entry at listView.selectedIndex, and pass their requests to
 * the owning ContactsScreen as 1093638 events.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Class used to reveal list of recently used contacts
public final class RecentContactsForm extends LayeredScreen {
  /**
   * Lists recently used contacts from ContactStore2 and lets the user open, message, delete or
   * navigate them.
   */
  private ScrollList listView;
  /**
   * Row i of the list view is element i of this Vector, with no reserved header row. It is never
   * null after the constructor, because a failed load leaves an empty Vector.
   */
  private Vector contacts;
  
  /**
   * Parent screen that receives the navigation and action requests this form raises.
   */
  private ContactsScreen owner;

  public RecentContactsForm(MainCanvas app, ContactsScreen owner) {
    super(app);
    new TextWrapper();
    
    this.owner = owner;

    // List view
    this.listView = new ScrollList(app);
    // The form is passed as obj1, and cases 1049603, 1049604 and 1049606 below supply the row
    // count, row height and row painting.
    this.listView.handleEvent(1049601, 0, 0, 0, this, null, null);
    
    // The ids in the Options tree match the cases under 1093635: 5 and 6 for the two quick
    // actions, 7 for Delete, and 27 with y set to 1 or 2 for first or last item.
    super.data = new MenuState(this, 3, "Mark", 1, "Back", 2, new MenuItem("Options", new MenuItem[] { new MenuItem(PresenceConstants.quickActions[0], 5), new MenuItem(PresenceConstants.quickActions[1], 6), new MenuItem("Delete", 7, 0, 8), new MenuItem("Navigate to", new MenuItem[] { new MenuItem("Home", -1, 0, 10), new MenuItem("First item", 27, 1, 1), new MenuItem("Last item", 27, 2, 9) }, (byte) 0) }, (byte) 0), 1);
    
    super.background = this.listView;
    
    // If loading fails, contacts starts as an empty list.
    try {
      ContactStore2 store = ContactStore2.getInstance();
      
      // load runs before getRecents. Any exception from either call, not only an I/O error, falls
      // through to the empty list.
      store.load();
      contacts = store.getRecents();
    } catch (Exception e) {
      e.printStackTrace();
      contacts = new Vector();
    }
  } //RecentContactsForm
  
  public final int handleEvent(int type, int x, int y, int modifier, Object obj1, Object obj2, Object subj3) {
    Contact2 contactItem;
    Painter gc;
    ClipRect drawRect;
    
    switch (type) {
      case 108 : {
          gc = (Painter)obj1;

          // The titled box is drawn first, so the rows or the empty label paint over it.
          gc.drawTitledBox("Recent used contact", ((Screen)this.listView).bounds, false);
          
          if (this.contacts.size() > 0) {
            super.handleEvent(type,x,y,modifier,obj1,obj2,subj3);
          } else {
            String message = "(Empty)";
            
            gc.setColor(0);
            // The label is centred horizontally at a fixed y of 100; for example, a width of 240
            // and a text width of 40 give x = 100.
            gc.drawString(message, (bounds.width-Fonts.smallFont.stringWidth("(Empty)"))/2, 100, Graphics.TOP|Graphics.LEFT);
          }
          
          break;
      }
      
      case 301 : {
        // x and y carry the new width and height. The list starts below the title at 20 + font
        // height + 8 and gets the rest of the height; a font height of 14 puts it at 42, and a
        // 320-high screen leaves it 278 rows of pixels.
        bounds.width = x;
        bounds.height = y;
        
        ((Screen)this.listView).bounds.y = 20+Fonts.fontHeight+8;
        this.listView.handleEvent(301, bounds.width, y-((Screen)this.listView).bounds.y, 0, null, null, null);                        

        if (super.overlay != null) {
          super.overlay.handleEvent(type, x, y, modifier, obj1, obj2, subj3);
        }
        
        break;
      }
       
      case 1049606 : {
        // Draw some row item
        gc = (Painter)obj1;
        drawRect = (ClipRect)obj2;
                
        // The white fill is applied only when y is 0; otherwise the row keeps its existing
        // background.
        if (y == 0) {
          gc.setColor(0xffffff);
          gc.fillRect(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
        }
        
        gc.setColor(0);
        gc.setFont(Fonts.smallFont);
        // x is the row index and is used directly as the index into contacts.
        contactItem = (Contact2)this.contacts.elementAt(x);
        
        // Text starts 20 px in to clear the tag icon drawn at x+2.
        gc.drawShadowedText(contactItem.toString(), drawRect.x+20, drawRect.y+3, drawRect.width-40, 0);
        
        PimIcons.drawTag(gc, drawRect.x+2, drawRect.y+3, contactItem.storeId);

        break;
      }
      
      case 1049607 : {
        // This re-enters handleEvent as menu command 1, which has no case in the inner switch, so
        // it ends at the default.
        this.handleEvent(1093635, 1, 0, 0, null, null, null);
        break;
      }

      case 1049604 : {
        // The 6 px added to the font height gives the 3 px top offset used when the text is drawn.
        return Fonts.fontHeight + 6;
      }
      
      case 1049603 : {        
        return this.contacts.size();
      }
      
      case 1093635 : {
        // Menu command selected; x is the command id
        switch (x) {
          case 2 : {
            this.owner.handleEvent(1093638, 407, 0, 0, null, null, null);
            break;
          }
          
          case 5 : {
            // The guard stops an empty list from being indexed by selectedIndex.
            if (this.contacts.size() == 0) break;
            Contact2 selectedContact = (Contact2)this.contacts.elementAt(this.listView.selectedIndex);
            this.owner.handleEvent(1093638, 407, 0, 0, null, null, null);
            // The same 407 request that Back sends goes first, then request 101 with the contact's
            // address.
            this.owner.handleEvent(1093638, 101, -1, 0, selectedContact.address, null, null);
            break;
          }
          
          case 6 : {
            if (this.contacts.size() == 0) break;
            Contact2 selectedContact = (Contact2)this.contacts.elementAt(this.listView.selectedIndex);
            Preferences settings = new Preferences();
            Contact3 message = new Contact3();
            
            message.type = 0;
            message.kind = 1;
            message.ownerId = 2;
            
            // Every invocation gets a fresh random id under key 101.
            settings.putString(101, Uuid.randomUUID().toString());
            settings.putString(102, "0");
            settings.putInt(3, 2);
            
            // Put some value into prefs
            settings.putString(200, selectedContact.name);
            settings.putString(202, selectedContact.address);
            
            // The new Contact3 and the settings travel to the owner as obj1 and obj2.
            this.owner.handleEvent(1093638, 408, 0, 0, message, settings, null);
            break;
          }
          
          case 7 : {
            try {
              // Delete has no empty check. On an empty list the removal throws, the catch below
              // absorbs it, and nothing is saved.
              this.contacts.removeElementAt(this.listView.selectedIndex);
              // The list view is told about the removed row before saving. If saving fails, the
              // row stays removed in memory.
              this.listView.handleEvent(1049611, this.listView.selectedIndex, 0, 0, null, null, null);
              
              ContactStore2.getInstance().saveRecents();
            } catch (IOException ie) {
              ie.printStackTrace();
            } catch (Exception e) {
              e.printStackTrace();
            }
            
            break;
          }
          
          case 27 : {
            switch (y) {
              case 1 : {
                this.listView.handleEvent(1049609, 0, 0, 0, null, null, null);
                break;
              }
              
              case 2 : {
                // The last index is size - 1, which is -1 when the list is empty.
                this.listView.handleEvent(1049609, this.contacts.size()-1, 0, 0, null, null, null);
                break;
              }
            }
            break;
          }
          
          default : {
            break;
          }
        }
        
        break;
      }
      
      case 1093638 : {
        break;
      }
      
      default : {
        return super.handleEvent(type, x, y, modifier, obj1, obj2, subj3);
      }
    }
    
    return 0;
  } //handleEvent
  
  /**
   * Key 1097737 returns the menu state built in the constructor; every other key returns null.
   */
  public final Object queryValue(int type, Object obj1) {
    switch (type) {
      case 1097737 : {
        return super.data;
      }
      
      default : {
        return null;
      }
    }
  }
} //RecentContactsForm
