/*
 * Draws a horizontal strip of chat tabs beside a fixed home tab that shows the account status
 * icon. It turns keys, taps and drags into selection changes reported to a Navigator.
 * ThreadStripModel holds the count, selection, scroll offset and view width. CellMetrics supplies
 * the cell widths the model lays out with: 32 px for each unselected tab, and a wider size for the
 * selected one, based on its name. Selecting a tab sends code 3002 with the tab, and going back to
 * the home tab sends 3001. Events 10002 and 10003 update the count or selection from outside.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ThreadStrip extends Screen {
	private ChatTabRegistry threads;
	private Navigator eventSink;
	private SettingsStore2 status;
	/**
	 * Animation step from 0 to 3, advanced by event 103 and used to pick a status icon frame.
	 */
	private int animFrame;
	private boolean dragging;
	/**
	 * The model offset captured at pointer press, used as the base for drag scrolling.
	 */
	private int scrollOffset;
	private int dragStartX;
	private ThreadStripModel stripModel;
	private CellMetrics cellMetrics = new CellMetrics();
	private ListLayout cellLayout = new ListLayout();

	public ThreadStrip(MainCanvas canvas, Navigator sink) {
		super(canvas);
		SkinImages.loadImages();
		this.eventSink = sink;
		ImClient client = (ImClient)Resources2.getObject("ext.im");
		this.threads = client.state.chatList;
		this.status = client.state.accounts;
		this.stripModel = new ThreadStripModel();
		this.stripModel.setCount(this.threads.order.size());
		this.stripModel.selected = -1;
		// The view width excludes the 40 px home area, so a width of 240 gives 200.
		this.stripModel.viewSize = canvas.contentSize.width - 39 - 1;
	}

	public final int handleEvent(int type, int code, int key, int extra, Object arg0, Object arg1, Object arg2) {
		String nextName;
		switch(type) {
		case 103:
			++this.animFrame;
			if(this.animFrame > 3) {
				this.animFrame = 0;
			}

			((Canvas)this.owner).repaint();
			break;
		case 301:
			super.handleEvent(type, code, key, extra, arg0, arg1, arg2);
			this.stripModel.viewSize = this.owner.contentSize.width - 39 - 1;
			break;
		case 1049090:
		case 1049091:
			switch(key) {
			case 2:
				// Key 2 on the first tab, or with nothing selected, goes back to the home tab.
				if(this.stripModel.selected <= 0) {
					this.stripModel.clearSelection();
					this.eventSink.handleEvent(1093638, 3001, 0, 0, (Object)null, (Object)null, (Object)null);
					break;
				}

				// setSelected runs twice: once to move, then again after lastUnitSize holds the
				// new tab's width. The width is 10 + the width of up to ten name characters + 3,
				// so a 40 px name gives 53.
				this.stripModel.setSelected(this.cellMetrics, this.stripModel.selected - 1);
				if(this.stripModel.selected >= 0) {
					ChatTab prevTab = (ChatTab)this.threads.order.elementAt(this.stripModel.selected);
					String prevName = prevTab.contact.getName();
					this.cellMetrics.lastUnitSize = 10 + Fonts.smallFont.substringWidth(prevName, 0, Math.min(prevName.length(), 10)) + 3;
					this.eventSink.handleEvent(1093638, 3002, 0, 0, prevTab, (Object)null, (Object)null);
				}

				this.stripModel.setSelected(this.cellMetrics, this.stripModel.selected);
			case 1:
			case 3:
			default:
				break;
			case 5:
				// Key 5 moves right but stops at the last tab.
				if(this.stripModel.selected + 1 < this.stripModel.count) {
					this.stripModel.setSelected(this.cellMetrics, this.stripModel.selected + 1);
					if(this.stripModel.selected >= 0) {
						ChatTab nextTab = (ChatTab)this.threads.order.elementAt(this.stripModel.selected);
						nextName = nextTab.contact.getName();
						this.cellMetrics.lastUnitSize = 10 + Fonts.smallFont.substringWidth(nextName, 0, Math.min(nextName.length(), 10)) + 3;
						this.eventSink.handleEvent(1093638, 3002, 0, 0, nextTab, (Object)null, (Object)null);
					}

					this.stripModel.setSelected(this.cellMetrics, this.stripModel.selected);
				}
			}

			((Canvas)this.owner).repaint();
			break;
		case 108:
			Painter g = (Painter)arg0;
			int left = this.bounds.x;
			int top = this.bounds.y + 3;
			ClipRect savedClip = ClipRect.fromClip(g);
			// Reset before every paint; lastUnitSize is overwritten below when a tab is selected.
			this.cellMetrics.unitSize = 32;
			this.cellMetrics.lastUnitSize = 23;
			// Tabs start 31 px in, after the home tab.
			left += 8 + 16 + 5 + 2;
			if(this.stripModel.selected >= 0 && this.stripModel.selected < this.stripModel.count) {
				ChatTab selectedTab = (ChatTab)this.threads.order.elementAt(this.stripModel.selected);
				String selectedName = selectedTab.contact.getName();
				this.cellMetrics.lastUnitSize = 10 + Fonts.smallFont.substringWidth(selectedName, 0, Math.min(selectedName.length(), 10)) + 3;
			}

			// computeRange fills in the first visible index, its pixel start (firstTop) and the
			// startRow bits used for the arrows.
			this.cellLayout = this.stripModel.computeRange(this.cellMetrics, this.cellLayout);
			left += this.cellLayout.firstTop;
			g.setColor(0);
			// Edges of the break in the baseline. They start under the home tab and move under the
			// selected tab when it is drawn.
			int gapStart = this.bounds.x + 8;
			int gapEnd = this.bounds.x + 12 + 16;
			int usedWidth = this.cellLayout.firstTop;
			int rowHeight = Math.max(16, Fonts.fontHeight + 3);

			for(int index = this.cellLayout.firstVisible; index < this.stripModel.count; ++index) {
				ChatTab tab = (ChatTab)this.threads.order.elementAt(index);
				g.setClip(left, top, this.stripModel.viewSize - 1, rowHeight + 4 + 2);
				if(index != this.stripModel.selected) {
					// Unselected tabs are drawn 2 px lower and show only 3 name characters. The
					// selected tab is taller and shows up to 10.
					drawTab(g, left, top + 2, this.cellMetrics.unitSize - 2, rowHeight + 1 + 2, index != this.stripModel.selected, tab.state);
					g.setColor(0);
					g.drawSubstring(tab.contact.getName(), 0, Math.min(tab.contact.getName().length(), 3), left + 5, top + 5, 20);
					left += this.cellMetrics.unitSize;
					usedWidth += this.cellMetrics.unitSize;
				} else {
					drawTab(g, left, top, this.cellMetrics.lastUnitSize - 2, rowHeight + 2 + 1 + 2, index != this.stripModel.selected, tab.state);
					g.setColor(0);
					g.drawSubstring(tab.contact.getName(), 0, Math.min(tab.contact.getName().length(), 10), left + 5 + 1, top + 3, 20);
					gapStart = left;
					gapEnd = left + this.cellMetrics.lastUnitSize - 3;
					left += this.cellMetrics.lastUnitSize;
					usedWidth += this.cellMetrics.lastUnitSize;
				}

				// Drawing stops once the widths used reach viewSize.
				if(usedWidth >= this.stripModel.viewSize) {
					break;
				}
			}

			g.setClipArea(savedClip);
			int baseline = top + 2 + rowHeight + 1 + 2;
			g.setColor(5009587);
			g.drawLine(0, baseline, gapStart, baseline);
			g.drawLine(gapEnd, baseline, this.bounds.width, baseline);
			g.drawImage(SkinImages.fadeImage, this.bounds.width, top + 2, 24);
			g.setColor(16777215);
			// A white box over x 0 to 28 covers any tab drawn into the home area before the home
			// tab is drawn.
			g.fillRect(0, top, 29, rowHeight + 2 + 2);
			// Bit 1 of startRow shows the left arrow, and bit 2 shows the right arrow.
			if((this.cellLayout.startRow & 1) == 1) {
				g.drawRegion(SkinImages.arrowImage, 0, 9, 6, 9, 0, 0, top + rowHeight + 1 + 2, 36);
			}

			if((this.cellLayout.startRow & 2) == 2) {
				g.drawRegion(SkinImages.arrowImage, 0, 0, 6, 9, 0, this.bounds.width - 1, top + rowHeight + 1 + 2, 40);
			}

			g.setColor(5009587);
			drawTab(g, this.bounds.x + 8, top, 21, rowHeight + 3 + 2, false, 0);
			// Bit 4 of version selects the animated icon, using frames 4 to 7 via animFrame.
			if((this.status.version & 4) == 4) {
				g.drawRegion(SkinImages.status2Image, (4 + this.animFrame) * 10, 0, 10, 10, 0, this.bounds.x + 14, top + 7, 20);
			} else {
				// map the two low status bits to a frame of the status icon strip
				byte frame;
				switch(this.status.version & 3) {
				case 1:
					frame = 3;
					break;
				case 2:
					frame = 0;
					break;
				case 3:
					frame = 1;
					break;
				default:
					frame = 0;
				}

				g.drawRegion(SkinImages.status2Image, frame * 10, 0, 10, 10, 0, this.bounds.x + 14, top + 7, 20);
			}

			g.setClipArea(savedClip);
			break;
		case 1049345:
			left = this.bounds.x + 8 + 16 + 5 + 2;
			Point pressPoint;
			// A press at or left of the home area's edge returns to the home tab at once.
			// Otherwise the press position and current offset are recorded for a drag or tap.
			if((pressPoint = (Point)arg1).x <= left) {
				this.stripModel.clearSelection();
				this.eventSink.handleEvent(1093638, 3001, 0, 0, (Object)null, (Object)null, (Object)null);
				break;
			}

			pressPoint = pressPoint.offsetBy(left, 0);
			this.dragging = false;
			this.dragStartX = pressPoint.x;
			this.scrollOffset = this.stripModel.offset;
			break;
		case 1049346:
			left = this.bounds.x + 8 + 16 + 5 + 2;
			Point releasePoint = ((Point)arg1).offsetBy(left, 0);
			// A release without a drag lets scrollBy update the model from the x position. If a
			// valid selection results, that tab's width is set to 25 plus its full name width and
			// the tab is reported; otherwise the selection is cleared.
			if(!this.dragging) {
				this.stripModel.scrollBy(releasePoint.x, this.cellMetrics);
				if(this.stripModel.selected >= 0 && this.stripModel.selected < this.stripModel.count && this.threads.order.size() > 0) {
					ChatTab tappedTab = (ChatTab)this.threads.order.elementAt(this.stripModel.selected);
					this.cellMetrics.lastUnitSize = 25 + Fonts.smallFont.stringWidth(tappedTab.contact.getName());
					this.stripModel.setSelected(this.cellMetrics, this.stripModel.selected);
					this.eventSink.handleEvent(1093638, 3002, 0, 0, tappedTab, (Object)null, (Object)null);
				} else {
					this.stripModel.clearSelection();
				}
			}

			((Canvas)this.owner).repaint();
			break;
		case 1049347:
			left = this.bounds.x + 8 + 16 + 5 + 2;
			Point dragPoint = ((Point)arg1).offsetBy(left, 0);
			this.dragging = true;
			// Dragging left by 20 px raises the offset by 20 from its value at press.
			this.stripModel.setOffset(this.scrollOffset + (this.dragStartX - dragPoint.x), this.cellMetrics);
			((Canvas)this.owner).repaint();
			break;
		case 1093638:
			switch(code) {
			case 10002:
				this.stripModel.setCount(this.threads.order.size());
				break;
			case 10003:
				ChatTab shownTab;
				if((shownTab = (ChatTab)arg0) != null) {
					int tabIndex = this.threads.order.indexOf(shownTab);
					this.stripModel.setSelected(this.cellMetrics, tabIndex);
				}
			}

			((Canvas)this.owner).repaint();
			break;
		default:
			return super.handleEvent(type, code, key, extra, arg0, arg1, arg2);
		}

		return 0;
	}

	/**
	 * Strip height is the row height plus 8. A font height of 14 gives 17 + 8 = 25.
	 */
	public static int getHeight() {
		int rowHeight = Math.max(16, Fonts.fontHeight + 3);
		return rowHeight + 3 + 3 + 2;
	}

	// Draws a tab frame from 6px skin slices; inactive tabs use the row picked by their state.
	private static void drawTab(Painter g, int x, int y, int width, int height, boolean inactive, int state) {
		// Draws a 12 px left cap from source x 0, 6 px middle slices from x 6, and a 6 px right
		// cap from x 12 placed at x + width. Source rows are 0 for active tabs, 19 for inactive
		// state 1, and 38 otherwise. A width of 30 gives 6 columns.
		g.clipRect(x, y, width, height);
		int columns = width / 6 + 1;
		int sourceY = 0;
		if(inactive) {
			if(state == 1) {
				sourceY = 19;
			} else {
				sourceY = 38;
			}
		}

		g.drawRegion(SkinImages.tabsImage, 0, sourceY, 12, 19, 0, x, y, 20);

		int row;
		for(int column = 1; column < columns; ++column) {
			g.drawRegion(SkinImages.tabsImage, 6, sourceY, 6, 19, 0, x + column * 6, y, 20);
		}

		g.drawRegion(SkinImages.tabsImage, 12, sourceY, 6, 19, 0, x + width, y, 24);
		// Heights over 19 are extended with 3 px rows copied from source row 16. A height of 25
		// gives 6 extra pixels and 3 rows, covering y+19 to y+27.
		if(height > 19) {
			int extraHeight;
			int rows = (extraHeight = height - 19) / 3 + 1;

			for(row = 0; row < rows; ++row) {
				g.drawRegion(SkinImages.tabsImage, 0, sourceY + 16, 12, 3, 0, x, y + 19 + row * 3, 20);

				for(int column = 1; column < columns; ++column) {
					g.drawRegion(SkinImages.tabsImage, 6, sourceY + 16, 6, 3, 0, x + column * 6, y + 19 + row * 3, 20);
				}

				g.drawRegion(SkinImages.tabsImage, 12, sourceY + 16, 6, 3, 0, x + width, y + 19 + row * 3, 24);
			}
		}

	}

	public final int getSelectedIndex() {
		return this.stripModel.selected;
	}

	/**
	 * -1 clears the selection; any other index goes to setSelected with the current cell widths.
	 */
	public final void setSelectedIndex(int index) {
		if(index == -1) {
			this.stripModel.clearSelection();
		} else {
			this.stripModel.setSelected(this.cellMetrics, index);
		}
	}
}
