package unnamed;

import java.io.IOException;

/**
 * Server pushes ("pushmsg"). Each push holds one or more alerts, whose fields are the message keys
 * of AlertHandle, each value Base64 of UTF-8:
 * &lt;pushmsg&gt;&lt;alert type="T" id="ID" s="0|1" st="N"&gt;&lt;f k="KEY"&gt;B64&lt;/f&gt;...&lt;/alert&gt;...&lt;/pushmsg&gt;
 * <ul>
 * <li>type mail, usr or sys (folders 0-2): a new message. Unless the folder already holds its id
 * (key 101, default id), it is stored in the folder and raised as 1093639/11 with s (1 = no
 * tone). Keys 1001 (sender address) and 1002 (subject) must be present.</li>
 * <li>type photo: raised as 1093639/11 with key 102 "photo" (profile photo keys 1022, 1302,
 * 1402, 1403).</li>
 * <li>type ads: the fields are the ads settings, raised as 1093639/213.</li>
 * <li>type presence: raised as 1093639/4321 with st.</li>
 * </ul>
 * Every alert is acknowledged with &lt;ack i="1" sid&gt;&lt;alert type id/&gt;&lt;/ack&gt;.
 */
public final class NetworkHandler implements ResponseHandler {
    /**
     * Set through handleMessage; every alert reached in readEntry goes through it.
     */
    private MailClient host;

    public final void handleMessage(MailClient c) {
        this.host = c;
    }

    public final void handleStatus(int status) {
    }

    /**
     * Other tags are skipped. The reader must stand on the pushmsg start tag, and stops on the
     * first event that is not an alert start tag.
     */
    public final boolean readEntry(TagReader reader) throws IOException, ProtocolException {
        if (!"pushmsg".equals(reader.getName())) {
            return true;
        }
        reader.next();
        while (reader.getEventType() == 2 && "alert".equals(reader.getName())) {
            String type = reader.readAttrOr("type", "");
            String id = reader.readAttrOr("id", "");
            int silent = reader.readIntAttr("s", 0);
            int state = reader.readIntAttr("st", 0);
            AlertHandle fields = new AlertHandle();
            reader.next();
            while (reader.getEventType() == 2 && "f".equals(reader.getName())) {
                int key = reader.readIntAttr("k", -1);
                // reads the text and moves to the next field or the alert's end tag
                String value = reader.readEncodedTag("f");
                // A field without a k attribute is still read, so the reader moves on, but its
                // value is dropped.
                if (key != -1) {
                    fields.putString(key, value);
                }
            }
            deliver(type, id, silent, state, fields);
            // The ack is queued after deliver. That covers alerts it skipped as already held and
            // those whose store failed.
            host.state.queuePacket(XmlRequests.buildAlertAck(host.session.sid, type, id));
            // Past the alert's end tag, on to the next alert or the closing pushmsg.
            reader.next();
        }
        return true;
    }

    private void deliver(String type, String id, int silent, int state, AlertHandle fields) {
        if ("ads".equals(type)) {
            host.handleEvent(1093639, 213, 0, 0, fields, null, null);
        } else if ("presence".equals(type)) {
            host.handleEvent(1093639, 4321, 0, state, null, null, null);
        } else if ("photo".equals(type)) {
            fields.putString(102, "photo");
            host.handleEvent(1093639, 11, silent, 0, fields, null, null);
        } else if (FileIndex.folderIdOf(type) >= 0 && FileIndex.folderIdOf(type) <= 2) {
            fields.putString(102, type);
            if (!fields.hasKey(101)) {
                // An id in key 101 wins over the alert's id attribute.
                fields.putString(101, id);
            }
            // 1 when the folder already holds this message
            if (host.handleEvent(1093639, 9, 0, 0, fields.getString(101), type, null) == 1) {
                return;
            }
            Task task = new Task(fields);
            try {
                host.folders.addEntry(task.type, task, fields);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed store is reported, but the alert is still raised below.
                host.handleEvent(1093639, 10, 0, 0, e, null, null);
            }
            // Task is handed over even when addEntry threw.
            host.handleEvent(1093639, 11, silent, 0, fields, null, task);
        }
    }
}
