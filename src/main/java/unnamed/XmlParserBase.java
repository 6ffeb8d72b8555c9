package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser under TagReader: kXML2's KXmlParser, with its errors passed on as
 * ProtocolException. Events are kXML's: 1 end of document, 2 start tag, 3 end tag, 4 text.
 * next() moves one event; a self-closed tag gives a start and an end event.
 */
public abstract class XmlParserBase extends KXmlParser {

    public void setInput(InputStream in, String encoding) throws ProtocolException {
        try {
            super.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw asProtocolException(e);
        }
    }

    /**
     * KXmlParser declares a checked parser error here. It is turned into an unchecked one so that
     * loop conditions can call this with no catch.
     */
    public int getEventType() {
        try {
            return super.getEventType();
        } catch (XmlPullParserException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public int next() throws IOException, ProtocolException {
        try {
            return super.next();
        } catch (XmlPullParserException e) {
            throw asProtocolException(e);
        }
    }

    public int nextTag() throws IOException, ProtocolException {
        try {
            return super.nextTag();
        } catch (XmlPullParserException e) {
            throw asProtocolException(e);
        }
    }

    /**
     * On a start tag, reads the element's text and ends on its end tag.
     */
    public String readText() throws IOException, ProtocolException {
        try {
            // On anything but a start tag, or on an element with child tags, this throws a
            // ProtocolException.
            return super.nextText();
        } catch (XmlPullParserException e) {
            throw asProtocolException(e);
        }
    }

    /**
     * An attribute of the current start tag; null when absent or when not on a start tag.
     */
    public String readAttr(String name) {
        // Attributes are looked up with no namespace.
        return getAttributeValue(null, name);
    }

    public String readAttrOr(String name, String fallback) {
        String value = getAttributeValue(null, name);
        return value == null ? fallback : value;
    }

    public void fail(String message) throws ProtocolException {
        // Always throws, with the parser's position appended to the message.
        throw new ProtocolException(message + " " + getPositionDescription());
    }

    private static ProtocolException asProtocolException(XmlPullParserException e) {
        // A ProtocolException thrown from inside is passed on as it is, not wrapped twice.
        if (e instanceof ProtocolException) {
            return (ProtocolException) e;
        }
        return new ProtocolException(e.getMessage());
    }
}
