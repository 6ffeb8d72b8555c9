/*
 * Synchronises contacts, calendar entries, tasks and notes with the server in both directions.
 * Uploads start in sendSyncRequests, which builds a SyncState and posts it to this handler through
 * the push worker; handleEvent then sends one batch of pending changes per message and re-posts
 * itself until the selected types are done or the state is cancelled, and "ciu" replies confirm
 * the sent items. Downloads start when an "ssu" notice or a partial "siu" reply sets a type's slot
 * to SYNC_START; sendUpdates picks one such type, queues a SyncRequest, and the folder branch of
 * handleEvent sends it. Each "siu" reply then stores the received items and either asks for more
 * or moves on to the next type. The callback target gets wake, close and idle events around this
 * work, so bind must run before any sending, and handleMessage must run before any reply is read.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class PimSyncHandler extends AbstractEventHandler implements ResponseHandler {
  private MailClient connection;

  /**
   * Event codes for the callback target. Wake is sent with arg1 1 when work starts and with arg1 0
   * when it ends.
   */
  private static final int ON_HANDLE_IDLE = 60;
  private static final int ON_HANDLE_WAKELOCK = 61;
  private static final int ON_HANDLE_CANCEL = 63;

  /**
   * Only names the upload step: handleEvent runs that step for any code other than MSG_FOLDERS.
   */
  private static final int MSG_READY = 1;
  private static final int MSG_FOLDERS = 123;
  private Navigator callbackTarget;
  private int wakeCode;
  private int closeCode;
  private PushWorker worker;
  private int batchSize;
  private int idleCode;
  /**
   * Upload in progress. disconnect flags it cancelled and clears it, and while it is set,
   * handleCompletion posts wake and close to the target.
   */
  private SyncState pendingSend;
  /**
   * Download requests of the current round. sendUpdates replaces it and a partial siu reply
   * appends to it, so it must exist before such a reply is read.
   */
  private RequestQueue pendingQueue;

  private AppMidlet client;


  private static final int NOTE_ITEM = 3;
  private static final int TASK_ITEM = 2;
  private static final int CALENDAR_ITEM = 1;
  private static final int CONTACT_ITEM = 0;
  /**
   * Indexed by item type. handleCompletion maps an item's type attribute to its index here.
   */
  public static final String[] typeNames = {
   "contact", "calendar", "task", "note", "rss"
  };
  /**
   * An item's tag attribute is matched against these, and the matching index is stored as its
   * owner id (key 3). The empty first entry matches an empty tag.
   */
  public static final String[] typePrefixes = {
      "",
      "P",
      "C",
      "W",
      "O",
      "E",
      "G",
      "L",
      "H",
      "M",
      "Y"
  };

  /**
   * Element names that readEntry handles.
   */
  public static final String[] syncElementNames = {"siu", "ssu", "ciu"};
  /**
   * Download state for each item type 0 to 3, holding one of the SYNC_ values below.
   */
  private int[] slotStates = new int[4];


  private static final int SYNC_NONE = 0;
  private static final int SYNC_PENDING = 1;
  private static final int SYNC_START = 2;
  private static final int SYNC_ACTIVE = 3;

  /**
   * Registers this instance under "handler.pim". The batch size of 10 caps how many changes go
   * into one upload packet.
   */
  public PimSyncHandler(AppMidlet client) {
    this.client = client;
    batchSize = 10;
    Resources2.putObject("handler.pim", this);
    new RssHandler();
  }

  public final void handleMessage(MailClient connection) {
    this.connection = connection;
  }

  /**
   * Only the target and the worker are kept; the four int arguments are ignored. The worker is
   * read from the shared registry, so it must already be registered under "pushclient.worker".
   */
  public final void bind(Navigator target, int arg0, int arg1, int arg2, int arg3) {
    callbackTarget = target;
    idleCode = ON_HANDLE_IDLE;
    wakeCode = ON_HANDLE_WAKELOCK;
    closeCode = ON_HANDLE_CANCEL;
    worker = (PushWorker) Resources2.getObject("pushclient.worker");
  }

  /**
   * Flagging the state cancelled stops the upload loop at its next check, because the loop's
   * pending message still holds this same SyncState.
   */
  public final void disconnect() {
    if (pendingSend != null) {
      pendingSend.cancelled = true;
      pendingSend = null;
    }
    worker.recycleMessage(new Message3(callbackTarget,
                                       1093638,
                                       closeCode, 0, 0, null, null, null));
    worker.recycleMessage(new Message3(callbackTarget,
                                       1093638,
                                       wakeCode, 0, 0, null, null, null));
  }

  public final void sendSyncRequests() {
    System.out.println("PIMSyncHandler.send");
    if (!(client.engine.getProfile().enabled)) {
      return;
    }
    PimLocator locator = PimLocator.getInstance();
    Preferences prefs = locator.getSyncState();
    pendingSend = new SyncState();

    // Types are selected by sync preferences that default to on: 301 contact, 302 calendar, 304
    // task, 303 note. With 302 off, types becomes [0, 2, 3] and typeCount is 3.
    if (prefs.getBoolean(301, true)) {
      pendingSend.types[pendingSend.typeCount++] = 0;
    }
    if (prefs.getBoolean(302, true)) {
      pendingSend.types[pendingSend.typeCount++] = 1;
    }
    if (prefs.getBoolean(304, true)) {
      pendingSend.types[pendingSend.typeCount++] = 2;
    }
    if (prefs.getBoolean(303, true)) {
      pendingSend.types[pendingSend.typeCount++] = 3;
    }
    worker.recycleMessage(new Message3(callbackTarget, 1093638, wakeCode, 1, 0, null, null, null));
    // No data is sent here. The posted message runs the first step of the upload loop in
    // handleEvent.
    worker.recycleMessage(new Message3(this, 1093638, MSG_READY, 0, 0, pendingSend, null, null));
  }

  /**
   * Called for each type named in an ssu notice. That type is downloaded on a later sendUpdates
   * only if its preference is on.
   */
  public final void markPending(int type) {
    slotStates[type] = SYNC_START;
  }

  /**
   * Moves a slot from SYNC_START to SYNC_PENDING when enabled, otherwise sets it to SYNC_NONE, and
   * returns true only in the first case. Example: START with enabled true becomes PENDING and
   * returns true; ACTIVE, PENDING or a disabled START becomes NONE and returns false.
   */
  private boolean consumeSlot(int type, boolean enabled) {
    if (slotStates[type] == SYNC_START && enabled) {
      slotStates[type] = SYNC_PENDING;
    } else {
      slotStates[type] = SYNC_NONE;
    }
    if (slotStates[type] == SYNC_PENDING) {
      return true;
    }
    return false;
  }

  /**
   * Starts at most one download per call. With the profile disabled it ends the session instead:
   * close, wake with arg1 0, and a direct idle call.
   */
  public final void sendUpdates() {
    if (!(client.engine.getProfile().enabled)) {
      worker.recycleMessage(new Message3(callbackTarget, 1093638,
                                         closeCode, 0, 0, null, null, null));
      worker.recycleMessage(new Message3(callbackTarget, 1093638,
                                         wakeCode, 0, 0, null, null, null));
      callbackTarget.handleEvent(1093638, idleCode, 0, 0, null, null, null);
      return;
    }
    PimLocator locator = PimLocator.getInstance();
    Preferences prefs = locator.getSyncState();
    pendingQueue = new RequestQueue();

    // Types are tried in the order calendar, task, note, contact, with preferences defaulting to
    // off here. The else-if chain stops at the first pending type, so the later slots keep their
    // state for the next call, which each completed siu triggers. The request carries the type's
    // last stored sync id (keys 101 to 104, default "0").
    if (consumeSlot(1, prefs.getBoolean(302, false))) {
      pendingQueue.enqueue(new SyncRequest(prefs.getStringOr(102, "0"), 1));
    } else if (consumeSlot(2, prefs.getBoolean(304, false))) {
      pendingQueue.enqueue(new SyncRequest(prefs.getStringOr(103, "0"), 2));
    } else if (consumeSlot(3, prefs.getBoolean(303, false))) {
      pendingQueue.enqueue(new SyncRequest(prefs.getStringOr(104, "0"), 3));
    } else if (consumeSlot(0, prefs.getBoolean(301, false))) {
      pendingQueue.enqueue(new SyncRequest(prefs.getStringOr(101, "0"), 0));
    }
    worker.recycleMessage(new Message3(callbackTarget, 1093638, wakeCode, 1, 0, null, null, null));
    // The folder branch of handleEvent sends the queued request. If the queue is empty, that
    // branch releases the wake and reloads the records.
    worker.recycleMessage(new Message3(this, 1093638, MSG_FOLDERS, 0, 0, pendingQueue, null, null));
  }

  /**
   * Dispatches on the element name; every path returns true.
   */
  public final boolean readEntry(TagReader reader) throws IOException, ProtocolException {
    String name = reader.getName();
    if ("siu".equals(name)) {
      PimLocator locator = PimLocator.getInstance();
      Preferences prefs = locator.getSyncState();
      String responseId = reader.readAttr("id");
      String typeName = reader.readAttr("type");
      String syncId = reader.readAttr("syncid");
      // An unknown type name leaves itemType at 0, so its items are handled as contacts.
      int itemType = 0;
      if ("contact".equals(typeName)) {
        itemType = CONTACT_ITEM;
      } else if ("calendar".equals(typeName)) {
        itemType = CALENDAR_ITEM;
      } else if ("task".equals(typeName)) {
        itemType = TASK_ITEM;
      } else if ("note".equals(typeName)) {
        itemType = NOTE_ITEM;
      } else if ("rss".equals(typeName)) {
        // rss items are read entirely by the RSS handler. A record store failure there is only
        // printed.
        RssHandler rssHandler = (RssHandler) Resources2.getObject("handler.rss");
        try {
          rssHandler.readEntry(reader);
        } catch (RecordStoreException e) {
          e.printStackTrace();
        }
        return true;
      }
      locator.getRecords(1, itemType, 1);

      // mr is nonzero when the server has more items. The slot then returns to SYNC_START instead
      // of SYNC_ACTIVE.
      int more = reader.readIntAttr("mr", 0);
      if (more == 0) {
        slotStates[itemType] = SYNC_ACTIVE;
      } else {
        slotStates[itemType] = SYNC_START;
      }

      SettingsStore store = new ListStore();
      reader.next();

      boolean running = true;
      while (running) {
        try {
          // Items are read until the closing siu tag or until the name is null.
          if (null == reader.getName() || "siu".equals(reader.getName())) {
            running = false;
            continue;
          }

          String action = reader.readAttr("act");
          String itemId = reader.readAttr("id");
          String tag = reader.readAttr("tag");
          int operation = 0;
          // Add and Update both store the item. Any other act value, Del or unknown, leads to
          // removal below.
          if ("Add".equals(action)) {
            operation = 1;
          } else if ("Update".equals(action)) {
            operation = 2;
          } else if ("Del".equals(action)) {
            operation = 3;
          }

          reader.next();

          Uuid uuid = Uuid.parse(itemId);
          Contact3 appointment = new Contact3();

          // The reused store is cleared for each item and refilled with the uuid (101), sync id
          // (102), owner index (3) and 1 under key 103.
          store.clear();
          store.putString(101, uuid.toString());
          store.putString(102, syncId);
          for (int j = 0; j < typePrefixes.length; j++) {
            if (typePrefixes[j].equals(tag)) {
              store.putInt(3, j);
              appointment.ownerId = j;
              break;
            }
          }
          store.putInt(103, 1);
          appointment.type = itemType;
          appointment.kind = 1;
          appointment.uuid = uuid;
          appointment.op = 1;
          if (operation == 1 ||
              operation == 2) {
            switch (itemType) {
              case CONTACT_ITEM:
                store.putString(200, reader.readEncodedTag("nm"));
                // lm may be absent, so it is read only when it is the current tag.
                if ("lm".equals(reader.getName())) {
                  store.putString(204, reader.readEncodedTag("lm"));
                }
                store.putString(201, reader.readEncodedTag("cm"));
                store.putString(202, reader.readEncodedTag("ea"));
                store.putString(203, reader.readEncodedTag("jt"));
                store.putString(210, reader.readEncodedTag("mn"));
                store.putString(211, reader.readEncodedTag("hn"));
                store.putString(212, reader.readEncodedTag("on"));
                store.putString(213, reader.readEncodedTag("os"));
                store.putString(214, reader.readEncodedTag("fn"));
                store.putString(220, reader.readEncodedTag("oa"));
                store.putString(221, reader.readEncodedTag("ci"));
                store.putString(222, reader.readEncodedTag("sp"));
                store.putString(223, reader.readEncodedTag("zp"));
                store.putString(224, reader.readEncodedTag("cr"));
                store.putString(230, reader.readEncodedTag("wa"));
                store.putString(231, reader.readEncodedTag("ia"));
                store.putString(260, reader.readEncodedTag("nt"));
                // Appending "000" multiplies the decimal text by 1000; for example "1700" becomes
                // "1700000". An empty value becomes "000".
                store.putString(261, reader.readTagText("db") + "000");
                store.putString(262, reader.readTagText("an") + "000");
                store.putString(250, reader.readEncodedTag("oi"));
                store.putString(240, reader.readTagText("md") + "000");
                break;

              case CALENDAR_ITEM:
                store.putString(300, reader.readEncodedTag("sj"));
                store.putString(301, reader.readEncodedTag("lo"));
                store.putString(302, reader.readTagText("sd") + "000");
                store.putString(303, reader.readTagText("ed") + "000");
                store.putString(304, reader.readEncodedTag("nt"));
                store.putString(310, reader.readTagText("er"));
                store.putString(311, reader.readTagText("rm"));
                store.putString(320, reader.readEncodedTag("at"));
                store.putString(330, reader.readEncodedTag("oi"));
                store.putInt(603, 0);
                break;

              case TASK_ITEM:
                store.putString(400, reader.readEncodedTag("sj"));
                store.putString(401, reader.readTagText("sd") + "000");
                store.putString(406, reader.readTagText("ed") + "000");
                store.putString(403, reader.readTagText("pr"));
                store.putString(404, reader.readTagText("st"));
                store.putString(405, reader.readTagText("cp"));
                store.putString(410, reader.readEncodedTag("nt"));
                store.putString(411, reader.readEncodedTag("oi"));
                break;

              case NOTE_ITEM:
                store.putString(500, reader.readEncodedTag("sj"));
                store.putString(504, reader.readEncodedTag("bd"));
                String created = reader.readTagText("cd");
                String modified = reader.readTagText("md");
                // A note without a modified time takes its creation time instead.
                if ("".equals(modified)) {
                  modified = created;
                }
                store.putString(501, created + "000");
                store.putString(502, modified + "000");
                store.putString(503, reader.readEncodedTag("oi"));
                break;
            }
            // fillRecord fills the summary record from the store, and both are then written under
            // the item's uuid.
            PimLocator.fillRecord(itemType, store, appointment);
            locator.replaceRecord(itemType, 1, uuid, appointment, store);
          } else {
            locator.removeRecord(itemType, 1, uuid);
          }
        } catch (Exception e) {
          // A failure on one item is printed and reported under key 100, and the loop still moves
          // on to the next item.
          e.printStackTrace();
          AppUtils2.storeString(100, "Database has problem");
        }
        reader.next();
      }
      try {
        // The sync id is saved per type at 101 + itemType, for example 102 for calendar, so the
        // next request for that type starts from it.
        prefs.putString(itemType + 101, syncId);
        locator.saveSummary(1, itemType);
        locator.saveSyncState();
        worker.recycleMessage(new Message3(callbackTarget, 1093638, wakeCode, 1, 0, null, null, null));
      } catch (RuntimeException e) {
        AppUtils2.storeString(100, "Database has problem");
      }
      // When more items remain, the same type is requested again with the new sync id. Otherwise
      // the records are reloaded, a calendar change notifies the client with code 55, and
      // sendUpdates moves on to the next pending type.
      if (more > 0) {
        if (client.engine.getProfile().enabled) {
          pendingQueue.enqueue(new SyncRequest(syncId, itemType));
        } else {
          sendUpdates();
        }
      } else {
        locator.loadRecords(1, itemType, 1);
        if (itemType == CALENDAR_ITEM) {
          client.handleEvent(1093638, 55, 0, 0, null, null, null);
        }
        sendUpdates();
      }
      // Posting the queue lets the folder branch send any request added above. The reply id is
      // then acknowledged.
      worker.recycleMessage(new Message3(this, 1093638, MSG_FOLDERS, 0, 0, pendingQueue, null, null));
      connection.state.queuePacket(XmlRequests.buildItemRef(responseId));
    } else if ("ciu".equals(name)) {
      handleCompletion(reader);
    } else if ("ssu".equals(name)) {
      reader.next();
      boolean running = true;
      while (running) {
        if ("ssu".equals(reader.getName())) {
          running = false;
          continue;
        }
        // Each item start tag (event type 2) marks its type for download. rss refreshes feeds only
        // when transport setting 102 is 1.
        if ("item".equals(reader.getName()) && reader.getEventType() == 2) {
          String itemTypeName = reader.readAttr("type");
          if ("contact".equals(itemTypeName)) {
            markPending(CONTACT_ITEM);
          } else if ("calendar".equals(itemTypeName)) {
            markPending(CALENDAR_ITEM);
          } else if ("task".equals(itemTypeName)) {
            markPending(TASK_ITEM);
          } else if ("note".equals(itemTypeName)) {
            markPending(NOTE_ITEM);
          } else if ("rss".equals(itemTypeName)) {
            RssHandler rssHandler = (RssHandler) Resources2.getObject("handler.rss");
            if (connection.transport.getInt(102, 0) == 1) {
              rssHandler.refresh();
            }
            System.out.println("PIMSyncHandler.handle");
          }
        }
        reader.next();
      }
      // Downloads begin only while the profile is enabled.
      if (client.engine.getProfile().enabled) {
        sendUpdates();
      }
    }
    return true;
  }

  /**
   * Handle the confirmation of sent item updates
   */
  private void handleCompletion(TagReader reader) throws IOException, ProtocolException {
    PimLocator pimLocator = PimLocator.getInstance();

    String syncId = reader.readAttr("syncid");
    reader.next();

    boolean running = true;
    // Read all confirmed items and drop them from the pending changes
    int itemType = 0;
    boolean[] updateFlags = new boolean[4];
    while (running) {
      try {
        if ("ciu".equals(reader.getName())) {
          running = false;
          continue;
        }
        if ("item".equals(reader.getName()) && reader.getEventType() == 2) {
          String typeName = reader.readAttr("type");
          int resultCode = reader.readIntAttr("rc", 0);

          // Get the item type
          for (int j = 0; j < typeNames.length; j++) {
            if (typeNames[j].equals(typeName)) {
              itemType = j;
              break;
            }
          }
          reader.next();
          String id = reader.getText();

          // Parse the id to UUID
          Uuid uuid = Uuid.fromString(id);
          // If the response code was not OK move to
          // next item
          if (resultCode != 0) {
            continue;
          }

          // Mark the type as updated and look for
          // the item among the pending changes
          updateFlags[itemType] = true;
          Vector summaries = pimLocator.getSummaries(itemType, 2);
          for (int j = 0; j < summaries.size(); j++) {
            Contact3 appointment;
            if ((appointment = (Contact3) summaries.elementAt(j)).uuid.equals(uuid)) {
              summaries.removeElementAt(j);
              // Deleted items are removed from storage
              if (appointment.op == 3) {
                pimLocator.deleteFromStore(itemType, appointment);
              }
              break;
            }
          }
        }
      } catch (RuntimeException e) {
        e.printStackTrace();
        AppUtils2.storeString(100, "Database has problem");
      }
      reader.next();
    }

    // The sync id is stored under the key for itemType as left by the last item read, or 0 if no
    // item was read.
    try {
      // Reload all summaries that have changed
      for (int j = 0; j < updateFlags.length; j++) {
        if (updateFlags[j]) {
          pimLocator.loadSummaries(j);
        }
      }

      // Update the item syncid
      int[] preferencesIds = {
          101,
          102,
          103,
          104
      };
      // Update the item in preferences
      pimLocator.getSyncState().putString(preferencesIds[itemType], syncId);
      pimLocator.saveSyncState();
    } catch (RuntimeException e) {
      AppUtils2.storeString(100, "Database has problem");
    }

    // Release the callbacks while a send is in progress
    if (pendingSend != null) {
      worker.sendMessage(new Message3(callbackTarget, 1093638,
                                      wakeCode, 0, 0, null, null, null));
      worker.sendMessage(new Message3(callbackTarget, 1093638,
                                      closeCode, 0, 0, null, null, null));
    }
  }

  public final void handleStatus(int status) {
  }

  /**
   * Code MSG_FOLDERS sends one queued download request. Every other code runs one step of the
   * upload loop, with obj1 as the SyncState.
   */
  public final int handleEvent(int event, int code, int arg1, int arg2, Object obj1, Object obj2, Object obj3) {
    switch (event) {
      case 1093638:
        switch (code) {
          default:

            SyncState state = (SyncState) obj1;
            PimSyncHandler handler = this;
            PimLocator locator = PimLocator.getInstance();
            Preferences itemData = new Preferences();
            try {
              // A cancelled state ends the session with close, wake with arg1 0, and a direct idle
              // call.
              if (state.cancelled) {
                handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                           handler.closeCode, 0, 0, null, null, null));
                handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                           handler.wakeCode, 0, 0, null, null, null));
                handler.callbackTarget.handleEvent(1093638, handler.idleCode, 0, 0, null, null, null);
                return 0;
              }
              if (state.pendingItems == null) {
                // When no list is loaded, the pending changes of the next selected type are loaded
                // and the batch count is rounded up: 23 items with batchSize 10 give 2, then 3 for
                // the remainder.
                if (state.typeIndex < state.typeCount) {
                  state.pendingItems = locator.getSummaries(state.types[state.typeIndex], 2);
                  state.index = 0;
                  state.currentType = state.types[state.typeIndex];
                  state.typeIndex++;
                  state.batchCount = state.pendingItems.size() / handler.batchSize;
                  if (state.pendingItems.size() % handler.batchSize > 0) {
                    state.batchCount++;
                  }
                  // If a type has nothing pending and more types remain, the step is re-posted so
                  // the next type loads; on the last type the loop finishes.
                  if (state.batchCount == 0) {
                    if (state.typeIndex < state.typeCount) {
                      if (handler.client.engine.getProfile().enabled) {
                        handler.worker.recycleMessage(new Message3(handler, 1093638,
                                                                   MSG_READY, 0, 0, state, null, null));
                        return 0;
                      }
                      handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                                 handler.closeCode, 0, 0, null, null, null));
                      handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                                 handler.wakeCode, 0, 0, null, null, null));
                      handler.callbackTarget.handleEvent(1093638, handler.idleCode, 0, 0, null, null, null);
                      return 0;
                    }
                    // Finishing clears sync flag 400, saves it, releases all four pending lists,
                    // then posts close and wake; no idle event is sent on this path.
                    locator.getSyncState().putBoolean(400, false);
                    try {
                      locator.saveSyncState();
                    } catch (RuntimeException e) {
                      AppUtils2.storeString(100, "Database has problem");
                    }
                    locator.releaseSummary(CONTACT_ITEM, 2);
                    locator.releaseSummary(CALENDAR_ITEM, 2);
                    locator.releaseSummary(TASK_ITEM, 2);
                    locator.releaseSummary(NOTE_ITEM, 2);
                    handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                               handler.closeCode, 0, 0, null, null, null));
                    handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                               handler.wakeCode, 0, 0, null, null, null));
                    return 0;
                  }
                } else {
                  // All selected types are done, so the loop finishes the same way as above.
                  locator.getSyncState().putBoolean(400, false);
                  try {
                    locator.saveSyncState();
                  } catch (RuntimeException e) {
                    AppUtils2.storeString(100, "Database has problem");
                  }
                  locator.releaseSummary(CONTACT_ITEM, 2);
                  locator.releaseSummary(CALENDAR_ITEM, 2);
                  locator.releaseSummary(TASK_ITEM, 2);
                  locator.releaseSummary(NOTE_ITEM, 2);
                  handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                             handler.closeCode, 0, 0, null, null, null));
                  handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                             handler.wakeCode, 0, 0, null, null, null));
                  return 0;
                }
              }
              if (state.pendingItems != null) {
                Contact3 appointment;
                boolean isEmpty = true;
                // A packet holds at most batchSize changes of the current type. op 3 items go as
                // Del and all others as Update, with the owner id read from key 3 and defaulting
                // to 2.
                GrowableOutputStream packet = XmlRequests.buildItemUpdate(handler.connection.session.sid, MessageRecord.createKey(), state.currentType);
                int count = 0;
                while (count < handler.batchSize && state.index < state.pendingItems.size()) {
                  if (state.cancelled) {
                    handler.callbackTarget.handleEvent(1093638, handler.idleCode, 0, 0, null, null, null);
                    return 0;
                  } else {
                    count++;
                    appointment = (Contact3) state.pendingItems.elementAt(state.index++);
                    // itemData is reused across items; saveSyncMap is given it before appendItem
                    // reads it.
                    locator.saveSyncMap(appointment.type, 1, appointment.recordId, itemData);
                    String action = "Update";
                    if (appointment.op == 3) {
                      action = "Del";
                    }
                    isEmpty = false;
                    XmlRequests.appendItem(packet, state.currentType, itemData, action, itemData.getInt(3, 2));
                  }
                }
                XmlRequests.endItemUpdate(packet);
                if (state.cancelled) {
                  handler.callbackTarget.handleEvent(1093638, handler.idleCode, 0, 0, null, null, null);
                  return 0;
                }
                // An empty batch is closed but not queued.
                if (!isEmpty) {
                  handler.connection.state.queuePacket(packet);
                }
                // Once the list is used up it is dropped, so the next step loads the next type.
                if (state.index >= state.pendingItems.size()) {
                  state.pendingItems = null;
                }
              }
              // The next step sends the next batch, loads the next type, or finishes.
              if (handler.client.engine.getProfile().enabled) {
                handler.worker.recycleMessage(new Message3(handler, 1093638,
                                                           MSG_READY, 0, 0, state, null, null));
                return 0;
              }
              // With the profile disabled the loop stops, and the session ends with close, wake
              // and idle.
              handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                         handler.closeCode, 0, 0, null, null, null));
              handler.worker.recycleMessage(new Message3(handler.callbackTarget, 1093638,
                                                         handler.wakeCode, 0, 0, null, null, null));
              handler.callbackTarget.handleEvent(1093638, handler.idleCode, 0, 0, null, null, null);
            } catch (RuntimeException e) {
              AppUtils2.storeString(100, "Database has problem");
            } catch (Exception e) {
              e.printStackTrace();
              AppUtils2.storeString(100, "Database has problem");
            }
            return 0;

          case MSG_FOLDERS:
            RequestQueue queue = (RequestQueue) obj1;
            PimSyncHandler owner = this;
            // Only one request is sent per message. For later requests, the siu handling posts the
            // queue again.
            if (queue.size > 0) {
              SyncRequest request = (SyncRequest) queue.poll();
              // Maps each type index to the same number.
              int[] typeCodes = {0,
                                 1, 2, 3
              };
              GrowableOutputStream profilePacket = XmlRequests.buildProfileItem(owner.connection.session.sid,
                                                                                MessageRecord.createKey(),
                                                                                typeCodes[request.type], request.itemId);
              owner.connection.state.queuePacket(profilePacket);
            } else {
              // No requests are left, so the wake is released and the records of all four types
              // are reloaded.
              owner.worker.recycleMessage(new Message3(owner.callbackTarget, 1093638, owner.wakeCode, 0, 0, null, null,
                                                       null));
              PimLocator pimLocator = PimLocator.getInstance();
              pimLocator.loadRecords(1, CONTACT_ITEM, 1);
              pimLocator.loadRecords(1, CALENDAR_ITEM, 1);
              pimLocator.loadRecords(1, TASK_ITEM, 1);
              pimLocator.loadRecords(1, NOTE_ITEM, 1);
            }
            break;
        }
        break;
    }
    return 0;
  }

  public final Object queryValue(int key, Object value) {
    return null;
  }
}
