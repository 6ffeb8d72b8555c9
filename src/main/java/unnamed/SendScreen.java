/*
 * Lets the user pick recipients for one message field from three fixed rows followed by recently
 * used contacts, and reports the choice to the recipient screen. The recipient screen opens it
 * with the field number and a slot value; the field number is stored in id and copied onto every
 * contact handed back, and the slot tells the recipient screen whether to commit or return to its
 * contact list. Row 0 takes a typed address, row 1 swaps the background to the search screen and
 * row 2 starts a contact-list search page, while other rows toggle marks. OK, an added address and
 * a search result all send the marked recents plus any extra contacts upward.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/** 
 		The send screen lists three special entries followed by the stored
 		contacts, from which the recipients of a field are chosen.
 */

public final class SendScreen extends LayeredScreen {
  private RecipientScreen parent;
  private ScrollList list;
  /**
   * Recent contacts from the store; list row r shows items[r - 3].
   */
  private Vector<Contact2> items;
  /**
   * Value from the open event, passed back with every result and cancel; the recipient screen
   * commits the message when it is 6 and returns to its contact list otherwise.
   */
  private int selectedSlot;
  private SearchScreen searchScreen;
  /**
   * Search page built for each row 2 search; null until the first one, so resize forwards to it
   * only when present.
   */
  private ContactListPage editor;

  public SendScreen(MainCanvas owner, RecipientScreen parent, MailMessage profile) {
    super(owner);
		new TextWrapper();
    this.parent = parent;

    list = new ScrollList(owner);
    list.handleEvent(1049601, 0, 0, 0, this, null, null);
    searchScreen = new SearchScreen(owner, this);
		data = new MenuState(this, 3, "Mark", 1, "Back", 2, new MenuItem("Options", new MenuItem[] {
      new MenuItem("OK", 3),
      new MenuItem("Mark", 1)
    }, (byte) 0), 1);
    // The recent list stays the background until row 1 or a search replaces it.
    background = list;
    try {
      ContactStore2 contactStore = ContactStore2.getInstance();
      contactStore.load();
      // Recents are read once here; opening for another field only clears their marks.
      items = contactStore.getRecents();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // Handle events
  public int handleEvent(int type, int arg1, int arg2, int arg3, Object arg4, Object arg5, Object arg6) {
    switch (type) {
    	// Draw the screen background
      case 108: {
        Painter painter = (Painter) arg4;
        painter.drawTitledBox("Send to", list.bounds, false);
        super.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
        break;
      }
      
      // Resizes the screen
      case 301: {
        bounds.width = arg1;
        bounds.height = arg2;
        list.bounds.y = 20 + Fonts.fontHeight + 8;
        list.handleEvent(301, bounds.width, owner.contentSize.height - list.bounds.y, 0, null, null, null);
        // The search screen is placed and sized like the list, at the same top offset.
        searchScreen.bounds.y = 20 + Fonts.fontHeight + 8;
        searchScreen.handleEvent(301, bounds.width, owner.contentSize.height - list.bounds.y, 0, null, null, null);
        if (editor != null) {
          editor.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
        }
        if (overlay != null) {
          overlay.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
        }
        break;
      }

      // # of addresses
      case 1049603: {
        // Three fixed rows precede the recents, e.g. 4 recents give 7 rows.
        return 3 + items.size();
      }

      // Item heights are constant and match the small font
      case 1049604: {
        return Fonts.fontHeight + 6;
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

				// Special entries
        if (arg1 <= 2) {
          // Rows 0 to 2 show the fixed labels from PresenceConstants.recipientSearchModes at the same index.
          painter.drawText(PresenceConstants.recipientSearchModes[arg1], clip.x + 20, clip.y + 3);
        } else {
          // Shifts the row to a recents index, so row 3 shows items[0].
          arg1 -= 3;
          Contact2 entry = (Contact2) items.elementAt(arg1);
          // Text stops 40 pixels short of the right edge, leaving room for the check image.
          painter.drawShadowedText(entry.toString(), clip.x + 20, clip.y + 3, clip.width - 40, 0);
          PimIcons.drawTag(painter, clip.x + 2, clip.y + 3, entry.storeId);

					// Mark selected entries with the check image
          if (entry.selected) {
            // Anchor 24 is the MIDP RIGHT plus TOP, so the image's right edge sits 4 pixels inside
            // the row.
            painter.drawImage(Fonts.checkImage, clip.x + clip.width - 4, clip.y + 3, 24);
          }
        }
        break;
      }

			// Selects/deselects items from the list
      case 1049607: {
        // Routes the list's item action to command 1, so activating a row behaves like Mark.
        handleEvent(1093635, 1, 0, 0, null, null, null);
        break;
      }

			// Form new contact records from an added address or from the entered
			// search string
      case 1050626: {
        switch (arg1) {
        	// Add address...
          case 10: {
            // An address typed into row 0's editor joins the marked recents as a new contact
            // carrying the field number.
            Vector vector = getSelected();
            vector.addElement(new Contact2("", (String) arg4, id));
            parent.handleEvent(1093638, 2, id, selectedSlot, vector, null, null);
            break;
          }

					// Search
          case 11: {
            // A new search page is built for each search and made the background; it receives the
            // entered text and the field number.
            editor = new ContactListPage(owner, this);
            editor.handleEvent(1093638, 33, id, 0, arg4, null, null);
            setBackground(editor);
            break;
          }
        }
        break;
      }

			// Handle menu commands
      case 1093635: {
        switch (arg1) {
        	// Select/deselect the current contact or open a special entry
          case 1: {
            // Rows above 2 are recents, e.g. row 5 toggles items[2], and the repaint updates its
            // check image.
            if (list.selectedIndex > 2) {
              int index = list.selectedIndex - 3;
              Contact2 entry = (Contact2) items.elementAt(index);
              entry.selected = !entry.selected;
              ((Canvas) owner).repaint();
            } else if (list.selectedIndex == 0) {
              EditScreen screen = new EditScreen(owner);
              // Edit id 10 returns the typed address to the add case above.
              screen.startLimitedTextEdit(this, 10, PresenceConstants.recipientSearchModes[0], "", 1, 999);
              owner.handleEvent(203, 0, 0, 0, screen, null, null);
            } else if (list.selectedIndex == 2) {
              EditScreen screen = new EditScreen(owner);
              // Edit id 11 returns the search text to the search case above.
              screen.startLimitedTextEdit(this, 11, PresenceConstants.recipientSearchModes[2], "", 1, 999);
              owner.handleEvent(203, 0, 0, 0, screen, null, null);
            } else {
              // Row 1: the search screen loads or resets its contacts before it becomes the
              // background.
              searchScreen.handleEvent(1093638, 1, 0, 0, null, null, null);
              background = searchScreen;
            }
            break;
          }

					// Cancel
          case 2: {
            // Cancel passes the slot so the recipient screen knows whether to commit or go back to
            // its list.
            parent.handleEvent(1093638, 3, selectedSlot, 0, null, null, null);
            break;
          }

					// Ok
          case 3: {
            // OK sends copies of the marked recents, each carrying the field number.
            parent.handleEvent(1093638, 2, id, selectedSlot, getSelected(), null, null);
            break;
          }
        }
        break;
      }

      case 1093638: {
        switch (arg1) {
        	// Opened for a field: clear all marks and show the contact list
          case 1: {
            // id holds the field being edited and selectedSlot the slot value; both stay until the
            // next open.
            id = arg2;
            selectedSlot = arg3;
            
            // Marks from an earlier field are cleared so each open starts unmarked.
            for (int i = 0; i < items.size(); i++) {
              Contact2 entry = (Contact2) items.elementAt(i);
              entry.selected = false;
            }

            // Each open shows the recent list, even if the search screen was shown last.
            background = list;
            break;
          }

					// Returned from search screen
          case 2: {
            // Contacts returned by the search screen are copied with the current field number and
            // appended after the marked recents.
            Vector vector = getSelected();
            Vector recipients = (Vector) arg4;
            for (int i = 0; i < recipients.size(); i++) {
              Contact2 entry = (Contact2) recipients.elementAt(i);
              vector.addElement(new Contact2(entry, id));
            }
            parent.handleEvent(1093638, 2, id, selectedSlot, vector, null, null);
            break;
          }

					// Cancel from search
          case 3: {
            // A cancel from the search screen is forwarded like this screen's own Back.
            parent.handleEvent(1093638, 3, selectedSlot, 0, null, null, null);
            break;
          }
        }
        break;
      }

      default: {
        // Unhandled events go to LayeredScreen; handled ones return 0 without reaching it.
        return super.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
      }
    }
    return 0;
  }

	// Generate a vector of copies of all selected contacts, carrying the current id
  private Vector getSelected() {
    // Each marked recent is copied with the current field number, so the vector holds new objects,
    // not the recents themselves.
    Vector<Contact2> vector = new Vector<Contact2>();
    for (int i = 0; i < items.size(); i++) {
      Contact2 entry = (Contact2) items.elementAt(i);
      if (entry.selected) {
        vector.addElement(new Contact2(entry, id));
      }
    }

    return vector;
  }

  // Accesses local attributes
  public Object queryValue(int type, Object arg1) {
    switch (type) {
    	// Action menu
      case 1097737: {
        // While the search screen is the background its menu is used, and that menu changes during
        // a search.
        if (background == searchScreen) {
          return searchScreen.queryValue(type, arg1);
        } else {
          return super.queryValue(type, arg1);
        }
      }
    }
    return null;
  }
}
