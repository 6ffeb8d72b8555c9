/*
 * Shows a vertically scrolling list of ListItem entries inside bounds, with scrollOffset pixels of
 * content hidden above the view. Keys move the selection among fully visible entries and scroll 40
 * pixels when none is left. Pointer presses select an entry or page the scroll bar, drags move the
 * content or the thumb, and a tap with no movement activates an entry. Results go to the Navigator
 * listener: 1049859 carries the scroll offset, 1049860 the new and previous selected index, and
 * 1049862 the activated entry's id, index and item. scrollOffset and scrollBarOffset are kept in
 * proportion, and tempBounds, filled by isItemFullyVisible, is read by scrollToSelected.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ScrollList2 extends Screen {

	// === State ===
	public int contentHeight = 1;
	public int scrollOffset;
	public ListItem[] items;
	public int selectedIndex;
	/**
	 * When true, the listener draws every entry in place of the entry's own handleEvent.
	 */
	public boolean hasFocusedItem;

	// === Internal ===
	private ClipRect itemBounds = new ClipRect();
	private Navigator listener;
	public int itemCount = 0;
	private int scrollTarget;
	private ClipRect tempBounds = new ClipRect();

	// === Pointer scrolling ===
	private int pressedIndex;
	/**
	 * With pressedIndex, this holds the selection and offset at press time; release activates only
	 * if neither changed, so a drag cancels the tap.
	 */
	private int pressedOffset;
	private boolean draggingScrollBar;
	private int dragStartY;
	private int dragStartOffset;
	/**
	 * Thumb top in track pixels, derived as scrollOffset * (height - barHeight) / (contentHeight -
	 * height).
	 */
	private int scrollBarOffset;
	private int scrollDirection; // 0 = none, 1 = up, 2 = down

	// === Key repeat timing ===
	private int clickCount;
	private int repeatDelay;

	public ScrollList2(MainCanvas parent, Navigator listener) {
		super(parent);
		this.listener = listener;
		setItems(new ListItem[0]);
	}

	public final int handleEvent(int event, int a, int b, int c, Object source, Object arg1, Object arg2) {
		switch (event) {

		case 108: { // Paint
			Painter g = (Painter) source;
			ClipRect prevClip = ClipRect.fromClip(g);
			if (items != null) {
				for (int i = 0; i < itemCount; i++) {
					ListItem item = items[i];
					if (item == null || !item.visible)
						continue;

					// Entry bounds are content coordinates, so the list origin is added and the
					// offset subtracted. The single itemBounds rectangle is rewritten for each
					// entry.
					itemBounds.x = bounds.x + item.bounds.x;
					itemBounds.y = bounds.y + item.bounds.y - scrollOffset;
					itemBounds.width = item.bounds.width;
					itemBounds.height = item.bounds.height;

					g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
					g.clipRect(itemBounds.x - 1, itemBounds.y - 1, itemBounds.width + 4, itemBounds.height + 4);

					// Vertical overlap with the view; entries wholly above or below it are
					// skipped.
					boolean visible = bounds.y < itemBounds.y + itemBounds.height
							&& itemBounds.y < bounds.y + bounds.height;

					if (visible) {
						boolean highlighted = (i == selectedIndex);
						if (hasFocusedItem) {
							if (listener != null) {
								listener.handleEvent(1049857, item.itemId, highlighted ? 1 : 0, 0, source, itemBounds, listener);
							}
						} else {
							item.handleEvent(1049857, item.itemId, highlighted ? 1 : 0, 0, source, itemBounds, listener);
						}

						// The clip goes back to the whole list before the listener's 1049858 call,
						// which receives the item itself as its last argument.
						g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
						if (listener != null) {
							listener.handleEvent(1049858, item.itemId, highlighted ? 1 : 0, 0, source, itemBounds, item);
						}
					}
				}
			}
			g.setClip(prevClip.x, prevClip.y, prevClip.width, prevClip.height);

			if (contentHeight >= bounds.height) {
				int scrollBarWidth = 4;
				if (((Canvas) super.owner).hasPointerEvents())
					scrollBarWidth = 7;

				// Thumb length has a floor of 20; with height 100 and content 400 it is 100 * 97 /
				// 400 = 24.
				DialogFactory.paintSeparator(g, bounds.x + bounds.width - scrollBarWidth, bounds.y + 1, scrollBarWidth,
						bounds.height - 1, scrollBarOffset,
						Math.max((bounds.height * (bounds.height - 1 - 2)) / contentHeight, 20));
			}
			break;
		}

		case 301: { // Resize
			bounds.width = a;
			bounds.height = b;
			if (scrollOffset < 0)
				scrollOffset = 0;
			// An offset that would leave blank space below the last row is pulled back: with
			// content 400 and height 100, an offset of 350 becomes 300. Content that fits always
			// starts at 0.
			if (contentHeight > bounds.height) {
				if (bounds.height >= -scrollOffset + contentHeight)
					scrollOffset = contentHeight - bounds.height;
			} else {
				scrollOffset = 0;
			}
			listener.handleEvent(1049859, scrollOffset, 0, 0, null, null, null);
			break;
		}

		case 1049089: // Key press
		case 1049090: { // Key held/repeat
			if (event == 1049089) {
				clickCount = 0;
				repeatDelay = 250;
			} else if (event == 1049090) {
				// Every second repeat shortens the interval through 250, 200, 150, 100, 50, then
				// 20 from there on; event 106 gives the owner the old and new values.
				if (++clickCount > 1) {
					clickCount = 0;
					if (repeatDelay >= 100) {
						int prev = repeatDelay;
						repeatDelay -= 50;
						super.owner.handleEvent(106, prev, repeatDelay, 0, null, null, null);
					} else {
						int prev = repeatDelay;
						repeatDelay = 20;
						super.owner.handleEvent(106, prev, repeatDelay, 0, null, null, null);
					}
				}
			}
			int prevSel = selectedIndex;

			switch (b) {
			case 1: // UP
				scrollBy(1);
				if (contentHeight > bounds.height && scrollOffset < 0)
					scrollOffset = 0;
				break;
			case 6: // DOWN
				scrollBy(6);
				if (contentHeight > bounds.height && contentHeight - scrollOffset <= bounds.height)
					scrollOffset = contentHeight - bounds.height;
				break;
			case 8: // Fire
				if (selectedIndex >= 0 && selectedIndex < itemCount && event != 1049091)
					activateSelected();
				break;
			}

			// Update scrollBarOffset
			if (contentHeight > bounds.height) {
				// With height 100, content 400 and offset 150, barHeight is 25 and the thumb top
				// is 150 * 75 / 300 = 37.
				int barHeight = Math.max((bounds.height * bounds.height) / contentHeight, 20);
				scrollBarOffset = scrollOffset * (bounds.height - barHeight) / (contentHeight - bounds.height);
				if (listener != null)
					listener.handleEvent(1049859, scrollOffset, 0, 0, null, null, null);
			}
			if (prevSel != selectedIndex) {
				listener.handleEvent(1049860, selectedIndex, prevSel, 0, null, null, null);
			}
			((Canvas) super.owner).repaint();
			break;
		}

		case 1049345: { // Pointer press
			int prevSel = selectedIndex;
			scrollDirection = 0;
			draggingScrollBar = false;
			Point p = ((Point) arg1).offsetBy(bounds.x, bounds.y);
			// The tests below treat p as relative to the list; presses above or below it are
			// ignored.
			if (p.y < 0 || p.y > bounds.height)
				break;

			int barHeight = Math.max((bounds.height * bounds.height) / contentHeight, 20);
			// The rightmost 7 pixels form the scroll-bar strip.
			if (p.x < bounds.width - 7) {
				// click in main content
				dragStartY = p.y;
				dragStartOffset = scrollOffset;
				for (int i = 0; i < itemCount; i++) {
					ListItem item = items[i];
					// Adding scrollOffset turns the view y into a content y.
					if (item.visible && item.bounds.contains(p.x, p.y + scrollOffset)) {
						selectedIndex = i;
						pressedIndex = selectedIndex;
						pressedOffset = scrollOffset;
						// When the list scrolls, the hit entry is brought into view, the drag base
						// follows, and the search ends. Otherwise the loop goes on and the last
						// matching entry stays selected.
						if (contentHeight > bounds.height) {
							scrollToSelected();
							dragStartOffset = scrollOffset;
							break;
						}
					}
				}
				((Canvas) super.owner).repaint(bounds.x, bounds.y, bounds.width, bounds.height);
			}
			// Scrollbar handling
			else if (contentHeight > bounds.height && p.x >= bounds.width - 7 && p.x < bounds.width) {
				int barTop = scrollOffset * (bounds.height - barHeight) / (contentHeight - bounds.height);
				// A press inside the thumb starts a thumb drag. A press elsewhere on the track
				// pages by one thumb length, and scrollDirection then keeps later drags from
				// moving the content.
				if (p.y > barTop && p.y < barTop + barHeight) {
					draggingScrollBar = true;
					dragStartY = p.y - barTop;
				} else {
					// page scroll up/down
					if (p.y < barTop) {
						scrollBarOffset -= barHeight;
						scrollDirection = 1;
					}
					if (p.y > barTop + barHeight) {
						scrollBarOffset += barHeight;
						scrollDirection = 2;
					}
					clampScroll();
				}
				((Canvas) super.owner).repaint(bounds.x, bounds.y, bounds.width, bounds.height);
			}
			if (listener != null && prevSel != selectedIndex)
				listener.handleEvent(1049860, selectedIndex, prevSel, 0, null, null, null);
			break;
		}

		case 1049346: { // Pointer release
			// Activation also needs the selected, visible entry to be under the pointer.
			if (pressedIndex == selectedIndex && pressedOffset == scrollOffset) {
				Point p = ((Point) arg1).offsetBy(bounds.x, bounds.y);
				if (p.x < bounds.width - 7) {
					for (int i = 0; i < itemCount; i++) {
						if (items[i].bounds.contains(p.x, p.y + scrollOffset) && selectedIndex == i
								&& items[i].visible && listener != null) {
							// call action
							listener.handleEvent(1049862, items[selectedIndex].itemId, selectedIndex, 0,
									items[selectedIndex], null, null);
						}
					}
				}
			}
			break;
		}

		case 1049347: { // Pointer drag
			if (contentHeight > bounds.height) {
				int barHeight = Math.max((bounds.height * bounds.height) / contentHeight, 20);
				Point p = ((Point) arg1).offsetBy(bounds.x, bounds.y);

				if (p.x >= 0 && p.x < bounds.width - 7 && !draggingScrollBar && scrollDirection == 0) {
					if (p.y >= 0 && p.y < bounds.height) {
						// Content follows the pointer, so moving 30 pixels down lowers the offset
						// by 30; both ends are then clamped.
						scrollOffset = dragStartOffset - (p.y - dragStartY);
						scrollBarOffset = scrollOffset * (bounds.height - barHeight) / (contentHeight - bounds.height);
						if (scrollOffset < 0) {
							scrollOffset = 0;
							scrollBarOffset = 0;
						}
						if (scrollOffset + bounds.height >= contentHeight) {
							scrollOffset = contentHeight - bounds.height;
							scrollBarOffset = scrollOffset * (bounds.height - barHeight)
									/ (contentHeight - bounds.height);
						}
						if (listener != null)
							listener.handleEvent(1049859, scrollOffset, 0, 0, null, null, null);
						((Canvas) super.owner).repaint(bounds.x, bounds.y, bounds.width, bounds.height);
					}
				} else if (draggingScrollBar) {
					// Keeps the grab point under the pointer.
					scrollBarOffset = p.y - dragStartY;
					clampScroll();
					((Canvas) super.owner).repaint(bounds.x, bounds.y, bounds.width, bounds.height);
				}
			}
			break;
		}

		// Unlike Fire, this skips the type and visibility checks.
		case 1049861: // Activate selected
			if (listener != null)
				listener.handleEvent(1049862, items[selectedIndex].itemId, selectedIndex, 0, items[selectedIndex], null,
						null);
			break;

		case 1049863: // Scroll to offset
			// If the content fits, the offset is 0 whatever a holds.
			if (contentHeight > bounds.height) {
				scrollOffset = a;
				if (contentHeight > bounds.height && contentHeight - scrollOffset <= bounds.height)
					scrollOffset = contentHeight - bounds.height;
				int barHeight = Math.max((bounds.height * bounds.height) / contentHeight, 20);
				scrollBarOffset = scrollOffset * (bounds.height - barHeight) / (contentHeight - bounds.height);
			} else
				scrollOffset = 0;
			if (listener != null)
				listener.handleEvent(1049859, scrollOffset, 0, 0, null, null, null);
			break;
		}

		// Every event also reaches Screen, whether handled here or not.
		return super.handleEvent(event, a, b, c, source, arg1, arg2);
	}

	// === Helper methods ===

	private void scrollToSelected() {
		// The isItemFullyVisible call in this test fills tempBounds, which the next lines read, so
		// it must run first.
		if (selectedIndex != -1 && !isItemFullyVisible(items[selectedIndex])) {
			ListItem item = items[selectedIndex];
			// This reduces to item y minus view height. Mode 1 then adds the item height, so an
			// item at y 300 with height 20 in a 100-pixel view gives 221, placing the item at view
			// rows 79 to 98. Mode 0 adds at most one font line, and mode 2 adds nothing beyond the
			// shift isItemFullyVisible made.
			scrollTarget = tempBounds.y - bounds.height - (bounds.y - scrollOffset);
			int mode = item.layoutMode;
			if (mode == 1 && item.bounds.height >= bounds.height)
				mode = 0;
			if (mode == 0)
				scrollTarget += Math.min(Fonts.fontHeight, item.bounds.height);
			else if (mode == 1)
				scrollTarget += item.bounds.height;
			scrollOffset = scrollTarget + 1;
		}
		if (contentHeight > bounds.height) {
			int barHeight = Math.max((bounds.height * bounds.height) / contentHeight, 20);
			scrollBarOffset = scrollOffset * (bounds.height - barHeight) / (contentHeight - bounds.height);
		} else
			scrollBarOffset = 0;
	}

	private void activateSelected() {
		ListItem item = items[selectedIndex];
		if (item.type != -1 && isItemFullyVisible(item)) {
			listener.handleEvent(1049862, items[selectedIndex].itemId, selectedIndex, 0, item, null, null);
		}
	}

	private void scrollBy(int direction) {
		// Moving the selection comes first. The view scrolls 40 pixels only when no entry in that
		// direction is fully visible, and it then reselects if the current entry has left the
		// view.
		if (selectedIndex != -1 && selectNextItem(direction))
			return;
		if (contentHeight > bounds.height) {
			if (direction == 6)
				scrollOffset += 40;
			else
				scrollOffset -= 40;
			if (selectedIndex != -1 && !isItemFullyVisible(items[selectedIndex]))
				selectNextItem(direction);
		}
	}

	private boolean selectNextItem(int direction) {
		// Walks outward from the neighbour; if nothing qualifies, it returns false and keeps
		// selectedIndex.
		int i = (direction == 6) ? selectedIndex + 1 : selectedIndex - 1;
		while (i >= 0 && i < itemCount) {
			if (items[i].visible && items[i].type != -1 && isItemFullyVisible(items[i])) {
				selectedIndex = i;
				return true;
			}
			if (direction == 6)
				i++;
			else
				i--;
		}
		return false;
	}

	private boolean isItemFullyVisible(ListItem item) {
		tempBounds.x = bounds.x + item.bounds.x;
		tempBounds.y = bounds.y + item.bounds.y - scrollOffset;
		tempBounds.width = item.bounds.width;
		tempBounds.height = item.bounds.height;
		int mode = item.layoutMode;
		// An entry at least as tall as the view can never fit, so mode 1 uses mode 0.
		if (mode == 1 && item.bounds.height >= bounds.height)
			mode = 0;
		switch (mode) {
		case 0:
			return bounds.isVerticallyDisjoint(tempBounds);
		case 1: {
			// The item must start inside the bounds and end above their bottom edge
			int x = tempBounds.x;
			int y = tempBounds.y;
			int width = tempBounds.width;
			int height = tempBounds.height;
			int boundsWidth = bounds.width;
			int boundsHeight = bounds.height;
			if ((boundsWidth | boundsHeight | width | height) < 0)
				return false;
			int boundsX = bounds.x;
			int boundsY = bounds.y;
			// The entry must start at or past the view's left and top and end by its bottom: with
			// view y 0 and height 100, an entry at y 90 with height 20 ends at 110 and fails.
			if (x >= boundsX && y >= boundsY) {
				int boundsBottom = boundsHeight + boundsY;
				int bottom = height + y;
				// A zero height, or a y + height that overflows, gives bottom <= y, which with an
				// ordinary view returns false.
				if (bottom <= y) {
					if (boundsBottom >= boundsY || bottom > boundsBottom)
						return false;
				} else if (boundsBottom >= boundsY && bottom > boundsBottom) {
					return false;
				}
				return true;
			}
			return false;
		}
		case 2:
			// Trims fontHeight - 1 from an entry that starts at or above the view top, or shifts
			// down one that runs past bounds.height, before the mode 0 test.
			if (tempBounds.y <= bounds.y)
				tempBounds.height -= Fonts.fontHeight - 1;
			else if (tempBounds.y + tempBounds.height > bounds.height)
				tempBounds.y += Fonts.fontHeight - 1;
			return bounds.isVerticallyDisjoint(tempBounds);
		}
		return false;
	}

	private void clampScroll() {
		// Inverse of the thumb formula: a thumb top of 37 with height 100 and content 400 gives 37
		// * 300 / 75 = 148.
		int barHeight = Math.max((bounds.height * bounds.height) / contentHeight, 20);
		scrollOffset = scrollBarOffset * (contentHeight - bounds.height) / (bounds.height - barHeight);
		if (scrollOffset < 0) {
			scrollOffset = 0;
			scrollBarOffset = 0;
		}
		if (scrollOffset + bounds.height >= contentHeight) {
			scrollOffset = contentHeight - bounds.height;
			scrollBarOffset = scrollOffset * (bounds.height - barHeight) / (contentHeight - bounds.height);
		}
		if (listener != null)
			listener.handleEvent(1049859, scrollOffset, 0, 0, null, null, null);
	}

	public final void setItems(ListItem[] items) {
		// The array is kept by reference and selection and scroll are not reset; a null array
		// fails on the length read.
		this.items = items;
		itemCount = items.length;
	}
}
