package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The points history sync ("ctq"). sendText asks for the entries after the given version:
 * &lt;ctq sid id syncid="VERSION" type="point"/&gt;. The reply
 * &lt;ctq id syncid="NEWVERSION"&gt;&lt;item aid type o on p dt/&gt;...&lt;/ctq&gt; (on is Base64 of
 * UTF-8, dt in ms) goes to the listener as 1093638/1001 with the new version and a Vector of
 * Preferences: 10 aid, 11 type (T top-up, O transfer out, else transfer in), 13 o (PIN or party
 * id), 14 on (alias), 15 p (points), 18 dt.
 */
public final class SyncHandler implements ResponseHandler {
    public static final String[] tags = {"ctq"};

    private MailClient host;
    private Navigator listener;

    public SyncHandler() {
        // Registers itself under "handler.ctq" when made.
        Resources2.putObject("handler.ctq", this);
    }

    public final void handleMessage(MailClient c) {
        this.host = c;
    }

    public final void handleStatus(int status) {
    }

    public final void setListener(Navigator listener) {
        this.listener = listener;
    }

    public final void sendText(String version) {
        // A fresh id is made for each request.
        host.state.queuePacket(XmlRequests.buildCtqRequest(host.session.sid, MessageRecord.createKey(), "point", version));
    }

    public final boolean readEntry(TagReader reader) throws IOException, ProtocolException {
        // Other tags are left unread.
        if (!"ctq".equals(reader.getName())) {
            return true;
        }
        // A reply without syncid gives the listener "".
        String version = reader.readAttrOr("syncid", "");
        // A ListStore is used through the Vector type.
        Vector items = new ListStore();
        reader.next();
        while (reader.getEventType() == 2 && "item".equals(reader.getName())) {
            Preferences item = new Preferences();
            item.putString(10, reader.readAttr("aid"));
            item.putString(11, reader.readAttr("type"));
            item.putString(13, reader.readAttr("o"));
            item.putString(14, reader.readEncodedAttr("on"));
            item.putString(15, reader.readAttr("p"));
            item.putString(18, reader.readAttr("dt"));
            items.addElement(item);
            // past the item's end tag to the next item or the closing ctq
            reader.next();
            reader.next();
        }
        // Without a listener the reply is read and dropped.
        if (listener != null) {
            listener.handleEvent(1093638, 1001, 0, 0, version, items, null);
        }
        return true;
    }
}
