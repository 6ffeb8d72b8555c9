/*
 * Lists the device's contacts and sends the chosen contact's fields, such as phone number, e-mail
 * or a vCard attachment, to the listener as call, message or mail requests. Contact data is read
 * from PimLocator into a Preferences object, whose numbered fields are then read back as strings.
 * It also imports contacts from the phone book on a background thread, showing a wait dialog whose
 * overlay id is kept in resultId so the dialog can be closed when the import ends or fails. The
 * 301 case lays out the item list and whichever subviews exist, while other events either swap the
 * background view or are passed to ItemBrowserScreen.
 */
package unnamed;

public final class ContactsScreen extends ItemBrowserScreen {

    /**
     * Overlay id returned by pushOverlay for the most recent dialog; it is passed with event 8193
     * to close that dialog.
     */
    private int resultId;
    /**
     * Stays null until event 406 creates it; the 301 case resizes it only once it exists.
     */
    private RecentContactsForm groupsView;
    /**
     * Stays null until the 1050626 case with arg1 11 creates it.
     */
    private GlobalSearchScreen detailView;

    public ContactsScreen(
            MainCanvas owner,
            AppMidlet midlet) {
        super(owner, midlet, "Contacts", 0, 10);
        // Builds the screen with a SearchForm that reports back to this screen.
        this.loadList(new SearchForm(owner, this));
    }

    protected final Screen createDetailForm() {
        return new ContactListScreen2(this.owner, this);
    }

    protected final Screen createEditForm() {
        return new ContactDetailScreen(this.owner, this);
    }

    public final int handleEvent(
            int code, int arg1, int arg2, int arg3,
            Object obj, Object obj1, Object obj2) {
        switch (code) {
            // Case 1 corresponds to the thread started by case 401; if the importer can't be
            // found, created or run, the exception path closes the wait dialog and reports error
            // 68 to the listener.
            case 1: {
                // runs on the "pim-import" thread; the importer is loaded by name
                try {
                    Class cls = Class.forName("unnamed.PimContactImporter");
                    ContactImporter importer = (ContactImporter) cls.newInstance();
                    // Hands the importer this screen and code 403; the 1093638 case with arg1 403
                    // closes the wait dialog.
                    importer.importContacts(this, 403);

                } catch (Exception ex) {
                    this.handleEvent(8193, this.resultId, 0, 0, null, null, null);
                    super.listener.handleEvent(
                            1093638, 68, arg1, 0,
                            ex, null, null);
                }

                break;
            }
            case 301: {
                bounds.width = arg1;
                bounds.height = arg2;
                // The groups and search subviews start at y 0 and fill the owner's full content
                // height.
                if (this.groupsView != null) {
                    this.groupsView.bounds.y = 0;
                    this.groupsView.handleEvent(
                            301,
                            bounds.width,
                            this.owner.contentSize.height, 0, null, null, null);
                }
                if (this.detailView != null) {
                    this.detailView.bounds.y = 0;
                    this.detailView.handleEvent(
                            301,
                            bounds.width,
                            this.owner.contentSize.height, 0, null, null, null);
                }
                // Reserves a top strip of 28 pixels plus one font height; with a 14-pixel font,
                // for example, safeArea is 42 and the list gets the content height less 42.
                int safeArea = 20 + Fonts.fontHeight + 8;
                int restHeight = this.owner.contentSize.height - safeArea;
                bounds.width = arg1;
                bounds.height = arg2;
                this.itemList.bounds.y = safeArea;
                this.itemList.handleEvent(301, bounds.width, restHeight, 0, null, null, null);
                if (this.editForm != null) {
                    this.editForm.bounds.y = 0;
                    this.editForm.handleEvent(301, bounds.width, restHeight, 0, null, null, null);
                }
                if (this.detailForm != null) {
                    this.detailForm.bounds.y = safeArea;
                    // The detail form sits under the strip like the list, one pixel shorter; the
                    // edit form starts at y 0 but gets the same reduced height as the list.
                    this.detailForm.handleEvent(301, bounds.width, restHeight - 1, 0, null, null, null);
                }
                // Keeps the scroll origin in line with the background view after it has been
                // repositioned.
                this.scrollPos.x = this.background.bounds.x;
                this.scrollPos.y = this.background.bounds.y;
                if (this.overlay != null) {
                    this.overlay.handleEvent(code, arg1, arg2, arg3, obj, obj1, obj2);
                }
                break;
            }
            case 1050626: {
                switch (arg1) {
                    case 11: {
                        // The search view is first given the content height less one font height
                        // and 8 pixels; the next 301 event resizes it to the full height.
                        int neededHeight = Fonts.fontHeight + 8;
                        int restHeight = this.owner.contentSize.height - neededHeight;
                        this.detailView = new GlobalSearchScreen(this.owner, this);
                        this.detailView.handleEvent(301,
                                bounds.width, restHeight, 0, null, null, null);
                        // Passes obj to the new GlobalSearchScreen with request 132, then shows it
                        // as the background.
                        this.detailView.handleEvent(1093638,
                                132, 0, 0, obj, null, null);
                        this.setBackground(this.detailView);
                        break;
                    }
                    default: {
                        super.handleEvent(code, arg1, arg2, arg3, obj, obj1, obj2);
                        break;
                    }
                }
                break;
            }
            case 1093635: {
                switch (arg1) {
                    // Command 404 belongs to the import wait dialog and is ignored here, so the
                    // dialog stays up until the import finishes.
                    case 404: {
                        break;
                    }
                    // 405 and 415 are the result codes of the quick-call list that case 102/202
                    // opens; 405 becomes listener request 67 and 415 becomes 991, passing the
                    // chosen number in obj.
                    case 405: {
                        super.listener.handleEvent(
                                1093638, 67, 0, 0,
                                obj, null, null);
                        break;
                    }
                    case 415: {
                        super.listener.handleEvent(
                                1093638, 991, 0, 0, obj, null, null);
                        break;
                    }
                    default: {
                        super.handleEvent(code, arg1, arg2, arg3, obj, obj1, obj2);
                        break;
                    }
                }
                break;
            }
            case 1093638: {
                // Any exception in these requests is reported to the listener as error 68 along
                // with arg1, and the method then returns 0.
                try {
                    int result = 0;
                    switch (arg1) {
                        case 1: {
                            // Fetches records using arg2, clears the item list with 1049609, then
                            // fills it from the new Vector with request 106.
                            this.items = PimLocator.getInstance().getRecords(arg2, 0, 4);
                            this.itemList.handleEvent(1049609, 0, 0, 0,
                                    null, null, null);
                            this.itemList.handleEvent(1093638,
                                    106, 0, 0, this.items,
                                    null, null);
                            break;
                        }
                        case 21: {
                            String data = null;
                            // arg2 of -1 means obj is already the text to send; otherwise arg2
                            // indexes the items that case 1 loaded, and field 230 of that contact
                            // is read.
                            if (arg2 == -1) {
                                data = (String) obj;
                            } else {
                                Contact3 item = (Contact3) this.items.elementAt(arg2);
                                Preferences prefs = new Preferences();
                                PimLocator.getInstance().saveSyncMap(
                                        0x00, item.kind, item.recordId, prefs);
                                data = prefs.getString(230);
                            }
                            super.listener.handleEvent(
                                    1093638, 32,
                                    0, 0, data, null, null);
                            break;
                        }
                        case 100:
                        case 200: {
                            // arg2 of -1 sends the address string in obj directly; request 100
                            // becomes listener code 64 and 200 becomes 964.
                            if (arg2 == -1) {
                                String address = (String) obj;
                                super.listener.handleEvent(
                                        1093638,
                                        arg1 == 100 ? 64 : 964,
                                        0, 0, address, null, null);
                                break;
                            }

                            Contact3 item = (Contact3) obj;
                            // A contact without a phone sends nothing, and the method returns 0
                            // for it.
                            if (item.hasPhone) {
                                Preferences prefs = new Preferences();
                                PimLocator.getInstance().saveSyncMap(
                                        0x00, item.kind, item.recordId, prefs);
                                String address = prefs.getString(210);
                                super.listener.handleEvent(
                                        1093638,
                                        arg1 == 100 ? 64 : 964,
                                        0, 0, address, null, null);
                            }
                            break;
                        }
                        case 101: {
                            AttachmentEntry attachment = null;
                            String text = null;
                            // When arg3 is 1, the contact is attached as a vCard named after its
                            // text with a ".vcf" suffix, its uuid string going into contentType,
                            // and the message text left empty.
                            if (arg3 == 1) {
                                text = "";
                                Contact3 item = (Contact3) obj;
                                attachment = new AttachmentEntry();
                                attachment.type = 0;
                                attachment.contentType = item.uuid.toString();
                                attachment.name = item.text + ".vcf";
                            } else if (arg2 == -1) {
                                text = (String) obj;
                            } else {
                                Contact3 item = (Contact3) obj;
                                // A contact with no e-mail address sends nothing and returns 0.
                                if (!item.active) {
                                    return 0;
                                }
                                Preferences prefs = new Preferences();
                                PimLocator.getInstance().saveSyncMap(
                                        0x00, item.kind, item.recordId, prefs);
                                text = prefs.getString(202);
                            }
                            // attachment stays null unless the vCard branch above ran.
                            super.listener.handleEvent(
                                    1093638, 28,
                                    0, 0, text, attachment, null);
                            break;
                        }
                        case 102:
                        case 202: {
                            // Typed input bypasses the number list: 202 goes straight to listener
                            // request 991 and 102 to 67, the same codes that list results 415 and
                            // 405 lead to.
                            if (arg2 == -1) {
                                if (arg1 == 202) {
                                    super.listener.handleEvent(
                                            1093638, 991,
                                            0, 0, obj, null, null);
                                } else {
                                    super.listener.handleEvent(
                                            1093638, 67,
                                            0, 0, obj, null, null);
                                }
                                break;
                            }

                            Contact3 item = (Contact3) obj;
                            if (!item.hasPhone) {
                                return 0;
                            }
                            Preferences prefs = new Preferences();
                            PimLocator.getInstance().saveSyncMap(
                                    0x00, item.kind, item.recordId, prefs);
                            // Gathers at most four non-empty numbers in the order of fields 211,
                            // 210, 212, 213; if, for example, only 210 and 213 are set, telnos
                            // holds those two and count is 2.
                            String[] telnos = new String[4];
                            int count = 0;
                            String tmp = null;
                            tmp = prefs.getString(211);
                            if (AppUtils2.isNotEmpty(tmp)) {
                                telnos[count++] = tmp;
                            }
                            tmp = prefs.getString(210);
                            if (AppUtils2.isNotEmpty(tmp)) {
                                telnos[count++] = tmp;
                            }
                            tmp = prefs.getString(212);
                            if (AppUtils2.isNotEmpty(tmp)) {
                                telnos[count++] = tmp;
                            }
                            tmp = prefs.getString(213);
                            if (AppUtils2.isNotEmpty(tmp)) {
                                telnos[count++] = tmp;
                            }
                            // Shows the numbers as a "Quick call" list whose result comes back
                            // through the 1093635 case as 405 or 415.
                            this.pushOverlay(new ListForm(
                                    this.owner,
                                    this,
                                    "Quick call",
                                    arg1 == 102
                                    ? 405
                                    : 415,
                                    telnos, count));
                            break;
                        }
                        case 401: {
                            // The import runs only when the microedition.pim.version system
                            // property exists, which marks the optional PIM API; without it a
                            // notice dialog is shown instead.
                            if (System.getProperty("microedition.pim.version") != null) {
                                this.resultId = this.pushOverlay(DialogFactory.createDialog(
                                        this.owner,
                                        2,
                                        2,
                                        404, 0, this,
                                        "Please wait while importing contact"));
                                // The wait dialog is pushed first so that resultId is set before
                                // the thread can report completion or failure.
                                AppUtils2.startThread(this,
                                        1,
                                        null,
                                        "pim-import");
                            } else {
                                this.resultId = this.pushOverlay(DialogFactory.createDialog(
                                        this.owner,
                                        2,
                                        1,
                                        0, 0, this,
                                        "Sorry but your phone does not have the necessary function for us to access your phonebook."));
                            }
                            break;
                        }
                        case 403: {
                            this.handleEvent(8193, this.resultId, 0, 0, null, null, null);
                            break;
                        }
                        case 406: {
                            // Creates a fresh groups view each time, sized with the same reduced
                            // height, and shows it as the background; case 407 switches back to
                            // the item list.
                            this.groupsView = new RecentContactsForm(this.owner, this);
                            int neededHeight = Fonts.fontHeight + 8;
                            int restHeight = this.owner.contentSize.height - neededHeight;
                            if (this.groupsView != null) {
                                this.groupsView.bounds.y = neededHeight;
                                this.groupsView.handleEvent(301,
                                        bounds.width, restHeight, 0, null, null, null);
                            }
                            this.setBackground(this.groupsView);
                            break;
                        }
                        case 407: {
                            this.setBackground(this.itemList);
                            break;
                        }
                        case 408: {
                            // Replaces any earlier edit form and gives the new one obj, obj1 and
                            // the view currently in the background, before making it the
                            // background.
                            this.editForm = this.createEditForm();
                            this.editForm.handleEvent(
                                    1093638, 106,
                                    1, 0, obj, obj1, this.background);
                            this.setBackground(this.editForm);
                            break;
                        }
                        case 4091: {
                            EditScreen es = new EditScreen(this.owner);
                            // Opens a text editor with this screen as target and 11, the same
                            // value the 1050626 case handles with arg1 11 by opening
                            // GlobalSearchScreen.
                            es.startTextEdit(
                                    this,
                                    11,
                                    PresenceConstants.recipientSearchModes[2],
                                    "", 0, 999, 4, 2, 4);
                            this.owner.handleEvent(
                                    203, 0, 0, 0, es, null, null);
                            break;
                        }
                        default: {
                            result = super.handleEvent(code, arg1, arg2, arg3, obj, obj1, obj2);
                            break;
                        }
                    }
                    // Handled requests return 0 unless a branch returned early; unhandled ones
                    // return the superclass result.
                    return result;
                } catch (Exception ex) {
                    super.listener.handleEvent(
                            1093638, 68, arg1, 0, ex, null, null);
                }

                break;
            }
            default: {
                return super.handleEvent(code, arg1, arg2, arg3, obj, obj1, obj2);
            }
        }
        // Reached by the cases that end with break, including an exception caught while handling
        // request 1093638.
        return 0;
    }
}
