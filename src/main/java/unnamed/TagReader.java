/*
 * Reads element text and attribute values through the parser methods inherited from XmlParserBase.
 * Element readers require event 2 on the named element, read its text, require event 3 on the same
 * name, then call next so later reads start past the element. readTagText and readEncodedTag
 * return an empty string on a mismatch, while readTypedTag calls fail.
 */
package unnamed;

import java.io.IOException;

public final class TagReader extends XmlParserBase {

    public TagReader() {}

    public TagReader(int size) {}

    public final String readTagText(String expectedTag) throws IOException {
        try {
            if (getEventType() != 2 || !expectedTag.equals(getName())) {
                return "";
            }

            String result = readText();
            if (getEventType() != 3 || !expectedTag.equals(getName())) {
                return "";
            }

            next();

            if (result == null) {
                return "";
            }
            return result.trim();
        } catch (ProtocolException e) {
            return "";
        }
    }

    public final String readEncodedTag(String expectedTag) {
        try {
            String encoded = readTagText(expectedTag);
            if ("".equals(encoded)) {
                return "";
            }

            int len = Base64.decodedLength(encoded);
            // The result is built from the first len bytes only, so the extra 1024 bytes of buffer
            // never reach the returned string.
            byte[] output = new byte[len + 1024];
            Base64.decodeInto(output, encoded);
            try {
                return new String(output, 0, len, "UTF-8");
            } catch (RuntimeException e) {
                e.printStackTrace();
                return new String(output, 0, len);
            }
        } catch (IOException e) {
            // IOException is checked but not declared here, so sneakyThrow rethrows it unwrapped.
            throw TagReader.<RuntimeException>sneakyThrow(e);
        }
    }

    public final String readTypedTag(String expectedTag) throws IOException, ProtocolException {
        if (getEventType() != 2 || !expectedTag.equals(getName())) {
            fail(new StringBuffer().append("expected: start tag ").append(expectedTag).append(", got tag ").append(getName()).toString());
        }

        // The type attribute is read before readText moves the reader on to the end event.
        String type = readAttr("type");
        String result = new StringBuffer().append(readText()).append(" ").append(type).toString();
        if (getEventType() != 3 || !expectedTag.equals(getName())) {
            fail(new StringBuffer().append("expected: start tag ").append(expectedTag).toString());
        }

        next();
        return result;
    }

    public final int readIntAttr(String tag, int fallback) {
        try {
            String value = readAttr(tag);
            if (value == null) {
                return fallback;
            }

            // Any exception, including a malformed number such as "x", yields fallback, just as a
            // missing attribute does.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    public final String readEncodedAttr(String tag) {
        try {
            String value = readAttr(tag);
            if (value == null || value.length() <= 0) {
                // A missing attribute yields null and an empty one yields the empty string, both
                // without decoding; null is also returned when decoding throws IOException.
                return value;
            }

            byte[] decoded = Base64.decode(value);
            return AppUtils2.decodeString(decoded, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and erased here, so the checked
        // exception leaves unwrapped; the return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
