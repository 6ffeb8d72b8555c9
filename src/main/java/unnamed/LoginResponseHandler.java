/*
 * Sends the login request and turns the server's login reply into a LoginResult and a series of
 * events on the MailClient. handleMessage must bind the client before submitLogin or readEntry,
 * because both read its session. readEntry reads the login element's attributes in a fixed order
 * and publishes session values into Resources2 and the shared time zone. It then walks the child
 * elements as named URLs, reporting each stage through handleEvent with event 1093639 and a detail
 * code.
 */
package unnamed;

import java.io.IOException;
import java.util.TimeZone;
import java.util.Vector;

public final class LoginResponseHandler implements ResponseHandler {
    private MailClient host;

    public final void handleMessage(MailClient c) {
        this.host = c;
    }

    public final void handleStatus(int statusCode) {
    }

    public final void submitLogin(String username, String encodedPassword, String secureToken, ChatInfo keys, boolean forceReauth, boolean ignoreCareer, String codeKey) {
        // With key material, the password is encrypted as UTF-8 bytes and Base64 encoded; without
        // it the given string is sent unchanged.
        if (keys != null) {
            byte[] pwUtf8 = AppUtils2.encodeString(encodedPassword, "UTF-8");
            BlockCipher c = new BlockCipher();
            c.init(true, keys);
            byte[] cipher = new byte[c.getOutputSize(pwUtf8.length)];
            int off = c.update(pwUtf8, 0, pwUtf8.length, cipher, 0);
            // doFinal writes after the bytes update already wrote, so off ends up as the
            // total ciphertext length passed to the encoder.
            off += c.doFinal(cipher, off);
            encodedPassword = Base64.encode(cipher, 0, off);
        }

        boolean exportReg = host.transport.getBoolean(700, false);

        // Unlike the other handlers, this one uses sendPacket rather than queuePacket; the
        // platform name comes from the microedition.platform system property, which may be null.
        host.state.sendPacket(null, true, XmlRequests.buildLogin(username, encodedPassword, System.getProperty("microedition.platform"), Resources2.getPropertyOr("phone_ccode", ""), secureToken, exportReg, host.session.secure, forceReauth, ignoreCareer, codeKey));
    }

    public final boolean readEntry(TagReader parser) throws IOException, ProtocolException {
        if (!"login".equals(parser.getName())) {
            return true;
        }

        LoginResult result = new LoginResult();
        result.secure = host.session.secure;
        result.sid = parser.readAttr("sid");
        String msg = parser.readEncodedAttr("msg");
        int errCode = parser.readIntAttr("code", -1);

        // A sid of "0" means the login was refused: the result is cleared and event detail 4
        // carries the server's code and message.
        if ("0".equals(result.sid)) {
            result.username = null;
            result.accountId = null;
            result.sid = null;
            result.port = 0;
            host.handleEvent(1093639, 4, errCode, 0, msg, result, null);
        } else {
            // Code 4 with a valid sid is reported with a fixed wipeout message and ends parsing
            // before any session data is stored.
            if (errCode == 4) {
                host.handleEvent(1093639, 4, errCode, 0, "Remote wipeout was requested, all data has been reset", result, null);
                return true;
            }

            String agm = parser.readEncodedAttr("agm");
            String esv = parser.readEncodedAttr("esv");
            // esv is a tab-separated list of "label|value" entries, each of which must contain
            // "|". For "A|1\tB|2" the labels become Please Select, A, B and the three fixed
            // entries, and flags become -2, 1, 2, -3, -4, -5.
            if (esv != null) {
                String spec = esv;
                LoginResult target = result;
                int ps = 0;
                int len = spec.length();

                Vector valVec;
                (valVec = new Vector()).addElement("-2");
                Vector labelVec;
                (labelVec = new Vector()).addElement("Please Select");

                // entries are tab separated, each one "label|value"
                int pe2;
                for (; ps < len; ps = pe2 + 1) {
                    if ((pe2 = spec.indexOf("\t", ps)) == -1) {
                        pe2 = len;
                    }

                    int ise = spec.indexOf("|", ps);
                    labelVec.addElement(spec.substring(ps, ise));
                    valVec.addElement(spec.substring(ise + 1, pe2));
                }
                valVec.addElement("-3");
                labelVec.addElement("POP (Auto Detect)");
                valVec.addElement("-4");
                labelVec.addElement("IMAP (Auto Detect)");
                valVec.addElement("-5");
                labelVec.addElement("POP3/IMAP (Manually)");
                target.labels = new String[labelVec.size()];
                for (int i = 0; i < labelVec.size(); i++) {
                    String v = (String) labelVec.elementAt(i);
                    target.labels[i] = v;
                }
                target.flags = new String[labelVec.size()];
                for (int i = 0; i < valVec.size(); i++) {
                    String v = (String) valVec.elementAt(i);
                    target.flags[i] = v;
                }
            }

            parser.readAttr("ip");
            // The username comes from b64, then encoded uname, then raw uname, whichever is
            // present first.
            result.username = parser.readEncodedAttr("b64");
            if (result.username == null) {
                result.username = parser.readEncodedAttr("uname");
            }
            if (result.username == null) {
                result.username = parser.readAttr("uname");
            }
            result.accountId = parser.readAttr("acc");
            result.port = parser.readIntAttr("eqty", 0);
            String accountsNodeSet = parser.readAttr("accs");
            result.setAddresses(accountsNodeSet, result.port);
            // URL slots are filled as clu, llu, nlu, tlu, with tlu at index 2 and nlu at index 3.
            String[] urls = new String[4];
            urls[0] = parser.readAttr("clu");
            urls[1] = parser.readAttr("llu");
            urls[3] = parser.readAttr("nlu");
            urls[2] = parser.readAttr("tlu");
            String iv = parser.readAttr("iv");
            if (iv == null) {
                iv = "";
            }
            Resources2.putObject("id.verified", iv);
            ImClient imClient;
            (imClient = (ImClient) Resources2.getObject("ext.im")).markSeen(parser.readAttr("ilu"));
            host.handleEvent(1093639, 2, 0, 0, urls, null, null);

            String imRsp = parser.readEncodedAttr("im");
            if (imRsp != null) {
                host.handleEvent(1093639, 97, 0, 0, imRsp, null, null);
            }

            int remoteMinor = parser.readIntAttr("rport", 0);
            int httpMinor = parser.readIntAttr("mea", 5);
            int httpMajor = parser.readIntAttr("mua", 5);
            int proxyMinor = parser.readIntAttr("maa", 0);
            String pc = parser.readAttrOr("pc", "");
            String pa = parser.readAttrOr("pa", "");
            String da = parser.readAttrOr("da", "");
            String ca = parser.readAttrOr("ca", "");
            String plu = parser.readAttrOr("plu", "");
            String tz = parser.readAttrOr("tz", "");

            // tz is appended to GMT, so "+02:00" yields GMT+02:00 and an empty value yields plain
            // GMT; the zone replaces the one on the shared local calendar.
            AppUtils2.zoneOverride = TimeZone.getTimeZone("GMT" + tz);
            System.out.println("System3.server_time_zone.getRawOffset() = " + AppUtils2.zoneOverride.getRawOffset());
            AppUtils2.getLocalCalendar().setTimeZone(AppUtils2.zoneOverride);

            // A da of "+,+" or "," is stored as empty.
            if (da.equals("+,+") || da.equals(",")) {
                da = "";
            }

            Resources2.setProperty("session.pc", pc);
            Resources2.setProperty("session.pa", pa);
            Resources2.setProperty("session.da", da);
            Resources2.setProperty("session.ca", ca);
            Resources2.setProperty("session.plu", plu);
            // Event detail 3 carries mea and mua, each defaulting to 5, with maa wrapped as an
            // Integer.
            host.handleEvent(1093639, 3, httpMinor, httpMajor, new Integer(proxyMinor), null, null);

            // A nonzero rport is reported with detail 2 and the rip attribute, and false is
            // returned, the only false result among these handlers.
            if (remoteMinor != 0) {
                host.handleEvent(1093639, 4, remoteMinor, 2, msg, parser.readAttr("rip"), result);
                return false;
            }

            parser.next();

            while (parser.getEventType() == 2) {
                String eventName = parser.getName();
                int eventCode;
                if ("fu".equals(eventName)) {
                    // fu gives a limit in kilobytes, default 2048, shifted left by 10, so the
                    // default stores 2097152 under client3.fumax.
                    eventCode = parser.readIntAttr("sl", 2048);
                    int maxFuKb = eventCode << 10;

                    Resources2.putObject("client3.fumax", new Integer(maxFuKb));
                }
                String type = parser.readAttr("type");
                eventCode = parser.readIntAttr("dyn", 0);
                String dest = parser.readText();

                parser.next();
                // Each child's text is kept as property client3.url.<name> before its detail 7
                // event.
                Resources2.setProperty(new StringBuffer().append("client3.url.").append(eventName).toString(), dest);
                host.handleEvent(1093639, 7, eventCode, 0, eventName, type, dest);
            }

            // Only after every child is read does the final detail 4 event carry the result and
            // agm.
            host.handleEvent(1093639, 4, errCode, 1, msg, result, agm);
        }
        return true;
    }
}
