/*
 * Answers server pings: each "p" value is passed to the connection as event 23, and any value
 * other than "0" is acknowledged with an empty "r" element.
 */
package unnamed;

import java.io.IOException;

public final class PingHandler implements ResponseHandler {
  private MailClient connection;

  public final void handleMessage(MailClient connection) {
    this.connection = connection;
  }

  public final void handleStatus(int status) {
  }

  public final boolean readEntry(TagReader reader) throws IOException, ProtocolException {
    if (!"p".equals(reader.getName())) {
      return true;
    }

    // Read the response sent
    String data = reader.readText();

    // Pass the ping value on to the connection
    connection.handleEvent(1093639, 23, 0, 0, data, null, null);

    // "0" stops reading with false and sends no acknowledgement. "1" also notifies the client.
    if ("0".equals(data)) {
      return false;
    } else if ("1".equals(data)) {
      AppMidlet client = (AppMidlet) Resources2.getObject("client3");
      client.handleEvent(1093638, 0x0041ca45, 0, 0, null, null, null);
    }

    // Send XML acknowledgment
    GrowableOutputStream xml = XmlRequests.newWriter();
    xml.write("<r/>".getBytes("UTF-8"));
    connection.state.queuePacket(xml);
    return true;
  }
}
