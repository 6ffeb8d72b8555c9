/*
 * Takes connection events of type 1093639, stores session and token data into transport, and
 * forwards most of them to eventSink as type 1093643 with the same code. Once a login reaches a
 * nonzero connect stage, connectStage becomes 4 and each registered ResponseHandler gets
 * handleStatus(2). refreshView sends a preferences update only while connected with a session id.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

  public final class MailClient
    extends AbstractEventHandler {

  public LoginResult session;
  public ConnectionManager state;
  /**
   * Maps each name to its ResponseHandler. It is not created here and must be assigned before
   * registerHandlers runs.
   */
  public Hashtable listeners;
  public MailboxCounts settings;
  public LoginResponseHandler store;
  public NetworkHandler network;
  public Navigator eventSink;
  public ConfigDefaults transport;
  public AlertManager folders;
  private Message3 pending;
  /** The text of the last server ping (the p tag). */
  public String pingText;

  public MailClient() {
    // Registers this instance in the shared Resources2 table under pushclient.client on
    // construction.
    Resources2.putObject("pushclient.client", this);
  }

  public void registerHandlers(ResponseHandler handler, String[] names) {
    for (int ix = 0; ix < names.length; ++ix) {
      // handleMessage runs once per name, so a handler with several names receives this several
      // times. A repeated name replaces the earlier handler.
      handler.handleMessage(this);
      listeners.put(names[ix], handler);
    }
  }

  public int handleEvent(int type, int code, int argType, int connectStage,
      Object param1, Object param2, Object tag) {

    Enumeration values;
    ResponseHandler listener;

    switch (type) {
      case 1093639:
        switch (code) {
          case 1:
            // Code 1 clears the stored token strings before reporting the retry count.
            transport.putString(602, "");
            transport.putString(612, "");
            eventSink.handleEvent(1093643, 1, state.retryCount, 0,
                null, null, null);
            break;
          case 2:
            eventSink.handleEvent(1093643, 2, 0, 0, param1, null, null);
            break;
          case 3:
            transport.putInt(211, argType);
            transport.putInt(212, connectStage);
            transport.putInt(213,
                ((Integer)param1).intValue());
            break;
          case 4:
            // Stage 1 takes the session from param2. Stage 2 also stores the token and argType,
            // reports event 5 and requests a reconnect. Stage 0 with argType 4 only reports event
            // 25.
            if (connectStage == 1) {
              session = (LoginResult) param2;
            } else if (connectStage == 2) {
              String tokenId = (String) param2;
              session = (LoginResult) tag;
              transport.putString(602, tokenId);
              transport.putInt(612, argType);
              eventSink.handleEvent(1093643, 5, argType, connectStage,
                  param1, param2, tag);
              state.requestReconnect();
            } else if (connectStage == 0 && argType == 4) {
              eventSink.handleEvent(1093643, 25, argType, connectStage,
                  param1, param2, tag);
            }
            // Any nonzero stage counts as connected: connectStage 4 is reported and each listener
            // gets status 2.
            if (connectStage != 0) {
              state.connectStage = 4;
              eventSink.handleEvent(1093643, 6, state.connectStage, 0,
                  null, null, null);
              values = listeners.elements();
              while (values.hasMoreElements()) {
                listener = (ResponseHandler) values.nextElement();
                listener.handleStatus(2);
              }
            }
            // Event 4 is forwarded for every stage, before pending is cleared for stage 1.
            eventSink.handleEvent(1093643, 4, argType, connectStage,
                param1, param2, tag);
            if (connectStage == 1) {
              pending = null;
            }
            break;
          case 7:
            eventSink.handleEvent(1093643, 7, argType, connectStage,
                param1, param2, tag);
            break;
          case 8:
          case 23:
            pingText = (String) param1;
            break;
          case 9: {
            // Returns 1 only when the name maps to a folder id and folders holds that id with
            // param1. An unknown name (-1) gives 0.
            int folderId = FileIndex.folderIdOf((String) param2);
            if (folderId != -1 && folders.containsId(folderId, (String) param1)) {
              return 1;
            }
            return 0;
          }
          case 11: {
            Preferences options = (Preferences) param1;
            Task item = (Task) tag;
            // Options whose key 102 string is photo go out as event 12 without the item, and all
            // others as event 11 with it.
            if ("photo".equals(options.getString(102))) {
              eventSink.handleEvent(1093643, 12, argType, 0,
                  options, null, null);
              break;
            }
            eventSink.handleEvent(1093643, 11, argType, 0,
                options, item, null);
            break;
          }
          case 14:
            eventSink.handleEvent(1093643, 14, argType, 0,
                null, null, null);
            values = listeners.elements();
            while (values.hasMoreElements()) {
              listener = (ResponseHandler) values.nextElement();
              listener.handleStatus(2);
            }
            break;
          case 97:
            eventSink.handleEvent(1093643, 97, 0, 0, param1, null, null);
            break;
          case 213:
            eventSink.handleEvent(1093643, 213, 0, 0, param1, null, null);
            break;
          case 4321:
            eventSink.handleEvent(1093643, 4321, argType, connectStage,
                param1, param2, tag);
            break;
          case 32161789:
            eventSink.handleEvent(1093643, 32161789, argType, connectStage,
                param1, param2, tag);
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

  public void refreshView() {
    GrowableOutputStream str;

    // Nothing is sent without a session id or before connectStage reaches 4.
    if (session.sid == null ||
        state.connectStage != 4)
      return;
    str = XmlRequests.buildPrefsUpdate(session.sid, transport);
    state.queuePacket(str);
  }

}
