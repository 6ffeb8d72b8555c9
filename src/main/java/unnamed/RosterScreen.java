/*
 * Shows the shared contact list as a scrollable column of group rows and contact rows, and reports
 * the selected item to a Navigator listener. ListScroll holds the count, selection, offset and
 * view size, and rowHeights holds the row heights; the selected row is taller so it can show a
 * status line. Any change to the list runs the same sequence: refreshVisible, setCount, then clamp
 * the selection to count - 1. Key, touch and command events move the selection and then send event
 * 1093638/3006 with the selected item, or null when the list is empty. A tap sends 3007 instead.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Contact list screen
 */
public final class RosterScreen extends LayeredScreen {

	/** Scroll state */
	ThreadStripModel listScroll = new ThreadStripModel();
	/** Metrics for item sizes */
	CellMetrics rowHeights = new CellMetrics();
	/** Visible range */
	private ListLayout viewport = new ListLayout();
	/** Contact list data */
	ContactList contacts;
	/** Tree icon */
	private Image treeIcon;
	/** Press Y */
	private int pressY;
	/** Press scroll */
	private int pressScroll;
	/** Event listener */
	private Navigator listener;
	/** Scroller */
	private AutoScroller scroller;

	/**
	 * Constructor
	 */
	public RosterScreen(MainCanvas owner, Navigator listener) {
		super(owner);
		this.listener = listener;
		// The list belongs to the ImClient registered as "ext.im", so changes made here also reach
		// that client's state.
		ImClient ext = (ImClient) Resources2.getObject("ext.im");
		this.contacts = ext.state.contacts;
		this.contacts.refreshVisible();
		this.scroller = new AutoScroller();
		this.scroller.target = this;
		this.treeIcon = AppUtils2.createImage("/im/tree.png");
		this.listScroll = new ThreadStripModel();
		// The count must follow visibleItems.size() after every refreshVisible, or selection and
		// painting would index past the list.
		this.listScroll.setCount(contacts.visibleItems.size());
	}

	/**
	 * Handles an event
	 */
	public int handleEvent(int type, int param, int x, int y, Object item,
			Object bounds, Object event) {

		// Every branch holds the visible-list lock. The recursive handleEvent calls below do not
		// deadlock because Java monitors are reentrant.
		synchronized (contacts.visibleItems) {

			switch (type) {
				// Resize
			case 301:
				this.bounds.width = param;
				this.bounds.height = x;
				if (overlay != null) {
					overlay.handleEvent(301, owner.screenSize.width,
							owner.screenSize.height, 0, null, null, null);
				}
				// The 3 px skip the gap and the two separator lines drawn at bounds.y + 1 and
				// bounds.y + 2.
				this.listScroll.viewSize = super.owner.contentSize.height
						- (this.bounds.y + 3);
				break;
				// Refresh display
			case 108:
				Painter g = (Painter) item;
				g.setColor(0x94A9D1);
				g.drawLine(this.bounds.x, this.bounds.y + 1, this.bounds.width, this.bounds.y + 1);
				g.setColor(0xC9D4E8);
				g.drawLine(this.bounds.x, this.bounds.y + 2, this.bounds.width, this.bounds.y + 2);
				super.handleEvent(type, param, x, y, item, bounds, event);
				// Normal rows take one text line plus 6 px padding, at least 22 px; e.g. a 14-px
				// font gives max(16, 14) + 6 = 22.
				rowHeights.unitSize = Math.max(16, Fonts.fontHeight) + 6;
				g.setColor(0);
				if (contacts.visibleItems.size() == 0) {
					break;
				}
				// A selected contact gets two text lines (name and status), e.g. 14 * 2 + 6 = 34
				// px, while a selected group keeps the one-line height.
				Object selected = contacts.visibleItems.elementAt(listScroll.selected);
				if (selected instanceof ContactGroup) {
					rowHeights.lastUnitSize = Math.max(16, Fonts.fontHeight) + 6;
				} else {
					rowHeights.lastUnitSize = (Fonts.fontHeight << 1) + 6;
				}

				// Get visible range
				viewport = listScroll.computeRange(rowHeights, viewport);

				// Draw items
				ClipRect clip = ClipRect.fromClip(g);
				// The original clip is saved first and restored after the scroll bar, so rows
				// cannot draw over the separators or the update notice.
				g.setClip(this.bounds.x, this.bounds.y + 3, this.bounds.width, this.bounds.height - 3);
				// Bar width is 4% of the shorter screen side, clamped to 10..20 px; e.g. 240x320
				// gives 9, raised to 10, and 600 gives 24, lowered to 20.
				int scrollBarWidth = Math.max(10, Math.min(20,
						(Math.min(owner.screenSize.width,
								owner.screenSize.height) << 2) / 100));
				int scrollOffset = scrollBarWidth + 1;
				int width = this.bounds.width - scrollOffset - 1;

				// Draw rows
				int yy = viewport.firstTop;
				// Drawing starts at the first visible row's offset from computeRange and stops
				// once the running height passes viewSize or the list runs out.
				for (int i = viewport.firstVisible; i < listScroll.count; i++) {

					// Draw row border
					if (i >= contacts.visibleItems.size()) {
						break;
					}
					// The +3 skips the two separator lines drawn at bounds.y + 1 and bounds.y + 2.
					int top = this.bounds.y + yy + 3;
					if (i != listScroll.selected) {
						g.setColor(0xEEEEEE);
						g.drawRect(this.bounds.x, top, width - 0, i == listScroll.selected ? rowHeights.lastUnitSize : rowHeights.unitSize);
					} else {
						g.setColor(0xCCEEFF);
						g.fillRect(this.bounds.x, top + 1, width - 0, rowHeights.lastUnitSize - 2);
						g.setColor(0x29B8FF);
						g.drawRect(this.bounds.x + 1, top + 1, width - 3, rowHeights.lastUnitSize - 2);
					}

					g.setColor(0);
					g.setFont(Fonts.smallFont);

					// Draw contact or group
					Object o = contacts.visibleItems.elementAt(i);
					if (o instanceof ContactGroup) {
						ContactGroup group = (ContactGroup) o;
						g.drawText(group.name + " (" + group.items.size()
								+ ")", this.bounds.x + 6 + 14, top + 3);
						// The tree icon strip holds a collapsed frame at x 0 and an expanded frame
						// at x 16.
						g.drawRegion(treeIcon, (group.expanded ? 1 : 0) << 4, 0,
								16, 16, 0, this.bounds.x + 2, top + 3, 20);
					} else {
						Channel channel = (Channel) o;
						String text;
						// While a filter is active, filterMode 1 shows names and other modes show
						// nicknames, and offline contacts are not greyed.
						if (contacts.filterActive) {
							text = contacts.filterMode == 1 ? channel.getName()
									: channel.getNickname();
						} else {
							if (channel.offline) {
								g.setColor(0x888888);
							}
							text = channel.getName();
						}
						// An unread count is appended only for contacts that have a recentGroup.
						if (channel.recentGroup != null && channel.unread > 0) {
							text += " (" + channel.unread + ")";
						}
						g.drawText(text, this.bounds.x + 6 + 20, top + 3);

						// Only the selected row is tall enough for the second line, so status text
						// and icon are drawn just there.
						if (i == listScroll.selected) {

							// Draw status message
							String status;
							if (channel.statusText.length() != 0) {
								status = channel.statusText;
							} else {
								status = ServiceNames.statusLabelsShort[channel.status];
							}
							g.drawFittedText(status, this.bounds.x + 6 + 20, top + 3
									+ Fonts.fontHeight, width - 6
									- 20);

							// Draw status icon
							g.drawRegion(SkinImages.statusImage,
									channel.status << 4, 0, 16, 16, 0,
									this.bounds.x + 4 + 3, top + 3 + 16, 20);
						}

						// Draw service icon
						g.drawRegion(SkinImages.imImage, channel.type << 4,
								channel.status > 0 ? 0 : 16, 16, 16, 0,
								this.bounds.x + 4 + 2, top + 3, 20);
					}

					// The advance must match the heights computeRange assumed, or the visibility
					// cut-off would drift.
					if (i != listScroll.selected) {
						yy += rowHeights.unitSize;
					} else {
						yy += rowHeights.lastUnitSize;
					}

					// Check visibility
					if (yy > listScroll.viewSize) {
						break;
					}
				}
				int unitSize = rowHeights.unitSize;
				// Maps the scroll offset onto the free track length; e.g. viewSize 201, unit 22,
				// offset 100 and total 400 give 178 * 100 / 200 = 89.
				int topk = (listScroll.viewSize - 1 - unitSize)
						* listScroll.offset
						/ (listScroll.totalSize(rowHeights) - (listScroll.viewSize - 1));
				ScrollBarRenderer.drawBar(g, this.bounds.x + this.bounds.width
						- scrollOffset, this.bounds.y, scrollBarWidth,
						listScroll.viewSize, topk, unitSize);
				g.setClipArea(clip);

				// Draw update notice
				if (contacts.dirty) {
					g.setColor(0);
					g.drawLine(0, listScroll.viewSize, this.bounds.width,
							listScroll.viewSize);
					g.drawString("Your contact list is currently updating",
							2, listScroll.viewSize + 4,
							20);
				}
				break;
			// Treated exactly like the expand command on the selected row.
			case 1049607:
				handleEvent(1093635, 1, 0, 0, null, null, null);
				break;
				// Stop auto scrolling
			case 1049089:
				scroller.stop();
				break;
				// Start auto scrolling
			case 1049090:
				// Key 1 (up) and key 6 (down) start accelerated scrolling in that direction; the
				// selection is still reported for any key.
				switch (x) {
				case 1:
					scroller.startAccel(-1, null);
					break;
				case 6:
					scroller.startAccel(1, null);
					break;
				}
				Object selItem = null;
				if (listScroll.count > 0) {
					selItem = contacts.visibleItems.elementAt(listScroll.selected);
				}
				listener.handleEvent(1093638, 3006, 0, 0, selItem,
						null, null);
				((Canvas) owner).repaint();
				break;
			// Key release: the single-step move or expand/collapse runs here, after the press
			// event has started the auto scroller.
			case 1049091:
				int ret = 0;
				switch (x) {

				// Up
				case 1:
					this.listScroll.setSelected(this.rowHeights, this.listScroll.selected - 1);
					break;
					// Collapse
				case 2:
					// The collapse result becomes this event's return value, and the count is
					// clamped again after the nested call.
					ret = handleEvent(1093635, 4, 0, 0, null, null, null);
					listScroll.setCount(contacts.visibleItems.size());
					if (listScroll.selected >= listScroll.count) {
						listScroll.setSelected(rowHeights, listScroll.count - 1);
					}
					break;
					// Expand
				case 5:
					ret = handleEvent(1093635, 1, 0, 0, null, null, null);
					listScroll.setCount(contacts.visibleItems.size());
					if (listScroll.selected >= listScroll.count) {
						listScroll.setSelected(rowHeights, listScroll.count - 1);
					}
					break;
					// Down
				case 6:
					this.listScroll.setSelected(this.rowHeights, this.listScroll.selected + 1);
					break;
				}
				// Accelerated scrolling ends on every key release, whichever key it was.
				scroller.endAccel();
				((Canvas) owner).repaint();
				Object selItem1 = null;
				if (listScroll.count > 0) {
					selItem1 = contacts.visibleItems.elementAt(listScroll.selected);
				}
				listener.handleEvent(1093638, 3006, 0, 0, selItem1,
						null, null);
				return ret;
				// Expand or collapse groups
			case 1093635:
				switch (param) {

				// Expand the selected group
				case 1:
					// Filtered results are flat, so expanding is ignored while a filter is active.
					if (contacts.filterActive) {
						return 0;
					}
					// An empty list returns 1 here, while collapse returns 0 in the same case.
					if (contacts.visibleItems.size() == 0) {
						return 1;
					}
					int expandIdx = listScroll.selected;
					Object expandItem;
					if ((expandItem = contacts.visibleItems.elementAt(expandIdx)) instanceof ContactGroup) {
						ContactGroup expandGroup;
						// An already expanded group returns 0 and leaves the list untouched.
						if ((expandGroup = (ContactGroup) expandItem).expanded) {
							return 0;
						}
						expandGroup.expanded = true;
						contacts.refreshVisible();
						listScroll.setCount(contacts.visibleItems.size());
						if (listScroll.selected >= listScroll.count) {
							listScroll.setSelected(rowHeights, listScroll.count - 1);
						}
						return 1;
					}
					return 0;
					// Collapse the selected group or jump to the contact's group
				case 4:
					if (contacts.filterActive) {
						return 0;
					}
					if (contacts.visibleItems.size() == 0) {
						return 0;
					}
					int collapseIdx = listScroll.selected;
					Object collapseItem;
					if ((collapseItem = contacts.visibleItems.elementAt(collapseIdx)) instanceof ContactGroup) {
						((ContactGroup) collapseItem).expanded = false;
						contacts.refreshVisible();
						listScroll.setCount(contacts.visibleItems.size());
						if (listScroll.selected >= listScroll.count) {
							listScroll.setSelected(rowHeights, listScroll.count - 1);
						}
					} else {
						Channel contact = (Channel) collapseItem;
						ContactGroup parent;
						// A contact's recent group takes priority over its normal group, and the
						// selection moves to that group's stored index.
						if (contact.recentGroup != null) {
							parent = contact.recentGroup;
						} else {
							parent = contact.group;
						}
						listScroll.setSelected(rowHeights, parent.index);
					}
					Object selItem2 = null;
					if (listScroll.count > 0) {
						selItem2 = contacts.visibleItems.elementAt(listScroll.selected);
					}
					listener.handleEvent(1093638, 3006, 0, 0, selItem2,
							null, null);
					return 0;
				}
				break;
				// Commands
			case 1093638:
				switch (param) {
				case 5001:
					this.listScroll.setSelected(this.rowHeights, this
							.listScroll.selected
							+ x);
					((Canvas) owner).repaint();
					break;
				case 107:
					// Bit value 2 of the options is set when x is 0 and cleared otherwise (& -3
					// keeps every other bit), then the client queue is flushed before refreshing.
					contacts.setOptions(x == 0 ? contacts.options | 2
							: contacts.options & -3);
					ImClient ext = (ImClient) Resources2.getObject("ext.im");
					ext.flushQueue();
					contacts.refreshVisible();
					listScroll.setCount(contacts.visibleItems.size());
					if (listScroll.selected >= listScroll.count) {
						listScroll.setSelected(rowHeights, listScroll.count - 1);
					}
					((Canvas) owner).repaint();
					break;
				case 106:
					// Same as 107, but for bit value 1 (& -2 clears it).
					contacts.setOptions(x == 0 ? contacts.options | 1
							: contacts.options & -2);
					ImClient ext1 = (ImClient) Resources2.getObject("ext.im");
					ext1.flushQueue();
					contacts.refreshVisible();
					listScroll.setCount(contacts.visibleItems.size());
					if (listScroll.selected >= listScroll.count) {
						listScroll.setSelected(rowHeights, listScroll.count - 1);
					}
					((Canvas) owner).repaint();
					break;
				case 104:
					// Resetting the list is followed by the usual refresh and selection clamp.
					contacts.reset();
					contacts.refreshVisible();
					listScroll.setCount(contacts.visibleItems.size());
					if (listScroll.selected >= listScroll.count) {
						listScroll.setSelected(rowHeights, listScroll.count - 1);
					}
					((Canvas) owner).repaint();
					break;
				case 103:
					// Update contact filter
					contacts.setFilter((String) item, x);
					// The filter text arrives as the item and the filter mode as x.
					contacts.refreshVisible();
					listScroll.setCount(contacts.visibleItems.size());
					if (listScroll.selected >= listScroll.count) {
						listScroll.setSelected(rowHeights, listScroll.count - 1);
					}
					((Canvas) owner).repaint();
					break;
				case 102:
					int sel;
					if (contacts.visibleItems.size() == 0) {
						break;
					}
					// Activating a group toggles it open or closed; activating a contact passes it
					// to the Navigator given as the item, as event 1093638/4.
					if ((contacts.visibleItems.elementAt(sel = listScroll.selected)) instanceof ContactGroup) {
						ContactGroup pool;
						(pool = (ContactGroup) (contacts.visibleItems.elementAt(sel)))
								.expanded = !pool.expanded;
						contacts.refreshVisible();
						listScroll.setCount(contacts.visibleItems.size());
						if (listScroll.selected >= listScroll.count) {
							listScroll
									.setSelected(rowHeights, listScroll.count - 1);
						}
					} else {
						Channel channel = (Channel) (contacts.visibleItems
								.elementAt(listScroll.selected));
						Navigator handler = (Navigator) item;
						handler.handleEvent(1093638, 4, 0, 0, channel,
								null, null);
					}
					break;
				case 101:
					// Only x 1 recomputes the view height, reserving one font line plus 8 px when
					// visibleFlag is set.
					if (x == 1) {
						listScroll.viewSize = super.owner.contentSize.height
								- (this.bounds.y + 3);
						if (contacts.visibleFlag) {
							this.listScroll.viewSize -= Fonts.fontHeight + 8;
						}
					}
					contacts.refreshVisible();
					listScroll.setCount(contacts.visibleItems.size());
					if (listScroll.selected >= listScroll.count) {
						listScroll.setSelected(rowHeights, listScroll.count - 1);
					}
					((Canvas) owner).repaint();
					break;

				case 108:
					// Update sort mode
					contacts.setSortMode(x);
					// Reuses the client variable declared in case 107, since all cases share one
					// switch scope.
					ext = (ImClient) Resources2.getObject("ext.im");
					ext.flushQueue();
					contacts.refreshVisible();
					listScroll.setCount(contacts.visibleItems.size());
					if (listScroll.selected >= listScroll.count) {
						listScroll.setSelected(rowHeights, listScroll.count - 1);
					}
					((Canvas) owner).repaint();
					break;
				}
				break;
			case 1049345:
				// Touch events carry the point in the bounds argument.
				onPressed((Point) bounds);
				Object selItem3 = null;
				if (listScroll.count > 0) {
					selItem3 = contacts.visibleItems.elementAt(listScroll.selected);
				}
				listener.handleEvent(1093638, 3006, 0, 0, selItem3,
						null, null);
				break;
			// This touch event moves nothing; it only reports the current selection again.
			case 1049348:
				Object selItem4 = null;
				if (listScroll.count > 0) {
					selItem4 = contacts.visibleItems.elementAt(listScroll.selected);
				}
				listener.handleEvent(1093638, 3006, 0, 0, selItem4,
						null, null);
				break;
			case 1049346:
				onReleased((Point) bounds);
				Object selItem5 = null;
				if (listScroll.count > 0) {
					selItem5 = contacts.visibleItems.elementAt(listScroll.selected);
				}
				listener.handleEvent(1093638, 3006, 0, 0, selItem5,
						null, null);
				break;
			case 1049347:
				onDragged((Point) bounds);
				Object selItem6 = null;
				if (listScroll.count > 0) {
					selItem6 = contacts.visibleItems.elementAt(listScroll.selected);
				}
				listener.handleEvent(1093638, 3006, 0, 0, selItem6,
						null, null);
				break;
			default:
				return super.handleEvent(type, param, x, y, item, bounds, event);
			}
			return 0;
		}
	}

	/**
	 * Query event
	 */
	public Object queryValue(int type, Object item) {
		// Type 105 returns the selected item, or null when nothing is visible, under the same lock
		// as handleEvent.
		switch (type) {
		case 105:
			synchronized (contacts.visibleItems) {
				if (contacts.visibleItems.size() == 0) {
					return null;
				}
				int idx = listScroll.selected;
				return contacts.visibleItems.elementAt(idx);
			}
		default:
			return super.queryValue(type, item);
		}
	}

	/**
	 * Pressed
	 */
	private void onPressed(Point point) {
		// Touches below the screen's bottom edge are ignored by press, drag and release alike.
		if (point.y > bounds.y + bounds.height) {
			return;
		}
		pressY = point.y;
		pressScroll = listScroll.offset;
		// The press position, relative to the first row's top, is passed to scrollBy; pressY and
		// pressScroll are kept for later drags and releases.
		listScroll.scrollBy(point.y - (bounds.y + 3), rowHeights);
		Object selItem = null;
		if (listScroll.count > 0) {
			selItem = contacts.visibleItems.elementAt(listScroll.selected);
		}
		listener.handleEvent(1093638, 3006, 0, 0, selItem, null, null);
        ((Canvas)this.owner).repaint();
	}

	/**
	 * Released
	 */
	private void onReleased(Point point) {
		if (point.y > bounds.y + bounds.height) {
			return;
		}
		int i = pressY;
		int j = point.y;
		// A release within 5 px of the press counts as a tap and sends 3007 with the selected
		// item.
		if (Math.abs(i - j) < 5) {
			Object selItem = null;
			if (listScroll.count > 0) {
				selItem = contacts.visibleItems.elementAt(listScroll.selected);
			}
			listener.handleEvent(1093638, 3007, 0, 0, selItem, null, null);
		}
		((Canvas) owner).repaint();
	}

	/**
	 * Dragged
	 */
	private void onDragged(Point point) {
		if (point.y > bounds.y + bounds.height) {
			return;
		}
		int i = pressY;
		// Dragging moves the offset opposite to the finger; e.g. pressed at y 100 with offset 40
		// and dragged to y 70 gives offset 70.
		listScroll.setOffset(pressScroll + (i - point.y), rowHeights);
		((Canvas) owner).repaint();
	}

}
