/*
 * Checks the client's secure mode against server.Wire, the server side. It covers the key
 * agreement, where both ends must arrive at the same key and iv, and the client's output, where
 * each write becomes one <x> line that the server decodes. It also reads base64 lines from both
 * ends through Base64InputStream and TagReader, and runs a full secure log-in over WireClient.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import server.Wire;

/**
 * The secure mode as the client frames it, against the replacement server's side (server.Wire):
 * the key agreement, client chunks read by the server, and server and client lines read by the
 * client.
 */
public class SecureWireTest {

    /**
     * A Navigator that ignores every event and answers every query with null, for streams that
     * need one.
     */
    private static final Navigator NOBODY = new Navigator() {
        public int handleEvent(int a, int b, int c, int d, Object e, Object f, Object g) {
            return 0;
        }

        public Object queryValue(int a, Object b) {
            return null;
        }
    };

    /**
     * A fixed hex key that both ends share, so the framing tests skip the key agreement.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    @Test
    public void keyAgreementGivesTheServersKey() throws Exception {
        SessionKeyGen client = new SessionKeyGen("bob@example.org");
        String[] reply = new String[3];
        // agree takes the client's three blinds, fills reply with the server's three values and
        // returns the hex key. computeToken must derive the same key and iv from those values.
        String hex = Wire.agree("bob@example.org", client.generateBlinds(), reply);
        ChatInfo keys = client.computeToken(reply[0], reply[1], reply[2]);
        ChatInfo expected = new ChatInfo(hex, 16, 16);
        assertArrayEquals(expected.key, keys.key);
        assertArrayEquals(expected.iv, keys.iv);
    }

    @Test
    public void clientChunksAreXLinesTheServerReads() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DeflateBase64OutputStream out = new DeflateBase64OutputStream(wire, NOBODY, new ChatInfo(KEY, 16, 16));
        out.write("<p>2</p>".getBytes("UTF-8"));
        out.write("<r/>".getBytes("UTF-8"));
        // Each write must come out as exactly one "<x>base64</x> \n" line. The final check that
        // the match ends at wire.size() proves nothing follows the second line.
        Matcher m = Pattern.compile("<x>([A-Za-z0-9+/=]+)</x> \n").matcher(wire.toString("UTF-8"));
        Wire server = new Wire(KEY);
        assertTrue(m.find());
        assertEquals("<p>2</p>", server.decodeChunk(m.group(1)));
        assertTrue(m.find());
        assertEquals("<r/>", server.decodeChunk(m.group(1)));
        assertEquals(wire.size(), m.end());
    }

    @Test
    public void serverAndClientLinesReadBackInOrder() throws Exception {
        ChatInfo keys = new ChatInfo(KEY, 16, 16);
        // two short lines from the client's own writer (their ends fall in one read), then a server line
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DeflateBase64OutputStream out = new DeflateBase64OutputStream(wire, NOBODY, keys);
        out.write("<a/>".getBytes("UTF-8"));
        out.write("<b/>".getBytes("UTF-8"));
        // The <x> wrappers are stripped so the client's lines look like the bare base64 lines the
        // server sends; the server's own line is then appended.
        String lines = wire.toString("UTF-8").replaceAll("<x>([^<]*)</x> \n", "$1\n")
                + new Wire(KEY).encodeLine("<login sid=\"S1\" code=\"1\"/>") + "\n";
        TagReader reader = new TagReader(1);
        // ISO-8859-1 works here because base64 lines are plain ASCII.
        reader.setInput(new Base64InputStream(new ByteArrayInputStream(lines.getBytes("ISO-8859-1")), NOBODY, keys), "ISO-8859-1");
        reader.next();
        assertEquals("a", reader.getName());
        // The reader is expected to reach b on the third next() and the login element on the
        // fifth, one extra call after each empty element.
        reader.next();
        reader.next();
        assertEquals("b", reader.getName());
        reader.next();
        reader.next();
        assertEquals("S1", reader.readAttr("sid"));
    }

    @Test
    public void secureLogInThroughTheConnection() throws Exception {
        WireClient w = new WireClient();
        try {
            w.connect(true);
            String start = w.readUntil("/>");
            // The start request must carry dh1 to dh3, which go to agree as the client's blinds.
            assertTrue(start, start.startsWith("<start name=\"bob@example.org\" type=\"aes128\" comp=\"1\" dh1="));
            String[] reply = new String[3];
            String hex = Wire.agree("bob@example.org", new String[] {WireClient.attr(start, "dh1"),
                    WireClient.attr(start, "dh2"), WireClient.attr(start, "dh3")}, reply);
            w.send("<proc code=\"0\" dh1=\"" + reply[0] + "\" dh2=\"" + reply[1] + "\" dh3=\"" + reply[2] + "\"/>");
            // the log-in itself goes out plain, with the password encrypted
            String login = w.readUntil("</login>");
            Wire server = new Wire(hex);
            // The login goes out plain, not in <x> chunks; only its pass element is encrypted with
            // the agreed key.
            String pass = login.substring(login.indexOf("<pass>") + 6, login.indexOf("</pass>"));
            assertEquals("secret", server.decryptPassword(pass));
            w.send(server.encodeLine("<login sid=\"S1\" code=\"1\" uname=\"" + WireClient.b64("bob") + "\"/>") + "\n");
            assertEquals(1, ((Integer) w.waitFor(1093643, 4)[1]).intValue());
            // After the secure log-in the client sends in <x> chunks; substring(3, length - 4)
            // strips "<x>" and "</x>" before decoding.
            w.client.refreshView();
            String chunk = w.readUntil("</x>");
            assertTrue(server.decodeChunk(chunk.substring(3, chunk.length() - 4)).startsWith("<up sid=\"S1\">"));
        } finally {
            w.close();
        }
    }
}
