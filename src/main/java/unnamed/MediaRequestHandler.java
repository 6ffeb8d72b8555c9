/*
 * Requests message bodies, attachment previews, images and photos from the server and matches
 * "cmr" replies back to the caller. The constructor publishes the instance in Resources2 under
 * ext.request, and handleMessage binds the MailClient and uses its folders as the alert manager.
 * Each open or request method stores a MessageRecord in the pending table under its key and queues
 * an XML packet. readEntry removes the record named by a reply's id and picks its handling from
 * the payload class and record type. Replies for PendingRequest objects from createDocument are
 * found in that class's static table, and handleStatus flushes every record still pending.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

public final class MediaRequestHandler implements ResponseHandler {
    public static final String[] commands = {"cmr"};
    private MailClient mailClient;
    private AlertManager alertManager;
    private Hashtable pending = new Hashtable();

    public MediaRequestHandler() {
        Resources2.putObject("ext.request", this);
    }

    public final void handleMessage(MailClient c) {
        this.mailClient = c;
        this.alertManager = c.folders;
    }

    public final boolean readEntry(TagReader parser) throws IOException, ProtocolException {
        MessageRecord record;
        if (!"cmr".equals(parser.getName())) {
            return true;
        }
        String id;
        if ((id = parser.readAttr("id")) == null) {
            return true;
        }
        // The instance table is checked first; an id found in neither table is ignored.
        if ((record = (MessageRecord) pending.remove(id)) == null) {
            PendingRequest pending;
            if ((pending = (PendingRequest) PendingRequest.pending.remove(id)) != null) {
                // For a PendingRequest, rm is read as an integer code and the element text is
                // Base64 decoded into a UTF-8 string.
                int rc = parser.readIntAttr("rm", 0);
                String rd = parser.readText();
                String plainText = AppUtils2.decodeString(Base64.decode(rd), "UTF-8");
                pending.sink.handleEvent(1093638, pending.params[0], rc, 0, plainText, null, null);
            }
        } else {
            // rc defaults to -1 when absent, so an alert reply without rc skips the body update
            // below.
            int rc = parser.readIntAttr("rc", -1);
            byte[] data2 = null;
            String msg = parser.readEncodedAttr("rm");
            String path = parser.readAttr("hid");
            if (msg == null) {
                msg = parser.readAttr("rm");
            }
            int np = parser.readIntAttr("np", 0);
            int lp = parser.readIntAttr("lp", 0);
            // A progress event with detail 2 reaches the sink before the body is decoded.
            record.sink.handleEvent(1093638, record.param1, 0, 2, null, null, null);
            String rd = parser.readText();
            // An empty text leaves data2 null rather than an empty array.
            int hash = rd.length();
            if (hash != 0) {
                data2 = Base64.decode(rd);
            }
            if (record.payload instanceof AlertHandle) {
                AlertHandle h2 = null;
                switch (rc) {
                    case 0:
                    case 1:
                        // Only alerts whose field 106 is nonzero are extended. Field 1600 counts
                        // received parts and openChat sends it with the next request: the first
                        // request sends 0, a reply with rc 1 stores count 1 and 106 "1", so the
                        // next openChat sends 1; rc 0 stores "0", after which openChat returns
                        // null.
                        if ((h2 = (AlertHandle) record.payload).getInt(106, 0) != 0) {
                            try {
                                int count = h2.getInt(1600, 0) + 1;
                                h2.putInt(1600, count);
                                h2.putString(1003, new StringBuffer().append(h2.getString(1003)).append(AppUtils2.decodeString(data2, "UTF-8")).toString());
                                h2.putString(106, rc == 1 ? "1" : "0");
                                h2.loadFields();
                                this.alertManager.updateAlert(h2);
                            } catch (Exception ex) {
                                // Any failure while updating turns rc into -2, which the sink
                                // receives together with h2.
                                rc = -2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                record.sink.handleEvent(1093638, record.param1, rc, 0, record, msg, h2);
            } else if (record.payload instanceof PreviewEntry) {
                storePreviewChunk(record, rc, np, msg, lp, data2);
            } else if (record.type == 0) {
                record.sink.handleEvent(1093638, record.param1, rc, 0, record, msg, data2);
            } else if (record.type == 4) {
                record.sink.handleEvent(1093638, record.param1, rc, 0, record, path, data2);
            }
        }
        return true;
    }

    public final void handleStatus(int statusCode) {
        // Any status code ends every pending request: each record with a sink receives its param2
        // event and payload, then the table is emptied; PendingRequest entries are left in place.
        Enumeration en = this.pending.elements();
        while (en.hasMoreElements()) {
            MessageRecord record;
            if ((record = (MessageRecord) en.nextElement()).sink != null) {
                record.sink.handleEvent(1093638, record.param2, 0, 0, record.payload, null, null);
            }
        }
        this.pending.clear();
    }

    public final MessageRecord openChat(AlertHandle h, Navigator n, int param1, int param2) {
        // Field 106 defaults to 1, so an alert without it is fetched.
        if (h.getInt(106, 1) == 1) {
            String uid = h.getStringOr(101, "");
            Enumeration en = pending.elements();
            MessageRecord record;
            while (en.hasMoreElements()) {
                // An in-flight body request for the same uid in field 101 is returned instead of
                // sending a duplicate.
                if ((record = (MessageRecord) en.nextElement()).type == 0 && ((AlertHandle) record.payload).getStringOr(101, "").equals(uid)) {
                    return record;
                }
            }

            record = new MessageRecord(0, n, h, 201008, 201011, 0);
            pending.put(record.key, record);
            mailClient.state.queuePacket(XmlRequests.buildCmrResult(mailClient.session.sid, record.key, h.getString(101), "body", 0, -1, -1, h.getInt(1600, 0)));
            return record;
        }

        return null;
    }

    public final MessageRecord openPreview(PreviewEntry pe, int w, int h, Navigator n, int param1, int param2, int index) {
        MessageRecord record;
        // A pending type 0 preview for the same message uid and part index is returned instead of
        // a new request.
        Enumeration en = pending.elements();
        while (en.hasMoreElements()) {
            if ((record = (MessageRecord) en.nextElement()).payload instanceof PreviewEntry) {
                PreviewEntry pe2;
                if (record.type == 0) {
                    pe2 = (PreviewEntry) record.payload;
                    if (pe2.context.getString(101).equals(pe.context.getString(101)) && pe2.index == pe.index) {
                        return record;
                    }
                }
            }
        }

        Preferences p = pe.context;
        // process() refreshes chunkStatus before it is read; statuses 0 and 2 to 4 return null
        // without a request, and any other status sends the stored width for that index.
        pe.process();
        int width;
        switch (pe.chunkStatus[index]) {
            case 0:
            case 2:
            case 3:
            case 4:
                return null;
            case 1:
                width = pe.widths[index];
                break;
            default:
                width = pe.widths[index];
                break;
        }
        record = new MessageRecord(0, n, pe, 201006, 201012, 0);
        // record.param4 is assigned the chunk index before its tier slot is marked busy.
        record.param4 = index;
        pe.tiers[record.param4] = 1;
        pending.put(record.key, record);

        // Images request img, other types txt, and index 1 of a three-slide preview requests slide
        // regardless of type.
        String resultCode = "txt";
        if (pe.mimeType.startsWith("image")) {
            resultCode = "img";
        }
        if (pe.slideCount == 3 && index == 1) {
            resultCode = "slide";
        }

        mailClient.state.queuePacket(XmlRequests.buildCmrResult(mailClient.session.sid, record.key, p.getString(101), resultCode, pe.index, w, h, width));
        return record;
    }

    /**
     * Stores one preview chunk reply, with np arriving as mt and lp as tmp. A three-byte status
     * record of rc, mt and tmp goes to the .chunk file for index 0 or .slide.chunk otherwise; the
     * byte casts keep only the low 8 bits, so 300 is written as 44. A write failure sets rc -2,
     * which drops the data.
     */
    private static boolean storePreviewChunk(MessageRecord record, int rc, int mt, String msg, int tmp, byte[] data) {
        PreviewEntry pe = (PreviewEntry) record.payload;
        Preferences p = pe.context;
        try {
            if (rc == 0) {
                mt = pe.widths[record.param4];
            }
            byte[] flag = new byte[]{(byte) rc, (byte) mt, (byte) tmp};
            if (record.param4 == 0) {
                RmsFileSystem.getInstance().writeFile(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).append(".chunk").toString()), flag);
            } else {
                RmsFileSystem.getInstance().writeFile(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).append(".slide.chunk").toString()), flag);
            }
        } catch (Exception ex1) {
            rc = -2;
        }

        switch (rc) {
            case 0:
                // rc 0 keeps the current width because mt is set back to it, while rc 1 and 3
                // store np as the new width; tmp keeps the previous width, which names the slide
                // file.
                mt = pe.widths[record.param4];
            case 1:
            case 3:
                try {
                    tmp = pe.widths[record.param4];
                    pe.widths[record.param4] = mt;
                    // Data is appended to the existing file only when the chunk status is 1 and
                    // the index is not the slide index of a three-slide preview; otherwise the
                    // file is overwritten.
                    if ((pe.chunkStatus[record.param4] != 1) || (pe.slideCount == 3 && record.param4 == 1)) {
                    } else {
                        // append the new chunk to what is already stored
                        byte[] existing = RmsFileSystem.getInstance().readFile(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).toString()));
                        GrowableOutputStream buffer;
                        (buffer = new GrowableOutputStream(existing.length + data.length)).write(existing, 0, existing.length);
                        buffer.write(data, 0, data.length);
                        data = buffer.toByteArray();
                    }
                    if (pe.slideCount == 3 && record.param4 == 1) {
                        RmsFileSystem.getInstance().writeFile(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).append(".slides/").append(tmp).toString()), data);
                    } else {
                        RmsFileSystem.getInstance().writeFile(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).toString()), data);
                    }
                } catch (Exception ex2) {
                    // A storage failure removes the stored preview paths; rc becomes -2 and data
                    // is dropped only if that removal also fails.
                    try {
                        if (pe.slideCount == 3) {
                            RmsFileSystem.getInstance().delete(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).append(".slides.chunk").toString()));
                            RmsFileSystem.getInstance().delete(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).append(".slides/").toString()));
                        } else {
                            RmsFileSystem.getInstance().delete(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).append(".chunk").toString()));
                            RmsFileSystem.getInstance().delete(new FilePath(new StringBuffer().append("/~tmp/preview/").append(p.getString(101)).append("/").append(pe.name).toString()));
                        }
                    } catch (Exception exu1) {
                        rc = -2;
                        data = null;
                    }
                }
                break;
            default:
                data = null;
                break;
        }

        // Whatever the outcome, the chunk status is reset and the busy tier set in openPreview is
        // released, then process() recomputes the entry before the sink is told.
        pe.chunkStatus[record.param4] = Integer.MIN_VALUE;
        pe.tiers[record.param4] = 0;

        pe.process();
        record.sink.handleEvent(1093638, record.param1, rc, 0, record, msg, data);
        return true;
    }

    public final MessageRecord requestImage(Navigator n, int param1, String imageId, int w, int h, int param4, String type) {
        // Type 4 routes the reply to the hid path branch; besides w, the request carries fixed 64
        // by 64 values.
        MessageRecord record = new MessageRecord(4, n, imageId, 2, 0, 0);
        pending.put(record.key, record);
        mailClient.state.queuePacket(XmlRequests.buildImpression(mailClient.session.sid, record.key, imageId, w, 64, 64, type));
        return record;
    }

    public final MessageRecord requestPhoto(Navigator n, int param1, String param3) {
        MessageRecord record = new MessageRecord(0, n, param3, 42, 0, 0);
        pending.put(record.key, record);
        // A photo request carries no message uid and index -1.
        mailClient.state.queuePacket(XmlRequests.buildCmrResult(mailClient.session.sid, record.key, null, "photo", -1, 64, 64, -1));
        return record;
    }

    /**
     * Queues a profile upload, then a second packet describing the display, and returns the first
     * request. MIDP image types 1, 2 and 3 are list element, choice group element and alert,
     * matching the l., c. and a. prefixes.
     */
    public final GrowableOutputStream buildLog(byte[] profileData) {
        GrowableOutputStream request = XmlRequests.buildPpuProfile(this.mailClient.session.sid, profileData);
        this.mailClient.state.queuePacket(request);
        GrowableOutputStream out = new GrowableOutputStream();
        Display dis = Display.getDisplay(AppMidlet2.getInstance());
        out.appendUtf8("<log>");
        int w = dis.getBestImageWidth(1);
        int h = dis.getBestImageHeight(1);
        out.appendUtf8(new StringBuffer().append("l.w=").append(w).append(",h=").append(h).append("; ").toString());

        w = dis.getBestImageWidth(2);
        h = dis.getBestImageHeight(2);
        out.appendUtf8(new StringBuffer().append("c.w=").append(w).append(",h=").append(h).append("; ").toString());

        w = dis.getBestImageWidth(3);
        h = dis.getBestImageHeight(3);
        out.appendUtf8(new StringBuffer().append("a.w=").append(w).append(",h=").append(h).append("; ").toString());

        // Appearance mode 2 is the MIDP button style; its minimum and preferred heights are
        // logged.
        StringItem si = new StringItem("Label", "Text", 2);

        int mh = si.getMinimumHeight();
        int ph = si.getPreferredHeight();

        out.appendUtf8(new StringBuffer().append("si.mh=").append(mh).append(",ph=").append(ph).append("; ").toString());
        out.appendUtf8("</log>");
        this.mailClient.state.queuePacket(out);
        return request;
    }

    public final PendingRequest createDocument(Navigator n, int param1, String r, String params) {
        // The key is registered before sending, so a quick reply finds it.
        PendingRequest pending = new PendingRequest(n, null, param1);
        GrowableOutputStream tosend = XmlRequests.buildCmrRequest(mailClient.session.sid, pending.key, r, params);
        PendingRequest.pending.put(pending.key, pending);
        mailClient.state.queuePacket(tosend);
        return pending;
    }
}
