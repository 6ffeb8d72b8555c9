/*
 * Builds a form for inviting a new IM contact and sends its commands back to the navigator that
 * opened it. The constructor turns the active service accounts and the contact groups into choice
 * lists. A paint event draws a tiled header above the form. The contact being edited is only known
 * after a 1093638 event with subcode 1 hands over a Preferences object, and both the group toggle
 * and Invite use it, so that event must come first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class AddImContactForm extends LayeredScreen {

	private Navigator owner2;
	private FormCanvas form;
	private Preferences contact;

	public AddImContactForm(MainCanvas mainCanvas, Navigator target) {
		super(mainCanvas);
		owner2 = target;

		ImClient client = (ImClient) Resources2.getObject("ext.im");
		SettingsStore2 store = client.state.accounts;
		AppUtils2.createImage("/bg.jpg");
		
		int count = 0;
		// Counts accounts to size the choice arrays: a slot qualifies when it exists, its int
		// under key 51 is positive, and its type is not 9.
		for (int i = 0; i < store.slots.length; i++) {
			if (store.slots[i] != null && store.slots[i].getInt(51,0) > 0) {
				if (store.slots[i].type == 9) {
					continue;
				}
				count ++;
			}
		}
		
		String[] value = new String[count];
		String[] name = new String[count];
		
		int v = 0;
		// Fills the service choice in ConfigKeys.keyOrder order using the same tests; each
		// option's value is the account type as text, and its label joins the service name to the
		// account's string under key 1.
		for (int i = 0; i < ConfigKeys.keyOrder.length; i++) {
			if (store.slots[ConfigKeys.keyOrder[i]] != null) {
				if (store.slots[ConfigKeys.keyOrder[i]].getInt(51, 0) > 0) {
					if (store.slots[ConfigKeys.keyOrder[i]].type != 9) {
						value[v] = String.valueOf(store.slots[ConfigKeys.keyOrder[i]].type);
						name[v] = Resources2.format("{0}: {1}", ServiceNames.serviceNames[ConfigKeys.keyOrder[i]],
								store.slots[ConfigKeys.keyOrder[i]].getString(1));
						v++;
					}
				}
			}
		}
		
		String[] group = new String[client.state.contacts.groups.size()];
		
		int count1 = 0;
		// Keeps only groups whose type is below 90, packing their names to the front; for example,
		// types 1, 95 and 2 give names at indexes 0 and 1 and a count1 of 2.
		for (int i = 0; i < group.length; i++) {
			ContactGroup l = (ContactGroup)client.state.contacts.groups.elementAt(i);
			if (l.type < 90) {
				group[count1] = l.name;
				count1++;
			} 
		}

		// Trims the array to the kept names, or falls back to a single Friends group so the choice
		// is never empty.
		if (count1 > 0) {
			String[] t = new String[Math.max(1, count1)];
			System.arraycopy(group, 0, t, 0, count1);
			group = t;
		} else {
			group = new String[1];
			group[0] = "Friends";
		}
	
        // Swaps whenever group[i] is not greater than group[j], which leaves the largest remaining
        // name at i on each pass, so names end in descending order: a, c, b becomes c, b, a.
        for (int i = 0; i < group.length; i++) {
        	for (int j = i; j < group.length; j++) {
        		if (group[i].compareTo(group[j]) <= 0) {
        			String t = group[i];
        			group[i] = group[j];
        			group[j] = t;
        		}
        	}
        }
		
		TextItem[] items = new TextItem[] {
                TextItem.createChoiceWithValues("Services", "Please Select",
                        2, name, value),
                        
                new TextItem("Username", 9, 0),
                new TextItem("Create new group", 16, 8),
                TextItem.createChoice("Group", "Please Select", 10,
                		group),
                new TextItem("Enter new group", 10, 0),
                new TextItem("Invite", 1, 7)
                
		};
		
		
		form = new FormCanvas(mainCanvas, this, null, items);
		form.bounds.y = 20 + Fonts.fontHeight + 4;
		background = form;
		data = MenuState.create(this, 7, "Invite",
				1, "Edit", -1, "Back", 3,
				null, 1);
		data.commandMode = 0;
	}

	public int handleEvent(int eventCode, int subEventCode, int arg1, int arg2,
			Object arg3, Object arg4, Object arg5) {
		switch (eventCode) {
		case 108:
			Painter painter = (Painter) arg3;
			// Uses one 20-pixel tile more than fits so that a partial width is still covered: a
			// width of 176 gives 9 tiles spanning 180 pixels.
			int count = super.bounds.width / 20 + 1;
			for (int i = 0; i < count; i++) {
				painter.drawRegion(SkinImages.skinImage, 0, 0, 20, 36, 0,
						i * 20, 20
								- Fonts.fontHeight - 3, 20);
			}
			painter.drawColoredText("Add IM Contact", 6, 21,
					super.bounds.width, 1, 0, 0xAAAAAA, 20);
			ThemeImages.drawTray(painter, super.bounds.width);
			super.handleEvent(eventCode, subEventCode, arg1, arg2, arg3, arg4,
					arg5);
			break;
		case 1093635:
			switch (subEventCode) {
			case 1: //Invite
			// Passes the contact set by subcode 1 to the navigator under subcode 7; Back sends
			// subcode 6 with no payload.
			owner2.handleEvent(1093638, 7, 0, 0, contact, null, null);
				break;
			case 2: //Edit
				form.handleEvent(1049861, 0, 0, 0, null, null, null);
				break;
			case 3: //Back
				owner2.handleEvent(1093638, 6, 0, 0, null, null, null);
			break;
			}
			break;
		case 1093638:
			switch (subEventCode) {
			case 1:
				// Keeps the supplied contact and hands it to the form, then hides cell 4, the
				// new-group entry, so only the existing group choice shows.
				contact = (Preferences) arg3;
				form.handleEvent(1093638, 9993, 0, 0, arg3, null, null);
				form.cells[4].visible = false;
				form.relayout();
			break;
			// Key 16 is the one given to the Create new group item, so its flag decides whether
			// cell 3, the group choice, or cell 4, the new group entry, is visible; relayout
			// recomputes positions after the change.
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
