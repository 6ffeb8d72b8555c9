/*
 * Reads server XML elements through TagReader in readEntry and turns them into application
 * messages or into updates of account settings and contact lists. Server-initiated elements are
 * answered by queuing a reply of the same name on the connection. Outgoing requests arrive through
 * handleEvent, which reposts event 1093638 as 1093639. Each request code then registers a
 * PendingRequest in PendingRequest.pending under its key and writes the request element. A reply
 * carrying that id removes the entry and reports to request.sink, using request.params for the
 * message codes. The connection from handleMessage and the dispatcher field are used by most
 * paths, so both must be set first.
 */
package unnamed;

import java.io.IOException;

public final class ImResponseHandler extends AbstractEventHandler implements ResponseHandler {
   /**
    * All eleven names are element tags that readEntry branches on.
    */
   public static final String[] commandNames;
   public MailClient connection;
   public Navigator dispatcher;
   /**
    * These ids are fixed by initEventIds and travel as the code of messages sent to dispatcher.
    */
   private int syncEventId;
   private int editEventId;
   private int messageEventId;
   private int requestEventId;
   private Messenger account;
   /**
    * Indexed by the third argument of buildRequestXml: 0 selects cicu and 1 selects cisu.
    */
   private static String[] itemTags = new String[]{"cicu", "cisu"};

   static {
      commandNames = new String[]{"cicr", "cicu", "cisu", "cisr", "sisu", "siru", "sirq", "cirr", "sirr", "cims", "sims"};
   }

   public ImResponseHandler(Messenger account) {
      this.account = account;
   }

   /**
    * Every reply and request later uses connection.session.sid and connection.state.queuePacket,
    * so this must run before any traffic is handled.
    */
   public final void handleMessage(MailClient connection) {
      this.connection = connection;
   }

   public final void handleStatus(int status) {
   }

   /**
    * The arguments are ignored, and the ids always become 2000 to 2003. Note that messageEventId
    * is 2002 and requestEventId is 2003.
    */
   public final void initEventIds(int first, int second, int third, int fourth) {
      this.syncEventId = 2000;
      this.editEventId = 2001;
      this.requestEventId = 2003;
      this.messageEventId = 2002;
   }

   /**
    * Reply elements (cicr, plus the generic cicu, cisu, cirr, cims and cisr) are matched to
    * pending requests by id. Server-initiated ones (sisu, siru, sirq, sirr, sims) are processed
    * and acknowledged. Any other tag, cigr included, passes without action, and every path returns
    * true.
    */
   public final boolean readEntry(TagReader reader) throws IOException, ProtocolException {
      String tag = reader.getName();
      if ("cicr".equals(tag)) {
         String requestId = reader.readAttr("id");
         // With ct absent the count is 0, so no items are read and only the completion message is
         // posted.
         int count = reader.readIntAttr("ct", 0);
         PendingRequest request;
         // Removes the pending request before it is used; if the id is unknown, request is null
         // and the items are read without being stored.
         SettingsStore2 store = (request = (PendingRequest)PendingRequest.pending.remove(requestId)) != null ? (SettingsStore2)request.payload : null;
         reader.nextTag();

         for(int item = 0; item < count; ++item) {
            reader.nextTag();
            // acc is read before type, so it is consumed even for items that are then skipped.
            String accountName = reader.readEncodedTag("acc");

            int type;
            int slot;
            // The type text is parsed with default 0, and slotIndexOf returns -1 for a type with
            // no slot. A null store, from an unknown request id, also sends every item to the skip
            // loop.
            if (store == null || (slot = SettingsStore2.slotIndexOf(type = AppUtils2.parseInt(reader.readTagText("type"), 0))) == -1) {
               // unsupported account type: skip to the end of this item
               boolean itemEnd = false;

               while(!itemEnd) {
                  int event;
                  // Skipping reads events until an "item" element arrives with event 3; a return
                  // of 1 from next() aborts the whole element with IOException.
                  if ((event = reader.next()) == 1) {
                     throw new IOException();
                  }

                  if ("item".equals(reader.getName()) && event == 3) {
                     itemEnd = true;
                  }
               }
            } else {
               ConnectionSettings settings;
               // The first time a type is seen, its slot gets a new ConnectionSettings that
               // records its own index.
               if ((settings = store.slots[slot]) == null) {
                  settings = new ConnectionSettings();
                  store.slots[slot] = settings;
                  store.slots[slot].index = slot;
               }

               // These reads consume the item's children in sequence, so their order must match
               // the order of the elements the server sends.
               settings.locked = false;
               settings.putString(1, accountName);
               settings.putInt(2, type);
               settings.putString(52, reader.readAttr("ar"));
               settings.putString(3, reader.readTagText("as"));
               // Key 8 is cleared here; buildRequestXml later sends key 8 as the pwd element.
               settings.putString(8, "");
               settings.putString(4, reader.readEncodedTag("nick"));
               settings.putString(51, reader.readTagText("stat"));
               settings.putString(6, reader.readEncodedTag("msg"));
               settings.loadFromStore();
               reader.nextTag();
            }
         }

         // One completion message is posted per cicr, after all items, with params[0] as code and
         // the request as data.
         if (request != null) {
            AppMidlet2.getInstance().handle(new Message3(request.sink, 1093638, request.params[0], 0, 0, request, (Object)null, (Object)null));
         }
      } else if (!"cicu".equals(tag) && !"cisu".equals(tag) && !"cirr".equals(tag) && !"cims".equals(tag) && !"cisr".equals(tag)) {
         if ("sisu".equals(tag)) {
            this.handleContactSyncResult(reader);
         } else if ("siru".equals(tag)) {
            this.handleContactUpdate(reader);
         } else if ("sirq".equals(tag)) {
            String requestId = reader.readAttr("id");
            String syncId = reader.readAttr("syncid");
            int action = reader.readIntAttr("act", 0);
            ImClient client = (ImClient)this.dispatcher;
            // The request event carries act as its first argument and syncid as data. dispatcher
            // is cast to ImClient, so it must be one.
            AppMidlet2.getInstance().handle(new Message3(this.dispatcher, 1093638, this.requestEventId, action, 0, syncId, (Object)null, (Object)null));
            GrowableOutputStream writer;
            GrowableOutputStream head = (writer = XmlRequests.newWriter()).appendUtf8("<sirq o=\"");
            // The o attribute is whatever client.host.handleEvent returns for event 400089.
            head.appendInt(client.host.handleEvent(1093638, 400089, 0, 0, (Object)null, (Object)null, (Object)null)).appendUtf8("\" id=\"").appendUtf8(requestId).appendUtf8("\"/>");
            this.connection.state.queuePacket(writer);
         } else if ("sirr".equals(tag)) {
            String requestId = reader.readAttr("id");
            String type = reader.readAttr("type");
            String action = reader.readAttr("act");
            reader.nextTag();
            Preferences entry;
            (entry = new Preferences()).putString(7, action);
            entry.putString(2, type);
            entry.putString(9, reader.readEncodedTag("cid"));
            entry.putString(5, reader.readTagText("stat"));
            entry.putString(4, reader.readEncodedTag("nick"));
            entry.putString(10, reader.readEncodedTag("grp"));
            entry.putString(6, reader.readEncodedTag("msg"));
            // readEncodedTag has already moved on to the closing tag of the entry; reading further
            // would wait for the next element from the server.
            // An empty act attribute means nothing changed, so the edit event is not raised, but
            // the request is still acknowledged.
            if (!"".equals(action)) {
               AppMidlet2.getInstance().handle(new Message3(this.dispatcher, 1093638, this.editEventId, 0, 0, entry, (Object)null, (Object)null));
            }

            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<sirr id=\"").appendUtf8(requestId).appendUtf8("\"/>");
            this.connection.state.queuePacket(writer);
         } else if ("sims".equals(tag)) {
            AccountInfo message = new AccountInfo();
            String requestId = reader.readAttr("id");
            // Attribute mapping: fa goes to host, ft to port, mt to timeout and act to retries. fn
            // and fnt are read but their values are discarded.
            message.host = reader.readEncodedAttr("fa");
            message.port = reader.readIntAttr("ft", 0);
            reader.readEncodedAttr("fn");
            reader.readIntAttr("fnt", 0);
            message.timeout = reader.readIntAttr("mt", 0);
            message.retries = reader.readIntAttr("act", 0);
            reader.nextTag();
            // With act 3, user gets a fixed text and the element body is not read.
            if (message.retries == 3) {
               message.user = "<Buzz>";
            } else {
               String encoded;
               if ((encoded = reader.readText()).length() != 0) {
                  // The body is Base64 of UTF-8 text; an empty body leaves user as an empty
                  // string.
                  message.user = AppUtils2.decodeString(Base64.decode(encoded), "UTF-8");
               } else {
                  message.user = "";
               }
            }

            reader.next();
            AppMidlet2.getInstance().handle(new Message3(this.dispatcher, 1093638, this.messageEventId, 0, 0, message, (Object)null, (Object)null));
            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<sims id=\"").appendUtf8(requestId).appendUtf8("\"/>");
            this.connection.state.queuePacket(writer);
         } else if ("cigr".equals(tag)) {
         }
      } else {
         // code defaults to 0 and msg is passed on as data. A reply whose id is not pending is
         // dropped without any message or acknowledgement.
         String requestId = reader.readAttr("id");
         int code = reader.readIntAttr("code", 0);
         String text = reader.readAttr("msg");
         PendingRequest request;
         if ((request = (PendingRequest)PendingRequest.pending.remove(requestId)) != null) {
            AppMidlet2.getInstance().handle(new Message3(request.sink, 1093638, request.params[0], code, 0, text, request, (Object)null));
         }
      }

      return true;
   }

   /**
    * Event 1093638 only queues the work; the actual request is built when the reposted 1093639
    * arrives. Every path, including the early exit of code 1007, returns 0.
    */
   public final int handleEvent(int event, int code, int arg1, int arg2, Object data, Object extra, Object extra2) {
      switch(event) {
      case 1093638:
         // The same arguments are reposted through AppMidlet2, so the request is sent when that
         // message is handled rather than inside the caller's call.
         AppMidlet2.getInstance().handle(new Message3(this, 1093639, code, arg1, arg2, data, extra, extra2));
         break;
      case 1093639:
         switch(code) {
         case 1001: {
            PendingRequest request = (PendingRequest)data;
            // The request is registered before the packet is queued, so that the reply, matched by
            // id, can find it.
            PendingRequest.pending.put(request.key, request);
            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<cicr sid=\"").appendUtf8(this.connection.session.sid).appendUtf8("\" id=\"").appendUtf8(request.key).appendUtf8("\" act=\"2\"/>");
            this.connection.state.queuePacket(writer);
            break;
         }
         case 1002: {
            PendingRequest request = (PendingRequest)data;
            PendingRequest.pending.put(request.key, request);
            // Code 1002 writes a cicu element and code 1003 a cisu element, both through
            // buildRequestXml.
            GrowableOutputStream writer = this.buildRequestXml(request, (Preferences)request.payload, 0);
            this.connection.state.queuePacket(writer);
            break;
         }
         case 1003: {
            PendingRequest request = (PendingRequest)data;
            PendingRequest.pending.put(request.key, request);
            GrowableOutputStream writer = this.buildRequestXml(request, (Preferences)request.payload, 1);
            this.connection.state.queuePacket(writer);
            break;
         }
         case 1004: {
            PendingRequest request = (PendingRequest)data;
            PendingRequest.pending.put(request.key, request);
            // act comes from params[3] and n is always 1. syncid is contacts.ownName, which
            // handleContactUpdate overwrites with each reply's syncid, so the next batch request
            // continues from it.
            int action = request.params[3];
            ContactList contacts = (ContactList)request.payload;
            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<cirq sid=\"").appendUtf8(this.connection.session.sid).appendUtf8("\" id=\"").appendUtf8(request.key).appendUtf8("\" act=\"").appendInt(action).appendUtf8("\" n=\"").appendInt(1).appendUtf8("\" syncid=\"").appendUtf8(contacts.ownName).appendUtf8("\"/>");
            this.connection.state.queuePacket(writer);
            break;
         }
         case 1005: {
            PendingRequest request = (PendingRequest)data;
            PendingRequest.pending.put(request.key, request);
            Preferences entry = (Preferences)request.payload;
            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<cirr sid=\"").appendUtf8(this.connection.session.sid).appendUtf8("\" id=\"").appendUtf8(request.key);
            // act comes from arg1, not from key 7 of the entry.
            writer.appendUtf8("\" type=\"").appendInt(entry.getInt(2, 0)).appendUtf8("\" act=\"").appendInt(arg1).appendUtf8("\">");
            XmlRequests.appendBase64Element(writer, "acc", entry.getString(1));
            XmlRequests.appendBase64Element(writer, "cid", entry.getString(9));
            XmlRequests.appendBase64Element(writer, "nick", entry.getString(4));
            XmlRequests.appendBase64Element(writer, "grp", entry.getString(10));
            XmlRequests.appendBase64Element(writer, "msg", entry.getString(6));
            writer.appendUtf8("</cirr>");
            this.connection.state.queuePacket(writer);
            break;
         }
         case 1006: {
            PendingRequest request = (PendingRequest)data;
            PendingRequest.pending.put(request.key, request);
            AccountInfo message = (AccountInfo)request.payload;
            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<cims sid=\"").appendUtf8(this.connection.session.sid).appendUtf8("\" id=\"").appendUtf8(request.key);
            // fa and ta are Base64 of the UTF-8 bytes, the same encoding the sims branch of
            // readEntry decodes.
            byte[] from = AppUtils2.encodeString(message.host, "UTF-8");
            writer.appendUtf8("\" fa=\"").appendUtf8(Base64.encode(from, 0, from.length)).appendUtf8("\" ft=\"").appendInt(message.port);
            byte[] to = AppUtils2.encodeString(message.path, "UTF-8");
            writer.appendUtf8("\" ta=\"").appendUtf8(Base64.encode(to, 0, to.length)).appendUtf8("\" tt=\"").appendInt(message.flags).appendUtf8("\" mt=\"").appendInt(message.timeout).appendUtf8("\" act=\"").appendInt(message.retries).appendUtf8("\">");
            XmlRequests.appendBase64Element(writer, "msg", message.user);
            writer.appendUtf8("</cims>");
            this.connection.state.queuePacket(writer);
            break;
         }
         case 1007: {
            // The check looks at account.accounts. When no slot there is muted, the method returns
            // 0 without registering the request or sending anything.
            int hasPending = 0;

            for(int slot = 0; slot < this.account.accounts.slots.length; ++slot) {
               if (this.account.accounts.slots[slot] != null && this.account.accounts.slots[slot].muted) {
                  hasPending = 1;
                  break;
               }
            }

            if (hasPending == 0) {
               return 0;
            }

            PendingRequest request = (PendingRequest)data;
            PendingRequest.pending.put(request.key, request);
            // The items themselves come from the store passed in extra.
            SettingsStore2 store = (SettingsStore2)extra;
            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<cisu sid=\"").appendUtf8(this.connection.session.sid).appendUtf8("\" id=\"").appendUtf8(request.key).appendUtf8("\" act=\"").appendInt(1).appendUtf8("\">");

            ConnectionSettings settings;
            for(int slot = 0; slot < store.slots.length; ++slot) {
               if ((settings = store.slots[slot]) != null && settings.muted) {
                  // Key 50 defaults to 1, matching the "1" default written for stat. Example: with
                  // key 50 absent, state becomes 1 and stat is "1"; with key 50 set to 0, stat is
                  // "0" and state is left as it was.
                  if (settings.getInt(50, 1) != 0) {
                     settings.state = 1;
                  }

                  writer.appendUtf8("<item");
                  XmlRequests.appendBase64Attr(writer, "acc", settings.getString(1));
                  XmlRequests.appendAttr(writer, "type", settings.getString(2));
                  XmlRequests.appendAttr(writer, "stat", settings.getStringOr(50, "1"));
                  XmlRequests.appendBase64Attr(writer, "nick", settings.getStringOr(4, ""));
                  XmlRequests.appendBase64Attr(writer, "msg", settings.getStringOr(15, ""));
                  writer.appendUtf8("/>");
               }
            }

            // A second pass runs after every item is written. It clears muted and calls dispatcher
            // directly, not through a repost, with 40001 for each slot whose state is 1, including
            // slots that already had state 1.
            for(int slot = 0; slot < store.slots.length; ++slot) {
               if ((settings = store.slots[slot]) != null && settings.muted) {
                  settings.muted = false;
                  if (settings.state == 1) {
                     this.dispatcher.handleEvent(1093638, 40001, 0, 0, settings, (Object)null, (Object)null);
                  }
               }
            }

            writer.appendUtf8("</cisu>");
            this.connection.state.queuePacket(writer);
            break;
         }
         case 1008: {
            PendingRequest request = (PendingRequest)data;
            PendingRequest.pending.put(request.key, request);
            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<cisr sid=\"").appendUtf8(this.connection.session.sid).appendUtf8("\" id=\"").appendUtf8(request.key).appendUtf8("\"/>");
            this.connection.state.queuePacket(writer);
            break;
         }
         case 1009: {
            PendingRequest request = (PendingRequest)data;
            PendingRequest.pending.put(request.key, request);
            // Code 1009 sends act 3 with a single item that carries only stat and msg, with no acc
            // or type.
            Preferences settings = (ConnectionSettings)extra;
            GrowableOutputStream writer;
            (writer = XmlRequests.newWriter()).appendUtf8("<cisu sid=\"").appendUtf8(this.connection.session.sid).appendUtf8("\" id=\"").appendUtf8(request.key).appendUtf8("\" act=\"").appendInt(3).appendUtf8("\">");
            writer.appendUtf8("<item");
            XmlRequests.appendAttr(writer, "stat", settings.getStringOr(50, "1"));
            XmlRequests.appendBase64Attr(writer, "msg", settings.getStringOr(15, ""));
            writer.appendUtf8("/>");
            writer.appendUtf8("</cisu>");
            this.connection.state.queuePacket(writer);
            break;
         }
         default:
            break;
         }
         break;
      default:
         break;
      }

      return 0;
   }

   /**
    * For each item whose type maps to a filled slot of account.accounts, this stores stat under
    * key 51 and msg under key 6, then posts a sync event with the settings and the request id. The
    * whole batch is acknowledged with sisu even when items are skipped.
    */
   private void handleContactSyncResult(TagReader reader) throws IOException, ProtocolException {
      String requestId = reader.readAttr("id");
      int count = reader.readIntAttr("ct", 0);
      reader.nextTag();

      for(int item = 0; item < count; ++item) {
         // acc is consumed but unused; the type alone picks the slot, so there is one slot per
         // type.
         reader.readEncodedAttr("acc");
         int slot;
         if ((slot = SettingsStore2.slotIndexOf(AppUtils2.parseInt(reader.readAttr("type"), 0))) != -1 && this.account.accounts.slots[slot] != null) {
            ConnectionSettings settings;
            if ((settings = this.account.accounts.slots[slot]) != null) {
               settings.putString(51, reader.readAttr("stat"));
               settings.putString(6, reader.readEncodedAttr("msg"));
               settings.loadFromStore();
            }

            AppMidlet2.getInstance().handle(new Message3(this.dispatcher, 1093638, this.syncEventId, 0, 0, settings, requestId, (Object)null));
            // The item is read from its attributes, so one nextTag moves on to the next item.
            reader.nextTag();
         } else {
            // unknown account: skip to the end of this item
            boolean itemEnd = false;

            while(!itemEnd) {
               int event;
               if ((event = reader.next()) == 1) {
                  throw new IOException();
               }

               if ("item".equals(reader.getName()) && event == 3) {
                  itemEnd = true;
               }
            }
         }
      }

      GrowableOutputStream writer;
      (writer = XmlRequests.newWriter()).appendUtf8("<sisu id=\"").appendUtf8(requestId).appendUtf8("\"/>");
      this.connection.state.queuePacket(writer);
   }

   /**
    * This is one batch of a contact sync that was started by request code 1004. Each item removes,
    * adds or updates a Channel in the ContactList held by the pending request. The sink then
    * either gets a follow-up request for the next batch or is told that the sync is complete, and
    * every batch is acknowledged with siru.
    */
   private void handleContactUpdate(TagReader reader) throws IOException, ProtocolException {
      String requestId = reader.readAttr("id");
      int count = reader.readIntAttr("ct", 0);
      // When mr is absent it becomes -1, which is non-zero, so the handler requests another batch.
      int more = reader.readIntAttr("mr", -1);
      reader.readIntAttr("act", 0);
      // An empty batch is handled like any other and is acknowledged below.
      {
         String syncId;
         if ((syncId = reader.readAttr("syncid")) == null) {
            syncId = "";
         }

         System.out.println("syncid = " + syncId);
         PendingRequest request;
         // An unknown request id has no contact list to update; the update is only acknowledged.
         if ((request = (PendingRequest)PendingRequest.pending.remove(requestId)) == null) {
            this.acknowledgeContactUpdate(requestId);
            return;
         }

         ContactList contacts = (ContactList)request.payload;
         reader.nextTag();
         boolean changed = false;
         ConnectionSettings settings = null;

         for(int item = 0; item < count; ++item) {
            int action = reader.readIntAttr("act", 0);
            int type = reader.readIntAttr("type", 0);
            String address = reader.readEncodedAttr("cid");
            Channel contact;
            // The lookup key is the same makeKey(type, address) used for contactsById and by
            // ChatTabRegistry.
            boolean isNew = (contact = contacts.getContact(ContactList.makeKey(type, address))) == null;
            // With act 4 the rest of the item is consumed. Only a contact that is already known is
            // removed from the map, the list and its group.
            if (action == 4) {
               // contact removed
               reader.nextTag();
               reader.next();
               if (contact != null) {
                  contacts.contactsById.remove(ContactList.makeKey(contact.type, contact.address));
                  contacts.contacts.removeElement(contact);
                  if (contact.group != null) {
                     contact.group.removeItem(contact);
                  }
               }
            } else {
               if (contact == null) {
                  (contact = new Channel()).address = address;
                  contact.type = type;
               }

               contact.address = address;
               contact.type = type;
               int status = AppUtils2.parseInt(reader.readAttr("stat"), 0);
               // The last settings found is reused while consecutive items share a type. Otherwise
               // the first slot of matching type is searched for.
               if (settings == null || settings.type != type) {
                  settings = null;
                  for(int slot = 0; slot < this.account.accounts.slots.length; ++slot) {
                     if (this.account.accounts.slots[slot] != null && this.account.accounts.slots[slot].type == type) {
                        settings = this.account.accounts.slots[slot];
                        break;
                     }
                  }
               }

               // contacts of an offline account are shown offline
               if (settings == null || settings.getInt(51, 0) == 0) {
                  status = 0;
               }

               String nickname = reader.readEncodedAttr("nick");
               System.out.println("contact " + contact.address + " status = " + contact.status + ", new stat=" + status);
               System.out.println("\t nickname = " + contact.nickname + ", new nick=" + nickname);
               int oldStatus = contact.status;
               contact.status = status;
               // Only a non-null, different nickname sets changed; a change of status alone does
               // not.
               if (nickname != null && (contact.nickname == null || !contact.nickname.equals(nickname))) {
                  System.out.println("ImHandler.process_siru set nickname to = " + nickname);
                  contact.setNickname(nickname);
                  changed = true;
               }

               // act 1 also sets the group name, with an empty string when grp is missing or
               // empty.
               if (action == 1) {
                  changed = true;
                  String group = reader.readEncodedAttr("grp");
                  contact.groupName = AppUtils2.isNotEmpty(group) ? group : "";
                  contact.commit();
               }

               String note = reader.readEncodedAttr("msg");
               contact.statusText = AppUtils2.isNotEmpty(note) ? note : "";
               contact.commit();
               // A new contact is reported to the sink with params[4] first, then added to the map
               // and list and placed into a group.
               if (isNew) {
                  AppMidlet2.getInstance().handle(new Message3(request.sink, 1093638, request.params[4], 0, 0, contact, (Object)null, (Object)null));
                  contacts.contactsById.put(ContactList.makeKey(contact.type, contact.address), contact);
                  contacts.contacts.addElement(contact);
                  contacts.placeContact(contact);
                  if (contact.group != null) {
                     contact.group.dirty = true;
                  }
               } else {
                  // An existing contact is passed to updateContact only when its status actually
                  // changed.
                  if (oldStatus != contact.status) {
                     contacts.updateContact(contact);
                  }

                  if (contact.group != null) {
                     contact.group.dirty = true;
                  }
               }

               if (action == 1 && contact.group != null) {
                  contact.group.dirty = true;
               }

               // These two reads move past the end of the item to the next one.
               reader.nextTag();
               reader.next();
            }
         }

         // contacts.ownName keeps the syncid for the syncid attribute of the next cirq request.
         request.payload = syncId;
         contacts.ownName = syncId;
         // An empty batch notifies the sink with the changed flag.
         if (count == 0) {
            // Since the loop did not run, changed is still false, so this always sends 0.
            AppMidlet2.getInstance().handle(new Message3(request.sink, 1093638, request.params[0], changed ? 1 : 0, 0, (Object)null, (Object)null, (Object)null));
         }

         // payload must be the ContactList again, because code 1004 casts it. The request was
         // removed from pending above, so 1004 registers it again under the same key.
         if (more != 0) {
            // more entries pending: request the next batch
            request.payload = contacts;
            this.handleEvent(1093638, 1004, 0, 0, request, (Object)null, (Object)null);
         } else {
            // firstSync is 1 only the first time a sync finishes for this list, when notifyEnabled
            // turns from false to true.
            int firstSync = 0;
            if (!contacts.notifyEnabled) {
               contacts.notifyEnabled = true;
               firstSync = 1;
            }

            // The data is the request itself, whose payload at this point holds the syncid.
            AppMidlet2.getInstance().handle(new Message3(request.sink, 1093638, request.params[1], firstSync, 0, request, (Object)null, (Object)null));
         }

         this.acknowledgeContactUpdate(requestId);
         return;
      }
   }

   private void acknowledgeContactUpdate(String requestId) {
      GrowableOutputStream writer;
      (writer = XmlRequests.newWriter()).appendUtf8("<siru id=\"").appendUtf8(requestId).appendUtf8("\"/>");
      this.connection.state.queuePacket(writer);
   }

   /**
    * Key 7 is read and then deleted, so a Preferences object carries its action for one request
    * only.
    */
   private GrowableOutputStream buildRequestXml(PendingRequest request, Preferences prefs, int isContact) {
      GrowableOutputStream writer = XmlRequests.newWriter();
      String tagName = itemTags[isContact];
      String action = prefs.getString(7);
      prefs.deleteKey(7);
      // Action "del" is a delete, which omits the password, the as element, the nickname and the
      // message.
      boolean isDelete = "del".equals(action);
      // Example for an account update (isContact 0) that is not a delete: cicu opening tag, then
      // acc, pwd, as, nick, type and msg, then the closing tag.
      writer.appendUtf8("<").appendUtf8(tagName).appendUtf8(" sid=\"").appendUtf8(this.connection.session.sid).appendUtf8("\" id=\"").appendUtf8(request.key).appendUtf8("\" act=\"").appendUtf8(action).appendUtf8("\">");
      if (isContact == 1) {
         writer.appendUtf8("<item>");
      }

      XmlRequests.appendBase64Element(writer, "acc", prefs.getString(1));
      if (isContact == 0 && !isDelete) {
         XmlRequests.appendBase64Element(writer, "pwd", prefs.getString(8));
         // ar and the as text are written as they are, while acc, pwd and nick go through Base64.
         writer.appendUtf8("" + "<as ar=\"" + prefs.getString(52) + "\">");
         writer.appendUtf8(prefs.getString(3));
         writer.appendUtf8("</as>");
         XmlRequests.appendBase64Element(writer, "nick", prefs.getString(4));
      }

      XmlRequests.appendElement(writer, "type", prefs.getString(2));
      if (!isDelete) {
         XmlRequests.appendBase64Element(writer, "msg", prefs.getString(6));
      }

      if (isContact == 1) {
         writer.appendUtf8("</item>");
      }

      writer.appendUtf8("</").appendUtf8(tagName).appendUtf8(">");
      return writer;
   }
}
