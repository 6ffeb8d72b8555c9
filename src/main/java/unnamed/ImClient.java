/*
 * Runs the instant-messaging side of the client: it keeps the account slots, contacts and chat
 * tabs held in a shared Messenger and turns user actions into requests. Public request methods
 * wrap an event code in a Message3 and hand it to the dispatcher, which delivers it back to
 * handleEvent. handleEvent forwards work to the ImResponseHandler inside a PendingRequest that
 * names the reply event codes, and those replies arrive back in handleEvent. Each
 * ConnectionSettings slot keeps a requested status under key 50 and a current status under key 51,
 * and most branches reconcile the two. The host receives the 4000x notifications, and the retryAt,
 * pendingSince and quietUntil clocks are checked at the start of every handled event.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements Navigator so that dispatcher messages and handler replies both enter through
 * handleEvent; host starts as this object, so its own notifications loop back into handleEvent
 * unless host is replaced.
 */
public final class ImClient implements Navigator {
   /**
    * Queue named "ext.im"; every Message3 posted here is addressed back to this object.
    */
   public ModelStore dispatcher;
   /**
    * Shared with the response handler, which is built on the same Messenger in the constructor.
    */
   public Messenger state;
   /**
    * Receives every notification (40001, 40002, 400094 and the rest); it is public and can be
    * replaced after construction.
    */
   public Navigator host;
   /**
    * Queued friend requests as Preferences; event 2001 keeps at most one request per key-9 value,
    * and event 40007 drains the marked ones.
    */
   public ListStore buddies;
   private ImResponseHandler handler;
   /**
    * Allows the five-second check after a sync to fire only once; it goes false when the check
    * fires and is set back to true only by saveState.
    */
   public boolean enabled;
   /**
    * Set by markSeen; the retryAt branch of handleEvent consumes it by posting a mode-1 contacts
    * request.
    */
   private boolean pendingNotice;
   /**
    * Result of applyDiff; event 1000 copies it into its request so that the 1001 reply can start a
    * sync.
    */
   public boolean needsRefresh;
   /**
    * Counts the 2003 events for which the host returned non-zero; only a count above zero lets a
    * later 2003 inside the quiet window skip the fetch.
    */
   public int notifyCount;
   /**
    * Time the last 10051 sync was sent, or -1 when none is pending; applyStatus sets it to 0, so
    * the five-second check fires on the next event while enabled is still true.
    */
   private long pendingSince;
   /**
    * Time base of a one-shot contacts refresh, or -1 when none is pending; the refresh fires on
    * the first event more than 2000 ms after this value.
    */
   private long retryAt;
   /**
    * End of a window in which a repeated 2003 notice only raises visibleFlag instead of fetching
    * contacts again.
    */
   private long quietUntil;
   /**
    * Tray icon frame description sent to the tray whenever a chat message arrives.
    */
   private TabItem trayConfig;
   /**
    * Key of the most recent sync request; event 2000 compares it with its extra argument to choose
    * the short retry delay.
    */
   private String selectedId;
   /**
    * Passed as the flag argument of the next mode-3 contacts request, then cleared; saveState sets
    * it again.
    */
   public boolean flagged;

   public ImClient() {
      this.enabled = true;
      this.pendingSince = -1L;
      this.retryAt = -1L;
      this.state = new Messenger();
      // Registers this object in Resources2 before anything else is built, under the same name the
      // dispatcher uses.
      Resources2.putObject("ext.im", this);
      this.dispatcher = new ModelStore("ext.im");
      this.host = this;
      this.trayConfig = new TabItem();
      this.trayConfig.image = ThemeImages.trayIcon;
      this.trayConfig.width = 16;
      this.trayConfig.height = 13;
      this.trayConfig.frameOffset = 1;
      this.trayConfig.frameCount = 0;
      this.buddies = new ListStore();
      // The handler works on the same Messenger, and its dispatcher is this object, so its replies
      // come back through handleEvent.
      this.handler = new ImResponseHandler(this.state);
      this.handler.dispatcher = this;
      // These ids match cases 2000 to 2003 below: account status, friend request, incoming message
      // and contact-list version.
      this.handler.initEventIds(2000, 2001, 2002, 2003);
   }

   /**
    * Resets the notice counters, then either loads records 1 to 3 into accounts, contacts and
    * alert settings or writes three entries in the same order, the first being
    * NullPersistable.EMPTY. In both cases it closes the store and notifies the host with 400091.
    */
   public final void saveState(boolean load) {
      notifyCount = 0;
      this.flagged = true;
      enabled = true;
      Messenger messenger = this.state;
      RecordDb db = new RecordDb();
      db.open("cli3-im");
      if(load) {
         db.loadFrom(1, messenger.accounts);
         db.loadFrom(2, messenger.contacts);
         db.loadFrom(3, messenger.alertSettings);
         // The contact list is rebuilt only after a load, once its raw data is in place.
         messenger.contacts.create();
      } else {
         db.saveTo(-1, NullPersistable.EMPTY);
         db.saveTo(-1, messenger.contacts);
         db.saveTo(-1, messenger.alertSettings);
      }

      db.close();
      this.host.handleEvent(1093638, 400091, 0, 0, (Object)null, (Object)null, (Object)null);
   }

   /**
    * Decides whether a contacts refresh is owed. With no ownName, or a newest value that is null
    * or sorts after ownName, pendingNotice is set and notifications are turned off. The comparison
    * is a String compare, so with ownName "5" a newest of "6" triggers it, while "10" does not,
    * because it sorts before "5". If neither case applies, notifyEnabled is left as it was.
    */
   public final void markSeen(String newest) {
      if(this.state.contacts.ownName == null) {
         this.state.contacts.notifyEnabled = false;
         this.pendingNotice = true;
      } else {
         this.pendingNotice = newest == null || newest.compareTo(this.state.contacts.ownName) > 0;
         if(this.pendingNotice) {
            this.state.contacts.notifyEnabled = false;
         }
      }

   }

   /**
    * Scans tab-terminated "id|value" entries and sets needsRefresh at the first entry whose id
    * maps to a slot that is empty or whose label differs. Ids that fail to parse, or that are not
    * in ConfigKeys.ids, are skipped. Any text after the last tab is ignored.
    */
   public final void applyDiff(String diff) {
      int pos = 0;
      int length = diff.length();
      // Cleared first so that a diff with no mismatches reports that nothing changed.
      this.needsRefresh = false;

      int tab;
      // entries have the form "id|value\t"
      for(; pos < length && (tab = diff.indexOf('\t', pos)) != -1; pos = tab + 1) {
         int bar = diff.indexOf('|', pos);
         int id = AppUtils2.parseInt(diff.substring(pos, bar), -1);
         if(id != -1) {
            String value = diff.substring(bar + 1, tab);
            int slot = indexOfId(id);
            if(slot != -1) {
               ConnectionSettings settings = this.state.accounts.slots[slot];
               if(settings != null) {
                  // The label is built lazily from twoDigits(type) plus getString(1) and then
                  // cached on the slot, so later diffs reuse it.
                  if(settings.label == null) {
                     settings.label = new StringBuffer().append(AppUtils2.twoDigits(settings.type)).append(settings.getString(1)).toString();
                  }

                  // A match needs both the same two-digit prefix and the same value, so a slot
                  // whose type differs from the entry id counts as a change.
                  if(settings.label.equals(new StringBuffer().append(AppUtils2.twoDigits(id)).append(value).toString())) {
                     continue;
                  }
               }

               this.needsRefresh = true;
               return;
            }
         }
      }
   }

   /**
    * Linear search of ConfigKeys.ids that returns the first matching index or -1. Callers use the
    * result directly as an index into accounts.slots.
    */
   private static int indexOfId(int id) {
      int index = -1;

      for(int i = 0; i < ConfigKeys.ids.length; ++i) {
         if(ConfigKeys.ids[i] == id) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Registers the shared response handler with the mail client under the handler's own command
    * names.
    */
   public final void bindTo(MailClient client) {
      client.registerHandlers(this.handler, ImResponseHandler.commandNames);
   }

   /**
    * Every request method below builds a Message3 whose arguments after the receiver follow
    * handleEvent's parameter order. Event 10051 starts a sync.
    */
   public void requestSync() {
      this.dispatcher.handle(new Message3(this, 1093638, 10051, 0, 0, (Object)null, (Object)null, (Object)null));
   }

   /**
    * Fired at most once per sync by the pendingSince timer in handleEvent.
    */
   private void scheduleCheck() {
      this.dispatcher.handle(new Message3(this, 1093638, 400088, 0, 0, (Object)null, (Object)null, (Object)null));
   }

   /**
    * arg1 = 1 makes case 1010 take its delete path for this slot. The return value is always null;
    * the actual work happens when the message is processed.
    */
   public final Exception requestItem(int index) {
      ConnectionSettings settings = this.state.accounts.slots[index];
      this.dispatcher.handle(new Message3(this, 1093638, 1010, 1, 0, settings, (Object)null, (Object)null));
      return null;
   }

   /**
    * Stores the slot and saves the accounts right away. A save failure is returned to the caller,
    * but the add/edit message is still posted.
    */
   public final Exception saveItem(ConnectionSettings settings) {
      Exception error = null;
      this.state.accounts.slots[settings.index] = settings;

      try {
         this.state.saveAccounts();
      } catch (Exception e) {
         e.printStackTrace();
         error = e;
      }

      this.dispatcher.handle(new Message3(this, 1093638, 1010, 0, 0, settings, (Object)null, (Object)null));
      return error;
   }

   public final void requestUpdate() {
      this.dispatcher.handle(new Message3(this, 1093638, 400093, 0, 0, (Object)null, (Object)null, (Object)null));
   }

   /**
    * mode becomes params[3] of the contacts request built in case 1030, and flag is passed to the
    * handler as its arg1.
    */
   private void postMessage(int mode, int flag) {
      this.dispatcher.handle(new Message3(this, 1093638, 1030, mode, flag, (Object)null, (Object)null, (Object)null));
   }

   /**
    * Index -1 makes applyStatus apply the status to every configured slot.
    */
   public final void requestAllChecks(int status) {
      this.dispatcher.handle(new Message3(this, 1093638, 1020, -1, status, (Object)null, (Object)null, (Object)null));
   }

   public final void requestConnect(int index, int status) {
      this.dispatcher.handle(new Message3(this, 1093638, 1020, index, status, (Object)null, (Object)null, (Object)null));
   }

   /**
    * Case 1070 always acts on slot 0, whatever mode is.
    */
   public final void requestFirstItem(int mode) {
      this.dispatcher.handle(new Message3(this, 1093638, 1070, mode, 0, (Object)null, (Object)null, (Object)null));
   }

   /**
    * Accepts either ready Preferences or a Channel, whose fields are copied under keys 2, 9, 4, 10
    * and 6. The account login from the slot for key 2 is added under key 1. If no slot is
    * configured for that type, nothing is sent.
    */
   public final void sendMessageTo(int mode, Object target) {
      Preferences prefs;
      if(target instanceof Preferences) {
         // The caller's object is used directly, so key 1 is added to it in place.
         prefs = (Preferences)target;
      } else {
         Channel channel = (Channel)target;
         prefs = new Preferences();
         prefs.putInt(2, channel.type);
         prefs.putString(9, channel.address);
         prefs.putString(4, channel.nickname);
         prefs.putString(10, channel.groupName);
         prefs.putString(6, channel.statusText);
      }

      int slot = indexOfId(prefs.getInt(2, -1));
      if(slot != -1 && this.state.accounts.slots[slot] != null) {
         prefs.putString(1, this.state.accounts.slots[slot].getString(1));
         this.dispatcher.handle(new Message3(this, 1093638, 10040, mode, 0, prefs, (Object)null, (Object)null));
      }
   }

   public final void requestNotify(ChatTab chat, AccountInfo info) {
      this.dispatcher.handle(new Message3(this, 1093638, 1034, 0, 0, chat, info, (Object)null));
   }

   /**
    * Case 40007 sends only the queued requests whose key 123521 equals 1.
    */
   public final void requestBuddyList(int mode) {
      this.dispatcher.handle(new Message3(this, 1093638, 40007, mode, 0, (Object)null, (Object)null, (Object)null));
   }

   /**
    * Answers one pending friend request (mode 3 accept, 4 reject, 5 ignore) and drops it from the
    * pending list.
    */
   public final void answerRequest(int mode, Preferences request) {
      // A Preferences request is used directly by sendMessageTo, so the removed object is the one
      // that was sent.
      this.sendMessageTo(mode, request);
      this.buddies.removeElement(request);
      this.host.handleEvent(1093638, 6001101, 1, 0, (Object)null, (Object)null, (Object)null);
   }

   /**
    * Handles target 1093638 only; any other target returns 0. Each call first checks the two
    * timers, then runs the event branch, then runs the slot pass at the end. Branches that return
    * early skip that pass. Exceptions are printed and rethrown wrapped in AppException, and 1031
    * or 1032 return -1 when saving fails.
    */
   public final int handleEvent(int target, int event, int arg1, int arg2, Object data, Object extra, Object context) {
      try {
         switch(target) {
         case 1093638:
            // One-shot refresh: retryAt set to now + 1000 at t = 0 fires on the first event after
            // t = 3000. A pending notice with notifications off gets mode 1; otherwise mode 3 is
            // sent only when notifications are on.
            if(this.retryAt != -1L && System.currentTimeMillis() - this.retryAt > 2000L) {
               this.retryAt = -1L;
               if(this.pendingNotice && !this.state.contacts.notifyEnabled) {
                  this.postMessage(1, 0);
                  this.pendingNotice = false;
               } else if(this.state.contacts.notifyEnabled) {
                  this.postMessage(3, this.flagged?1:0);
                  this.flagged = false;
               }
            }

            // Runs once more than 5000 ms after a sync was sent. Because enabled then stays false,
            // later syncs cannot fire it again until saveState runs.
            if(this.pendingSince != -1L && System.currentTimeMillis() - this.pendingSince > 5000L && this.enabled) {
               this.enabled = false;
               this.pendingSince = -1L;
               this.scheduleCheck();
            }

            switch(event) {
            case 1000: {
               // accounts.state bit 1 is cleared again in the 1001 reply.
               this.state.accounts.state = 1;

               for(int i = 0; i < this.state.accounts.slots.length; ++i) {
                  ConnectionSettings slot = this.state.accounts.slots[i];
                  if(slot != null && slot.type != 0) {
                     // Every slot that has a type is locked; the 1001 reply deletes the slots that
                     // are still locked.
                     slot.locked = true;
                  }
               }

               // needsRefresh is captured now as params[1], so its value at this moment decides
               // whether the reply starts a sync.
               PendingRequest request = new PendingRequest(this, this.state.accounts, 1001, this.needsRefresh?1:0, 0);
               this.handler.handleEvent(1093638, 1001, 0, 0, request, (Object)null, (Object)null);
               break;
            }
            // Reply to 1000: a slot still locked loses its contacts and is removed, while a slot
            // whose key 3 equals 1 is pinned and requested online. Accounts are then saved and the
            // low two state bits cleared.
            case 1001: {
               for(int i = 0; i < this.state.accounts.slots.length; ++i) {
                  ConnectionSettings slot = this.state.accounts.slots[i];
                  if(slot != null && slot.locked) {
                     this.state.contacts.delete(this.state.accounts.slots[i].type);

                     try {
                        this.state.saveContacts();
                     } catch (Exception e) {
                     }

                     // The list is rebuilt after each deletion so that the 40002 listeners see the
                     // reduced list.
                     this.state.contacts.create();
                     this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
                     this.state.accounts.slots[i] = null;
                  } else if(slot != null && slot.getInt(3, 0) == 1) {
                     slot.putInt(50, 1);
                     if(slot.state == 3) {
                        this.host.handleEvent(1093638, 400105, 0, 0, (Object)null, (Object)null, (Object)null);
                     }

                     slot.pinned = true;
                  }
               }

               try {
                  this.state.saveAccounts();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               this.state.accounts.state &= ~3;
               this.host.handleEvent(1093638, 40003, 0, 0, (Object)null, (Object)null, (Object)null);
               PendingRequest request = (PendingRequest)data;
               // params[1] holds the needsRefresh value stored when event 1000 built the request.
               if(request.params[1] == 1) {
                  this.requestSync();
               }
               break;
            }
            // The action is "add" for a hidden slot saved with arg1 0, "del" for arg1 1 (the slot
            // and its contacts are dropped at once), and "edit" otherwise. The action is stored
            // under key 7 for the handler.
            case 1010: {
               ConnectionSettings settings = (ConnectionSettings)data;
               String action = "edit";
               if(settings.hidden && arg1 == 0) {
                  action = "add";
               } else if(arg1 == 1) {
                  action = "del";
                  this.state.accounts.slots[settings.index] = null;
                  this.state.contacts.delete(settings.type);
               }

               try {
                  this.state.saveContacts();
                  this.state.saveAccounts();
               } catch (Exception e) {
                  e.printStackTrace();
               }

               settings.putString(7, action);
               // Carries arg1 and the account type as params[1] and params[2], which the 1011
               // reply reads back.
               PendingRequest request = new PendingRequest(this, settings, 1011, arg1, settings.type);
               this.handler.handleEvent(1093638, 1002, 0, 0, request, (Object)null, (Object)null);
               break;
            }
            // Reply to 1010: for a delete, the contacts of that account type are wiped and the
            // list is rebuilt a second time.
            case 1011: {
               PendingRequest request = (PendingRequest)extra;
               if(request.params[1] == 1) {
                  this.state.contacts.delete(request.params[2]);

                  try {
                     this.state.saveContacts();
                  } catch (Exception e) {
                  }

                  this.state.contacts.create();
                  this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
               }
               break;
            }
            case 1020:
               this.applyStatus(arg1, arg2);
               break;
            case 1030: {
               // The reply ids go to the handler in order, with the mode in position 3 and 1060
               // for contact updates; case 1032 reads position 3 back.
               PendingRequest request = new PendingRequest(this, this.state.contacts, new int[]{1031, 1032, 1033, arg1, 1060});
               this.handler.handleEvent(1093638, 1004, arg2, 0, request, (Object)null, (Object)null);
               break;
            }
            case 1031:
               try {
                  // Contacts are saved only when arg1 is 1; the list is rebuilt and announced
                  // either way.
                  if(arg1 == 1) {
                     this.state.saveContacts();
                  }

                  this.state.contacts.create();
                  this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  return -1;
               }
            case 1032:
               try {
                  PendingRequest request = (PendingRequest)data;
                  this.state.contacts.visibleFlag = false;
                  this.state.saveContacts();
                  this.state.contacts.create();
                  this.host.handleEvent(1093638, 400094, 0, 0, (Object)null, (Object)null, (Object)null);
                  // Only a mode-1 request answered with arg1 1 arms retryAt at the current time,
                  // so the timer fires on the first event after 2000 ms.
                  if(arg1 == 1 && request.params.length > 3 && request.params[3] == 1) {
                     this.retryAt = System.currentTimeMillis();
                  }
                  break;
               } catch (Exception e) {
                  e.printStackTrace();
                  return -1;
               }
            case 1034: {
               ChatTab chat = (ChatTab)data;
               AccountInfo info = (AccountInfo)extra;
               // info.port names the account type; a message for an unconfigured account is
               // dropped here, before any notification.
               int slot = indexOfId(info.port);
               if(slot != -1 && this.state.accounts.slots[slot] != null) {
                  info.host = this.state.accounts.slots[slot].getString(1);
                  this.state.accounts.slots[slot].getString(4);
                  this.host.handleEvent(1093638, 40004, 0, 0, info, chat, (Object)null);
                  PendingRequest request = new PendingRequest(this, info, 1035);
                  this.handler.handleEvent(1093638, 1006, 0, 0, request, (Object)null, (Object)null);
               }
               break;
            }
            case 1060: {
               Channel contact = (Channel)data;
               // Attaches the updated contact only to a chat that is already open; no chat is
               // created here.
               ChatTab chat = this.state.chatList.get(contact.type, contact.address);
               if(chat != null) {
                  chat.contact = contact;
               }
               break;
            }
            case 1070: {
               // Slot 0 is passed both as the request object and as extra, so this branch depends
               // on slot 0 being present.
               PendingRequest request = new PendingRequest(this, this.state.accounts.slots[0], -1);
               this.handler.handleEvent(1093638, 1009, arg1, 0, request, this.state.accounts.slots[0], (Object)null);
               break;
            }
            // Status reply for one slot. current is key 51 and requested is key 50. A mismatch
            // takes the slot offline in the contact list and, when key 52 is 1 or the slot is
            // pinned, retries. A match resets the retry count and settles the slot as offline
            // (state 0) or online (state 2).
            case 2000: {
               ConnectionSettings settings = (ConnectionSettings)data;
               settings.loadFromStore();
               settings.lastSeen = -1L;
               int current = settings.getInt(51, 0);
               int requested = settings.getInt(50, 0);
               if(current != requested) {
                  if(current == 0) {
                     this.refreshBuddy(settings.type);
                  }

                  if(current == 0 && (settings.getInt(52, 0) == 1 || settings.pinned)) {
                     settings.pinned = false;
                     settings.putInt(51, 0);
                     settings.bits = 0;
                     ++settings.rank;
                     // give up after repeated failures within five minutes
                     if(settings.rank > 3 && System.currentTimeMillis() - settings.timestamp > 300000L) {
                        settings.loadFromStore();
                        settings.state = 3;
                        settings.rank = 0;
                        settings.timestamp = System.currentTimeMillis();
                        this.host.handleEvent(1093638, 40002, 2, 0, (Object)null, (Object)null, (Object)null);
                     } else {
                        // The retry runs synchronously through this same method, so its
                        // applyStatus and slot pass finish before this branch continues.
                        this.handleEvent(1093638, 1020, settings.index, requested, (Object)null, (Object)null, (Object)null);
                     }
                  }
               } else if(current == requested) {
                  settings.timestamp = System.currentTimeMillis();
                  settings.rank = 0;
                  if(current == 0) {
                     settings.putInt(51, 0);
                     settings.bits = 0;
                     settings.state = 0;
                     settings.loadFromStore();
                     this.refreshBuddy(settings.type);
                     this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
                  } else {
                     settings.state = 2;
                     // Any slot coming online also marks slot 0 as online when slot 0 is still
                     // offline.
                     if(this.state.accounts.slots[0].getInt(51, 0) == 0) {
                        this.state.accounts.slots[0].putInt(50, 1);
                        this.state.accounts.slots[0].putInt(51, 1);
                        this.state.accounts.slots[0].loadFromStore();
                        this.state.accounts.slots[0].state = 2;
                     }
                  }
               }

               // A reply to the latest sync with bits set schedules the refresh about 3 s later
               // through the 2000 ms timer check; any other reply schedules it about 7 s later.
               if(extra.equals(this.selectedId) && settings.bits > 0) {
                  this.retryAt = System.currentTimeMillis() + 1000L;
               } else {
                  this.retryAt = System.currentTimeMillis() + 5000L;
               }

               // Opens a 30 s window in which a repeated 2003 notice does not trigger a second
               // fetch.
               this.quietUntil = System.currentTimeMillis() + 30000L;
               this.publishStatus();
               break;
            }
            case 2001: {
               Preferences prefs = (Preferences)data;
               // Requests whose key 7 is 3, 4 or above 4 return at once, without the host notice
               // or the final slot pass.
               if(prefs.getInt(7, 0) == 4) {
                  return 0;
               }

               if(prefs.getInt(7, 0) == 3) {
                  return 0;
               }

               if(prefs.getInt(7, 0) > 4) {
                  return 0;
               }

               // The request itself is queued, unless one from the same contact id (key 9) is
               // already pending.
               int addBuddy = 1;

               for(int i = 0; i < this.buddies.size(); ++i) {
                  Preferences buddy = (Preferences)this.buddies.elementAt(i);
                  if(buddy.getStringOr(9, "").equals(prefs.getString(9))) {
                     addBuddy = 0;
                     break;
                  }
               }

               if(addBuddy == 1) {
                  this.buddies.addElement(prefs);
               }

               // The host gets the new queue size and the incoming request even when a duplicate
               // was not added.
               this.host.handleEvent(1093638, 40005, this.buddies.size(), 0, data, (Object)null, (Object)null);
               break;
            }
            case 2002: {
               AccountInfo info = (AccountInfo)data;
               // Timeout values 2 and 5 become a stored system alert; every other value is shown
               // as a chat message.
               switch(info.timeout) {
               case 2:
               case 5: {
                  int accountType = info.port;
                  MailClient client = this.handler.connection;
                  Preferences alert = new AlertHandle();
                  int slot = 0;

                  while(slot < ConfigKeys.ids.length) {
                     if(ConfigKeys.ids[slot] != accountType) {
                        ++slot;
                        continue;
                     }

                     ConnectionSettings settings = this.state.accounts.slots[slot];
                     // An account type with an empty slot drops the alert. A type not found in
                     // ConfigKeys.ids still stores the alert, but without the title fields 1001
                     // and 1002.
                     if(settings == null) {
                        return 0;
                     }

                     settings.alias = info.user;
                     this.host.handleEvent(1093638, 40006, 0, 0, (Object)null, (Object)null, (Object)null);
                     alert.putString(1001, ServiceNames.serviceNames[slot]);
                     alert.putString(1002, Resources2.format("Notification from {0}", ServiceNames.serviceNames[slot]));
                     break;
                  }

                  alert.putString(102, "sys");
                  alert.putString(101, "");
                  alert.putString(1003, info.user);
                  alert.putString(108, AppUtils2.formatDateTimeMillis(System.currentTimeMillis()));
                  Calendar calendar = AppUtils2.getCurrentTime();
                  // The calendar from getCurrentTime is locked while it is set and formatted, so
                  // two threads using it cannot interleave.
                  synchronized(calendar) {
                     calendar.setTime(new Date());
                     alert.putString(1004, AppUtils2.formatDate(calendar));
                     alert.putString(1006, AppUtils2.formatTimeAmPm(calendar));
                  }

                  Task task = new Task(alert);
                  task.type = 2;

                  try {
                     client.folders.addEntry(2, task, alert);
                  } catch (Exception e) {
                     e.printStackTrace();
                     client.handleEvent(1093639, 10, 0, 0, e, (Object)null, (Object)null);
                  }

                  // Trims one entry when folder 2 grows past its limit; with a limit of 50 and a
                  // value of 51, index 50 is removed.
                  if(client.settings.secondValues[2] > client.transport.limits[2]) {
                     client.folders.removeAt(2, client.settings.secondValues[2] - 1);
                  }
                  break;
               }
               default: {
                  switch(info.retries) {
                  case 3:
                     // Retries value 3 replaces the message text with "Buzz" before it is
                     // displayed.
                     info.user = "Buzz";
                     break;
                  default:
                     break;
                  }

                  TabBar tray = (TabBar)Resources2.getObject("ringemail.tray");
                  tray.handleEvent(1093638, 1, 1, 0, this.trayConfig, (Object)null, (Object)null);
                  ChatTab chat = this.state.chatList.get(info.port, info.host);
                  if(chat == null) {
                     Integer key = ContactList.makeKey(info.port, info.host);
                     Channel contact = this.state.contacts.getContact(key);
                     if(contact == null) {
                        contact = new Channel();
                        contact.address = info.host;
                        contact.type = info.port;
                     }

                     int slot = indexOfId(info.port);
                     // A message for an unconfigured account is dropped before a chat is created.
                     if(slot == -1 || this.state.accounts.slots[slot] == null) {
                        return 0;
                     }

                     Channel own = new Channel();
                     own.address = this.state.accounts.slots[slot].getString(1);
                     own.type = this.state.accounts.slots[slot].type;
                     own.setNickname(this.state.accounts.slots[slot].getString(4));
                     own.commit();
                     chat = new ChatTab(contact, own, 0);
                     // A new chat starts at 0 unread, so the increment below leaves it at 1.
                     chat.contact.unread = 0;
                     this.state.chatList.add(chat);
                  }

                  ++chat.contact.unread;
                  chat.appendMessage(info.host, info.user.toCharArray(), true, info.retries);
                  // State 1 keeps the tray icon on; case 400090 clears the icon only when no chat
                  // is in state 1.
                  chat.state = 1;
                  this.host.handleEvent(1093638, 40004, 1, 0, info, chat, (Object)null);
                  break;
               }
               }
               break;
            }
            case 2003: {
               // A mode below 1, such as 0, is raised to 1 before it is used in the request.
               int retries = Math.max(arg1, 1);
               String version = (String)data;
               // Only a version that sorts at or after ownName, in String order, is acted on.
               if(version.compareTo(this.state.contacts.ownName) >= 0) {
                  // notifyCount rises only when the host returns non-zero. The first such notice
                  // still fetches contacts; a later one inside quietUntil only raises visibleFlag
                  // and notifies 400094.
                  if(this.host.handleEvent(1093638, 400089, 0, 0, version, (Object)null, (Object)null) != 0 && this.notifyCount++ != 0 && System.currentTimeMillis() <= this.quietUntil) {
                     this.state.contacts.visibleFlag = true;
                     this.host.handleEvent(1093638, 400094, 0, 0, (Object)null, (Object)null, (Object)null);
                     break;
                  }

                  // A real fetch pushes the quiet window out by 15 minutes.
                  this.quietUntil = System.currentTimeMillis() + 900000L;
                  PendingRequest request = new PendingRequest(this, this.state.contacts, new int[]{1031, 1032, 1033, retries, 1060});
                  this.handler.handleEvent(1093638, 1004, 0, 0, request, (Object)null, (Object)null);
               }
               break;
            }
            case 10040: {
               PendingRequest request = new PendingRequest(this, data, 10041);
               this.handler.handleEvent(1093638, 1005, arg1, 0, request, (Object)null, (Object)null);
               break;
            }
            case 10051: {
               PendingRequest request = new PendingRequest(this, (Object)null, 10052, arg1, 0);
               // The request key is kept so that event 2000 can tell whether a status reply
               // answers this sync.
               this.selectedId = request.key;
               this.handler.handleEvent(1093638, 1008, 0, 0, request, (Object)null, (Object)null);
               // Set after the handoff, so the five-second check measures time from the moment the
               // request was sent.
               this.pendingSince = System.currentTimeMillis();
               break;
            }
            case 40001:
               this.publishStatus();
               break;
            case 40007: {
               Cursor2 cursor = this.buddies.openCursor();

               while(cursor.hasNext()) {
                  Preferences prefs = (Preferences)cursor.next();
                  // Only requests marked under key 123521 are sent; removing them through the
                  // cursor keeps the iteration valid.
                  if(prefs.getInt(123521, 0) == 1) {
                     cursor.remove();
                     PendingRequest request = new PendingRequest(this, prefs, 10041);
                     this.handler.handleEvent(1093638, 1005, arg1, 0, request, (Object)null, (Object)null);
                     // An accepted request (mode 3) without a group gets "Friends", set after the
                     // handoff to the handler.
                     if(arg1 == 3 && prefs.getStringOr(10, "").equals("")) {
                        prefs.putString(10, "Friends");
                     }
                  }
               }

               this.host.handleEvent(1093638, 6001101, 1, 0, (Object)null, (Object)null, (Object)null);
               break;
            }
            case 400090: {
               int allRead = 1;

               for(int i = 0; i < this.state.chatList.order.size(); ++i) {
                  ChatTab chat = (ChatTab)this.state.chatList.order.elementAt(i);
                  if(chat.state == 1) {
                     allRead = 0;
                  }
               }

               if(allRead == 1) {
                  TabBar tray = (TabBar)Resources2.getObject("ringemail.tray");
                  tray.handleEvent(1093638, 2, 1, 0, (Object)null, (Object)null, (Object)null);
               }
               break;
            }
            case 400093:
               // Nothing is sent unless visibleFlag is raised. Mode 1 is used while notifications
               // are off, and mode 3 with the flagged value once they are on.
               if(this.state.contacts.visibleFlag) {
                  if(!this.state.contacts.notifyEnabled) {
                     PendingRequest request = new PendingRequest(this, this.state.contacts, new int[]{1031, 1032, 1033, 1, 1060});
                     this.handler.handleEvent(1093638, 1004, 0, 0, request, (Object)null, (Object)null);
                     break;
                  }

                  PendingRequest request = new PendingRequest(this, this.state.contacts, new int[]{1031, 1032, 1033, 3, 1060});
                  this.handler.handleEvent(1093638, 1004, this.flagged?1:0, 0, request, (Object)null, (Object)null);
                  this.flagged = false;
               }
               break;
            case 400105:
               // arg1 is a slot index. Both status keys are zeroed, the slot is put in state 3 and
               // its contacts are shown offline.
               if(this.state.accounts.slots[arg1] != null) {
                  this.state.accounts.slots[arg1].putInt(50, 0);
                  this.state.accounts.slots[arg1].putInt(51, 0);
                  this.state.accounts.slots[arg1].state = 3;
                  this.state.accounts.slots[arg1].lastSeen = -1L;
                  this.state.accounts.slots[arg1].loadFromStore();
                  this.refreshBuddy(this.state.accounts.slots[arg1].type);
                  this.host.handleEvent(1093638, 40002, 2, 0, (Object)null, (Object)null, (Object)null);
               }

               this.publishStatus();
               break;
            default:
               break;
            }

            // restart pending logins and expire connection attempts that got no answer
            ClientModel pushClient = (ClientModel)Resources2.getObject("pushclient.client");

            for(int i = 0; i < this.state.accounts.slots.length; ++i) {
               ConnectionSettings slot = this.state.accounts.slots[i];
               // A slot is restarted only when the push client reports version 4, the slot is idle
               // (state 0) or in state 3, key 52 is 1, and a non-zero status is requested while it
               // is still offline.
               if(pushClient.getVersion() == 4 && slot != null && (slot.state == 0 || slot.state == 3) && slot.getInt(52, 0) == 1
                     && slot.getInt(51, 0) == 0 && slot.getInt(50, 0) != 0) {
                  Log.info("ringemail.Application", "srv lc start, idx={0}, state={1}, st={2}, ps={3}", new Object[]{String.valueOf(i), String.valueOf(slot.state), String.valueOf(slot.getInt(51, 0)), String.valueOf(slot.getInt(50, 0))});
                  this.applyStatus(i, slot.getInt(50, 0));
               }

               // A slot left in state 1 for more than 180000 ms since its last status request is
               // forced offline.
               if(slot != null && slot.lastSeen != -1L && slot.state == 1
                     && System.currentTimeMillis() - slot.lastSeen > 180000L) {
                  slot.lastSeen = -1L;
                  slot.putInt(51, 0);
                  slot.bits = 0;
                  slot.state = 0;
                  this.refreshBuddy(slot.type);
                  this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
               }

               // Runs once per slot, so the host receives 40001 once for each entry in slots.
               this.publishStatus();
            }

            return 0;
         default:
            return 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw new AppException(this.getClass(), e);
      }
   }

   /**
    * Records the requested status under key 50 and stamps lastSeen. A status of 0 takes effect at
    * once; any other status waits for the 2000 reply. The request then goes to the handler as
    * event 1007, with index -1 meaning every slot.
    */
   private void applyStatus(int index, int status) {
      // 0 rather than -1 arms the five-second check in handleEvent for the next event.
      this.pendingSince = 0L;
      if(index == -1) {
         for(int i = 0; i < this.state.accounts.slots.length; ++i) {
            if(this.state.accounts.slots[i] != null) {
               if(index == -2 && !this.state.accounts.slots[i].getBoolean(3, false)) {
                  continue;
               }

               this.state.accounts.slots[i].getInt(50, 0);
               int current = this.state.accounts.slots[i].getInt(51, 0);
               this.state.accounts.slots[i].putInt(50, status);
               this.state.accounts.slots[i].lastSeen = System.currentTimeMillis();
               // muted is set only when the status actually changes; going offline also clears the
               // current status and the contacts of that account.
               if(current != status) {
                  this.state.accounts.slots[i].muted = true;
                  if(status == 0) {
                     this.state.accounts.slots[i].putInt(51, status);
                     this.state.accounts.slots[i].bits = status;
                     this.state.accounts.slots[i].state = 0;
                     this.refreshBuddy(this.state.accounts.slots[i].type);
                  }
               }
            }

            // Sent once per slot inside the loop, not once after it.
            this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
         }

         // Event 400105 with arg1 0 resets slot 0.
         this.host.handleEvent(1093638, 400105, 0, 0, (Object)null, (Object)null, (Object)null);
      } else {
         int current = this.state.accounts.slots[index].getInt(51, 0);
         this.state.accounts.slots[index].putInt(50, status);
         this.state.accounts.slots[index].muted = true;
         this.state.accounts.slots[index].lastSeen = System.currentTimeMillis();
         // A slot going online while slot 0 is offline also requests the same status for slot 0.
         if(current != status && status != 0 && this.state.accounts.slots[0].getInt(51, 0) == 0) {
            this.state.accounts.slots[0].putInt(50, status);
            this.state.accounts.slots[0].muted = true;
            this.state.accounts.slots[0].lastSeen = System.currentTimeMillis();
         }

         if(status == 0) {
            this.state.accounts.slots[index].putInt(51, status);
            this.state.accounts.slots[index].bits = 0;
            this.state.accounts.slots[index].state = 0;
            // lastSeen -1 excludes the slot from the 180 s expiry check in handleEvent.
            this.state.accounts.slots[index].lastSeen = -1L;
            this.refreshBuddy(this.state.accounts.slots[index].type);
            this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
         } else if(this.state.accounts.slots[index].state == 3) {
            this.host.handleEvent(1093638, 400105, 0, 0, (Object)null, (Object)null, (Object)null);
         }
      }

      this.publishStatus();
      this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
      PendingRequest request = new PendingRequest(this, (Object)null, 1021);
      // The status request is sent straight through the application queue to the handler, not
      // through the dispatcher.
      AppMidlet2.getInstance().handle(new Message3(this.handler, 1093639, 1007, index, 0, request, this.state.accounts, (Object)null));
   }

   /**
    * Marks all contacts of one account type offline under the visibleItems lock, then rebuilds the
    * list once.
    */
   private void refreshBuddy(int type) {
      synchronized(this.state.contacts.visibleItems) {
         ContactList contactList = this.state.contacts;

         for(int i = 0; i < contactList.contacts.size(); ++i) {
            Channel contact = (Channel)contactList.contacts.elementAt(i);
            if(contact.type == type) {
               contact.status = 0;
               contact.commit();
               contactList.updateContact(contact);
            }
         }

         contactList.create();
         this.state.contacts.create();
         // Visible items are recalculated only after the full list has been rebuilt.
         this.state.contacts.refreshVisible();
      }
   }

   /**
    * Sums the slot statuses into accounts.version: bit 1 when any slot is online (key 51 not 0),
    * bit 2 when any slot is offline, bit 4 when any slot is in state 1. One slot online and one
    * fully off gives 3. Slots offline with nothing requested are reset to state 0.
    */
   private void publishStatus() {
      this.state.accounts.version = 0;

      for(int i = 0; i < this.state.accounts.slots.length; ++i) {
         if(this.state.accounts.slots[i] != null) {
            if(this.state.accounts.slots[i].getInt(51, 0) == 0) {
               if(this.state.accounts.slots[i].getInt(50, 0) == 0) {
                  this.state.accounts.slots[i].state = 0;
               }

               this.state.accounts.version |= 2;
            } else {
               this.state.accounts.version |= 1;
            }

            if(this.state.accounts.slots[i].state == 1) {
               this.state.accounts.version |= 4;
            }
         }
      }

      this.host.handleEvent(1093638, 40001, 0, 0, (Object)null, (Object)null, (Object)null);
   }

   /**
    * Always returns null.
    */
   public final Object queryValue(int key, Object arg) {
      return null;
   }

   /**
    * An id that is not in ConfigKeys.ids is ignored without any message.
    */
   public final void requestRemove(int id) {
      int slot = indexOfId(id);
      if(slot != -1) {
         this.dispatcher.handle(new Message3(this, 1093638, 400105, slot, 0, (Object)null, (Object)null, (Object)null));
      }

   }

   /**
    * Applies the same settling rules as event 2000 to every slot, without the rank and time limit.
    * Mismatched slots with key 52 equal to 1 are reconnected through the dispatcher rather than
    * directly.
    */
   public final void notifyResumed() {
      for(int i = 0; i < this.state.accounts.slots.length; ++i) {
         if(this.state.accounts.slots[i] != null) {
            ConnectionSettings settings = this.state.accounts.slots[i];
            int requested = this.state.accounts.slots[i].getInt(50, 0);
            int current = this.state.accounts.slots[i].getInt(51, 0);
            if(current != requested) {
               if(settings.getInt(52, 0) == 1) {
                  settings.pinned = false;
                  settings.putInt(51, 0);
                  settings.bits = 0;
                  this.dispatcher.handle(new Message3(this, 1093638, 1020, settings.index, requested, (Object)null, (Object)null, (Object)null));
                  this.refreshBuddy(settings.type);
               }
            } else if(current == requested) {
               settings.timestamp = System.currentTimeMillis();
               settings.rank = 0;
               if(current == 0) {
                  settings.loadFromStore();
                  settings.state = 0;
                  this.refreshBuddy(settings.type);
                  this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
               } else {
                  settings.state = 2;
                  if(this.state.accounts.slots[0].getInt(51, 0) == 0) {
                     this.state.accounts.slots[0].putInt(50, 1);
                     this.state.accounts.slots[0].putInt(51, 1);
                     this.state.accounts.slots[0].loadFromStore();
                     this.state.accounts.slots[0].state = 2;
                  }
               }
            }
         }

         // Sent once per slot index, including empty slots.
         this.host.handleEvent(1093638, 40002, 0, 0, (Object)null, (Object)null, (Object)null);
      }

   }

   /**
    * On the dispatcher's own worker thread the message goes straight to EventQueue.invoke; from
    * any other thread it is queued with execute.
    */
   public final void flushQueue() {
      ModelStore store = this.dispatcher;
      Message3 message = new Message3(this, 1093638, 600101, 0, 0, (Object)null, (Object)null, (Object)null);
      if(store.worker == Thread.currentThread()) {
         EventQueue.invoke(message);
         int extra = message.extra;
      } else {
         store.queue.execute(message);
      }
   }
}
