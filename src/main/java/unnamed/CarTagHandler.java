/*
 * Sends car requests and routes their replies back to whoever asked. createCarElement registers a
 * PendingRequest in the shared pending table under its key, writes a <car> element carrying the
 * session id and that key, and queues it on the connection. When a reply entry arrives, readEntry
 * removes the request by the echoed id and forwards rc, aid and the decoded message to the stored
 * sink. handleMessage must supply the client before createCarElement runs, because it reads the
 * session and state from it.
 */
package unnamed;

public final class CarTagHandler implements ResponseHandler {

    public static final String[] tagNames = {"car"};

    private MailClient context;

    public final void handleStatus(final int code){}

    public final void handleMessage(final MailClient con) {
        this.context = con;
    }

    public final boolean readEntry(final TagReader tr) {

        final String id = tr.readAttr("id");
        final String aid = tr.readAttr("aid");
        final int rc = tr.readIntAttr("rc", 0);
        final String msg = tr.readEncodedAttr("rm");

        // Find the pending entry
        PendingRequest pendingRequest = (PendingRequest) PendingRequest.pending.remove(id);

        // Pass the result on to the handler of the request
        pendingRequest.sink.handleEvent(1093638, pendingRequest.params[0], rc, 0, id, aid, msg);

        return true;
    }


    public final PendingRequest createCarElement(final Navigator sink, final int carSubtype, final String aid, final int index) {

        // The 54 becomes params[0] of the request, which readEntry later passes as the second
        // argument of the event.
        final PendingRequest pr = new PendingRequest(sink, null, 54);
        PendingRequest.pending.put(pr.key, pr);

        final GrowableOutputStream req = XmlRequests.newWriter();

        req.appendUtf8("<car");
        XmlRequests.appendAttr(req, "sid", this.context.session.sid);
        XmlRequests.appendAttr(req, "id", pr.key);
        XmlRequests.appendAttr(req, "aid", aid);
        XmlRequests.appendIntAttr(req, "idx", index);
        XmlRequests.appendIntAttr(req, "type", 4);
        req.appendUtf8("/>");

        this.context.state.queuePacket(req);

        return pr;
    }
}
