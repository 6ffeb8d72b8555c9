/*
 * Lists PIM contacts that have a phone number and picks one of their numbers. It supplies the
 * scroll list's rows through the 10496xx callbacks. Load request 1 reads contacts once into
 * allContacts, and search narrows visibleContacts by text while swapping in a shorter menu. OK
 * opens a ListForm of the contact's non-empty numbers. The picked number and contact go to the
 * listener as result 2, and Back outside search reports result 3.
 */
package unnamed;

import java.util.Vector;

public final class ContactListScreen extends LayeredScreen {
	private ScrollList contactView;
	/**
	 * Rows currently shown; it is the same Vector as allContacts except while a search filter is
	 * active.
	 */
	private Vector visibleContacts;
	private Navigator listener;
	/**
	 * Every loaded contact that has a phone, filled by the first load request.
	 */
	private Vector allContacts;
	private boolean searching;
	private MenuItem mainMenu;
	private MenuItem searchMenu;
	/**
	 * Set after the first load, so later load requests reuse allContacts without reading PIM
	 * again.
	 */
	private boolean contactsLoaded;

	public ContactListScreen(MainCanvas me, Navigator l) {
		super(me);
		this.contactsLoaded = false;
		this.listener = l;
		this.contactView = new ScrollList(me);
		// Hands this screen to the list, whose rows are supplied by the 10496xx cases below.
		this.contactView.handleEvent(1049601, 0, 0, 0, this,
				null, null);
		this.background = this.contactView;
		this.visibleContacts = new Vector();
		this.mainMenu = new MenuItem("Options",
				new MenuItem[] { new MenuItem("OK", 3),
						new MenuItem("Search", 4, 0, 0), }, (byte) 0);
		this.searchMenu = new MenuItem("Options",
				new MenuItem[] { new MenuItem("OK", 3), }, (byte) 0);
		this.data = new MenuState(this, 3, "Mark", 3, "Back", 2,
				this.mainMenu, 1);
		this.data.commandMode = 1;
	}

	public final int handleEvent(int cmd, int n, int n2, int n3, Object o,
			Object o2, Object o3) {
		int i;
		switch (cmd) {
		case 108: // paint
			Painter g = (Painter) o;
			g.drawTitledBox("Contact list", ((Screen) this.contactView).bounds, true);
			if (this.visibleContacts.size() > 0)
				this.contactView.handleEvent(108, 0, 0, 0, g, null, null);
			if (this.overlay != null)
				this.overlay.handleEvent(108, 0, 0, 0, g, null, null);
			break;
		case 1093635: // menu command
			switch (n) {
			case 2: // Back
				// Back first leaves search mode, restoring the full list and the main menu; only
				// Back outside search reports result 3.
				if (this.searching == true) {
					this.searching = false;
					this.data.setItems(this.mainMenu);
					this.visibleContacts = this.allContacts;
				} else {
					this.listener.handleEvent(1093638, 3, 0, 0,
							null, null, null);
				}
				break;
			case 4: // Search
				EditScreen i1;
				(i1 = new EditScreen(this.owner)).startLimitedTextEdit(this, 10, "", "", 0, 999);
				// The search text returns as 1050626 with id 10, the id given to the edit screen.
				this.owner.handleEvent(203, 0, 0, 0, i1,
						null, null);
				break;
			case 3: // OK: choose one of the contact's numbers
				try {
					new Preferences();
					Contact3 c3 = (Contact3) this.visibleContacts
							.elementAt(this.contactView.selectedIndex);
					String[] ss = new String[4];
					int pos = 0;
					// phones begins with one separator character that is removed, and the fields
					// are in the order home, mobile, office, office2.
					String[] tk = Resources2.split(
							c3.fields.substring(1), ",", 5);
					// tk is compacted so that its entries line up with the labels in ss
					if (AppUtils2.isNotEmpty(tk[0])) {
						ss[0] = ("Home: " + tk[0]);
						pos++;
					}
					// Example: with home "", mobile "123", office "" and office2 "456", this
					// leaves ss as "Mobile: 123", "Office: 456", tk starting "123", "456", and pos
					// as 2.
					if (AppUtils2.isNotEmpty(tk[1])) {
						ss[pos] = ("Mobile: " + tk[1]);
						tk[pos++] = tk[1];
					}
					if (AppUtils2.isNotEmpty(tk[2])) {
						ss[pos] = ("Office: " + tk[2]);
						tk[pos++] = tk[2];
					}
					if (AppUtils2.isNotEmpty(tk[3])) {
						ss[pos] = ("Office: " + tk[3]);
						tk[pos++] = tk[3];
					}

					// Shows pos rows and keeps tk as payload; case 31 then reads the picked number
					// as o2[n2].
					ListForm lf = new ListForm(this.owner,
							this, c3.text, 31, ss, pos);
					lf.payload = tk;
					pushOverlay(lf);
				} catch (Exception x) {
					x.printStackTrace();
				}
				break;
			case 31: // a phone number was picked
				String[] rowItems = (String[]) o2;
				// Reports result 2 with the number and its Contact3, which CallBackScreen takes as
				// the destination.
				this.listener.handleEvent(1093638, 2, 0, 0,
						rowItems[n2],
						this.visibleContacts.elementAt(this.contactView.selectedIndex), null);
				break;
			default:
				break;
			}
			break;
		case 1093638: // load request
			switch (n) {
			case 1: // load the contacts
				try {
					// Only contacts with a phone are kept.
					if (!this.contactsLoaded) {
						PimLocator pim = PimLocator
								.getInstance();
						Vector list = pim.getRecords(
								1, 0, 8);
						pim.sortRecords(0, 1);
						this.visibleContacts = new Vector(
								list.size());
						for (int t1 = 0; t1 < list.size(); t1++) {
							Contact3 t = (Contact3) list
									.elementAt(t1);
							if (t.hasPhone)
								this.visibleContacts
										.addElement(t);
						}
						this.allContacts = this.visibleContacts;
						this.contactsLoaded = true;
					} else {
						this.visibleContacts = this.allContacts;
					}
					for (i = 0; i < this.visibleContacts.size(); i++) {
						this.visibleContacts.elementAt(i);
					}
				} catch (Exception e3) {
					e3.printStackTrace();
					// Returns -1 if loading throws.
					return -1;
				}
				break;
			default:
				break;
			}
			break;
		case 301: // layout
			this.bounds.width = n;
			this.bounds.height = n2;
			((Screen) this.contactView).bounds.y = (20 + Fonts.fontHeight + 8);
			// The list sits below the header and fills the remaining content height.
			this.contactView.handleEvent(301, this.bounds.width,
					this.owner.contentSize.height - ((Screen) this.contactView).bounds.y, 0,
					null, null, null);
			if (this.overlay != null)
				this.overlay.handleEvent(301, n, n2, 0, null,
						null, null);
			break;
		case 1050626: // text edit result
			String s;
			switch (n) {
			case 10: // search text
				// Case-insensitive substring match on the name or the phone fields; an empty text
				// matches every contact.
				s = ((String) o).toLowerCase();
				Contact3 t2;
				Contact3 cx;
				int end;
				this.visibleContacts = new Vector();
				for (end = 0; end < this.allContacts.size(); end++) {
					t2 = (Contact3) this.allContacts.elementAt(end);
					cx = t2;
					if (cx.text.toLowerCase().indexOf(s) != -1
							|| cx.fields.toLowerCase().indexOf(s) != -1) {
						this.visibleContacts.addElement(t2);
					}
				}
				this.data.setItems(this.searchMenu);
				this.searching = true;
				this.contactView.handleEvent(1049609, 0, 0, 0,
						null, null, null);
				break;
			default:
			}
			break;
		case 1049605: // row background
			Painter g2 = (Painter) o;
			ClipRect r2 = (ClipRect) o2;
			g2.setColor(0xE8EFFF);
			g2.fillRect(r2.x, r2.y, r2.width + 1, r2.height + 1);
			break;

		case 1049604: // row height
			// Two text lines plus 6 pixels: the name, then the label and number.
			i = 2 * Fonts.fontHeight + 6;
			return i;

		case 1049603: // row count
			return this.visibleContacts.size();
		case 1049606: // row paint
			Painter g3 = (Painter) o;
			ClipRect r3 = (ClipRect) o2;
			// n is the row index; when n2 is 0 the row is filled white first.
			if (n2 == 0) {
				g3.setColor(0xFFFFFF);
				g3.fillRect(r3.x, r3.y, r3.width, r3.height);
			}
			g3.setColor(0);
			g3.setFont(Fonts.smallFont);
			Contact3 t3;
			if ((t3 = (Contact3) this.visibleContacts
					.elementAt(n)).selectedNumber == null) {
				int[] positions = {1, 0, 2, 3};
				// show the first non-empty number
				String[] tk = Resources2.split(t3.fields
						.substring(1), ",", 5);
				// Takes the first non-empty number in home, mobile, office, office2 order and
				// caches it with its label on the contact, so later paints skip the split.
				for (int j = 0; j < positions.length; j++) {
					if (!"".equals(tk[j])) {
						t3.selectedNumber = tk[j];
						switch (j) {
						case 0:
							t3.selectedLabel = "Home: ";
							break;
						case 1:
							t3.selectedLabel = "Mobile: ";
							break;
						case 2:
							t3.selectedLabel = "Office: ";
							break;
						case 3:
							t3.selectedLabel = "Office2: ";
							break;
						default:
							break;
						}
						break;
					}
				}
			}
			g3.drawShadowedText(t3.text, r3.x + 20, r3.y + 3,
					r3.width - 20, 0);
			g3.drawShadowedText(t3.selectedLabel + " "
					+ t3.selectedNumber, r3.x + 20, r3.y
					+ Fonts.fontHeight + 3, r3.width - 20,
					0);
			PimIcons.drawTag(g3, r3.x + 2, r3.y + 3,
					t3.ownerId);
			break;
		case 1049607: // row activated
			// Activating a row acts like OK.
			handleEvent(1093635, 3, 0, 0,
					null, null, null);
			break;
		default:
			return super.handleEvent(cmd, n, n2, n3, o, o2, o3);
		}

		return 0;
	}
}
