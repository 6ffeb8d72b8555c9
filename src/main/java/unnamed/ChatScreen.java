/*
 * Shows one conversation. The top is a header with the contact's status and type icons and its
 * name. Below it is the contact's message text, laid out by a TextFlow and scrolled by a
 * ScrollList2. setContact or reloadMessages loads a tab's buffer into the TextFlow, wraps it, and
 * copies its anchors into the list. The list reports its scroll position back as event 1049859,
 * which sets scrollY, and the paint event uses scrollY as the text offset. Outgoing lines and
 * buzzes are appended to the tab's buffer and passed to the IM client. The class is also the
 * TextFlow's image provider, sizing and drawing sender labels and smileys.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class ChatScreen extends LayeredScreen implements EventHandler {
	/**
	 * The open tab, or null to show the stored history instead. Most menu actions read it, so they
	 * expect setContact to have set it.
	 */
	public ChatTab contact;
	private AutoScroller eventHelper;
	private MessageComposer screenFactory;
	private ImMainScreen controller;
	private MenuItem[] menus;
	/**
	 * Starts as a fresh MessageHistory shown while no tab is open. setContact replaces it with the
	 * opened tab's buffer.
	 */
	private MessageHistory history;
	private TextFlow messageView;
	private ScrollList2 chatView;
	/**
	 * Vertical offset for painting the text. It is the negation of the last scroll position
	 * reported by chatView.
	 */
	private int scrollY;

	public ChatScreen(MainCanvas canvas, ImMainScreen controller) {
		super(canvas);
		this.controller = controller;
		this.screenFactory = new MessageComposer();
		this.screenFactory.setListener(this);
		SkinImages.loadImages();
		this.history = new MessageHistory(100);
		this.chatView = new ScrollList2(canvas, this);
		this.messageView = new TextFlow();
		this.messageView.imageProvider = this;
		this.messageView.setText(this.history.chars, this.history.length);
		this.chatView.itemCount = 0;
		this.chatView.selectedIndex = -1;
		this.chatView.contentHeight = this.messageView.totalHeight + Fonts.fontHeight;
		// The list is installed as background, and the paint handler draws the text over it,
		// clipped to the list's bounds.
		this.background = this.chatView;
		this.autoResize = false;
		this.menus = new MenuItem[3];
		// The Chat entry carries chatMode. It is already 1 here because field initializers run
		// after super(canvas) returns and before this body. The Navigate entries map to action
		// codes 20 and 21, handled below.
		this.menus[0] = new MenuItem("Options", new MenuItem[]{new MenuItem("Chat", this.chatMode), new MenuItem("Send Email", 8), new MenuItem("Send Buzz", 9), new MenuItem("Send Quicktext", 11), new MenuItem("View Profile", 12), new MenuItem("Navigate to", new MenuItem[]{new MenuItem("Home", -1, 0, 10), new MenuItem("First item", 20, 0, 1), new MenuItem("Last item", 21, 0, 9)}, (byte)0), new MenuItem("Close Chat", 4), new MenuItem("Back", 2)}, (byte)0);
		this.data = MenuState.create(this, 7, "Options", 0, "Chat", this.chatMode, "Close Chat", 4, this.menus[0], 1);
		this.data.commandMode = 3;
		this.eventHelper = new AutoScroller();
		this.eventHelper.target = this;
	}

	/**
	 * Action code shared by the Chat menu entry, the select event and digit keys. Case 1 of the
	 * 1093635 handler opens the composer.
	 */
	private int chatMode = 1;

	/**
	 * Dispatches on event type: paint, relayout, key input, scroll notices from chatView, text
	 * returned by editors, and menu actions. Unknown types go to LayeredScreen; handled ones
	 * return 0.
	 */
	public final int handleEvent(int type, int code, int key, int extra, Object arg0, Object arg1, Object arg2) {
		switch(type) {
		case 108:
			try {
				Painter g = (Painter)arg0;
				super.handleEvent(type, code, key, extra, arg0, arg1, arg2);
				if(this.contact != null) {
					// Status icons are 16 px cells in a strip, so status 2 picks the cell at
					// source x 32.
					g.drawRegion(SkinImages.statusImage, this.contact.contact.status << 4, 0, 16, 16, 0, 20, this.bounds.y + 2, 20);
					g.setColor(0);
					String title;
					if(this.contact.contact.getName().length() != 0) {
						title = this.contact.contact.getName();
					} else {
						title = ServiceNames.statusLabelsShort[this.contact.contact.status];
					}

					// The contact type picks the column. Row 0 is used for any nonzero status and
					// row 16 for status 0.
					g.drawRegion(SkinImages.imImage, this.contact.contact.type << 4, this.contact.contact.status > 0 ? 0 : 16, 16, 16, 0, 2, this.bounds.y + 2, 20);
					// The name starts after both icons and is fitted to the screen width minus 22
					// px.
					g.drawFittedText(title, 36 + 1, this.bounds.y + 2, this.bounds.width - (7 + 15));
				}

				g.setColor(9742801);
				// Two one-pixel separator lines sit at fontHeight+5 and fontHeight+6 below the
				// top. Relayout starts the list at fontHeight+7, just under them.
				g.drawLine(this.bounds.x, this.bounds.y + 1 + Fonts.fontHeight + 4, this.bounds.width, this.bounds.y + 1 + Fonts.fontHeight + 4);
				g.setColor(13227240);
				g.drawLine(this.bounds.x, this.bounds.y + 1 + Fonts.fontHeight + 4 + 1, this.bounds.width, this.bounds.y + 1 + Fonts.fontHeight + 4 + 1);
				// The clip is narrowed to the list area for the text and then restored, so later
				// drawing keeps the full area.
				ClipRect savedClip = ClipRect.fromClip(g);
				g.setClipArea(this.chatView.bounds);
				this.messageView.paint(g, 6, this.chatView.bounds.y, this.scrollY, this.bounds.width - 10, this.bounds.y + this.bounds.height, 0);
				g.setClipArea(savedClip);
				break;
			} catch (Throwable e) {
				Throwable error = e;
				e.printStackTrace();
				break;
			}
		case 303:
			// Rewraps the text to 12 px less than the width and rebuilds the list items from the
			// text's anchors. It then sizes the list from below the header to the bottom of the
			// owner's content area.
			this.messageView.layout(this.bounds.width - 12);
			this.chatView.setItems(new ListItem[this.messageView.anchors.size()]);
			this.messageView.anchors.copyInto(this.chatView.items);
			this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
			this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
			// The content height is the text height plus one font line of space.
			this.chatView.contentHeight = this.messageView.totalHeight + Fonts.fontHeight;
			this.chatView.bounds.y = this.bounds.y + 2 + Fonts.fontHeight + 5;
			this.chatView.handleEvent(301, this.owner.contentSize.width, this.owner.contentSize.height - this.chatView.bounds.y, 0, (Object)null, (Object)null, (Object)null);
			break;
		case 1049089:
			super.handleEvent(type, code, key, extra, arg0, arg1, arg2);
			// a digit key opens the chat input
			if(48 <= code && code <= 57) {
				this.handleEvent(1093635, this.chatMode, 0, 0, (Object)null, (Object)null, (Object)null);
			}
			break;
		case 1049345:
			this.handleEvent(1093635, this.chatMode, 0, 0, (Object)null, (Object)null, (Object)null);
			break;
		case 1049859:
			// The scroll position is stored on the tab, so setContact can restore it when this tab
			// is reopened.
			if(this.contact != null) {
				this.contact.unusedIndex = code;
			}

			this.scrollY = -code;
			((Canvas)this.owner).repaint();
			break;
		case 1049860:
			this.messageView.setIndex(code);
			break;
		case 1050626:
			switch(code) {
			case 3:
				// The text is sent as-is: the same string fills both text fields. The line is
				// appended to the tab's buffer first, then handed to the IM client.
				String text = (String)arg0;
				ImClient client = (ImClient)Resources2.getObject("ext.im");
				AccountInfo message;
				(message = new AccountInfo()).port = this.contact.contact.type;
				message.path = this.contact.contact.address;
				message.flags = this.contact.contact.type;
				message.timeout = 1;
				message.retries = 1;
				message.user = text;
				message.password = text;
				this.contact.appendMessage(message.host, message.password.toCharArray(), false, message.retries);
				client.requestNotify(this.contact, message);
				((Canvas)this.owner).repaint();
			}
			break;
		case 1093635:
			switch(code) {
			case 1:
				// Opens composer screen 1, cleared, with the contact's name as its title.
				this.screenFactory.clearInput();
				Displayable displayable;
				(displayable = this.screenFactory.getScreen(1)).setTitle(this.contact.contact.getName());
				Display.getDisplay(AppMidlet2.getInstance()).setCurrent(displayable);
				break;
			case 2:
				this.controller.handleEvent(type, code, key, extra, arg0, arg1, arg2);
				break;
			case 3:
			default:
				break;
			case 4:
				// Close Chat hands this tab to the controller under code 2003.
				this.controller.handleEvent(1093638, 2003, 0, 0, this.contact, (Object)null, (Object)null);
				break;
			case 5:
				// Builds a request keyed with the contact's type and address plus fixed values,
				// and hands it to the controller as action 6.
				Channel channel = this.contact.contact;
				Preferences request;
				(request = new Preferences()).putInt(2, channel.type);
				request.putString(9, channel.address);
				request.putInt(16, 0);
				request.putString(10, "");
				this.controller.handleEvent(1093635, 6, 0, 0, request, (Object)null, (Object)null);
				break;
			case 6:
				// Actions 6 and 7 rebuild from the tab's buffer without scrolling, unlike
				// reloadMessages, which jumps to the end.
				this.messageView.setText(this.contact.buffer.chars, this.contact.buffer.length);
				this.messageView.layout(this.bounds.width - 12);
				this.chatView.setItems(new ListItem[this.messageView.anchors.size()]);
				this.messageView.anchors.copyInto(this.chatView.items);
				this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
				this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
				this.chatView.contentHeight = this.messageView.totalHeight + Fonts.fontHeight;
				break;
			case 7:
				this.messageView.setText(this.contact.buffer.chars, this.contact.buffer.length);
				this.messageView.layout(this.bounds.width - 12);
				this.chatView.setItems(new ListItem[this.messageView.anchors.size()]);
				this.messageView.anchors.copyInto(this.chatView.items);
				this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
				this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
				this.chatView.contentHeight = this.messageView.totalHeight + Fonts.fontHeight;
				break;
			case 8:
				// Types 1 and 3 use the address directly, and type 2 appends a fixed domain. Any
				// other type leaves the address null, so nothing is sent.
				String emailAddress = null;
				switch(this.contact.contact.type) {
				case 1:
				case 3:
					emailAddress = this.contact.contact.address;
					break;
				case 2:
					emailAddress = this.contact.contact.address + "@" + "yahoo.com";
				}

				if(emailAddress != null) {
					Navigator mailer;
					(mailer = (Navigator)Resources2.getObject("client3")).handleEvent(1093638, 28, 0, 0, emailAddress, (Object)null, (Object)null);
				}
				break;
			case 9:
				ImClient buzzClient;
				AccountInfo buzz;
				(buzz = new AccountInfo()).port = this.contact.contact.type;
				buzz.path = this.contact.contact.address;
				buzz.flags = this.contact.contact.type;
				buzz.timeout = 1;
				buzz.retries = 3;
				buzz.user = "<Buzz>";
				buzz.password = "<Buzz>";
				this.contact.appendMessage(buzz.host, buzz.password.toCharArray(), false, buzz.retries);
				(buzzClient = (ImClient)Resources2.getObject("ext.im")).requestNotify(this.contact, buzz);
				((Canvas)this.owner).repaint();
				break;
			case 11:
				this.screenFactory.clearInput();
				Display.getDisplay(AppMidlet2.getInstance()).setCurrent(this.screenFactory.getScreen(2));
				break;
			case 12:
				this.controller.handleEvent(1093635, 16, 0, 0, this.contact.contact, (Object)null, (Object)null);
				break;
			case 13:
				EditScreen editor;
				(editor = new EditScreen(this.owner)).startLimitedTextEdit(this, 3, "Chat", "", 0, 1024);
				this.owner.handleEvent(203, 0, 0, 0, editor, (Object)null, (Object)null);
				break;
			case 20:
				this.chatView.handleEvent(1049863, 0, 0, 0, (Object)null, (Object)null, (Object)null);
				break;
			case 21:
				// Last item scrolls to contentHeight minus the visible height. For example, 500
				// and 200 give 300, which is the bottom of the content.
				this.chatView.handleEvent(1049863, this.chatView.contentHeight - this.chatView.bounds.height, 0, 0, (Object)null, (Object)null, (Object)null);
			}
			break;
		case 1093638:
			switch(code) {
			case 1:
				// The first Options entry reads "Chat Offline" while the contact's status is 0.
				if(this.contact.contact.status != 0) {
					this.menus[0].children[0].label = "Chat";
				} else {
					this.menus[0].children[0].label = "Chat Offline";
				}
				break;
			case 4:
				this.screenFactory.clearInput();
				Display.getDisplay(AppMidlet2.getInstance()).setCurrent(this.screenFactory.getScreen(2));
				break;
			case 10005:
				// Event 3 goes to the owner first for both 10005 and 10006. Empty text sends
				// nothing. arg0 is the plain text, and arg1 is the formatted text stored in the
				// buffer.
				this.owner.handleEvent(3, 0, 0, 0, (Object)null, (Object)null, (Object)null);
				String text = (String)arg0;
				String formatted = (String)arg1;
				if(!text.equals("")) {
					ImClient client = (ImClient)Resources2.getObject("ext.im");
					AccountInfo message;
					(message = new AccountInfo()).port = this.contact.contact.type;
					message.path = this.contact.contact.address;
					message.flags = this.contact.contact.type;
					message.timeout = 1;
					message.retries = 1;
					message.user = text;
					message.password = formatted;
					this.contact.appendMessage(message.host, message.password.toCharArray(), false, message.retries);
					client.requestNotify(this.contact, message);
					((Canvas)this.owner).repaint();
				}
				break;
			case 10006:
				// 10006 only sends event 3, then falls through to the break.
				this.owner.handleEvent(3, 0, 0, 0, (Object)null, (Object)null, (Object)null);
			case 2:
			default:
				break;
			}
			break;
		default:
			return super.handleEvent(type, code, key, extra, arg0, arg1, arg2);
		}

		return 0;
	}

	/**
	 * Shows a tab, or the stored history when passed null. Opening a tab clears its state and
	 * unread count, adopts its buffer, notifies the IM client with code 400090, and rebuilds the
	 * list. If the tab had a nonzero state, the view scrolls to the end; otherwise it returns to
	 * the position saved by the 1049859 handler. With null, no scroll is issued.
	 */
	public final void setContact(ChatTab tab) {
		boolean hadUnread = false;
		if(tab == null) {
			this.contact = null;
			this.messageView.setText(this.history.chars, this.history.length);
			this.messageView.layout(this.bounds.width - 12);
		} else {
			this.contact = tab;
			if(this.contact.state != 0) {
				hadUnread = true;
			}

			this.contact.state = 0;
			this.contact.contact.unread = 0;
			// Because history is replaced, a later setContact(null) shows this tab's buffer rather
			// than the original empty history.
			this.history = tab.buffer;
			ImClient client;
			(client = (ImClient)Resources2.getObject("ext.im")).handleEvent(1093638, 400090, 0, 0, (Object)null, (Object)null, (Object)null);
			this.messageView.setText(tab.buffer.chars, tab.buffer.length);
			this.messageView.layout(this.bounds.width - 12);
		}

		this.chatView.setItems(new ListItem[this.messageView.anchors.size()]);
		this.messageView.anchors.copyInto(this.chatView.items);
		this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
		this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
		this.chatView.contentHeight = this.messageView.totalHeight + Fonts.fontHeight;
		if(this.contact != null) {
			if(hadUnread) {
				// Saving contentHeight as the tab's position means that reopening the tab also
				// starts at the end, unless a scroll is reported in between.
				this.contact.unusedIndex = this.chatView.contentHeight;
				this.chatView.handleEvent(1049863, this.contact.unusedIndex, 0, 0, (Object)null, (Object)null, (Object)null);
			} else {
				this.chatView.handleEvent(1049863, this.contact.unusedIndex, 0, 0, (Object)null, (Object)null, (Object)null);
			}

		}
	}

	/**
	 * Requires a non-null contact. Rebuilds from the tab's buffer like actions 6 and 7, then
	 * scrolls to contentHeight so the newest lines are shown.
	 */
	public final void reloadMessages() {
		this.messageView.setText(this.contact.buffer.chars, this.contact.buffer.length);
		this.messageView.layout(this.bounds.width - 12);
		this.chatView.setItems(new ListItem[this.messageView.anchors.size()]);
		this.messageView.anchors.copyInto(this.chatView.items);
		this.chatView.selectedIndex = this.chatView.itemCount == 0?-1:0;
		this.chatView.contentHeight = this.messageView.totalHeight + Fonts.fontHeight;
		this.chatView.handleEvent(1049863, this.chatView.contentHeight, 0, 0, (Object)null, (Object)null, (Object)null);
	}

	/**
	 * Returns true only when a tab is open and the IM client's vibrate setting is on. The settings
	 * are fetched on every call.
	 */
	public final boolean hasImages() {
		ImClient client = (ImClient)Resources2.getObject("ext.im");
		if(this.contact != null && client.state.alertSettings.vibrate) {
			return true;
		}

		return false;
	}

	/**
	 * For kind 2 (a sender label), index -1 or a channel index picks the entry. With led off, the
	 * width is the name (or the address when silent), plus ':' unless vibrate is on. With led on,
	 * the width is a single '>' or '<'. The width is cached on the channel, and the height is the
	 * font's. Any other kind is a 16x16 cell.
	 */
	public final Size measureImage(Size size, int index, int kind, Font font) {
		if(kind == 2 && this.contact != null) {
			// Index -1 marks the user's own lines, which are drawn with the first entry, the user.
			Channel channel = (Channel)this.contact.entries.elementAt(index == -1?0:index);
			ImClient client;
			if(!(client = (ImClient)Resources2.getObject("ext.im")).state.alertSettings.led) {
				channel.measuredWidth = font.stringWidth(client.state.alertSettings.silent?channel.address:channel.getName());
				if(!client.state.alertSettings.vibrate) {
					channel.measuredWidth += font.stringWidth(":");
				}
			} else if(index == -1) {
				channel.measuredWidth = font.charWidth('>');
			} else {
				channel.measuredWidth = font.charWidth('<');
			}

			size.width = channel.measuredWidth;
			size.height = font.getHeight();
		} else {
			size.width = 16;
			size.height = 16;
		}

		return size;
	}

	/**
	 * Draws what measureImage sized, using the same setting checks so the widths agree. Other
	 * kinds come from a smiley sheet six cells wide: index 8 gives column 2 and row 1, at source
	 * 32,16.
	 */
	public final void drawImage(Painter g, int index, int x, int y, int kind) {
		if(kind == 2) {
			ImClient client;
			if(!(client = (ImClient)Resources2.getObject("ext.im")).state.alertSettings.led) {
				Channel channel;
				if(index == -1) {
					channel = (Channel)this.contact.entries.elementAt(0);
				} else {
					channel = (Channel)this.contact.entries.elementAt(index);
				}

				String label = client.state.alertSettings.silent?channel.address:channel.getName();
				if(!client.state.alertSettings.vibrate) {
					label = label + ":";
				}

				g.drawString(label, x, y, 68);
			} else {
				if(index != -1) {
					g.drawString("<", x, y, 68);
					return;
				}

				g.drawString(">", x, y, 68);
			}
		} else {
			g.drawRegion(SkinImages.smileyImage, index % 6 << 4, index / 6 << 4, 16, 16, 0, x, y, 20);
		}

	}
}
