/*
 * Builds the XML requests the client sends, each written as text into a GrowableOutputStream that
 * the build method returns. Most build methods write one root element whose attributes and
 * children come from their arguments, a Preferences or ConfigDefaults table, or a MailMessage.
 * Item sync requests take three calls: buildItemUpdate opens the ciu element, appendItem adds each
 * item, and endItemUpdate closes it. Shared helpers write attributes and elements, passing most
 * strings through escapeXml and sending selected values as Base64 of their UTF-8 bytes. They leave
 * out null attributes and write self-closing elements for null or empty values.
 * buildAccountRequest and buildMailMessage also modify the Preferences or message they read.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class XmlRequests {
    static {
        String[] moduleKeys = {"qc", "qr", "qr", "qf", null};
    }

    /**
     * Most builders start here; buildItemRef, buildCprRequest and buildCpqRequest construct the
     * stream directly instead, without setting count.
     */
    public static GrowableOutputStream newWriter() {
        GrowableOutputStream w = new GrowableOutputStream();
        w.count = 0;
        return w;
    }

    public static GrowableOutputStream buildAccountRequest(String sid, String id, Preferences prefs, int mode, String info) {
        GrowableOutputStream w = newWriter();
        // mode 2 maps to Update, 3 to Del, and any other value to Add.
        String action = "Add";
        switch (mode) {
            case 2:
                action = "Update";
                break;

            case 3:
                action = "Del";
                break;

        }

        // A null info falls back to preference 2, the same value written below as ea.
        if (info == null) {
            info = prefs.getString(2);
        }

        w.appendUtf8("<ccu sid=\"").appendUtf8(escapeXml(sid)).appendUtf8("\" id=\"" ).appendUtf8(escapeXml(id)).appendUtf8("\" type=\"mail\" info=\"").appendUtf8(escapeXml(info)).appendUtf8("\" act=\"").appendUtf8(escapeXml(action)).appendUtf8("\">");
        // A Del request (mode 3) carries only the empty ccu envelope with its attributes; the
        // account fields are written for every other mode.
        if (mode != 3) {
            // Only the an field is Base64 encoded with a cs length attribute; the remaining fields
            // are plain escaped text.
            XmlRequests.appendBase64Element(w, "an", prefs.getString(1));
            XmlRequests.appendElement(w, "ea", prefs.getString(2));
            XmlRequests.appendElement(w, "eu", prefs.getString(6));

            String serverType;

            // The server type comes from integer preference 3: -5 picks pop or imap from integer
            // preference 23, -4 gives imapa, -3 gives popa, and any other value sends preference 3
            // read as a string.
            switch (prefs.getInt(3, 0)) {
                case -5:
                    switch (prefs.getInt(23, 0)) {
                        case 2:
                            serverType = "imap";
                            break;

                        case 3:
                            serverType = "imap";
                            // Choices 3 and 1 also store 1 in preference 8, a write made before
                            // preference 8 is read for the il element below, so building this
                            // request changes the preferences.
                            prefs.putInt(8, 1);
                            break;

                        case 1:
                            serverType = "pop";
                            prefs.putInt(8, 1);
                            break;

                        // A preference 23 of 0, absent, or anything but 1, 2 and 3 gives pop with
                        // no write.
                        default:
                            serverType = "pop";
                            break;

                    }
                    break;

                case -4:
                    serverType = "imapa";
                    break;

                case -3:
                    serverType = "popa";
                    break;

                default:
                    serverType = prefs.getString(3);
                    break;

            }

            XmlRequests.appendElement(w, "st", serverType);
            XmlRequests.appendElement(w, "ip", prefs.getString(4));
            XmlRequests.appendElement(w, "is", prefs.getString(5));
            // The ep element carries preference 7 and the pw element preference 13 as their text.
            // For the pc attribute, ep uses long 18 and pw uses long 19, and each defaults to 0.
            w.appendUtf8("<ep pc=\"");
            w.appendUtf8(String.valueOf(prefs.getLong(18, 0L)));
            w.appendUtf8("\">");
            w.appendUtf8(escapeXml(prefs.getString(7)));
            w.appendUtf8("</ep>");
            XmlRequests.appendElement(w, "il", prefs.getString(8));
            XmlRequests.appendElement(w, "ss", prefs.getString(9));
            XmlRequests.appendElement(w, "sa", prefs.getString(10));
            XmlRequests.appendElement(w, "sp", prefs.getString(11));
            XmlRequests.appendElement(w, "su", prefs.getString(12));
            w.appendUtf8("<pw pc=\"");
            w.appendUtf8(String.valueOf(prefs.getLong(19, 0L)));
            w.appendUtf8("\">");
            w.appendUtf8(escapeXml(prefs.getString(13)));
            w.appendUtf8("</pw>");
            XmlRequests.appendElement(w, "sl", prefs.getString(14));
            XmlRequests.appendElement(w, "as", prefs.getString(15));
            XmlRequests.appendElement(w, "ds", prefs.getString(16));
            XmlRequests.appendElement(w, "sd", prefs.getString(17));
        }

        w.appendUtf8("</ccu>");
        return w;
    }

    /**
     * The mail, trigger and code credential requests differ only in type and info: empty info
     * here, "M" for trigger, and the escaped code for code.
     */
    public static GrowableOutputStream buildMailCredentials(String sid, String id) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<ccr sid=\"").appendUtf8(escapeXml(sid)).appendUtf8("\" id=\"").appendUtf8(escapeXml(id)).appendUtf8("\" type=\"mail\" info=\"\"/>");
        return w;
    }

    public static GrowableOutputStream buildTriggerCredentials(String sid, String id) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<ccr sid=\"").appendUtf8(escapeXml(sid)).appendUtf8("\" id=\"").appendUtf8(escapeXml(id)).appendUtf8("\" type=\"trigger\" info=\"M\"/>");
        return w;
    }

    public static GrowableOutputStream buildCodeCredentials(String sid, String id, String code) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<ccr sid=\"").appendUtf8(escapeXml(sid)).appendUtf8("\" id=\"").appendUtf8(escapeXml(id)).appendUtf8("\" type=\"code\" info=\"").appendUtf8(escapeXml(code)).appendUtf8("\"/>");
        return w;
    }

    public static GrowableOutputStream buildAlertAck(String sid, String type, String alertId) {
        GrowableOutputStream w = newWriter();
        // i is always 1, and a single alert element is acknowledged per request.
        w.appendUtf8("<ack i=\"1\" sid=\"").appendUtf8(escapeXml(sid)).appendUtf8("\"><alert type=\"").appendUtf8(escapeXml(type)).appendUtf8("\" id=\"").appendUtf8(escapeXml(alertId)).appendUtf8("\"/></ack>");
        return w;
    }

    public static GrowableOutputStream buildStart(String name, String type, int comp, String[] hosts) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<start name=\"");
        w.appendUtf8(escapeXml(name));
        w.appendUtf8("\"");
        XmlRequests.appendAttr(w, "type", type);
        XmlRequests.appendIntAttr(w, "comp", 1);
        // hosts needs at least three entries or indexing throws; a null entry leaves out its
        // attribute because appendAttr skips nulls.
        XmlRequests.appendAttr(w, "dh1", hosts[0]);
        XmlRequests.appendAttr(w, "dh2", hosts[1]);
        XmlRequests.appendAttr(w, "dh3", hosts[2]);
        w.appendUtf8("/>");
        return w;
    }

    public static GrowableOutputStream buildLogin(String name, String password, String phone, String countryCode, String appVersion, boolean smsEnabled, boolean resEnabled, boolean initEnabled, boolean rimEnabled, String sres) {
        GrowableOutputStream w = newWriter();
        boolean addAutoLogin = false;
        // al="1" is added only when the build.prop table exists and its integer 606 equals 1.
        SerializableTable table = (SerializableTable) Resources2.getObject("build.prop");
        if (table != null && table.getInt(606, 0) == 1) {
            addAutoLogin = true;
        }

        // Flags are not encoded uniformly: rim and init are 1 when true, res is 0 when resEnabled
        // is true and 1 otherwise, and sms is the literal true or false.
        w.appendUtf8("<login app_ver=\"").appendUtf8(escapeXml(appVersion)).appendUtf8("\" rim=\"").appendInt(rimEnabled ? 1 : 0)
            .appendUtf8("\" init=\"").appendInt(initEnabled ? 1 : 0)
            .appendUtf8("\" res=\"").appendInt(resEnabled ? 0 : 1)
            .appendUtf8("\" sms=\"").appendUtf8(String.valueOf(smsEnabled))
            .appendUtf8("\" mi=\"1\"").appendUtf8(addAutoLogin ? " al=\"1\"" : "")
            .appendUtf8(">");

        // A null phone is replaced by the text phone before encoding; name, password and
        // countryCode are trimmed and so must not be null.
        if (phone == null) {
            phone = "phone";
        }
        XmlRequests.appendElement(w, "name", name.trim());
        XmlRequests.appendElement(w, "pass", password.trim());

        w.appendUtf8("<phone sres=\"").appendUtf8(escapeXml(sres)).appendUtf8("\">");
        // The phone number is sent as Base64 of its trimmed UTF-8 bytes, with sres escaped into
        // the attribute.
        byte[] bytes = AppUtils2.encodeString(phone.trim(), "UTF-8");
        w.appendUtf8(Base64.encode(bytes, 0, bytes.length)).appendUtf8("</phone>");

        XmlRequests.appendElement(w, "phone_ccode", countryCode.trim());
        w.appendUtf8("</login>");
        return w;
    }

    public static GrowableOutputStream buildPrefsUpdate(String sid, ConfigDefaults defaults) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<up sid=\"").appendUtf8(escapeXml(sid)).appendUtf8("\">");
        // Each alert type reads its push flag and max count from ConfigDefaults, defaulting to
        // push on and max 5; keys pair as 101/211 for mail, 102/212 for usr and 103/213 for sys.
        XmlRequests.appendAlert(w, "mail", defaults.getBoolean(101, true), defaults.getInt(211, 5));
        XmlRequests.appendAlert(w, "usr", defaults.getBoolean(102, true), defaults.getInt(212, 5));
        XmlRequests.appendAlert(w, "sys", defaults.getBoolean(103, true), defaults.getInt(213, 5));
        w.appendUtf8("</up>");
        return w;
    }

    private static void appendAlert(GrowableOutputStream w, String type, boolean push, int max) {
        // type is written unescaped; the callers, all in this class, pass only the literals mail,
        // usr and sys.
        w.appendUtf8("<alert type=\"").appendUtf8(type).appendUtf8("\"><set push=\"")
                .appendUtf8(push ? "1" : "0").appendUtf8("\" max=\"").appendInt(max).appendUtf8("\"/></alert>");
    }

    public static GrowableOutputStream buildPhotoProfile(String sid, int width, int height) {
        GrowableOutputStream w = newWriter();
        // Width and height form the size value, so 120 and 90 give size="120x90".
        w.appendUtf8("<profile sid=\"").appendUtf8(escapeXml(sid))
                .appendUtf8("\"><item type=\"photo\" size=\"").appendInt(width)
                .appendUtf8("x").appendInt(height)
                .appendUtf8("\"><info>url</info></item></profile>");
        return w;
    }

    public static GrowableOutputStream buildProfileItem(String sid, String id, int type, String syncId) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<profile sid=\"").appendUtf8(escapeXml(sid)).appendUtf8("\" id=\"").appendUtf8(escapeXml(id)).appendUtf8("\">");
        // type indexes PimSyncHandler.typeNames, so a value outside that array throws
        // ArrayIndexOutOfBoundsException; the looked-up name is written unescaped.
        w.appendUtf8("<item type=\"").appendUtf8(PimSyncHandler.typeNames[type]).appendUtf8("\" syncid=\"").appendUtf8(escapeXml(syncId)).appendUtf8("\"/>");
        w.appendUtf8("</profile>");
        return w;
    }

    public static GrowableOutputStream buildImpression(String sid, String id, String aid, int type, int x, int y, String hid) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<cmr");
        XmlRequests.appendAttr(w, "sid", sid);
        XmlRequests.appendAttr(w, "id", id);
        byte[] bytes;
        try {
            // aid must not be null; its UTF-8 bytes are Base64 encoded for the attribute, with the
            // platform default charset used if UTF-8 is reported unsupported.
            bytes = aid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = aid.getBytes();
        }
        XmlRequests.appendAttr(w, "aid", Base64.encode(bytes, 0, bytes.length));
        XmlRequests.appendAttr(w, "type", "imp");
        XmlRequests.appendIntAttr(w, "imt", type);
        XmlRequests.appendAttr(w, "hid", hid);

        // -1 in either coordinate leaves out res; 320 and 240 give res="320x240".
        if (x != -1 && y != -1) {
            w.appendUtf8(" res=\"");
            w.appendInt(x);
            w.appendUtf8("x");
            w.appendInt(y);
            w.appendUtf8("\"");
        }
        
        w.appendUtf8("/>");
        return w;
    }

    /**
     * Unlike buildImpression, aid is written as given without Base64, and -1 marks idx, the
     * resolution pair or p as absent.
     */
    public static GrowableOutputStream buildCmrResult(String sid, String id, String aid, String type, int idx, int resW, int resH, int p) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<cmr");
        XmlRequests.appendAttr(w, "sid", sid);
        XmlRequests.appendAttr(w, "id", id);
        XmlRequests.appendAttr(w, "aid", aid);
        XmlRequests.appendAttr(w, "type", type);
        if (idx != -1) {
            XmlRequests.appendIntAttr(w, "idx", idx);
        }
        if (resW != -1 && resH != -1) {
            w.appendUtf8(" res=\"");
            w.appendInt(resW);
            w.appendUtf8("x");
            w.appendInt(resH);
            w.appendUtf8("\"");
        }
        if (p != -1) {
            XmlRequests.appendIntAttr(w, "p", p);
        }
        w.appendUtf8("/>");
        return w;
    }

    public static GrowableOutputStream buildCmrRequest(String sid, String id, String type, String idx) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<cmr");
        // Each attribute with a null value is left out entirely by appendAttr.
        XmlRequests.appendAttr(w, "sid", sid);
        XmlRequests.appendAttr(w, "id", id);
        XmlRequests.appendAttr(w, "type", type);
        XmlRequests.appendAttr(w, "idx", idx);
        w.appendUtf8("/>");
        return w;
    }

    public static GrowableOutputStream buildCsuRequest(String sid, String id, String type, String act, String body) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<csu");
        XmlRequests.appendAttr(w, "sid", sid);
        XmlRequests.appendAttr(w, "id", id);

        w.appendUtf8("><item");
        XmlRequests.appendAttr(w, "type", type);
        XmlRequests.appendAttr(w, "act", act);

        w.appendUtf8(">");
        // body is written without escaping, so it must already be well-formed XML content for the
        // item element.
        w.appendUtf8(body);
        w.appendUtf8("</item></csu>");
        return w;
    }

    public static void appendIntAttr(GrowableOutputStream w, String name, int val) {
        // Writes a leading space so it can follow a tag name or another attribute directly; name
        // imt with 7 appends imt="7" after that space.
        w.appendUtf8(" ").appendUtf8(name).appendUtf8("=\"").appendInt(val).appendUtf8("\"");
    }

    public static void appendAttr(GrowableOutputStream w, String name, String value) {
        // Null leaves out the attribute, while an empty string still writes name="".
        if (value != null) {
                w.appendUtf8(" ").appendUtf8(name).appendUtf8("=\"").appendUtf8(escapeXml(value)).appendUtf8("\"");
            }
    }

    /**
     * Null passes through as null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            // Replaces the five XML special characters, so a<b&"c" becomes
            // a&lt;b&amp;&quot;c&quot;, and copies all other characters unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public static void appendBase64Attr(GrowableOutputStream w, String name, String value) {
        if (value != null) {
            w.appendUtf8(" ").appendUtf8(name).appendUtf8("=\"");
            // Unlike appendAttr, the value is UTF-8 encoded and the Base64 text is written instead
            // of escaped text.
            byte[] bytes = AppUtils2.encodeString(value, "UTF-8");
            w.appendUtf8(Base64.encode(bytes, 0, bytes.length)).appendUtf8("\"");
        }
    }

    public static void appendElement(GrowableOutputStream w, String name, String value) {
        // Null and empty values both produce the self-closing form, so <ea/> cannot tell them
        // apart; "a&b" gives <ea>a&amp;b</ea>.
        if (value != null && !"".equals(value)) {
            w.appendUtf8("<").appendUtf8(name).appendUtf8(">").appendUtf8(escapeXml(value)).appendUtf8("</").appendUtf8(name).appendUtf8(">");
        }
        else {
            w.appendUtf8("<").appendUtf8(name).appendUtf8("/>");
        }
    }

    public static void appendBase64Element(GrowableOutputStream w, String name, String value) {
        if (value == null || "".equals(value)) {
            w.appendUtf8("<").appendUtf8(name).appendUtf8("/>");
        }
        else {
            byte[] bytes = AppUtils2.encodeString(value, "UTF-8");
            String result = Base64.encode(bytes, 0, bytes.length);
            // cs holds the length of the Base64 text, not of the original value or its UTF-8
            // bytes.
            w.appendUtf8("<").appendUtf8(name).appendUtf8(" cs=\"").appendInt(result.length()).appendUtf8("\">");
            w.appendUtf8(result).appendUtf8("</").appendUtf8(name).appendUtf8(">");
        }
    }

    public static GrowableOutputStream buildMailMessage(MailMessage message, String from, String sid, String id) {
        String removedIndexes;
        // An empty sender is replaced by from on the message object itself, so the caller's
        // message is changed.
        if (!AppUtils2.isNotEmpty(message.fromAddress)) {
                message.fromAddress = from;
        }

        GrowableOutputStream w = newWriter();
        String rootTag = message.queueType;
        // The root element name is the message's queueType, closed with the same name at the end.
        w.appendUtf8("<").appendUtf8(rootTag);
        XmlRequests.appendAttr(w, "sid", sid);
        XmlRequests.appendAttr(w, "id", id);
        XmlRequests.appendAttr(w, "aid", message.accountName);
        // importance 0 sends pf H, 2 sends pf L, and any other value leaves out pf.
        switch (message.importance) {
        default:
            break;
        case 0:
            XmlRequests.appendAttr(w, "pf", "H");
            break;

        case 2:
            XmlRequests.appendAttr(w, "pf", "L");
            break;

        }
        XmlRequests.appendIntAttr(w, "io", message.includeQuote ? 1 : 0);

        // indexes of preview entries that are no longer among the attachments
        removedIndexes = "";
        // With no source data or no source attachments, no ra attribute is written.
        if (message.sourceData != null && message.sourceData.attachments != null) {
            for (int i = 0; i < message.sourceData.attachments.length; ++i) {
                PreviewEntry entry = message.sourceData.attachments[i];
                // Each source attachment becomes a probe FilePath named "*" plus its name, with
                // its index as recordId, dirty set and lastModified set to size shifted left 10
                // bits (3 becomes 3072); indexOf finds it only if the attachments vector holds an
                // element equal to the probe under FilePath's equality.
                FilePath file = new FilePath("/", new StringBuffer().append("*").append(entry.name).toString());
                file.recordId = i;
                file.dirty = true;
                file.lastModified = entry.size << 10;
                if (message.attachments.indexOf(file) != -1) continue;
                // Each missing index is appended with a leading comma, so misses at 0 and 2 build
                // ",0,2" and substring(1) below sends ra="0,2".
                removedIndexes = new StringBuffer().append(removedIndexes).append(",").append(i).toString();
            }
            if (removedIndexes.length() > 0) {
                XmlRequests.appendAttr(w, "ra", removedIndexes.substring(1));
            }
        }
        int count = 1;
        for (int i = 0; i < message.attachments.size(); ++i) {
            Object attachment = message.attachments.elementAt(i);
            if (attachment instanceof FilePath) {
                FilePath file = (FilePath)attachment;
                // Dirty FilePath entries are skipped, so only the other FilePath entries are
                // numbered a1, a2 and so on, each holding the Base64 of getFile's UTF-8 bytes;
                // count rises only for those.
                if (file.dirty) continue;
                byte[] bytes = AppUtils2.encodeString(file.getFile(), "UTF-8");
                XmlRequests.appendAttr(w, new StringBuffer().append("a").append(count).toString(), Base64.encode(bytes, 0, bytes.length));
                ++count;
                continue;
            }
            // Elements that are neither FilePath nor AttachmentEntry are ignored.
            if (!(attachment instanceof AttachmentEntry)) continue;
            AttachmentEntry file = (AttachmentEntry)attachment;
            XmlRequests.appendBase64Attr(w, "aaf", file.name);
            // type 0 is written as contact and any other type as calendar.
            XmlRequests.appendAttr(w, "aat", file.type == 0 ? "contact" : "calendar");
            XmlRequests.appendAttr(w, "aai", file.contentType);
        }
        w.appendUtf8(">");
        XmlRequests.appendBase64Element(w, "from", message.fromAddress);
        StringBuffer recipients = new StringBuffer();
        StringBuffer cc = new StringBuffer();
        StringBuffer bcc = new StringBuffer();
        // The message fills the three buffers, and each is sent Base64 encoded, or as a
        // self-closing element when empty.
        message.appendRecipients(recipients, cc, bcc);
        XmlRequests.appendBase64Element(w, "to", recipients.toString());
        XmlRequests.appendBase64Element(w, "cc", cc.toString());
        XmlRequests.appendBase64Element(w, "bcc", bcc.toString());
        XmlRequests.appendBase64Element(w, "subj", message.subject);
        // The quoted text is appended after a newline only when includeQuote is set and
        // AppUtils2.isNotEmpty is false for accountName; otherwise the body is sent alone.
        if (!AppUtils2.isNotEmpty(message.accountName) && message.includeQuote) {
            XmlRequests.appendBase64Element(w, "msg", new StringBuffer().append(message.body).append("\n").append(message.quotedText).toString());
        } else {
            XmlRequests.appendBase64Element(w, "msg", message.body);
        }
        w.appendUtf8("</").appendUtf8(rootTag).appendUtf8(">");
        return w;
    }

    public static GrowableOutputStream buildItemUpdate(String sid, String id, int type) {
        GrowableOutputStream w = newWriter();
        // Opens ciu without closing it; write each item with appendItem and then call
        // endItemUpdate, or the document is left unclosed.
        w.appendUtf8("<ciu sid=\"").appendUtf8(escapeXml(sid)).appendUtf8("\" id=\"").appendUtf8(escapeXml(id)).appendUtf8("\" type=\"").appendUtf8(PimSyncHandler.typeNames[type]).appendUtf8("\">");
        return w;
    }

    public static GrowableOutputStream buildItemRef(String id) {
        GrowableOutputStream w = new GrowableOutputStream();
        // The complete element is assembled in a StringBuffer and appended in one call.
        w.appendUtf8(new StringBuffer().append("<siu id=\"").append(escapeXml(id)).append("\"/>").toString());
        return w;
    }

    public static void appendItem(GrowableOutputStream w, int type, Preferences prefs, String action, int tagIndex) {
        // When preference 101 is empty or absent, the action is forced to Add whatever the caller
        // passed, so an item with no id is never sent as Update or Del.
        if ("".equals(prefs.getStringOr(101, ""))) {
            action = "Add";
        }

        String id = prefs.getString(101);
        w.appendUtf8("<item act=\"").appendUtf8(escapeXml(action)).appendUtf8("\" id=\"").appendUtf8(escapeXml(id)).appendUtf8("\" tag=\"").appendUtf8(PimSyncHandler.typePrefixes[tagIndex]).appendUtf8("\">");
        // A Del item is closed right after its attributes, with no child fields.
        if ("Del".equals(action)) {
            w.appendUtf8("</item>");
            return;
        }
        // type picks one of four field sets, 0 to 3; any other value writes an empty item.
        switch (type) {
        case 0:
            XmlRequests.appendBase64Element(w, "nm", prefs.getString(200));
            XmlRequests.appendBase64Element(w, "lm", prefs.getString(204));
            XmlRequests.appendBase64Element(w, "cm", prefs.getString(201));
            XmlRequests.appendBase64Element(w, "ea", prefs.getString(202));
            XmlRequests.appendBase64Element(w, "jt", prefs.getString(203));
            XmlRequests.appendBase64Element(w, "mn", prefs.getString(210));
            XmlRequests.appendBase64Element(w, "hn", prefs.getString(211));
            XmlRequests.appendBase64Element(w, "on", prefs.getString(212));
            XmlRequests.appendBase64Element(w, "os", prefs.getString(213));
            XmlRequests.appendBase64Element(w, "fn", prefs.getString(214));
            XmlRequests.appendBase64Element(w, "oa", prefs.getString(220));
            XmlRequests.appendBase64Element(w, "ci", prefs.getString(221));
            XmlRequests.appendBase64Element(w, "sp", prefs.getString(222));
            XmlRequests.appendBase64Element(w, "zp", prefs.getString(223));
            XmlRequests.appendBase64Element(w, "cr", prefs.getString(224));
            XmlRequests.appendBase64Element(w, "wa", prefs.getString(230));
            XmlRequests.appendBase64Element(w, "ia", prefs.getString(231));
            XmlRequests.appendBase64Element(w, "nt", prefs.getString(260));
            // Long values are divided by 1000 with truncation, e.g. 1234567 gives 1234; an absent
            // value gives "0", which appendElement writes as <db>0</db> because "0" is not empty.
            XmlRequests.appendElement(w, "db", String.valueOf(prefs.getLong(261, 0L) / 1000L));
            XmlRequests.appendElement(w, "an", String.valueOf(prefs.getLong(262, 0L) / 1000L));
            XmlRequests.appendElement(w, "md", String.valueOf(prefs.getLong(240, 0L) / 1000L));
            XmlRequests.appendBase64Element(w, "oi", prefs.getString(250));
            break;

        case 1:
            XmlRequests.appendBase64Element(w, "sj", prefs.getString(300));
            XmlRequests.appendBase64Element(w, "lo", prefs.getString(301));
            XmlRequests.appendElement(w, "sd", String.valueOf(prefs.getLong(302, 0L) / 1000L));
            XmlRequests.appendElement(w, "ed", String.valueOf(prefs.getLong(303, 0L) / 1000L));
            XmlRequests.appendBase64Element(w, "nt", prefs.getString(304));
            XmlRequests.appendElement(w, "er", prefs.getString(310));
            XmlRequests.appendElement(w, "rm", prefs.getString(311));
            XmlRequests.appendBase64Element(w, "at", prefs.getString(320));
            XmlRequests.appendBase64Element(w, "oi", prefs.getString(330));
            break;

        case 2:
            XmlRequests.appendBase64Element(w, "sj", prefs.getString(400));
            XmlRequests.appendElement(w, "sd", String.valueOf(prefs.getLong(401, 0L) / 1000L));
            XmlRequests.appendElement(w, "ed", String.valueOf(prefs.getLong(406, 0L) / 1000L));
            XmlRequests.appendElement(w, "pr", prefs.getString(403));
            XmlRequests.appendElement(w, "st", prefs.getString(404));
            XmlRequests.appendElement(w, "cp", prefs.getString(405));
            XmlRequests.appendBase64Element(w, "nt", prefs.getString(410));
            XmlRequests.appendBase64Element(w, "oi", prefs.getString(411));
            break;

        case 3:
            XmlRequests.appendBase64Element(w, "sj", prefs.getStringOr(500, ""));
            XmlRequests.appendBase64Element(w, "bd", prefs.getString(504));
            XmlRequests.appendElement(w, "cd", String.valueOf(prefs.getLong(501, 0L) / 1000L));
            XmlRequests.appendElement(w, "md", String.valueOf(prefs.getLong(502, 0L) / 1000L));
            XmlRequests.appendBase64Element(w, "oi", prefs.getString(503));
            break;

        }

        w.appendUtf8("</item>");
    }

    public static void endItemUpdate(GrowableOutputStream w) {
        // Closes the ciu element opened by buildItemUpdate and must come after the last
        // appendItem.
        w.appendUtf8("</ciu>");
    }

    public static GrowableOutputStream buildLogout(String sid) {
        GrowableOutputStream w = newWriter();
        // A null sid is written as an empty sid attribute.
        w.appendUtf8("<logout sid=\"").appendUtf8(sid == null ? "" : escapeXml(sid)).appendUtf8("\"/>");
        return w;
    }

    public static GrowableOutputStream buildPpuProfile(String sid, byte[] data) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<profile");
        XmlRequests.appendAttr(w, "sid", sid);
        w.appendUtf8(">").appendUtf8("<item type=\"ppu\"><info>");

        try {
            // The raw data is sent as Base64 text inside the info element.
            w.appendUtf8(Base64.encode(data, 0, data.length));
            w.appendUtf8("</info></item></profile>");
        } catch (Exception e) {
            w.appendUtf8(e.getClass().getName());
        }

        return w;
    }

    public static GrowableOutputStream buildCprRequest(String sid, String id, String aid, String pa, int type, String a, String b, String bn, String c, String msg, String rm) {
        GrowableOutputStream w = new GrowableOutputStream();
        w.appendUtf8("<cpr");
        XmlRequests.appendAttr(w, "sid", sid);
        XmlRequests.appendAttr(w, "id", id);
        XmlRequests.appendAttr(w, "aid", aid);
        XmlRequests.appendAttr(w, "pa", pa);
        XmlRequests.appendIntAttr(w, "type", type);
        XmlRequests.appendAttr(w, "a", a);
        XmlRequests.appendAttr(w, "b", b);
        XmlRequests.appendBase64Attr(w, "bn", bn);
        XmlRequests.appendAttr(w, "c", c);
        XmlRequests.appendBase64Attr(w, "msg", msg);
        // rm is written only when AppUtils2.isNotEmpty accepts it, while other null attributes are
        // simply left out by appendAttr; bn and msg are Base64 encoded.
        if (AppUtils2.isNotEmpty(rm)) {
            XmlRequests.appendAttr(w, "rm", rm);
        }

        w.appendUtf8("/>");
        return w;
    }

    public static GrowableOutputStream buildCpqRequest(String sid, String id, String syncId, int type) {
        GrowableOutputStream w = new GrowableOutputStream();
        w.appendUtf8("<cpq");
        XmlRequests.appendAttr(w, "sid", sid);
        XmlRequests.appendAttr(w, "id", id);
        // A null syncid or other string attribute is left out, while type is always written.
        XmlRequests.appendAttr(w, "syncid", syncId);
        XmlRequests.appendIntAttr(w, "type", type);
        w.appendUtf8("/>");
        return w;
    }

    public static GrowableOutputStream buildCtrRequest(String sid, String id, String aid, String type, String o, String p, String msg) {
        GrowableOutputStream w = newWriter();
        w.appendUtf8("<ctr");
        XmlRequests.appendAttr(w, "sid", sid);
        XmlRequests.appendAttr(w, "id", id);
        XmlRequests.appendAttr(w, "aid", aid);
        XmlRequests.appendAttr(w, "type", type);
        XmlRequests.appendAttr(w, "o", o);
        XmlRequests.appendAttr(w, "p", p);
        // Only msg is Base64 encoded; the other string attributes are escaped text and are left
        // out when null.
        XmlRequests.appendBase64Attr(w, "msg", msg);
        w.appendUtf8("/>");
        return w;
    }

    public static GrowableOutputStream buildCtqRequest(String sid, String id, String type, String syncId) {
        GrowableOutputStream w = newWriter();
        // All four attributes are always written, and the doubled spaces between them are allowed
        // between XML attributes.
        w.appendUtf8("<ctq sid=\"").appendUtf8(escapeXml(sid))
                .appendUtf8("\" id=\"").appendUtf8(escapeXml(id))
                .appendUtf8("\" syncid=\"").appendUtf8(escapeXml(syncId)).appendUtf8("\" ")
                .appendUtf8(" type=\"").appendUtf8(escapeXml(type)).appendUtf8("\" ")
                .appendUtf8("/>");
        return w;
    }
}
