/*
 * Sends status-change requests (read, unread, delete, spam, save) for folder items and routes each
 * "csu" reply back to the caller that asked for it. Each request registers a MessageRecord in
 * messagesById under its key. The key travels in the request, so readEntry can remove the record
 * by the reply's id attribute and hand every result item to the record's sink. Folder drafts that
 * have a token are re-sent with this handler as sink, so their replies reach handleEvent, which
 * sends again while the folder still reports a token.
 */
package unnamed;

import java.io.IOException;

public final class MessageStatusHandler implements ResponseHandler, Navigator {
  public static final String[] elementNames = {"csu"};

  private MailClient connection;


  /**
   * Pending requests keyed by record key. An entry is removed when its csu reply arrives, so a
   * second reply with the same id finds no record.
   */
  private Preferences messagesById = new Preferences(); // A mapping between responses ids and messages records

  /**
   * Any connection status change triggers a folder refresh.
   */
  public final void handleStatus(int status) {
    connection.folders.refresh();
  }

  /**
   * Request an action on a specified folder
   */
  public final MessageRecord requestAction(String folder, String label, int action, Navigator sink, int code) {
    MessageRecord target = new MessageRecord(1, sink, null, code, 0, 0);
    target.param4 = FileIndex.folderIdOf(folder);
    messagesById.put(target.key, target);

    String folderCode;
    // Action numbers map 1 read, 2 unread, 3 del, 4 spam, 5 save. Any other number returns null
    // and queues no packet.
    switch (action) {
      case 1:
        folderCode = "read";
        break;
      case 2:
        folderCode = "unread";
        break;
      case 3:
        folderCode = "del";
        break;
      case 4:
        folderCode = "spam";
        break;
      case 5:
        folderCode = "save";
        break;
      default:
        return null;
    }
    connection.state.queuePacket(XmlRequests.buildCsuRequest(connection.session.sid, target.key, folder, folderCode, label));
    return target;
  }

  private MessageRecord requestActionFor(String token, String folder, String label, int action, Navigator sink, int code, Draft draft) {
    // The code argument is not used here: 12 is passed to the record instead, and the draft goes
    // into the record as well.
    MessageRecord target = new MessageRecord(token, 1, sink, draft, 12, 0, 0);
    target.param4 = FileIndex.folderIdOf(folder);
    messagesById.put(target.key, target);

    String folderCode;
    switch (action) {
      case 1:
        folderCode = "read";
        break;
      case 2:
        folderCode = "unread";
        break;
      case 3:
        folderCode = "del";
        break;
      case 4:
        folderCode = "spam";
        break;
      case 5:
        folderCode = "save";
        break;
      default:
        return null;
    }
    connection.state.queuePacket(XmlRequests.buildCsuRequest(connection.session.sid, target.key, folder, folderCode, label));
    return target;
  }

  /**
   * Attach the connection to the handler
   */
  public final void handleMessage(MailClient connection) {
    this.connection = connection;
  }

  /**
   * Read the response of a status change request
   */
  public final boolean readEntry(TagReader reader) throws IOException, ProtocolException {
    String name = reader.getName();

    if ("csu".equals(name)) {

      // Read the item id and find out the sender
      String itemId = reader.readAttr("id");
      MessageRecord record = (MessageRecord) messagesById.remove(itemId);

      int resultCode;
      String message;
      reader.nextTag();
      // One csu may carry several item results. Each one forwards its rc (-1 when absent) and text
      // to the sink, and the loop ends at the first tag that is not an item.
      while ("item".equals(reader.getName())) {
        resultCode = reader.readIntAttr("rc", -1);
        message = reader.readText();
        reader.nextTag();

        // If the request is known
        if (record != null) {
          record.sink.handleEvent(1093638,
                                  record.param1, resultCode, record.param4,
                                  message, record.payload, null);
        }
      }
    }
    return true;
  }

  public final void resendAll() {
    // Resend the pending action of every folder
    Draft draft;
    // Checks folder indices 0 to 7. Only drafts with a token are re-sent, with this handler as
    // sink.
    for (int j = 0; j < 8; j++) {
      draft = connection.folders.getDraft(j);
      if (draft.token != null) {
        requestActionFor(draft.token, FileIndex.folderName(j), draft.label, draft.order, this, 12, draft);
      }
    }
  }

  public final int handleEvent(int event, int code, int arg1, int arg2, Object obj1, Object obj2, Object obj3) {
    switch (event) {
      case 1093638:
        switch (code) {
          case 12:
            Draft requested = (Draft) obj2;
            // obj2 is the draft that readEntry passes from the record. Its offset names the
            // folder, and looking the draft up again gives the current one; a request goes out
            // again only while that draft still has a token.
            Draft current = connection.folders.getDraft(requested.token, requested.offset);
            if (current.token != null) {
              requestActionFor(current.token, FileIndex.folderName(requested.offset), current.label, current.order, this, 12, current);
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    return 0;
  }

  public final Object queryValue(int key, Object value) {
    return null;
  }
}
