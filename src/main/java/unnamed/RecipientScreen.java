package unnamed;

import java.util.Vector;

/** 
 		The recipients screen switches between the recipient list and the
 		send-to screen while the recipients of a message are edited.
 */

public final class RecipientScreen extends Screen {
  private ContactScreen contactScreen;
  private SendScreen sendScreen;
  private LayeredScreen parent;
  private MailMessage profile;
  private LayeredScreen current;

  public RecipientScreen(MainCanvas owner, LayeredScreen caller, MailMessage profile) {
    super(owner);
    parent = caller;
    this.profile = profile;

    contactScreen = new ContactScreen(owner, this, profile);
    // Both child screens are sized right away so the first draw does not use zero bounds.
    contactScreen.handleEvent(301, owner.contentSize.width, owner.contentSize.height, 0, null, null, null);
    sendScreen = new SendScreen(owner, this, profile);
    sendScreen.handleEvent(301, owner.contentSize.width, owner.contentSize.height, 0, null, null, null);
  }

  // Handle events
  public int handleEvent(int type, int arg1, int arg2, int arg3, Object arg4, Object arg5, Object arg6) {
    switch (type) {
    	// Draw the screen background
      case 108: {
        Painter painter = (Painter) arg4;
        painter.setColor(0xFFFFFF);
        painter.fillRect(0, 0, bounds.width, bounds.height);
        ThemeImages.drawTray(painter, bounds.width);
        // Requires current to be set by an edit event before the first draw; it starts as null.
        current.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
        break;
      }
      
      // Resizes the screen
      case 301: {
        bounds.width = arg1;
        bounds.height = arg2;
        contactScreen.handleEvent(301, arg1, arg2, 0, null, null, null);
        sendScreen.handleEvent(301, arg1, arg2, 0, null, null, null);
        break;
      }

      // Bubble list movement to the contained screen object
      case 1049089:
      case 1049090:
      case 1049091:
      case 1049345:
      case 1049346:
      case 1049347:
      case 1049348: {
        // Needs current to be set, like drawing does.
        current.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
        break;
      }

			// Handle events relating to editing recipients
      case 1093638: {
        switch (arg1) {
        	// Edit the indicated recipient field
          case 1: {
            switch (arg2) {
              case 1:
                // The field is empty: pick recipients on the send screen
                if (!AppUtils2.isNotEmpty(profile.toLine)) {
                  sendScreen.handleEvent(1093638, 1, 1, 6, null, null, null);
                  current = sendScreen;
                  return 0;
                }
                break;

              case 2:
                // The field is empty: pick recipients on the send screen
                if (!AppUtils2.isNotEmpty(profile.ccLine)) {
                  sendScreen.handleEvent(1093638, 1, 2, 6, null, null, null);
                  current = sendScreen;
                  return 0;
                }
                break;

              case 3:
                // The field is empty: pick recipients on the send screen
                if (!AppUtils2.isNotEmpty(profile.bccLine)) {
                  sendScreen.handleEvent(1093638, 1, 3, 6, null, null, null);
                  current = sendScreen;
                  return 0;
                }
                break;
            }
            // A field that already has recipients opens the contact list, selecting the entry
            // whose id equals the field number.
            contactScreen.handleEvent(1093638, 5, arg2, 0, null, null, null);
            current = contactScreen;
            break;
          }

        	// Adds the selected recipients
          case 2: {
          	Vector contacts = (Vector) arg4;
						boolean error = false;
          	// Every chosen entry is added even when its address is invalid; one invalid address
          	// raises a single warning.
          	for (int i = 0; i < contacts.size(); i++) {
	            Contact2 entry = (Contact2) contacts.elementAt(i);
	            profile.recipients.addElement(entry);
			        if (!Contact2.isValidAddress(entry.address, true)) {
			          error = true;
			        }
          	}
						Contact2[] entries = new Contact2[profile.recipients.size()];
						profile.recipients.copyInto(entries);
						// Contacts are sorted again after adding, with a snapshot that must be
						// taken after the additions.
						Sorter.mergeSort(profile.recipients.getElementData(), profile.recipients.size(), entries);
          	
						// Slot 6 means the send screen was opened for an empty field, so there is
						// no contact list to go back to.
						if (arg3 == 6) {
              // Commit the message's recipients and return to the parent screen
              profile.updateRecipientLines();
              profile.modified = true;
              parent.handleEvent(1093638, 1003, 0, 0, null, null, null);
              if (error) {
                // The warning is put on the parent, since this screen is closing.
                Screen dialog = DialogFactory.createDialog(owner, 2, 1, parent, "One of the addresses is not valid");
                parent.pushOverlay(dialog);
              }
              break;
						}

            // Return to the contact screen
            current = contactScreen;
            if (error) {
              Screen dialog = DialogFactory.createDialog(owner, 2, 1, current, "One of the addresses is not valid");
              current.pushOverlay(dialog);
            }
            break;
          }

          case 3: {
          	// Cancelling from an empty field closes the editor; from the contact list it goes back
          	// to the list.
          	if (arg2 == 6) {
          		// Commit the message's recipients and return to the parent screen
              profile.updateRecipientLines();
              parent.handleEvent(1093638, 1003, 0, 0, null, null, null);
          	} else {
              current = contactScreen;
          	}
            break;
          }

					// Show the send screen for the indicated field
          case 4: {
            // Slot 5 brings the result back to the contact list instead of closing the editor.
            sendScreen.handleEvent(1093638, 1, arg2, 5, null, null, null);
            current = sendScreen;
            break;
          }
        }
        break;
      }
    }

    return super.handleEvent(type, arg1, arg2, arg3, arg4, arg5, arg6);
  }

  // Accesses local attributes
  public Object queryValue(int type, Object arg1) {
    // Without an active child screen there is no menu.
    if (current != null) {
      return current.queryValue(type, arg1);
    }
    return null;
  }
}
