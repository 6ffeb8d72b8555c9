/*
 * Presents one incoming IM contact request as a form where the user can set a nickname and group
 * before accepting, rejecting or ignoring it. The parent list screen creates it, then sends a
 * 1093638 event with subcode 1 carrying the request's Preferences. That object becomes the form's
 * data and supplies the sender name for the message text. Menu commands forward the current
 * contact to the parent with subcode 9, 12 or 10, and the parent acts on it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RequestAcceptForm extends LayeredScreen {

	private FormCanvas form;
	private Preferences contact;
	private LayeredScreen parent;
	

	public RequestAcceptForm(MainCanvas mainCanvas, LayeredScreen parent) {
		super(mainCanvas);
		this.parent = parent;
		
		// Gives the form an empty Preferences until the real request arrives.
		contact = new Preferences();

		ImClient client = (ImClient) Resources2.getObject("ext.im");
		SettingsStore2 store = client.state.accounts;
		
		int count = 0;
		// Counts every non-null account slot, without the key 51 and type filters that the invite
		// form applies.
		for (int i = 0; i < store.slots.length; i++) {
			if (store.slots[i] != null) {
				count ++;
			}
		}
		
		String[] value = new String[count];
		String[] name = new String[count];
		
		int v = 0;
		for (int i = 0; i < ConfigKeys.keyOrder.length; i++) {
			if (store.slots[ConfigKeys.keyOrder[i]] != null) {
				value[v] = String.valueOf(store.slots[ConfigKeys.keyOrder[i]].type);
				name[v] = Resources2.format("{0}: {1}", ServiceNames.serviceNames[ConfigKeys.keyOrder[i]],
						store.slots[ConfigKeys.keyOrder[i]].getString(1));
				v++;
			}
		}
		
		// Group choices come from the contact list's nicknames vector, with a single Friends entry
		// when it is empty; the nested loop below sorts them in descending order.
		String[] group = new String[client.state.contacts.nicknames.size()];
		client.state.contacts.nicknames.copyInto(group);
		if (group.length == 0) {
			group = new String[1];
			group[0] = "Friends";
		}
		
		for (int i = 0; i < group.length; i++) {
			for (int j = i; j < group.length; j++) {
				if (group[i].compareTo(group[j]) <= 0) {
					String t = group[i];
					group[i] = group[j];
					group[j] = t;
				}
			}
		}
		
		TextItem[] tx = new TextItem[] {
				
				
				new TextItem(Resources2.format("{0} request to add you in his or her messenger.\n\nYou can edit the information below or accept using left soft button.",
						"Sam Example"), 13),
				
                new TextItem("Nickname", 4, 0),
                new TextItem("Create new group", 16, 8),
                TextItem.createChoice("Group", "Please Select", 10,
                		group),
                new TextItem("Enter new group", 10, 0),
                new TextItem("Accept", 2, 6, 1),
                new TextItem("Reject", 4, 12, 1),
                new TextItem("Ignore", 3, 7, 1),
                
		};
		
		form = new FormCanvas(mainCanvas, this, contact, tx);
		form.bounds.y = 20 + Fonts.fontHeight + 4;
		// Cell 4 is the new-group entry, hidden until the Create new group flag is turned on.
		form.cells[4].visible = false;
		background = form;
		data = MenuState.create(this, 7, "Accept",
			2, "Edit", -1, "Back", 3,
				null, 1);
		
		data.commandMode = 0;
		
	}
	
	public int handleEvent(int eventCode, int subEventCode, int arg1, int arg2,
			Object arg3, Object arg4, Object arg5) {
		switch (eventCode) {
        case 108:
            // render request list header
            Painter painter = (Painter) arg3;
    		// Fills the whole area white first, so nothing behind this overlay shows through.
    		painter.setColor(0xffffff);
    		painter.fillArea(this.bounds);

    		int count = bounds.width / 20 + 1;
            for (int i = 0; i < count; i++) {
            	painter.drawRegion(SkinImages.skinImage, 0, 0, 20, 36, 0,
            			i* 20, 20 - Fonts.fontHeight - 3, 20);
            }
            
            painter.setColor(0);
            painter.drawColoredText("Request List",6,21,bounds.width, 1, 0, 0xAAAAAA,
    		20);
    		ThemeImages.drawTray(painter, bounds.width);
    		super.handleEvent(eventCode, subEventCode, arg1, arg2, arg3, arg4,	arg5);
            break;
        case 1093635:
            switch (subEventCode) {
            case 1: //Edit
            	form.handleEvent(1049861, 0, 0, 0, null, null, null);
                break;
            case 2: //Accept
            	// Accept reports subcode 9 to the parent; command 3 sends 12 and command 4 sends
            	// 10, each carrying the contact.
            	parent.handleEvent(1093638, 9, 0, 0, contact, null, null);
                break;
            case 3:
            	parent.handleEvent(1093638, 12, 0, 0, contact, null, null);
    			break;
            case 4:
            	parent.handleEvent(1093638, 10, 0, 0, contact, null, null);
    			break;
            }
            break;
            
        case 1093638:
			switch (subEventCode) {
			case 1:
				contact = (Preferences) arg3;
				// Rebuilds the message with the sender name stored under key 9, the same key the
				// request list shows on each row.
				this.form.items[0].label =
				Resources2.format("{0} request to add you in his or her messenger.\n\nYou can edit the information below or accept using left soft button.",
						contact.getString(9));
				
				form.handleEvent(1093638, 9993, 0, 0, arg3, null, null);
				form.cells[4].visible = false;
				form.relayout();
			break;
			// Reads the key-16 flag set through the Create new group item and shows either the
			// group choice in cell 3 or the new group entry in cell 4.
			case 9991:
				// toggle between existing group choice and new group entry
				if (contact.getBoolean(16,  false)) {
					form.cells[3].visible = false;
					form.cells[4].visible = true;
					form.relayout();
				} else {
					form.cells[3].visible = true;
					form.cells[4].visible = false;
					form.relayout();
				}
				break;
			}
			
			((Canvas)super.owner).repaint();
			break;
            
        default:
            return super.handleEvent(eventCode, subEventCode, arg1, arg2, arg3, arg4, arg5);
        }

        return 0;
	}

}
