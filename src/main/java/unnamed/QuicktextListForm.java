/*
 * Shows saved quick texts in a list and lets the user add, edit and delete them, writing the whole
 * list back to the store after each change. The constructor loads the store and copies its texts
 * into a ListStore that backs the list. The list canvas asks for each row to be painted through a
 * 1049606 event. Add and Edit open an EditScreen whose result returns as a 1050626 event tagged 7
 * for an edit or 10 for an addition.
 */
package unnamed;

public final class QuicktextListForm extends LayeredScreen {
    private QuickTextStore store;
    private MailListCanvas list;
    private ListStore items;
    private Navigator owner4;

    public QuicktextListForm(MainCanvas mainCanvas, Navigator target) {
        super(mainCanvas);
        owner4 = target;
        
        // A failed load is swallowed, and the list then starts empty because the store or its
        // texts stay null.
        try {
	        store = new QuickTextStore();
	        store.init();
        } catch (Exception e) {        	
        }

        String[] texts = (store != null && store.texts != null) ? store.texts : new String[0];
        items = new ListStore(texts.length);
        
        for (int i = 0; i < texts.length; i++) {
        	items.addElement(texts[i]);
        }


        list = new MailListCanvas(mainCanvas);
        list.eventSink = this;

        list.model.setCount(texts.length);
        // Row height is the larger of 16 and the font height, plus 3 pixels above and below: a
        // 12-pixel font gives 22.
        list.itemMetrics.unitSize = Math.max(16,
                (Fonts.fontHeight)) + (3 << 1);
        list.itemMetrics.lastUnitSize = list.itemMetrics.unitSize;

        list.bounds.y = 20 + Fonts.fontHeight + 8;

        background = list;
        data = MenuState.create(this, 7, "", 0, "Edit",
                5, "Back", 6,
                new MenuItem("Options",
                new MenuItem[] {new MenuItem("Add", 8),new MenuItem("Edit",5), 
                		new MenuItem("Delete", 9)}, (byte) 0),
                1);
        data.commandMode = 3;
    }

    public int handleEvent(int eventCode, int subEventCode, int arg1, int arg2,
            Object arg3, Object arg4, Object arg5) {
        switch (eventCode) {
        case 108:
            // render titled list frame
            Painter painter = (Painter) arg3;
			// Frames the list area with a titled box before the base class paints, and draws the
			// tray last so it sits on top.
			painter.drawTitledBox("Quicktext List",new ClipRect(0, list.bounds.y, this.bounds.width, list.bounds.height),false);
            super.handleEvent(eventCode, subEventCode, arg1, arg2, arg3, arg4, arg5);
            ThemeImages.drawTray((Painter) arg3, super.bounds.width);
            break;
            
        case 1049606:
        	painter = (Painter) arg3;
        	ClipRect clip = (ClipRect) arg4;
        	// subEventCode is the row being painted and arg1 the selected row.
        	if (subEventCode == arg1) {
        		DialogFactory.paintItemFrame(painter, clip, 0xCCEEFF);
        	}
        	painter.setColor(0xDDDDDD);
        	painter.setFont(Fonts.smallFont);
            painter.drawOutline(clip);
            painter.setColor(0x0);
            painter.drawText((String)items.elementAt(subEventCode), clip.x + 4, clip.y + 2);
			break;
			
        	
        case 1093635:
            switch (subEventCode) {
            case 5:
            	// Editing needs a selected string, so an empty list does nothing.
            	if (items.size() == 0) {
            		break;
            	}
            	EditScreen edit = new EditScreen(super.owner); 
            	
            	edit.startLimitedTextEdit(QuicktextListForm.this, 7, "Edit", (String)items.elementAt(list.model.selected),
        				0, 255);
            	// Event 203 hands the editor to the owning canvas to show.
            	super.owner.handleEvent(203, 0, 0, 0, edit, null, null);
            	break;
            	
            case 6:
            	owner4.handleEvent(1093638, 15, 0, 0, null, null, null);
            	break;
            	
            case 8:
            	edit = new EditScreen(super.owner); 
            	
            	edit.startLimitedTextEdit(QuicktextListForm.this, 10, "Edit", "",
        				0, 255);
            	super.owner.handleEvent(203, 0, 0, 0, edit, null, null);
            	break;
            	
            case 9:
            	
            	if (items.size() == 0) {
            		break;
            	}
            	// Removes the selected text, then replaces the store's array with a copy of the
            	// remaining items and saves it; a save failure only prints a trace, and the list
            	// still shrinks.
            	items.removeElementAt(list.model.selected);
            	
				try {
					store.texts = new String[items.size()];
					items.copyInto(store.texts);
					
					store.save();
				}catch (Exception e) {
					e.printStackTrace();
				}
				
            	list.model.setCount(items.size());
            	// Re-applies the old selected index against the smaller count.
            	list.model.setSelected(list.itemMetrics, list.model.selected);
            	
            	break;
            }
            break;
            
        case 1050626:
        	switch (subEventCode) {
        		case 7: //Edit
        			String s = (String)arg3;
        			items.setElementAt(s, list.model.selected);
        			break;
        		case 10: //Add
        			s = (String)arg3;
        			items.addElement(s);
        			break;
        	}
        	// Edit and add results both rewrite and save the full array in the same way as delete.
        	try {
        		store.texts = new String[items.size()];
        		items.copyInto(store.texts);
        		
        		store.save();
        		
        	}catch (Exception e) {
        		e.printStackTrace();
        	}
        	
        	list.model.setCount(items.size());
        	
        	// After an add, the selection is set to index items.size(), at the end of the list.
        	if (subEventCode == 10) {
        		list.model.setSelected(list.itemMetrics, items.size());
        	}
        	break;
            
        default:
            return super.handleEvent(eventCode, subEventCode, arg1, arg2, arg3,
                    arg4, arg5);
        }

        return 0;
    }
}
