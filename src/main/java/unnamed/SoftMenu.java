/*
 * Draws and drives a soft key bar with an optional two-level popup menu, keeping all of its state
 * in the MenuState passed with each event. handleEvent dispatches on event codes: 108 paints, 301
 * stores the screen size, 302 recomputes layout, and key and touch events move the selection or
 * fire commands. layoutRoot and layoutSub write row top and bottom offsets into the MenuItems and
 * list rectangles into this object's ClipRects, which both paintMenu and the touch hit tests read,
 * so layout has to run before taps are tested. Chosen commands reach the state's listener through
 * sendAction or activateItem, both of which close the menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class SoftMenu extends Screen {
	/**
	 * Content rectangle of the root list; listFrame is the same area grown by 3 pixels on each
	 * side, and taps are tested against it.
	 */
	private ClipRect listBounds = new ClipRect();
	private ClipRect listFrame = new ClipRect();
	private ClipRect subListBounds = new ClipRect();
	private ClipRect subListFrame = new ClipRect();
	protected MenuItem openRoot;
	public boolean mirrored;
	private int subSelected;
	private int rootSelected;
	// Shortcut characters shown in front of the menu rows: '1'..'9', then '0'
	private static int[] indexLabels = {
		49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48
	};

	public SoftMenu(MainCanvas canvas) {
		super(canvas);
	}

	/**
	 * Returns 2 after a command is sent or an item activated, and 0 in most other cases, including
	 * selection moves; for key events height is the key code and gameAction the MIDP game action.
	 */
	public final int handleEvent(int event, int width, int height, int gameAction, Object data, Object target, Object extra) {
		switch (event) {
			case 108:
				this.paintMenu((Painter)data, (MenuState)target);
				break;
			case 301:
				this.bounds.width = width;
				this.bounds.height = height;
				break;
			case 302: {
				MenuState state = (MenuState)target;
				this.layoutRoot(state);
				if (state.openItems != null) {
					this.layoutSub(state, state.rootIndex);
				}
				break;
			}
			case 1049089:
			case 1049090: {
				// For key events height carries the key code
				MenuState state = (MenuState)target;
				int keyCode = height;
				int action = gameAction;
				// Digit keys (codes 48-57): with the menu open they are matched against the
				// shortcut character that layout stores in item.x, and with it closed they look up
				// keyMap by the digit value, so key '3' (51) finds the item whose group is 3.
				switch (height) {
					case 48:
					case 49:
					case 50:
					case 51:
					case 52:
					case 53:
					case 54:
					case 55:
					case 56:
					case 57: {
						if (state.rootItems != null && state.rootItems.selected) {
							if (state.openItems != null) {
								for (int i = 0; i < state.openItems.getLength(); i++) {
									MenuItem item = state.openItems.children[i];
									if (item.x == height) {
										this.activateItem(state, item);
										((Canvas)this.owner).repaint();
										return 2;
									}
								}
								// No submenu row matched, so the key goes on to the game action
								// handling below.
								break;
							}

							for (int i = 0; i < state.rootItems.getLength(); i++) {
								MenuItem item = state.rootItems.children[i];
								if (item.x == height) {
									if (item.children != null) {
										// A root row with children opens its submenu at its first
										// row instead of firing.
										state.rootIndex = i;
										state.openItems = state.rootItems.children[state.rootIndex];
										state.subIndex = 0;
										((Canvas)this.owner).repaint();
										return 0;
									}

									this.activateItem(state, item);
									((Canvas)this.owner).repaint();
									return 2;
								}
							}
							break;
						}

						MenuItem item;
						if (state.rootItems != null && (item = (MenuItem)state.keyMap.get(new Integer(height - 48))) != null) {
							this.activateItem(state, item);
							((Canvas)this.owner).repaint();
							return 2;
						}
						break;
					}
					default:
						break;
				}

				// MIDP game actions: 1 up and 6 down move and wrap the selection in whichever list
				// is open, 2 left closes the submenu, 5 right opens it, and 8 fire is handled
				// below.
				switch (gameAction) {
					case 1:
						if (state.rootItems != null && state.rootItems.selected) {
							if (state.openItems != null) {
								state.subIndex--;
								if (state.subIndex < 0) {
									// Wraps from the first row to the last, e.g. subIndex 0 in a
									// five-row submenu becomes 4.
									state.subIndex = state.rootItems.children[state.rootIndex].getLength() - 1;
								}
								break;
							}

							state.rootIndex--;
							if (state.rootIndex < 0) {
								state.rootIndex = state.rootItems.getLength() - 1;
							}
						}
						break;
					case 2:
						if (state.openItems != null) {
							state.openItems = null;
							state.subIndex = 0;
						}
						break;
					case 5:
						if (state.rootItems != null && state.rootItems.selected && state.rootItems.children[state.rootIndex].children != null) {
							state.openItems = state.rootItems.children[state.rootIndex];
							state.subIndex = 0;
						}
						break;
					case 6:
						if (state.rootItems != null && state.rootItems.selected) {
							if (state.openItems != null) {
								state.subIndex++;
								if (state.subIndex >= state.rootItems.children[state.rootIndex].getLength()) {
									state.subIndex = 0;
								}
								break;
							}

							state.rootIndex++;
							if (state.rootIndex >= state.rootItems.getLength()) {
								state.rootIndex = 0;
							}
						}
						break;
					case 8:
						// Only codes -5 and -8 count as fire here; other keys with game action 8
						// go on to the soft key switch with their own code.
						if (height != -5 && height != -8) {
							action = 0;
							break;
						}

						if (state.rootItems != null && state.rootItems.selected) {
							// Fire acts like the soft key that selects in the open menu
							if (this.mirrored) {
								keyCode = -7;
							} else {
								keyCode = -6;
							}
							action = 0;
							break;
						}

						// With the menu closed, fire sends the command chosen by commandMode (1
						// after the constructor, 3 after create) with argument 1 if its flag bit
						// is set; otherwise the selection is only reset.
						switch (state.commandMode) {
							case 1:
								if ((state.flags & 1) == 1) {
									this.sendAction(state, state.leftCommand, 1);
									((Canvas)this.owner).repaint();
									return 2;
								}
								break;
							case 2:
								if ((state.flags & 2) == 2) {
									this.sendAction(state, state.rightCommand, 1);
									((Canvas)this.owner).repaint();
									return 2;
								}
								break;
							case 3:
								if ((state.flags & 4) == 4 && state.centerCommand != -1) {
									this.sendAction(state, state.centerCommand, 1);
									((Canvas)this.owner).repaint();
									return 2;
								}
								break;
							default:
								break;
						}

						resetSelection(state);
						break;
					default:
						break;
				}

				// Only keys whose game action is 0 or 8 reach the soft key mapping; arrow keys
				// stop here.
				if (action != 0 && action != 8) {
					break;
				}

				int result = 0;
				// Each group of codes is one soft key, and mirrored swaps which resolver handles
				// it. A resolver result of 0 means a command was sent or nothing applied, and
				// handleEvent then returns 2.
				switch (keyCode) {
					case -22:
					case -19:
					case -7:
					case 57346:
						if (this.mirrored) {
							result = this.resolveLeftKey(state, 0);
						} else {
							result = this.resolveRightKey(state, 0);
						}

						if (result == 0) {
							return 2;
						}
						break;
					case -21:
					case -10:
					case -6:
					case 57345:
						if (this.mirrored) {
							result = this.resolveRightKey(state, 0);
						} else {
							result = this.resolveLeftKey(state, 0);
						}

						if (result == 0) {
							return 2;
						}
						break;
					// -11 closes an open menu; otherwise it sends the right command when that is
					// enabled.
					case -11:
						if (state.rootItems != null && state.rootItems.selected) {
							result = 3;
							break;
						}

						if ((state.flags & 2) == 2) {
							this.sendAction(state, state.rightCommand, 0);
							((Canvas)this.owner).repaint();
							return 2;
						}
						break;
					default:
						break;
				}

				// 1 opens the menu, 2 selects in it, 3 closes it
				switch (result) {
					case 1:
						if (state.rootItems != null && !state.rootItems.selected) {
							state.rootItems.selected = true;
							state.openItems = null;
							state.rootIndex = 0;
							state.subIndex = 0;
						}
						return 0;
					case 2:
						if (state.rootItems != null && state.rootItems.selected) {
							MenuItem item = state.rootItems.children[state.rootIndex];
							if (item.children == null) {
								resetSelection(state);
								this.activateItem(state, item);
								((Canvas)this.owner).repaint();
								return 2;
							}

							if (state.openItems != null) {
								state.rootItems.selected = false;
								// subIndex is read before resetSelection zeroes it; otherwise the
								// first child would always be activated.
								int subIndex = state.subIndex;
								resetSelection(state);
								this.activateItem(state, item.children[subIndex]);
								((Canvas)this.owner).repaint();
								return 2;
							}

							// A root item with children and no open submenu only opens it, and a
							// second select then activates the highlighted child.
							item.selected = true;
							state.openItems = item;
							state.subIndex = 0;
						}
						return 0;
					case 3:
						if (state.rootItems != null && state.rootItems.selected) {
							state.rootItems.selected = false;
							resetSelection(state);
						}
						return 0;
					default:
						return 0;
				}
			}
			case 1049345:
			case 1049346: {
				Point point = (Point)data;
				MenuState state = (MenuState)target;
				// Bar slots are half the width, or a third when all three flag bits are set: at
				// width 240 they are 120 or 80 wide.
				int slotWidth = this.bounds.width / 2;
				if ((state.flags & 7) == 7) {
					slotWidth = this.bounds.width / 3;
				}

				// Top edge of the soft key bar; with height 320 and font height 12 it is 302, and
				// taps below it hit the bar.
				int barTop = this.bounds.height - Fonts.fontHeight - 6;
				// With no menu, event 1049345 on the bar sends the left, center or right command
				// for that slot directly.
				if (state.rootItems == null && event == 1049345) {
					if (point.y > barTop) {
						if (point.x < slotWidth) {
							if ((state.flags & 1) == 1) {
								this.sendAction(state, state.leftCommand, 0);
								((Canvas)this.owner).repaint();
								return 2;
							}
						} else {
							if (point.x < slotWidth << 1 && (state.flags & 7) == 7) {
								this.sendAction(state, state.centerCommand, 0);
								((Canvas)this.owner).repaint();
								return 2;
							}

							if ((state.flags & 2) == 2) {
								this.sendAction(state, state.rightCommand, 0);
								((Canvas)this.owner).repaint();
								return 2;
							}
						}
					}
				} else {
					boolean handled = false;
					// Submenu rows are tested first because the submenu can overlap the root list;
					// the point is passed through offsetBy with the list origin and compared with
					// each row's offsetX..offsetY band.
					if (state.openItems != null && this.subListFrame.contains(point.x, point.y)) {
						Point local = point.offsetBy(this.subListBounds.x, this.subListBounds.y);
						for (int i = 0; i < state.openItems.getLength(); i++) {
							MenuItem item = state.openItems.children[i];
							if (item.offsetX < local.y && local.y <= item.offsetY) {
								state.subIndex = i;
								this.subSelected = i;
								handled = true;
								if (event == 1049346 && this.subSelected == i) {
									this.activateItem(state, item);
									((Canvas)this.owner).repaint();
									return 2;
								}
								break;
							}
						}
					}

					if (!handled && state.rootItems != null && state.rootItems.selected && this.listFrame.contains(point.x, point.y)) {
						Point local = point.offsetBy(this.listBounds.x, this.listBounds.y);
						for (int i = 0; i < state.rootItems.getLength(); i++) {
							MenuItem item = state.rootItems.children[i];
							if (item.offsetX < local.y && local.y < item.offsetY) {
								state.rootIndex = i;
								this.rootSelected = i;
								// On 1049346 a row with children opens its submenu; otherwise an
								// open submenu is only closed, and with none open 1049346
								// activates the row.
								if (event == 1049346 && state.rootItems.children[state.rootIndex].children != null) {
									if (state.openItems != state.rootItems.children[state.rootIndex]) {
										state.openItems = state.rootItems.children[state.rootIndex];
										state.subIndex = 0;
									}
									break;
								}

								if (state.openItems != null) {
									state.openItems = null;
									state.subIndex = 0;
									break;
								}

								if (event == 1049346 && this.rootSelected == i) {
									this.activateItem(state, item);
									((Canvas)this.owner).repaint();
									return 2;
								}
								break;
							}
						}
					} else if (point.y > barTop) {
						// Taps on the soft key bar are turned into key events
						if (event == 1049345 && point.y > barTop) {
							if (point.x < slotWidth) {
								this.handleEvent(1049089, 0, 57345, 0, null, state, null);
							} else if (point.x < slotWidth << 1 && (state.flags & 4) == 4) {
								this.handleEvent(1049089, 0, -5, 8, null, state, null);
							} else if ((state.flags & 2) == 2) {
								this.handleEvent(1049089, 0, 57346, 0, null, state, null);
							}
						}
					} else if (!handled) {
						resetSelection(state);
					}
				}

				((Canvas)this.owner).repaint();
				break;
			}
			// Only moves the highlight to the row under the point, in the submenu if one is open
			// and otherwise in the root list, where it also closes any submenu; nothing is
			// activated.
			case 1049347: {
				Point point = (Point)data;
				MenuState state = (MenuState)target;
				if (state.openItems != null) {
					if (this.subListFrame.contains(point.x, point.y)) {
						Point local = point.offsetBy(this.subListBounds.x, this.subListBounds.y);
						for (int i = 0; i < state.openItems.getLength(); i++) {
							MenuItem item = state.openItems.children[i];
							if (item.offsetX < local.y && local.y <= item.offsetY) {
								state.subIndex = i;
								break;
							}
						}
					}
				} else if (this.listFrame.contains(point.x, point.y) && state.rootItems != null) {
					Point local = point.offsetBy(this.listBounds.x, this.listBounds.y);
					for (int i = 0; i < state.rootItems.getLength(); i++) {
						MenuItem item = state.rootItems.children[i];
						if (item.offsetX < local.y && local.y < item.offsetY) {
							state.rootIndex = i;
							state.openItems = null;
							state.subIndex = 0;
							break;
						}
					}
				}

				((Canvas)this.owner).repaint();
				break;
			}
			case 1049348:
				((Canvas)this.owner).repaint();
				break;
			default:
				break;
		}

		return 0;
	}

	/**
	 * Runs layout again when a different root tree is shown or its built flag is set (layoutRoot
	 * clears it); otherwise it only places the open submenu again. It then draws the bar and,
	 * while the menu is selected, the lists.
	 */
	private void paintMenu(Painter painter, MenuState state) {
		if (state.rootItems != null) {
			if (this.openRoot != state.rootItems || state.rootItems.built) {
				this.layoutRoot(state);
				this.openRoot = state.rootItems;
			} else if (state.openItems != null) {
				this.layoutSub(state, state.rootIndex);
			}
		}

		painter.setColor(16777215);
		// The bar is fontHeight + 6 pixels tall at the bottom, matching barTop in the touch
		// handler, and its labels sit 3 pixels below its top line.
		painter.fillRect(0, this.bounds.height - Fonts.fontHeight - 6, this.bounds.width, Fonts.fontHeight + 6);
		painter.setColor(0);
		painter.setFont(Fonts.smallFont);
		painter.drawLine(0, this.bounds.height - Fonts.fontHeight - 6, this.bounds.width, this.bounds.height - Fonts.fontHeight - 6);
		// No menu shows the enabled commands; a closed menu puts the options label on the left
		// when alignment is 1 and on the right otherwise; an open menu shows select on the left
		// and cancel on the right.
		if (state.rootItems == null) {
			if ((state.flags & 1) == 1) {
				painter.drawText(state.leftLabel, 3, this.bounds.height - 3 - Fonts.fontHeight);
			}

			if ((state.flags & 4) == 4) {
				// 17 and 24 are the MIDP anchor sums HCENTER|TOP and RIGHT|TOP.
				painter.drawString(state.centerLabel, this.bounds.width / 2, this.bounds.height - 3 - Fonts.fontHeight, 17);
			}

			if ((state.flags & 2) == 2) {
				painter.drawString(state.rightLabel, this.bounds.width - 3, this.bounds.height - 3 - Fonts.fontHeight, 24);
			}
		} else if (!state.rootItems.selected) {
			if (state.alignment == 1) {
				painter.drawText(LanguagePack.optionsText, 3, this.bounds.height - 3 - Fonts.fontHeight);
				painter.drawString(state.rightLabel, this.bounds.width - 3, this.bounds.height - 3 - Fonts.fontHeight, 24);
			} else {
				painter.drawText(state.leftLabel, 3, this.bounds.height - 3 - Fonts.fontHeight);
				painter.drawString(LanguagePack.optionsText, this.bounds.width - 3, this.bounds.height - 3 - Fonts.fontHeight, 24);
			}

			if ((state.flags & 4) == 4) {
				painter.drawString(state.centerLabel, this.bounds.width / 2, this.bounds.height - 3 - Fonts.fontHeight, 17);
			}
		} else {
			painter.drawText(LanguagePack.selectText, 3, this.bounds.height - 3 - Fonts.fontHeight);
			painter.drawString(LanguagePack.cancelText, this.bounds.width - 3, this.bounds.height - 3 - Fonts.fontHeight, 24);
		}

		if (state.rootItems != null && state.rootItems.selected) {
			int rowHeight = Fonts.smallFont.getHeight() + 2;
			paintFrame(painter, this.listBounds.x, this.listBounds.y, this.listBounds.width, this.listBounds.height);
			int y = this.listBounds.y;

			for (int i = 0; i < state.rootItems.length; i++) {
				MenuItem item = state.rootItems.children[i];
				// Row positions repeat layoutRoot's arithmetic, including the 3 pixel gap after
				// each enabled row, where paintUnderline draws its line.
				paintHighlight(painter, i == state.rootIndex, this.listBounds.x, y, this.listBounds.width, rowHeight);
				paintUnderline(painter, item.enabled, this.listBounds.x, y, this.listBounds.width, rowHeight);
				painter.setColor(0);
				painter.setColor(0);
				painter.drawText(item.label, this.listBounds.x + 20 + 5, y + 1);
				if (item.x != 0) {
					painter.drawText(String.valueOf((char)item.x), this.listBounds.x + 7, y + 1);
				}

				if (item.group != -1) {
					// The icon strip is indexed in 16 pixel cells by group, so group 3 draws the
					// cell starting at x 48.
					painter.drawRegion(painter.scrollImage, item.group << 4, 0, 16, 16, 0, this.listBounds.x + this.listBounds.width - 17, y + 1, 20);
				}

				// Arrow marking an item with a submenu
				if (item.children != null) {
					painter.graphics.fillTriangle(this.listBounds.x + this.listBounds.width - 10, y + rowHeight / 3, this.listBounds.x + this.listBounds.width - 6, y + rowHeight / 2, this.listBounds.x + this.listBounds.width - 10, y + rowHeight - rowHeight / 3);
				}

				y += rowHeight;
				if (item.enabled) {
					y += 3;
				}
			}

			if (state.openItems != null) {
				paintFrame(painter, this.subListBounds.x, this.subListBounds.y, this.subListBounds.width, this.subListBounds.height);
				int length = state.openItems.length;

				for (int i = 0; i < length; i++) {
					// Submenu rows are drawn at the offsets layoutSub computed, including the 3
					// pixel gaps after enabled rows, so tap areas and drawn rows agree.
					int rowY = this.subListBounds.y + state.openItems.children[i].offsetX;
					paintHighlight(painter, state.subIndex == i, this.subListBounds.x, rowY, this.subListBounds.width, rowHeight);
					paintUnderline(painter, state.openItems.children[i].enabled, this.subListBounds.x, rowY, this.subListBounds.width, rowHeight);
					painter.setColor(0);
					painter.drawText(state.openItems.children[i].label, this.subListBounds.x + 20 + 5, rowY + 1);
					if (state.openItems.children[i].x != 0) {
						painter.drawText(String.valueOf((char)state.openItems.children[i].x), this.subListBounds.x + 7, rowY + 1);
					}

					if (state.openItems.children[i].group != -1) {
						painter.drawRegion(painter.scrollImage, state.openItems.children[i].group << 4, 0, 16, 16, 0, this.subListBounds.x + this.subListBounds.width - 17, rowY + 1, 20);
					}
				}
			}
		}
	}

	/**
	 * With alignment 1 the right key closes an open menu (3) or sends the right command. With
	 * alignment 2 it opens (1) or closes (3) the menu, or sends the right command when there is no
	 * menu. Any other alignment returns result unchanged.
	 */
	private int resolveRightKey(MenuState state, int result) {
		switch (state.alignment) {
			case 1:
				if (state.rootItems != null && state.rootItems.selected) {
					result = 3;
				} else if ((state.flags & 2) == 2) {
					this.sendAction(state, state.rightCommand, 0);
					((Canvas)this.owner).repaint();
					result = 0;
				}
				break;
			case 2:
				if (state.rootItems != null) {
					if (state.rootItems.selected) {
						result = 3;
					} else {
						result = 1;
					}
				} else if ((state.flags & 2) == 2) {
					this.sendAction(state, state.rightCommand, 0);
					((Canvas)this.owner).repaint();
					result = 0;
				}
		}

		return result;
	}

	/**
	 * With alignment 1 the left key opens (1) or selects (2), and with alignment 2 it selects (2)
	 * in an open menu; otherwise the left command is sent when its flag bit is set, and 0 is
	 * returned.
	 */
	private int resolveLeftKey(MenuState state, int result) {
		switch (state.alignment) {
			case 1:
				if (state.rootItems != null) {
					if (state.rootItems.selected) {
						result = 2;
					} else {
						result = 1;
					}
				} else if ((state.flags & 1) == 1) {
					this.sendAction(state, state.leftCommand, 0);
					((Canvas)this.owner).repaint();
					result = 0;
				}
				break;
			case 2:
				if (state.rootItems != null && state.rootItems.selected) {
					result = 2;
				} else if ((state.flags & 1) == 1) {
					this.sendAction(state, state.leftCommand, 0);
					((Canvas)this.owner).repaint();
					result = 0;
				}
		}

		return result;
	}

	/**
	 * Closes both levels and puts the highlight on the first row, so the next open starts from the
	 * top.
	 */
	private static void resetSelection(MenuState state) {
		if (state.rootItems != null) {
			state.rootItems.selected = false;
		}

		state.openItems = null;
		state.rootIndex = 0;
		state.subIndex = 0;
	}

	public final Object queryValue(int key, Object argument) {
		return null;
	}

	/**
	 * Sends event 1093635 with the command and an argument of 1 for fire or 0 for soft keys and
	 * taps, then closes the menu even when no listener is set.
	 */
	private void sendAction(MenuState state, int command, int argument) {
		if (state.listener != null) {
			state.listener.handleEvent(1093635, command, argument, 0, null, null, null);
		}

		resetSelection(state);
	}

	private void activateItem(MenuState state, MenuItem item) {
		// Items in group 10 go to the application instance as event 9002 instead of to the
		// listener and leave the menu state as it is; setItems also keeps them out of keyMap.
		if (item.group == 10) {
			AppMidlet2.getInstance().handleEvent(9002, 0, 0, 0, null, null, null);
		} else {
			// The menu is closed before the command runs: the listener may put another menu in
			// its place, and the one chosen from must not stay open.
			resetSelection(state);
			if (state.listener != null) {
				// The listener gets the item's width and y fields in the same slots where
				// sendAction puts the command and argument.
				state.listener.handleEvent(1093635, item.width, item.y, 0, null, null, null);
			}
		}
	}

	/**
	 * Fills a white margin 3 pixels wide around the content and draws two outlines 2 and 3 pixels
	 * out, matching the 3 pixel growth of listFrame and subListFrame used for hit tests.
	 */
	private static void paintFrame(Painter painter, int x, int y, int width, int height) {
		painter.setColor(16777215);
		painter.fillRect(x - 3, y - 3, width + 6, height + 6);
		painter.setColor(15658734);
		painter.drawRect(x - 2, y - 2, width + 3, height + 3);
		painter.setColor(12303291);
		painter.drawRect(x - 3, y - 3, width + 5, height + 5);
	}

	private static void paintHighlight(Painter painter, boolean highlighted, int x, int y, int width, int height) {
		if (highlighted) {
			painter.setColor(13430527);
			painter.fillRect(x, y, width, height);
		}

	}

	private static void paintUnderline(Painter painter, boolean underlined, int x, int y, int width, int height) {
		if (underlined) {
			painter.setColor(12303291);
			painter.drawLine(x, y + height + 1, x + width - 1, y + height + 1);
		}

	}

	/**
	 * Needs at least one root item, since the first and last rows are adjusted after the loop.
	 * Each row gets a top (offsetX) and bottom (offsetY) relative to the list, with a 3 pixel gap
	 * after enabled rows: with rowHeight 14 and the first row enabled, rows span 0..14 and 17..31.
	 */
	private void layoutRoot(MenuState state) {
		int rowHeight = Fonts.smallFont.getHeight() + 2;
		int maxWidth = 0;
		int openIndex = -1;
		int offset = 0;
		MenuItem root = state.rootItems;

		for (int i = 0; i < root.length; ++i) {
			maxWidth = Math.max(maxWidth, Fonts.smallFont.stringWidth(state.rootItems.children[i].label));
			state.rootItems.children[i].x = indexLabels[i];
			if (state.openItems == state.rootItems.children[i]) {
				openIndex = i;
			}
			state.rootItems.children[i].offsetX = offset;
			offset += rowHeight;
			state.rootItems.children[i].offsetY = offset;
			if (state.rootItems.children[i].enabled) {
				offset += 3;
			}
		}

		// The first row's band reaches 3 pixels up and the last row's 3 pixels down, so taps on
		// the frame margin still hit a row.
		state.rootItems.children[0].offsetX -= 3;
		state.rootItems.children[state.rootItems.length - 1].offsetY += 3;
		// The root list is the screen width minus 40, placed 4 pixels from the left with alignment
		// 1 and 5 pixels from the right otherwise.
		this.listBounds.width = this.bounds.width - 40;
		this.listBounds.height = offset;
		this.listBounds.x = 4;
		if (state.alignment != 1) {
			this.listBounds.x = this.bounds.width - this.listBounds.width - 5;
		}

		// The list ends just above the bar: with height 320, font height 12 and list height 45, y
		// is 320-3-12-3-45-2 = 255.
		this.listBounds.y = this.bounds.height - 3 - Fonts.fontHeight - 3 - this.listBounds.height - 2;
		this.listFrame.x = this.listBounds.x - 3;
		this.listFrame.y = this.listBounds.y - 3;
		this.listFrame.width = this.listBounds.width + 6;
		this.listFrame.height = this.listBounds.height + 6;
		// A submenu already open on one of these rows is placed again because its position depends
		// on the new list bounds.
		if (openIndex != -1) {
			this.layoutSub(state, openIndex);
		}

		// Clearing built stops paintMenu from running layout again on every frame.
		state.rootItems.built = false;
	}

	/**
	 * Lays out the children of the given root row as layoutRoot does, but the list is as wide as
	 * the widest label plus 70 and starts level with the top of that root row. It must run after
	 * layoutRoot because it reads listBounds.y and the row's offsetX.
	 */
	private void layoutSub(MenuState state, int index) {
		int rowHeight = Fonts.smallFont.getHeight() + 2;
		MenuItem item = state.rootItems.children[index];
		int maxWidth = 0;
		int offset = 0;

		for (int i = 0; i < item.length; ++i) {
			item.children[i].x = indexLabels[i];
			maxWidth = Math.max(maxWidth, Fonts.smallFont.stringWidth(item.children[i].label));
			item.children[i].offsetX = offset;
			offset += rowHeight;
			item.children[i].offsetY = offset;
			if (item.children[i].enabled) {
				offset += 3;
			}
		}

		this.subListBounds.width = maxWidth + 20 + 50;
		this.subListBounds.height = offset;
		this.subListBounds.x = 10;
		if (state.alignment != 1) {
			// Right-aligned with an 11 pixel margin: at screen width 240 and content width 130, x
			// is 99.
			this.subListBounds.x = this.bounds.width - this.subListBounds.width - 11;
		}

		this.subListBounds.y = this.listBounds.y + state.rootItems.children[index].offsetX;
		// A submenu that would reach into the soft key bar is moved up to sit above it.
		if (this.subListBounds.y + this.subListBounds.height > this.bounds.height - 3 - Fonts.fontHeight - 5) {
			this.subListBounds.y = this.bounds.height - 3 - Fonts.fontHeight - 5 - this.subListBounds.height;
		}

		this.subListFrame.x = this.subListBounds.x - 3;
		this.subListFrame.y = this.subListBounds.y - 3;
		this.subListFrame.width = this.subListBounds.width + 6;
		this.subListFrame.height = this.subListBounds.height + 6;
	}
}
