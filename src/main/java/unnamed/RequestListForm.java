/*
 * Lists pending IM contact requests held in the client's shared buddies list. The user can mark
 * rows, open one in a RequestAcceptForm overlay, or answer all of them at once. Each request is a
 * Preferences whose int under key 123521 is a mark flag, reset to 0 when the screen opens. Single
 * answers come back from the overlay as 1093638 events and go to answerRequest. Bulk actions ask
 * the IM client to act and wait for a later 6001101 event before rows reappear.
 */
package unnamed;

public final class RequestListForm extends LayeredScreen {

    private ListStore requests;
    private MailListCanvas list;
    private Navigator owner3;

    public RequestListForm(MainCanvas mainCanvas, Navigator target) {
        super(mainCanvas);
        owner3 = target;

        ImClient client = (ImClient) Resources2.getObject("ext.im");
        requests = client.buddies;

        // Clears every mark so each new visit starts with nothing checked.
        for (int i = 0; i < requests.size(); i++) {
            Preferences contact = (Preferences)requests.elementAt(i);
            contact.putInt(123521, 0);
        }

        list = new MailListCanvas(mainCanvas);
        list.eventSink = this;

        list.model.setCount(requests.size());
        // Row height is max(16, font height) plus 6, so the 16-pixel service icon always fits: a
        // 12-pixel font gives 22.
        list.itemMetrics.unitSize = Math.max(16,
                (Fonts.fontHeight)) + (3 << 1);
        list.itemMetrics.lastUnitSize = list.itemMetrics.unitSize;

        list.bounds.y = 20 + Fonts.fontHeight + 4;

        this.background = list;

        data = MenuState.create(this, 7, "", 0, "Mark",
                1, "Back", 2, new MenuItem("Options", new MenuItem[] { 
                        new MenuItem("View", 6),
						new MenuItem("Accept all", 4),
						new MenuItem("Reject all", 3),
						new MenuItem("Ignore all", 5)}, 
						(byte) 0), 1);
        data.commandMode = 3;
    }

    public int handleEvent(int eventCode, int subEventCode, int arg1,
            int arg2, Object arg3, Object arg4, Object arg5) {
        switch (eventCode) {
        case 108:
            super.handleEvent(eventCode, subEventCode, arg1, arg2, arg3, arg4,
                    arg5);
            // render request list header
            Painter painter = (Painter) arg3;
            painter.setColor(0x0);
            painter.setFont(Fonts.smallFont);

            // Draws the header strip and title only while the list is the background, after the
            // base class has painted.
            if (background == list) {
                int count = super.bounds.width / 20 + 1;
                for (int i = 0; i < count; i++) {
                	painter.drawRegion(SkinImages.skinImage, 0, 0, 20, 36, 0,
                			i* 20, 20 - Fonts.fontHeight - 3, 20);
                }
                painter.drawColoredText("Request list",6,21,super.bounds.width, 1, 0, 0xAAAAAA,
        		20);
            }
            ThemeImages.drawTray((Painter) arg3, super.bounds.width);
            break;
        case 1093635:
            switch (subEventCode) {
            			
            case 1: // mark
				Preferences contactInfo = (Preferences) requests.elementAt(list.model.selected);
				// Toggles the mark: 1 - 0 gives 1 and 1 - 1 gives 0.
				contactInfo.putInt(123521, 1 - contactInfo.getInt(123521, 0));
                break;
            case 2: // back
				owner3.handleEvent(1093638, 3, 0, 0, null, null, null);
                break;
            case 3: // Reject all
				ImClient client3 = (ImClient) Resources2.getObject("ext.im");
				// Bulk actions pass a code to requestBuddyList: 4 rejects, 3 accepts, 5 ignores.
				// The IM thread removes the marked requests later and then reports 6001101; until
				// then no rows are shown, since the request list is shrinking.
				list.model.setCount(0);
				client3.requestBuddyList(4);
				break;
            case 4: // Accept all
            	ImClient client4 = (ImClient) Resources2.getObject("ext.im");
            	list.model.setCount(0);
            	client4.requestBuddyList(3);
				break;
            	
            case 5: //Ignore all
            	ImClient client5 = (ImClient) Resources2.getObject("ext.im");
            	list.model.setCount(0);
            	client5.requestBuddyList(5);
				break;
            	
            case 6: // view
				// Opens the selected request in an overlay, which receives the contact through
				// subcode 1 before it is pushed so that its form shows that request.
				contactInfo = (Preferences) requests.elementAt(list.model.selected);
                overlay = new RequestAcceptForm(super.owner, this);
                overlay.handleEvent(1093638, 1, 0, 0, contactInfo, null, null);
                this.pushOverlay(overlay);
                              
                break;
            }
            break;

        case 1093638:
            switch (subEventCode) {
            case 9:
                Preferences request = (Preferences) arg3;
                ImClient client9 = (ImClient) Resources2.getObject("ext.im");
                // Answers with code 3 for subcode 9, 4 for subcode 10 and 5 for subcode 12. Then
                // refreshes the row count from the shared list, re-applies the selected index and
                // clears the overlay.
                client9.answerRequest(3, request);
                list.model.setCount(requests.size());
                list.model.setSelected(list.itemMetrics, list.model.selected);
                overlay = null;
                break;
            case 10:
                request = (Preferences) arg3;
                ImClient client10 = (ImClient) Resources2.getObject("ext.im");
                client10.answerRequest(4, request);
                list.model.setCount(requests.size());
                list.model.setSelected(list.itemMetrics, list.model.selected);
                overlay = null;
                break;
            case 12:
                request = (Preferences) arg3;
                ImClient client12 = (ImClient) Resources2.getObject("ext.im");
                client12.answerRequest(5, request);
                list.model.setCount(requests.size());
                list.model.setSelected(list.itemMetrics, list.model.selected);
                overlay = null;
                break;
            case 6001101: // requests were removed: the rows left, or the roster when none is
                list.model.setCount(requests.size());
                if (requests.size() == 0) {
                    // An empty list sends the navigator the same subcode 3 that Back uses.
                    owner3.handleEvent(1093638, 3, 0, 0, null, null, null);
                }
                super.owner.repaint();
                break;
            }
            break;
        
        case 1049606:
        	painter = (Painter) arg3;
        	ClipRect clip = (ClipRect) arg4;
        	// subEventCode is the row being painted and arg1 the selected row; they are equal only
        	// for the highlighted row.
        	if (subEventCode == arg1) {
        		DialogFactory.paintItemFrame(painter, clip, 0xCCEEFF);
        	}
        	Preferences c = (Preferences)requests.elementAt(subEventCode);
        	painter.setColor(0xDDDDDD);
            painter.drawOutline(clip);
            painter.setColor(0x0);
            painter.drawText(c.getStringOr(9, ""), clip.x + 4 + 16 + 4, clip.y + 2);
            
            // Finds the position among the first ten keyOrder entries that equals the request's
            // service id under key 2; the last match wins, and 0 is used when none match.
            int keyIndex = 0;
            
            for (int i = 0; i < 10; i++) {
            	if (ConfigKeys.keyOrder[i] == c.getInt(2, 0)) {
            		keyIndex = i;
            	}
            }
            
            // Icons sit 16 pixels apart in the image, so index 3 starts at x 48. The icon is
            // placed 4 pixels in, at the row's vertical middle, and the name starts 24 pixels in.
            painter.drawRegion(SkinImages.imImage, (keyIndex << 4), 0, 16, 16, 0, clip.x + 4,
						clip.y + (clip.height / 2), 6);
            
            // Marked rows get a check image at the right edge, 4 pixels in.
            if (c.getInt(123521, 0) == 1) {
            	painter.drawImage(Fonts.checkImage, clip.x + clip.width - 4, clip.y + (clip.height / 2),
            			10);
            }
			break;
			
        	
        default:
            return super.handleEvent(eventCode, subEventCode, arg1, arg2, arg3, arg4, arg5);
        }

        return 0;
    }
}
