/*
 * Sends account and credential requests for the mail client and routes the "ccr" and "ccu" replies
 * back to the navigator that asked. The constructor publishes the instance in Resources2 under
 * "ccr.handler". handleMessage binds the MailClient and creates the pending table, so it must run
 * before any send method. Each send method stores a MessageRecord under its key and queues an XML
 * packet carrying that key. readEntry removes the record whose key matches a reply's id and fires
 * an event on its sink.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ChatRequestHandler implements ResponseHandler {
    /**
     * Reply element names that readEntry acts on; any other name is skipped and readEntry still
     * returns true.
     */
    public static final String[] commands = {"ccr", "ccu"};
    private MailClient host;
    /**
     * Records awaiting a reply, keyed by MessageRecord.key; a reply removes its entry, so a second
     * reply with the same id finds nothing and reaches no sink.
     */
    private Hashtable pending;

    public ChatRequestHandler() {
        Resources2.putObject("ccr.handler", this);
    }

    public final void handleMessage(MailClient hostRef) {
        this.pending = new Hashtable(10);
        this.host = hostRef;
    }

    public final void handleStatus(int statusCode) {
    }

    public final void sendSimple(Navigator n, int type, int param) {
        MessageRecord e = new MessageRecord(0, n, null, 1093638, 588452882, 200);
        pending.put(e.key, e);
        host.state.queuePacket(XmlRequests.buildTriggerCredentials(host.session.sid, e.key));
    }

    public final void sendWithText(Navigator n, int code, int flags, String text) {
        MessageRecord e = new MessageRecord(0, n, null, 1093638, 1250385, 200);
        pending.put(e.key, e);
        host.state.queuePacket(XmlRequests.buildCodeCredentials(host.session.sid, e.key, text));
    }

    public final void sendEmpty(Navigator n, int param) {
        MessageRecord e = new MessageRecord(0, n, null, 48, 0, 0);
        pending.put(e.key, e);
        host.state.queuePacket(XmlRequests.buildMailCredentials(host.session.sid, e.key));
    }

    public final void sendMail(Navigator n, int op, Preferences p, int alertId, String text) {
        MessageRecord e = new MessageRecord(alertId, n, p, 50, 0, 0);
        pending.put(e.key, e);
        host.state.queuePacket(XmlRequests.buildAccountRequest(host.session.sid, e.key, p, alertId, text));
    }

    public final boolean readEntry(TagReader parser) throws IOException, ProtocolException {
        if ("ccr".equals(parser.getName())) {
            String id = parser.readAttr("id");
            int qty = parser.readIntAttr("qty", 0);
            boolean isSuccess = false;
            int rc = 0;
            String msg = "";

            // When the matched record carries param3 200, the reply is a plain result: qty is
            // zeroed so no item list is read, and rc and the encoded rm come from the ccr element
            // itself.
            MessageRecord record = (MessageRecord) pending.remove(id);
            if (record != null && record.param3 == 200) {
                qty = 0;
                isSuccess = true;
                rc = parser.readIntAttr("rc", 0);
                msg = parser.readEncodedAttr("rm");
            }

            // qty only sizes the list and gates the loop and is never decremented, so with a
            // nonzero qty reading stops at the first event that is not an item element; an absent
            // qty reads as 0 and skips the loop.
            Vector v = new ListStore(qty);
            for (boolean cont = true; cont && qty != 0; ) {
                if ((parser.next() == 2) && "item".equals(parser.getName())) {
                    // A trigger item turns the reply into a result, like the param3 200 case, but
                    // reads rm raw rather than encoded.
                    if ("trigger".equals(parser.readAttr("type"))) {
                        isSuccess = true;
                        rc = parser.readIntAttr("rc", 0);
                        msg = parser.readAttr("rm");
                        parser.next();
                    } else {
                        parser.next();
                        Preferences item = new Preferences();
                        v.addElement(item);
                        item.putString(1, parser.readEncodedTag("an"));
                        item.putString(2, parser.readTagText("ea"));
                        item.putString(6, parser.readTagText("eu"));
                        parser.readTagText("ep");
                        String proto = parser.readTagText("st");
                        String protoCode;
                        // Auto-detect types map to the codes offered in the login account list:
                        // popa to -3, imapa and exchange to -4; any other value is stored as
                        // given.
                        if (proto.equals("popa")) {
                            protoCode = "-3";
                        } else if (proto.equals("imapa")) {
                            protoCode = "-4";
                        } else if (proto.equals("exchange")) {
                            protoCode = "-4";
                        } else {
                            protoCode = proto;
                        }
                        item.putString(7, "");
                        item.putString(3, protoCode);
                        // Manually configured types overwrite slot 3 with -5, so exchange ends at
                        // -5, not -4.
                        if ("pop".equals(proto) || "imap".equals(proto) || "exchange".equals(proto)) {
                            item.putString(3, "-5");
                            item.putString(4, parser.readTagText("ip"));
                            item.putString(5, parser.readEncodedTag("is"));
                            // Slot 23 combines type and the il flag: pop gives 0 and imap or
                            // exchange 2, plus one when il is "1", so imap with il "1" stores 3.
                            int sl = "pop".equals(proto) ? 0 : 2;
                            String smtpAuth = parser.readTagText("il");
                            if ("1".equals(smtpAuth)) {
                                sl++;
                            }
                            item.putInt(23, sl);
                            item.putString(8, smtpAuth);
                            item.putString(9, parser.readEncodedTag("ss"));
                            item.putString(10, parser.readTagText("sa"));
                            item.putString(11, parser.readTagText("sp"));
                            item.putString(12, parser.readTagText("su"));
                            // the password is read but never stored
                            parser.readTagText("pw");
                            item.putString(13, "");
                            String keepMail = parser.readTagText("sl");
                            item.putString(14, keepMail);
                        }
                        // An account of type "0" with an empty name gets a fixed default name.
                        if ("0".equals(proto) && "".equals(item.getStringOr(1, ""))) {
                            item.putString(1, "Hotmail");
                        }
                        String smtpAuth = parser.readTagText("as");
                        item.putString(15, smtpAuth);
                        String sl = parser.readTagText("ds");
                        item.putString(16, sl);
                        smtpAuth = parser.readTagText("sd");
                        item.putString(17, smtpAuth);
                    }
                } else {
                    cont = false;
                }
            }

            // Success reports rc and msg under the record's own event codes; otherwise the item
            // list is sent with event 1093638, and a reply with no matching record still has its
            // items consumed but raises no event.
            if (isSuccess) {
                if (record != null) {
                    record.sink.handleEvent(record.param1, record.param2, rc, 0, msg, null, null);
                }
            } else {
                if (record != null) {
                    record.sink.handleEvent(1093638, record.param1, 0, 0, v, null, null);
                }
            }
        } else if ("ccu".equals(parser.getName())) {
            // A ccu reply carries only an id, rc and message; the message is read encoded first,
            // then raw.
            MessageRecord record = (MessageRecord) pending.remove(parser.readAttr("id"));
            if (record != null) {
                String msg = parser.readEncodedAttr("rm");
                if (msg == null) {
                    msg = parser.readAttr("rm");
                }
                record.sink.handleEvent(1093638, record.param1, parser.readIntAttr("rc", 0), 0, record, msg, null);
            }
        }
        return true;
    }
}
