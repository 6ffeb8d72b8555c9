/*
 * Turns a server list of previewable items into entries and loads each entry's cached preview
 * state from RmsFileSystem under /~tmp/preview/ plus the context's string 101. parseList splits
 * the tab-separated list and decodes each Base64 name, then reads the mime type, size, date and
 * slide count. process then calls loadChunk for the item and, when there are two or more slides,
 * for its first slide. Per-chunk state sits in two-element arrays, with index 0 for the item and 1
 * for the slide. getContent and getSlide read stored bytes and wrap any IOException in
 * AppException.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Represents an item which we might want to preview.
 */
public final class PreviewEntry {


    public AlertHandle context;

    public int index;

    public String name;

    public String mimeType;

    private int mimeCode = -1;

    public int size;

    public String sizeText;

    public String dateString;

    public String label;

    public int slideCount;

    public int[] chunkStatus;

    public int[] previewMode;

    public int[] widths, heights;

    public int[] tiers;


    public PreviewEntry() {
        // Integer.MIN_VALUE marks a chunk as not yet loaded. loadChunk skips any slot that holds
        // another value, so a chunk is only loaded again after an IOException resets its slot.
        this.chunkStatus = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE};
        this.previewMode = new int[2];
        this.widths = new int[2];
        this.heights = new int[2];
        this.tiers = new int[2];
    }


    /**
     * Loads the preview state of the entry and, when it has several slides, of its first slide.
     */
    public final void process() {
        // A slide count of 0 also skips the main item, so such an entry loads no preview state at
        // all.
        if (this.slideCount > 0) {
            this.loadChunk("/~tmp/preview/" + this.context.getString(101) + '/' + this.name, 0);
        }

        if (this.slideCount >= 2) {
            this.loadChunk("/~tmp/preview/" + this.context.getString(101) + '/' + this.name + ".slides/0", 1);
        }
    }


    private void loadChunk(String filename, int chunkIndex) {

        if (this.chunkStatus[chunkIndex] != Integer.MIN_VALUE) {
            return;
        }

        RmsFileSystem storageManager = RmsFileSystem.getInstance();

        // A missing preview file is recorded as status -2 with mode 0, which also stops later
        // attempts to load it.
        if (!storageManager.exists(new FilePath(filename))) {
            this.chunkStatus[chunkIndex] = -2;
            this.previewMode[chunkIndex] = 0;
            return;
        }

        try {
            // The status bytes come from a separate .chunk file beside the preview. For chunk 1
            // this is name.slide.chunk, not a file inside the .slides directory.
            byte[] chunk = storageManager.readFile(new FilePath("/~tmp/preview/" + this.context.getString(101) + '/'
                    + (chunkIndex == 0 ? this.name : this.name + ".slide") + ".chunk"));
            if (chunk == null) {
                this.chunkStatus[chunkIndex] = -2;
                this.previewMode[chunkIndex] = 0;
                return;
            }

            // The first three bytes hold status, width and height. Java bytes are signed, so
            // values above 127 read as negative.
            this.chunkStatus[chunkIndex] = chunk[0];
            this.widths[chunkIndex] = chunk[1];
            this.heights[chunkIndex] = chunk[2];

            // Status 0 gives tier 2 and mode 1; status 1 gives tier 3 and mode 0; status 3 gives
            // mode 2 and leaves the tier. Status 2 or 4 gives tier -3 and leaves the mode, and any
            // other status gives tier 0 and mode 0.
            switch (this.chunkStatus[chunkIndex]) {
                case 0:
                    this.tiers[chunkIndex] = 2;
                    this.previewMode[chunkIndex] = 1;
                    return;

                case 1:
                    this.tiers[chunkIndex] = 3;
                    this.previewMode[chunkIndex] = 0;
                    return;

                case 3:
                    this.previewMode[chunkIndex] = 2;
                    return;
                case 4:
                case 2:
                    this.tiers[chunkIndex] = -3;
                    return;

                default:
                    this.tiers[chunkIndex] = 0;
                    this.previewMode[chunkIndex] = 0;
            }


        } catch (IOException ie) {
            // On a read failure the slot returns to not loaded, so a later process call tries
            // again.
            chunkStatus[chunkIndex] = Integer.MIN_VALUE;
        }
    }


    // 			preview-info := '0' | preview-info-item* ;
    // preview-info-item  := filename '\t' ;
    // filename 	   := base64encodedFileName '|' mime-type '|' file-size '|' file-date '|' slide-count ;
    public static PreviewEntry[] parseList(final AlertHandle context, final String previewList) {
        try {
            int s = 0, e, idx = 0;
            final int length = previewList.length();
            final Vector entries = new Vector();

            // Special case for empty lists
            if (previewList.equals("0")) {
                return new PreviewEntry[0];
            }

            // Separate individual entries
            while (s < length) {
                // The last entry may lack a trailing tab, in which case it runs to the end of the
                // string.
                if ((e = previewList.indexOf("\t", s)) == -1) {
                    e = length;
                }

                // <file-desc>
                final PreviewEntry pe = new PreviewEntry();
                pe.context = context;
                pe.index = idx;
                int start = s, end = previewList.indexOf("|", start);
                final String encodedFilename = previewList.substring(start, end);

                try {
                    // If decoding as UTF-8 throws IOException, the same bytes are decoded again
                    // with an empty encoding name, leaving the choice to AppUtils2.
                    pe.name = AppUtils2.decodeString(Base64.decode(encodedFilename), "UTF-8");
                } catch (IOException iex) {
                    pe.name = AppUtils2.decodeString(Base64.decode(encodedFilename), "");
                }

                start = end + 1;
                end = previewList.indexOf("|", start);
                pe.mimeType = previewList.substring(start, end);

                start = end + 1;
                end = previewList.indexOf("|", start);
                pe.size = Integer.parseInt(previewList.substring(start, end));
                // The size is shifted left by 10 before formatting, scaling it by 1024: a listed 3
                // becomes 3072.
                pe.sizeText = AppUtils2.formatSize(pe.size << 10);

                start = end + 1;
                end = previewList.indexOf("|", start);
                pe.dateString = previewList.substring(start, end);

                // The slide count runs from after the fourth '|' to the end of the entry, and
                // AppUtils2.parseInt is given 0 as its default.
                pe.slideCount = AppUtils2.parseInt(previewList.substring(end + 1, e), 0);

                // </file-desc>
                s = e + 1;
                entries.addElement(pe);
                idx++;
            }

            final PreviewEntry[] items = new PreviewEntry[entries.size()];
            entries.copyInto(items);
            return items;


        } catch (Exception loadEx) {
            // Any parse error, such as a missing '|' that makes substring throw or a non-numeric
            // size, discards the whole list and yields an empty array rather than a partial one.
            return new PreviewEntry[0];
        }
    }


    public final int getMimeCode() {
        if (this.mimeCode == -1) {
            // Computed once and cached, with -1 meaning not computed. Word documents map to 3,
            // spreadsheets to 4, presentations to 5, PDF to 0, HTML to 1, RTF to 6, plain text to
            // 7 and any image/ type to 2. The listed vCard, calendar, octet-stream, zip and rfc822
            // types get 12 to 16, and anything else gets 8.
            this.mimeCode = "application/msword".equals(this.mimeType)
                    || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(this.mimeType)
                    ? 3
                    : "application/vnd.ms-excel".equals(this.mimeType)
                    || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(this.mimeType)
                    ? 4
                    : "application/vnd.ms-powerpoint".equals(this.mimeType)
                    || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(this.mimeType)
                    ? 5
                    : "application/pdf".equals(this.mimeType)
                    ? 0
                    : "text/html".equals(this.mimeType)
                    ? 1
                    : "text/rtf".equals(this.mimeType)
                    ? 6
                    : "text/plain".equals(this.mimeType)
                    ? 7
                    : this.mimeType.startsWith("image/")
                    ? 2
                    : "text/x-vcard".equals(this.mimeType)
                    ? 12
                    : "text/calendar".equals(this.mimeType)
                    ? 13
                    : "application/octet-stream".equals(this.mimeType)
                    ? 14
                    : "application/x-zip-compressed".equals(this.mimeType)
                    ? 15
                    : "message/rfc822".equals(this.mimeType)
                    ? 16
                    : 8;
        }

        return this.mimeCode;
    }


    public final byte[] getContent() {
        try {
            return RmsFileSystem.getInstance()
                    .readFile(new FilePath("/~tmp/preview/" + this.context.getString(101) + '/' + this.name));
        } catch (IOException ioEx) {
            throw new AppException(ioEx);
        }
    }


    /**
     * index picks a file in the entry's .slides directory; process only loads preview state for
     * slide 0.
     */
    public final byte[] getSlide(int index) {

        try {
            return RmsFileSystem.getInstance().readFile(new FilePath("/~tmp/preview/"
                    + this.context.getString(101) + '/' + this.name
                    + ".slides/" + index));
        } catch (IOException ioEx) {
            throw new AppException(ioEx);
        }
    }
}
