/*
 * Callbacks for a result code, a MailClient, and entries read from a TagReader.
 */
package unnamed;

import java.io.IOException;

public interface ResponseHandler {
    void handleStatus(int result);

    void handleMessage(MailClient mailClient);

    boolean readEntry(TagReader reader) throws IOException, ProtocolException;
}
