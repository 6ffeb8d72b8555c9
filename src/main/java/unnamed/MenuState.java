/*
 * Holds one screen's soft key setup and menu selection, which SoftMenu reads and changes on each
 * event. The bits of flags are tested by SoftMenu as 1 left, 2 right and 4 center, and they enable
 * the labelled commands. rootIndex, subIndex and openItems track the open menu, and keyMap maps
 * shortcut numbers to items.
 */
package unnamed;

import java.util.Hashtable;

public final class MenuState {
	public int flags;
	public int alignment;
	public Navigator listener;
	public MenuItem rootItems;
	public String rightLabel;
	public String leftLabel;
	public String centerLabel = "";
	public int rightCommand;
	public int leftCommand;
	public int centerCommand;
	public int commandMode;
	public MenuItem openItems;
	public int rootIndex;
	public int subIndex;
	public Hashtable keyMap = new Hashtable();

	public MenuState() {
	}

	public MenuState(Navigator listener, int flags, String leftLabel, int leftCommand, String rightLabel, int rightCommand, MenuItem items, int alignment) {
		this.listener = listener;
		this.flags = flags;
		this.leftLabel = leftLabel;
		this.leftCommand = leftCommand;
		this.rightLabel = rightLabel;
		this.rightCommand = rightCommand;
		this.setItems(items);
		this.alignment = alignment;
		this.commandMode = 1;
	}

	public static MenuState create(Navigator listener, int flags, String leftLabel, int leftCommand, String centerLabel, int centerCommand, String rightLabel, int rightCommand, MenuItem items, int alignment) {
		MenuState state;
		(state = new MenuState(listener, flags, leftLabel, leftCommand, rightLabel, rightCommand, items, alignment)).centerLabel = centerLabel;
		state.centerCommand = centerCommand;
		state.commandMode = 3;
		return state;
	}

	/**
	 * Rebuilds keyMap only when a different non-null tree arrives, indexing top-level items and
	 * their direct children by group and skipping -1 and 10; a later item with the same group
	 * replaces an earlier one. With null the old map stays, but SoftMenu checks rootItems before
	 * using it.
	 */
	public final void setItems(MenuItem items) {
		if (this.rootItems != items && items != null) {
			this.keyMap.clear();

			for (int i = 0; i < items.children.length; ++i) {
				MenuItem item;
				if ((item = items.children[i]) != null) {
					if (item.group != -1 && item.group != 10) {
						this.keyMap.put(new Integer(item.group), item);
					}

					if (item.children != null) {
						for (int j = 0; j < item.children.length; ++j) {
							MenuItem child;
							if ((child = item.children[j]) != null && child.group != -1 && child.group != 10) {
								this.keyMap.put(new Integer(child.group), child);
							}
						}
					}
				}
			}
		}

		this.rootItems = items;
	}
}
