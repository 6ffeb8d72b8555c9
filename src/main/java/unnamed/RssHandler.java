package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Receiver of the "rss" pages of the PIM sync (siu type="rss") and of their change notices. The
 * client keeps no feed items of its own, so a page is read through to its end and dropped, which
 * leaves the reader where PimSyncHandler expects it.
 */
public final class RssHandler {

    public RssHandler() {
        // Registers itself under "handler.rss" when made.
        Resources2.putObject("handler.rss", this);
    }

    /**
     * Counts the nested start tags. The first end tag met at depth 0 closes the element it began
     * in, and the reader stays on it. Text is passed over; the end of the document also returns.
     */
    public final boolean readEntry(TagReader reader) throws IOException, ProtocolException, RecordStoreException {
        int depth = 0;
        while (true) {
            int event = reader.next();
            if (event == 1) {
                return true;
            }
            if (event == 2) {
                depth++;
            } else if (event == 3) {
                if (depth == 0) {
                    return true;
                }
                depth--;
            }
        }
    }

    /**
     * Called when the server reports changed feeds; there is no feed list here to bring up to date.
     */
    public final void refresh() {
    }
}
