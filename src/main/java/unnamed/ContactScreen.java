package unnamed;

/** 
 		The contact screen lists the recipients of a message and allows users
 		to add, edit or delete them.
 */

public final class ContactScreen extends LayeredScreen {
  private ScrollList list;
  private RecipientScreen parent;
  private MailMessage profile;
  private MenuState addCommands;
  private MenuState selectCommands;
  private boolean contactFlag;
  private int index;

	public ContactScreen(MainCanvas owner, RecipientScreen parent, MailMessage profile) {
    super(owner);
    this.parent = parent;
    this.profile = profile;
    
    // Create the list of recipients
    list = new ScrollList(owner);
    // Registers this screen with the list, so the list asks it for row count, row height and row
    // drawing.
    list.handleEvent(1049601, 0, 0, 0, this, null, null);
    Contact2[] entries = new Contact2[profile.recipients.size()];
    profile.recipients.copyInto(entries);
    // Sorts the stored contacts using a snapshot array taken just before; the array must hold
    // exactly size() entries or the sort reads past the copy.
    Sorter.mergeSort(profile.recipients.getElementData(), profile.recipients.size(), entries);
    
    // Menus for flagged entries and for all other entries
    addCommands = new MenuState(this, 3, "Add", 1, "Back", 2, null, 1);
    selectCommands = new MenuState(this, 3, "Select", 3, "Back", 2, new MenuItem("Options", new MenuItem[] {
      new MenuItem("Edit", 3),
      new MenuItem("Delete", 4)
    }, (byte) 0), 1);
    
    // Position the list
    list.bounds.y = 20 + Fonts.fontHeight + 8;
    // As the background, the list gets the draw and menu queries that the base class passes down.
    background = list;
    contactFlag = false;
  }

  // Handle events
  public int handleEvent(int type, int arg1, int arg2, int arg3, Object arg4, Object arg5, Object arg6) {
    switch (type) {
    	// Draw the screen background
      case 108: {
        Painter painter = (Painter) arg4;
        painter.drawTitledBox("Recipients", list.bounds, false);
        super.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
        break;
      }
      
      // Resizes the screen
      case 301: {
        bounds.width = arg1;
        bounds.height = arg2;
        // Recomputed on each resize because the font height can differ; the list height is what is
        // left of the content area below this offset.
        list.bounds.y = 20 + Fonts.fontHeight + 8;
        list.handleEvent(301, bounds.width, owner.contentSize.height - list.bounds.y, 0, null, null, null);

        if (overlay != null) {
          overlay.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
        }
        break;
      }

			// Bubble list movement to the overlay or the contained ScrollList
      case 1049089:
      case 1049090:
      case 1049091:
      case 1049345:
      case 1049346:
      case 1049347:
      case 1049348: {
        // While a dialog is shown it takes all movement keys and the list keeps its selection.
        if (overlay != null) {
          overlay.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
          return 0;
        }

        list.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);

				// Remember the selected entry's flag, it decides which menu is shown
        if (list.selectedIndex >= 0 && list.selectedIndex < profile.recipients.size()) {
          Contact2 entry = (Contact2) profile.recipients.elementAt(list.selectedIndex);
          contactFlag = entry.bare;
        }
        break;
      }
      
      // # of addresses
      case 1049603: {
        return profile.recipients.size();
      }

      // Item heights are constant and match the small font
      case 1049604: {
        // Six pixels of padding around one line of text; this must agree with the label drawing
        // offset of 3 above and below.
        return Fonts.fontHeight + 6;
      }

			// Generate item labels
      case 1049606: {
        Painter painter = (Painter) arg4;
        ClipRect clip = (ClipRect) arg5;

        // Only the first paint pass fills the white background; later passes draw on top of it.
        if (arg2 == 0) {
          painter.setColor(0xFFFFFF);
          painter.fillRect(clip.x, clip.y, clip.width, clip.height);
        }

        painter.setColor(0x000000);
        painter.drawRect(clip.x, clip.y, clip.width, clip.height);
        painter.setFont(Fonts.smallFont);

        Contact2 entry = (Contact2) profile.recipients.elementAt(arg1);
        // The text starts 20 pixels in, leaving room for the tag icon drawn at x + 2.
        painter.drawShadowedText(entry.getDisplayText(), clip.x + 20, clip.y + 3, clip.width - 20, 0);
        PimIcons.drawTag(painter, clip.x + 2, clip.y + 3, entry.storeId);
        break;
      }

      // Accept an address value from the edit screen
      case 1050626: {
        // Only answers from the edit dialog opened with tag 10 are accepted here.
        if (arg1 == 10) {
          // The selection is saved before the entry is replaced, so the new entry goes back into
          // the same slot.
          index = list.selectedIndex;
          Contact2 entry = (Contact2) profile.recipients.elementAt(index);
          String value = (String) arg4;
          
          // Create a new contact entry for the current address with the entered data
          Contact2 newEntry;
          // If building the entry from id and value fails, the three-argument constructor is used
          // with the same id and value.
          try {
            newEntry = new Contact2(entry.rank, value);
          } catch (Exception e) {
            newEntry = new Contact2(null, value, entry.rank);
          }
		      profile.recipients.setElementAt(newEntry, index);
		      
					// Verify the new address
		      if (!Contact2.isValidAddress(newEntry.address, true)) {
		        Screen dialog = DialogFactory.createDialog(owner, 2, 1, this, "One of the addresses is not valid");
		        pushOverlay(dialog);
		      }
        }
        break;
      }

			// Handle menu commands
      case 1093635: {
        switch (arg1) {
        	// Open the send screen for the selected entry's field
          case 1: {
          	Contact2 entry = (Contact2) profile.recipients.elementAt(list.selectedIndex);
            parent.handleEvent(1093638, 4, entry.rank, 0, null, null, null);
            break;
          }

					// Delete the currently selected address
          case 4: {
            // After removing the entry the list is reloaded and the selection is kept within the
            // remaining entries.
            int selected = list.selectedIndex;
            if (selected < 0 || selected >= profile.recipients.size()) {
              break;
            }
            profile.recipients.removeElementAt(selected);
            list.handleEvent(1049608, 0, 0, 0, null, null, null);
            if (profile.recipients.size() > 0) {
              selected = Math.min(selected, profile.recipients.size() - 1);
              list.handleEvent(1049609, selected, 0, 0, null, null, null);
              contactFlag = ((Contact2) profile.recipients.elementAt(selected)).bare;
            }
            break;
          }

					// Display an edit dialog for the currently selected address
          case 3: {
            index = list.selectedIndex;
            Contact2 entry = (Contact2) profile.recipients.elementAt(index);
            EditScreen screen = new EditScreen(owner);
            // Tag 10 sends the edited text back as event 1050626 with arg1 10; the text may hold 0
            // to 999 characters.
            screen.startLimitedTextEdit(this, 10, "Recipient", entry.getDisplayText(), 0, 999);
            owner.handleEvent(203, 0, 0, 0, screen, null, null);
            break;
          }

					// Return to the calling screen
          case 2: {
            // Slot 6 tells the parent to commit the message and close the recipient editor.
            parent.handleEvent(1093638, 3, 6, 0, null, null, null);
            break;
          }
        }
        break;
      }

      case 1093638: {
        switch (arg1) {
        	// Refresh the list and select the entry whose id matches arg2
          case 5: {
            // Reloads the list first so the row index found below matches the current contacts.
            list.handleEvent(1049608, 0, 0, 0, null, null, null);
            for (int i = 0; i < profile.recipients.size(); i++) {
              Contact2 entry = (Contact2) profile.recipients.elementAt(i);
              // Selects only the first entry with a matching id; when none matches, the reloaded
              // list keeps its default selection.
              if (entry.rank == arg2) {
                list.handleEvent(1049609, i, 0, 0, null, null, null);
                break;
              }
            }
          }
        }
        break;
      }

      default: {
        return super.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
      }
    }
    return 0;
  }

  // Accesses local attributes
  public Object queryValue(int name, Object context) {
    switch (name) {
    	// Action menu
      case 1097737: {
        MenuState state;

        // Order of priority: an open dialog, then the list, then this screen's own menus.
        if (overlay != null) {
					state = (MenuState) overlay.queryValue(1097737, null);
          if (state != null) {
            return state;
          }
        }

        if (background != null) {
					state = (MenuState) background.queryValue(1097737, null);
          if (state != null) {
            return state;
          }
        }

        // A flagged entry offers "Add"; any other entry offers "Select" with Edit and Delete
        // options.
        if (contactFlag) {
          return addCommands;
        } else {
          return selectCommands;
        }
      }
    }
    return null;
  }
}
