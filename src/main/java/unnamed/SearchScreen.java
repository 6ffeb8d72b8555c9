/*
 * Lets the user mark stored contacts for a message field and hand them back to the send screen
 * that owns it. The send screen opens it with a load event, which reads the visible contacts from
 * the contact store on first use and clears every mark. A search replaces the shown vector with a
 * filtered one built from the same contact objects, so marks made while searching stay on the full
 * list. OK passes the marked contacts of the shown vector to the parent, and Back leaves a search
 * first, then cancels through the parent.
 */
package unnamed;

import java.util.Vector;

/** 
 		The search screen lists the stored contacts and allows users to mark
 		some of them, optionally filtering the list by a search string.
 */

public final class SearchScreen extends Screen {
  private ScrollList list;
  /**
   * Vector currently shown and counted; after loading it is the same object as allContacts, and a
   * search replaces it with a new vector holding a subset of the same entries.
   */
  private Vector<Contact2> filtered;
  /**
   * Full visible contact list from the store, kept so Back from a search and each reopen can
   * restore it.
   */
  private Vector<Contact2> allContacts;
  /**
   * True while a search result is shown; decides whether Back ends the search or cancels the
   * screen.
   */
  private boolean searching;
  private MenuItem mainMenu;
  private MenuItem searchMenu;
  
  /**
   * Makes the store read happen only on the first successful open.
   */
  private boolean loaded = false;
  private SendScreen parent;

  public SearchScreen(MainCanvas owner, SendScreen parent) {
    super(owner);
    this.parent = parent;

    // Create the list of contacts
    list = new ScrollList(owner);
    list.handleEvent(1049601, 0, 0, 0, this, null, null);
    filtered = new Vector<Contact2>();
    mainMenu = new MenuItem("Options", new MenuItem[] {
      new MenuItem("OK", 3),
      new MenuItem("Mark", 1),
      new MenuItem("Search", 4, 0, 0)
    }, (byte) 0);
    searchMenu = new MenuItem("Options", new MenuItem[] {
      new MenuItem("OK", 3),
      new MenuItem("Mark", 1)
    }, (byte) 0);
    // One MenuState whose item tree is swapped between mainMenu and searchMenu, so the Search
    // entry is hidden while a search result is shown.
    data = new MenuState(this, 3, "Mark", 1, "Back", 2, mainMenu, 1);
  }

  // Handle events
  public int handleEvent(int type, int arg1, int arg2, int arg3, Object arg4, Object arg5, Object arg6) {
    switch (type) {
    	// Draw the screen background
      case 108: {
        Painter painter = (Painter) arg4;
        painter.drawTitledBox("Contact list", list.bounds, true);
        // With nothing shown, only the titled box is drawn and the list is not asked to paint.
        if (filtered.size() > 0) {
          list.handleEvent(108, 0, 0, 0, painter, null, null);
        }
        break;
      }
      
      // Resizes the screen
      case 301: {
        bounds.width = arg1;
        bounds.height = arg2;
        // The list starts 20 plus the font height plus 8 pixels down, e.g. 40 with a 12-pixel
        // font, and its height is what remains of the content area.
        list.bounds.y = 20 + Fonts.fontHeight + 8;
        list.handleEvent(301, bounds.width, owner.contentSize.height - list.bounds.y, 0, null, null, null);
        break;
      }

			// Bubble list movement to the contained ScrollList
      case 1049089:
      case 1049090:
      case 1049091:
      case 1049345:
      case 1049346:
      case 1049347:
      case 1049348: {
        list.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
        break;
      }
      
      // # of addresses
      case 1049603: {
        return filtered.size();
      }

      // Two item heights, uses the list font
      case 1049604: {
        // Each row holds the name and, one font height lower, the address; with a 12-pixel font a
        // row is 30 pixels high and the address is drawn at 15.
        return 2 * Fonts.fontHeight + 6;
      }
      
			// Highlight the focused row
      case 1049605: {
        Painter painter = (Painter) arg4;
        ClipRect clip = (ClipRect) arg5;
        painter.setColor(0xE8EFFF);
        painter.fillRect(clip.x, clip.y, clip.width + 1, clip.height + 1);
        break;
      }

			// Generate item labels
      case 1049606: {
        Painter painter = (Painter) arg4;
        ClipRect clip = (ClipRect) arg5;

        if (arg2 == 0) {
          painter.setColor(0xFFFFFF);
          painter.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

        painter.setColor(0x000000);
        painter.setFont(Fonts.smallFont);

        Contact2 entry = (Contact2) filtered.elementAt(arg1);
        painter.drawShadowedText(entry.name, clip.x + 20, clip.y + 3, clip.width - 20, 0);
        painter.drawShadowedText(entry.address, clip.x + 20, clip.y + Fonts.fontHeight + 3, clip.width - 20, 0);
        PimIcons.drawTag(painter, clip.x + 2, clip.y + 3, entry.storeId);

        // The check image marks entries toggled by the Mark command.
        if (entry.selected) {
          painter.drawImage(Fonts.checkImage, clip.x + clip.width - 4, clip.y + 3, 24);
        }
        break;
      }

			// Selects/deselects items from the list
      case 1049607: {
        // Routes the list's item action to the Mark command, so activating a row toggles its mark.
        handleEvent(1093635, 1, 0, 0, null, null, null);
        break;
      }

			// Filter the contacts by the entered search string
      case 1050626: {
        switch (arg1) {
        	// Search
          case 10: {
            // Lower-cased once so the match below ignores case; allContacts is set by the load
            // event, which must have run before a search.
            String str = ((String) arg4).toLowerCase();
            filtered = new Vector<Contact2>();
            for (int i = 0; i < allContacts.size(); i++) {
              Contact2 entry = (Contact2) allContacts.elementAt(i);

              // The lower-cased name is cached in label on first use and reused by later searches.
              if (entry.label == null) {
                entry.label = entry.name.toLowerCase();
              }

              // A contact is kept when the text occurs anywhere in its name or address, e.g. "ann"
              // keeps a contact whose name contains "Ann".
              if (entry.label.toLowerCase().indexOf(str) != -1 || entry.address.toLowerCase().indexOf(str) != -1) {
                filtered.addElement(entry);
              }
            }
            data.setItems(searchMenu);
            searching = true;
            // Sends row 0 to the list, the same event the other screens use to select a row by
            // index, so the selection starts at the first result.
            list.handleEvent(1049609, 0, 0, 0, null, null, null);
            break;
          }
        }
        break;
      }

			// Handle menu commands
      case 1093635: {
        switch (arg1) {
        	// Select/deselect the current contact
          case 1: {
            // Guards an empty or out-of-range selection, e.g. when a search matched nothing.
            if (list.selectedIndex >= 0 && list.selectedIndex < filtered.size()) {
              Contact2 entry = (Contact2) filtered.elementAt(list.selectedIndex);
              entry.selected = !entry.selected;
            }
            break;
          }

					// Ok, passes the marked contacts to the send screen
          case 3: {
            // Only marked entries of the shown vector are collected, so during a search any marked
            // contact outside the result is left out.
            Vector<Contact2> vector = new Vector<Contact2>();
            for (int i = 0; i < filtered.size(); i++) {
              Contact2 entry = (Contact2) filtered.elementAt(i);
              if (entry.selected) {
                vector.addElement(entry);
              }
            }
            // The send screen appends these to its own marked recents and forwards them to the
            // recipient screen.
            parent.handleEvent(1093638, 2, 0, 0, vector, null, null);
            break;
          }

					// Cancel, leaving a search first
          case 2: {
          	if (searching) {
              searching = false;
              data.setItems(mainMenu);
              // Restoring the full list keeps marks set during the search, because both vectors
              // hold the same contact objects.
              filtered = allContacts;
          	} else {
              // Tells the send screen to cancel, which hands its slot value back to the recipient
              // screen.
              parent.handleEvent(1093638, 3, 0, 0, null, null, null);
          	}
            break;
          }

          case 4: {
            EditScreen screen = new EditScreen(owner);
            // Edit id 10 returns the entered text to the search case above.
            screen.startLimitedTextEdit(this, 10, "", "", 0, 999);
            owner.handleEvent(203, 0, 0, 0, screen, null, null);
            break;
          }
        }
        break;
      }

      // Handle events from the send screen
      case 1093638: {
        switch (arg1) {
          // Load the contacts once, then clear all marks
          case 1: {
            try {
              // The store is refreshed and read only once; later opens reuse allContacts.
              if (!loaded) {
                ContactStore2 contactStore = ContactStore2.getInstance();
                contactStore.refreshVisible(true, false);
                filtered = ContactStore2.getInstance().getVisible();
                allContacts = filtered;
                loaded = true;
              }
              // Every open shows the full list and clears all marks, including those left from an
              // earlier open.
              filtered = allContacts;
              for (int i = 0; i < filtered.size(); i++) {
                Contact2 entry = (Contact2) filtered.elementAt(i);
                entry.selected = false;
              }
            } catch (Exception e) {
              e.printStackTrace();
              // If the store read fails, loaded stays false, so a later open tries the store
              // again.
              return -1;
            }
            break;
          }
        }

        break;
      }
    }

    // Every case, handled or not, also reaches Screen's own handler, unlike SendScreen, which
    // returns 0 for the events it handles.
    return super.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
  }

  // Accesses local attributes
  public Object queryValue(int type, Object arg1) {
    switch (type) {
    	// Action menu
    	case 1097737: {
        // The menu whose items follow the search state.
        return data;
      }
    }
    return null;
  }
}
