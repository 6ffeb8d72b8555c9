/*
 * Shows one note read-only. Event 106 loads the record from data2, takes its key 504 text and its
 * key 502 time, wraps the text and sets the list's content height. Painting draws the time
 * right-aligned and then the wrapped text inside the list's area, shifted by scrollOffset.
 * ItemMenuForm handles all other events.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class NoteViewScreen extends ItemMenuForm
{
	private String headerText;

	public NoteViewScreen(MainCanvas canvas,ItemBrowserScreen browser)
	{
		super(canvas,browser);
	}

	public final int handleEvent(int eventType,int arg1,int arg2,int arg3,Object data1,Object data2,Object data3)
	{
		switch (eventType)
		{
			case 108:
			{
				Painter g = (Painter) data1;
				ClipRect savedClip = ClipRect.fromClip(g);
				g.setClip(this.list.bounds.x,this.list.bounds.y,this.list.bounds.width,this.list.bounds.height);
				int top = this.scrollOffset;
				g.setColor(16448250);
				g.fillRect(0,top,this.bounds.width,this.pendingState);
				g.setColor(0);
				g.setFont(Fonts.smallFont);
				// Anchor 24 is RIGHT|TOP, so the time ends 5 px from the right edge.
				g.drawString(this.headerText,this.bounds.width - 5,top,24);
				TextWrapper.drawText(g,5,top + Fonts.fontHeight,this.owner.contentSize.height,null,this.subtitle,Fonts.fonts,0,0,0,this.deleteCommand);
				g.setClip(savedClip.x,savedClip.y,savedClip.width,savedClip.height);
				this.list.handleEvent(108,arg1,arg2,arg3,data1,data2,data3);
				break;
			}
			case 1093638:
			{
				if (arg1 == 106)
				{
					this.selectedItem = (Contact3) data1;
					this.editData = (Preferences) data2;
					this.backForm = data3 != null ? (Screen) data3 : this.backForm;
					// The wrap width leaves 7 px on pointer devices and 4 otherwise, plus 10, e.g.
					// 240 - 7 - 10 = 223.
					int wrapWidth = this.bounds.width - (((Canvas) this.owner).hasPointerEvents() ? 7 : 4) - 10;
					this.subtitle = this.editData.getStringOr(504,"");
					this.headerText = AppUtils2.formatDateTimeWithMillis(this.editData.getLong(502,System.currentTimeMillis()));
					this.deleteCommand = TextWrapper.wrapText("",this.subtitle,wrapWidth,Integer.MAX_VALUE,null,this.deleteCommand);
					// pendingState is the height of the shaded band painted above the time, reset
					// to 0 here.
					this.pendingState = 0;
					this.list.handleEvent(301,this.bounds.width,this.bounds.height,0,null,null,null);
					// Content height is the header band and header line plus one font height per wrapped line.
					this.list.contentHeight = this.pendingState + Fonts.fontHeight + this.deleteCommand.lineCount * Fonts.fontHeight;
					this.list.handleEvent(1049863,0,0,0,null,null,null);
				}
				else
				{
					return super.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
				}
				break;
			}
			default:
			{
				return super.handleEvent(eventType,arg1,arg2,arg3,data1,data2,data3);
			}
		}
		return 0;
	}
}
