package unnamed;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A reply that does not have the shape a handler reads. It is kXML's parser error, so the
 * parser's own errors and the handlers' checks are caught as one.
 */
public class ProtocolException extends XmlPullParserException {

    public ProtocolException(String message) {
        // The text is kept as given; XmlParserBase.fail adds the parser position.
        super(message);
    }
}
