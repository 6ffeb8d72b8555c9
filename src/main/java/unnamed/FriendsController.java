/*
 * Keeps the IM roster screen as the default background and swaps a single sub-screen in and out as
 * background in response to numbered events. Most 1093638 codes either build a form, prime it with
 * init events and show it, or act on the IM client fetched from Resources2 under "ext.im" and then
 * clear currentScreen to go back to the roster. The 1093635 branch opens a form for a friend
 * request's Preferences, accepts the request, or answers it with code 5. The higher 40xxx and
 * 400xxx codes react to client notices such as sign-in results, incoming messages and pending add
 * requests. The paused flag, set by event 101 and cleared by 102, suppresses alert pop-ups and is
 * reported through event 400089.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class FriendsController extends LayeredScreen
{
    /**
     * The sub-screen shown in place of the roster, or null while the roster is showing.
     */
    private LayeredScreen currentScreen;
    private ImMainScreen rosterView;
    /**
     * Overlay ids from pushOverlay. They are kept so the sign-in error can later be sent back
     * through event 8193, and so a second request dialog is not stacked on the first.
     */
    private int signInDialogId;
    private int requestDialogId;
    /**
     * True between events 101 and 102. While it is set, incoming-message pop-ups are skipped and
     * event 400089 answers 0.
     */
    protected boolean paused;
    private AppMidlet listener;

    public FriendsController(MainCanvas owner, AppMidlet listener)
    {
        super(owner);
        this.listener = listener;
        rosterView = new ImMainScreen(owner, this);
        background = rosterView;
    }

    public final int handleEvent(int eventCode, int param1, int param2, int param3, Object objParam1, Object objParam2, Object objParam3)
    {
        switch(eventCode)
        {
        case 101:
        {
            paused = true;
            // Event 101 first resets to the plain roster (case 15), sends code 16387 to the
            // notification screen and asks the IM client for an update.
            rosterView.handleEvent(1093638, 3005, 0, 0, null, null, null);
            handleEvent(1093638, 15, 0, 0, null, null, null);
            AlertScreen alert = (AlertScreen)Resources2.getObject("ext.notify");
            alert.handleEvent(1093638, 16387, 3, 0, null, null, null);
            ImClient im = (ImClient)Resources2.getObject("ext.im");
            im.requestUpdate();
            // Setting 20 is a one-shot flag: it is reset to 0 before sendThird runs, so this path
            // opens the accounts screen only once. Failures of sendThird are ignored.
            if(im.state.alertSettings.getInt(20, 0) == 1)
            {
                im.state.alertSettings.putInt(20, 0);
                try { im.state.sendThird(); } catch(Exception ex){}
                currentScreen = new ImAccountsScreen(owner, this);
                // The accounts screen gets init event 2 and then 101 before being shown, the same
                // order that case 1 below uses.
                currentScreen.handleEvent(1093638, 2, 0, 0, null, null, null);
                currentScreen.handleEvent(101, 0, 0, 0, null, null, null);
                setBackground(currentScreen);
            }
            break;
        }
        case 102:
            paused = false;
            break;
        case 1093635:
            switch(param1)
            {
            case 1:
            {
                Preferences prefs = (Preferences)objParam1;
                currentScreen = new RequestAcceptForm(owner, this);
                currentScreen.handleEvent(1093638, 1, 0, 0, prefs, null, null);
                setBackground(currentScreen);
                break;
            }
            case 2:
            {
                Preferences prefs = (Preferences)objParam1;
                // Accepted contacts go into the "Friends" group under key 10.
                prefs.putString(10, "Friends");
                
                ImClient im = (ImClient) Resources2.getObject("ext.im");
                im.sendMessageTo(3, prefs);
                // The roster add is sent only when no contact exists for the key built from key 2
                // and key 9, so accepting twice does not add twice.
                if(im.state.contacts.getContact(ContactList.makeKey(prefs.getInt(2, 0), prefs.getStringOr(9, ""))) == null)
                    im.sendMessageTo(1, prefs); //add contact to roster;
                
                //remove the contact from the pending buddies
                for(int k=0; k<im.buddies.size(); k++)
                {
                    Preferences c = (Preferences)im.buddies.elementAt(k); 
                    // Matching is by the key-9 string. Only the first match is removed, and the
                    // loop stops there because the removal shifts later elements.
                    if(c.getStringOr(9, "").equals(prefs.getString(9)))
                    {
                        im.buddies.removeElementAt(k);
                        break;
                    }
                }
                im = (ImClient)Resources2.getObject("ext.im");
                // The roster's search item is hidden once no pending buddies remain; case 6001101
                // applies the same rule.
                if(im.buddies.size()==0)
                    rosterView.hideSearchItem();
                
                currentScreen = null;
                setBackground(rosterView);
                break;
            }
            case 3:
            {
                Preferences prefs = (Preferences)objParam1;
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                // Answers with code 5, the same call that case 12 of the 1093638 branch makes.
                im.answerRequest(5, prefs);
                currentScreen = null;
                setBackground(rosterView);
                break;
            }
            }
            break;
        case 1093638:
            switch(param1)
            {
            case 1:
                currentScreen = new ImAccountsScreen(owner, this);
                currentScreen.handleEvent(1093638, 2, 0, 0, null, null, null);
                currentScreen.handleEvent(101, 0, 0, 0, null, null, null);
                setBackground(currentScreen);
                break;
            case 2:
                listener.handleEvent(1093638, 2, 1, 30, null, null, null);
                break;
            case 3:
            case 6:
                // Precondition: a sub-screen must be showing, since currentScreen receives 102
                // before it is cleared.
                currentScreen.handleEvent(102, 0, 0, 0, null, null, null);
                currentScreen = null;
                setBackground(rosterView);
                break;
            case 4: //chat with buddy
            {
                Channel ch = (Channel)objParam1;
                // Opening the chat is left to the roster as code 2001 with the Channel; case 16
                // uses the same code and passes all parameters through.
                rosterView.handleEvent(1093638, 2001, 0, 0, ch, null, null);
                break;
            }
            case 5:
                // With no Preferences given, the add form starts from a blank entry already in the
                // "Friends" group.
                if(objParam1==null)
                {
                    Preferences prefs = new Preferences();
                    prefs.putString(10, "Friends");
                    objParam1=prefs;
                }
                currentScreen = new AddImContactForm(owner, this);
                currentScreen.handleEvent(1093638, 1, 0, 0, objParam1, null, null);
                setBackground(currentScreen);
                break;
            case 7:
            {
                Preferences prefs = (Preferences)objParam1;
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                im.sendMessageTo(1, prefs);
                currentScreen = null;
                setBackground(rosterView);
                // The confirmation names the contact from key 9 of the Preferences that were sent.
                pushOverlay(new FooterText(owner, 1, "OK", 0, "", 0, "", 0, this, "Info", Resources2.format("Invitation to add {0} has been sent.", prefs.getString(9)), null, null));
                break;
            }
            case 8:
            {
                Channel ch = (Channel)objParam1;
                // The channel is flagged as requested before message 2 goes out for it.
                ch.requested = true;
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                im.sendMessageTo(2, ch);
                currentScreen = null;
                setBackground(rosterView);
                break;
            }
            case 9:
            {
                Preferences prefs = (Preferences)objParam1;
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                // Unlike the 1093635 accept path, this answers with code 3 and leaves the pending
                // buddy list alone; the roster add uses the same key check.
                im.answerRequest(3, prefs);
                
                if(im.state.contacts.getContact(ContactList.makeKey(prefs.getInt(2, 0), prefs.getStringOr(9, ""))) == null)
                    im.sendMessageTo(1, prefs); //add contact to roster;
                currentScreen = null;
                setBackground(rosterView);
                break;
            }
            case 10:
            {
                Preferences prefs = (Preferences)objParam1;
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                im.answerRequest(4, prefs);
                currentScreen = null;
                setBackground(rosterView);
                break;
            }
            case 11: //requests
                currentScreen = new RequestListForm(owner, this);
                setBackground(currentScreen);
                break;
            case 12:
            {
                Preferences prefs = (Preferences)objParam1;
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                im.answerRequest(5, prefs);
                currentScreen = null;
                setBackground(rosterView);
                break;
            }
            case 13: //quick text
                currentScreen = new QuicktextListForm(owner, this);
                setBackground(currentScreen);
                break;
            case 15:
                currentScreen = null;
                setBackground(rosterView);
                break;
            case 16:
                rosterView.handleEvent(1093638, 2001, param2, param3, objParam1, objParam2, objParam3);
                break;
            case 824:
            {
                ImStatusEditScreen statusEditScreen = new ImStatusEditScreen(owner, this, (ConnectionSettings)objParam1);
                // The status editor is sized to this controller's bounds before it becomes the
                // background.
                statusEditScreen.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
                currentScreen = statusEditScreen;
                setBackground(currentScreen);
                break;
            }
            case 1123:
            {
                AvatarInfoScreen avatarInfoScreen = new AvatarInfoScreen(owner, this);
                // The avatar screen lays its text out to bounds.width - 12 when loading, so the
                // size event is sent before load event 1 with the Channel.
                avatarInfoScreen.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
                avatarInfoScreen.handleEvent(1093638, 1, 0, 0, objParam1, null, null);
                currentScreen = avatarInfoScreen;
                setBackground(currentScreen);
                break;
            }
            case 40001:
                // Only an accounts screen gets this notice with objParam1. The background,
                // whichever screen it is, gets 3003 either way.
                if(currentScreen instanceof ImAccountsScreen)
                    currentScreen.handleEvent(1093638, 3, 0, 0, objParam1, null, null);
                background.handleEvent(1093638, 3003, 0, 0, null, null, null);
                break;
            case 40002: //sign-in failed
                // The sign-in error dialog appears only when param2 is 2; the roster list is
                // refreshed with code 101 in every case.
                if(param2==2)
                    signInDialogId = pushOverlay(DialogFactory.createDialog(owner, 2, 1, 0, 0, this, "", "Service failed to sign in, please check your service configuration/info or try again later"));
                
                rosterView.roster.handleEvent(1093638, 101, 0, 0, null, null, null);
                break;
            case 40003:
                if(currentScreen instanceof ImAccountsScreen)
                    currentScreen.handleEvent(1093638, 2, 0, 0, null, null, null);
                break;
            case 40004: //incoming message
            {
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                AlertSettings alertSettings = im.state.alertSettings;
                AccountInfo msg = (AccountInfo)objParam1;
                // The retries field selects the alert: 3 and 4 count as a buzz and have the
                // message's user text replaced, 5 raises no alert, and any other value alerts only
                // when param2 is 1.
                switch(msg.retries)
                {
                case 3:
                case 4:
                    AlertScreen alert = (AlertScreen)Resources2.getObject("ext.notify");
                    msg.user = "send you a buzz!";
                    // A buzz with flashing on and a param2 of 1 plays the ringtone and, unless
                    // paused, shows a pop-up for the chat found by port and host. Any other buzz
                    // plays only the alert sound.
                    if(im.state.alertSettings.flashing && param2==1)
                    {
                        if(!paused)
                            alert.handleEvent(1093638, 16385, 0, 0, im.state.chatList.get(msg.port, msg.host), msg, null);
                        alert.playTone(alertSettings.ringtone, alertSettings.volume, true, false);
                    }
                    else
                        alert.playTone(alertSettings.alertSound, alertSettings.volume, true, false);
                    break;
                case 5:
                    break;
                default:
                    if(param2==1)
                    {
                        alert = (AlertScreen)Resources2.getObject("ext.notify");
                        if(!paused)
                            alert.handleEvent(1093638, 16385, 0, 0, im.state.chatList.get(msg.port, msg.host), msg, null);
                        alert.playTone(alertSettings.ringtone, alertSettings.volume, true, false);
                    }
                    break;
                }
                // Whatever the alert, the roster receives the message as code 2002 and the canvas
                // is repainted.
                rosterView.handleEvent(1093638, 2002, param2, 0, objParam1, objParam2, null);
                ((Canvas)owner).repaint();
                break;
            }
            case 40005: //pending add requests
            {
                // Nothing happens if a status renderer or request list is showing, or if the
                // request dialog is already the top overlay.
                if(currentScreen!=null && currentScreen instanceof ImStatusRenderer
                   || currentScreen!=null && currentScreen instanceof RequestListForm
                   || overlay!=null && overlay.id == requestDialogId)
                    break;
                
                // More than one pending request opens the full list instead of a dialog.
                if(param2>1)
                {
                    currentScreen = new RequestListForm(owner, this);
                    setBackground(currentScreen);
                    rosterView.showSearchItem();
                    break;
                }
                Preferences prefs = (Preferences)objParam1;
                // A single request gets a dialog whose buttons carry ids 1, 2 and 3, the values
                // the 1093635 branch handles; requestDialogId is kept for the check above.
                requestDialogId = pushOverlay(new FooterText(owner, 7, "More", 1, "Accept", 2, "Ignore", 3, this, "Info", Resources2.format("{0} request to add you in his or her messenger.\nYou can edit his or her information using left menu.", prefs.getString(9)), prefs, null));
                rosterView.showSearchItem();
                break;
            }
            case 40006:
                ((Canvas)owner).repaint();
                break;
            case 100551:
                if(objParam1!=null)
                {
                    ImClient im = (ImClient)Resources2.getObject("ext.im");
                    ConnectionSettings s = (ConnectionSettings)objParam1;
                    // Slot 0 is assumed to exist; the edited status is copied into it, reloaded and
                    // sent as the global status.
                    s.copyInto(im.state.accounts.slots[0]);
                    im.state.accounts.slots[0].loadFromStore();
                    im.requestFirstItem(im.state.accounts.slots[0].bits);
                }
                // The roster is shown again even when no settings were passed.
                currentScreen = null;
                setBackground(rosterView);
                break;
            case 400089:
                // Returns 0 while paused and 1 otherwise.
                if(paused) return 0;
                return 1;
            case 400091: //session options changed
            {
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                AlertSettings settings = im.state.alertSettings;
                settings.loadValues();
                int o = im.state.contacts.options;
                // Settings 3 and 2 drive bits 1 and 2 of the contact-list options, leaving the
                // other bits as they are. For example, options 6 with setting 3 on and setting 2
                // off gives 5.
                if(settings.getInt(3, 0) == 1)
                    o |=1;
                else
                    o &= ~1;
                
                if(settings.getInt(2, 0) == 1)
                    o |=2;
                else
                    o &= ~2;
                
                // Group mode, options and sort mode (setting 1 plus 1, so 0 becomes 1) are all set
                // before create rebuilds the list, and only then is the roster refreshed.
                im.state.contacts.setGroupMode(settings.getInt(8, 0));
                im.state.contacts.setOptions(o);
                im.state.contacts.setSortMode(settings.getInt(1, 0)+1);
                im.state.contacts.create();
                rosterView.roster.handleEvent(1093638, 101, 0, 0, null, null, null);
                break;
            }
            case 400094:
                // The same roster refresh as a sign-in failure, but with a param2 of 1.
                rosterView.roster.handleEvent(1093638, 101, 1, 0, null, null, null);
                break;
            case 400095:
            {
                Channel ch = (Channel)objParam1;
                // This reuses requestDialogId, so while the approval notice is on top, case 40005
                // skips new request dialogs.
                requestDialogId = pushOverlay(new FooterText(owner, 1, "OK", 0, "", 0, "", 0, this, "Info", Resources2.format("{0} has approved your request to add you in his or her messenger.", ch.displayName()), ch, null));
                break;
            }
            case 400105:
                // Passes the kept sign-in dialog id back through event 8193.
                handleEvent(8193, signInDialogId, 0, 0, null, null, null);
                break;
            case 6001101:
            {
                ImClient im = (ImClient)Resources2.getObject("ext.im");
                if(im.buddies.size()==0)
                    rosterView.hideSearchItem();
                if(currentScreen instanceof RequestListForm)
                    currentScreen.handleEvent(1093638, 6001101, 0, 0, null, null, null);
                break;
            }
            }
            break;
        default:
            return super.handleEvent(eventCode, param1, param2, param3, objParam1, objParam2, objParam3);
        }
        return 0;
    }
}
