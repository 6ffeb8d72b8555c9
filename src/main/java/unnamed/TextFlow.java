/*
 * Lays out and draws rich text held in a char buffer, wrapping it to a pixel width. Inline markup
 * starts with '©' and ends with '®', and the char after '©' is a command letter for font, colour,
 * image, link, timestamp or rule. layout scans each paragraph for break points and measures the
 * segments between them, filling parallel per-line tables of char count, height, flags, colour and
 * style; it also collects link rectangles into anchors and sums totalHeight. paint walks those
 * tables from the buffer start, draws plain runs and reapplies each markup section as it reaches
 * it. setText must be followed by layout before paint, since paint trusts lineCount and the tables
 * from the last layout, and imageProvider must be set before either call.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextFlow {

    /**
     * Per-line tables written in step by layout and indexed by line number. lineSizes packs the
     * line's char count in the upper 16 bits and its pixel height in the lower 16, so 12 chars at
     * height 14 is stored as 786446.
     */
    private int[] lineSizes = new int[20];
    /**
     * Bit 0 is set while the bold font is active. paint also reads the bits above 16 as an extra x
     * offset, but the shown layout only ever stores 0 or 1 here, so that offset is 0.
     */
    private int[] lineFlags = new int[20];
    private int[] lineColors = new int[20];
    /**
     * Count of link openings seen so far in the layout, recorded per line.
     */
    private int[] lineStyles = new int[20];
    /**
     * Lines filled by the last layout; paint reads only this many entries even when the arrays are
     * longer.
     */
    private short lineCount;

    /**
     * Replaced by the caller's array in setText. Only the first length chars are laid out, though
     * paint clamps line ends to the array's full length.
     */
    private char[] text = new char[1024];
    private int length;
    /**
     * One ListItem per link found by layout, each carrying an Event whose payload is the decoded
     * link text; cleared at the start of every layout.
     */
    public ListStore anchors;
    /**
     * Sum of all line heights from the last layout, in pixels.
     */
    public int totalHeight;
    /**
     * Selects which anchors entry paint tests, so lines under that link are painted even above
     * baseX.
     */
    private int index;
    /**
     * When non-null, font markup in paint switches to an underlined variant, and the per-line bold
     * restore in paint is skipped.
     */
    private Font underlineFont;

    /**
     * Supplies image sizes and drawing for image markup, and through hasImages decides whether
     * timestamp markup is shown; it must be non-null before layout or paint.
     */
    public EventHandler imageProvider;

    public TextFlow() {
        anchors = new ListStore();
    }

    /**
     * Keeps a reference to the caller's array, so later edits to it show through. len is the count
     * of valid chars, and layout has to run again before paint reflects new text.
     */
    public final void setText(char[] text, int len) {
        this.text = text;
        this.length = len;
    }

    /**
     * Wraps the text to width pixels, rebuilding the line tables, anchors and totalHeight. Any
     * exception, including a bad hex number, bad Base64 or an unsupported charset, is printed and
     * rethrown as a RuntimeException naming the width and the text.
     */
    public final void layout(int width) {
        try {
        // Timestamp markup takes width only when the provider has images.
        boolean hasImages = imageProvider.hasImages();
        boolean removeImages = !hasImages;

        // Reused as the out-parameter for every measureImage call.
        Size size = new Size();
        anchors.removeAllElements();
        int len = length;
        // Break offsets of the current paragraph. Each marks where a wrap may happen, and the last
        // one always equals the paragraph end.
        int[] breaks = new int[10];
        Font font = Fonts.smallFont;

        // Wrap state carried across paragraphs: the x reached on the current line, the next free
        // line slot, the start of the pending segment, the tallest item on the line, and the
        // active bold flag, colour and link count.
        int lineWidth = 0;
        int line = 0;
        int lineStart = 0;
        int lineHeight = font.getHeight();
        int flags = 0;
        int color = 0;
        int style = 0;

        // The link being built. Its start corner is placed once visible content follows it, and
        // its closing marker fills in the far corner.
        ListItem item = null;
        int y = 0;
        boolean anchor = false;

        int next;
        // Each pass handles one paragraph, from start up to next, which lies just past a newline
        // or at len.
        for (int start = 0; start < len; start = next) {
            int j = start;
            int numBreaks = 0;
            next = len;
            boolean word = false;

            // Scans for break points: a separator ends a word, and a markup section is kept as its
            // own segment.
            for (int i = start; i < len; i++) {
                // Chars up to and including space (so '\n' too), commas and hyphens count as
                // separators.
                boolean c = (text[i] <= ' ') || (text[i] == ',') ||
                        (text[i] == '-');

                boolean break_ = false;
                boolean copyright = false;
                boolean registered = false;

                if (c) {
                    break_ = c && ((text[i] == '\n') ||
                            (text[i] == '\u2029'));
                } else {
                    copyright = text[i] == '©';
                    registered = text[i] == '®';
                    // Any markup in the paragraph forces the wrapping path below, so that its
                    // commands get applied.
                    if ((copyright || registered)) {
                        word = true;
                    }
                }

                // Moves past the separator and any spaces after it, so the break falls before the
                // next word. A newline right after them ends the paragraph there.
                if (c && !break_) {
                    i++;

                    for (; i < len && text[i] == ' ';) {
                        i++;
                    }

                    if (i < len && ((text[i] == '\n') || (text[i] == '\u2029'))) {
                        i++;
                        next = i;

                        break;
                    }

                    // Records a break only if the position moved, so no empty segment is produced.
                    if (i != j) {
                        breaks = growArray(numBreaks + 1, breaks);
                        breaks[numBreaks++] = i;
                        j = i;
                    }
                } else if (!copyright && !registered) {
                    // A bare newline ends the paragraph and is counted in its length.
                    if (break_) {
                        i++;
                        next = i;

                        break;
                    }
                } else {
                    // At the end marker, steps past it and any spaces so the break follows the
                    // section; a newline there also ends the paragraph.
                    if (registered) {
                        if (i + 1 < len) {
                            i++;
                        }

                        for (; i < len && text[i] == ' ';) {
                            i++;
                        }

                        if (i != j) {
                            breaks = growArray(numBreaks + 1, breaks);
                            breaks[numBreaks++] = i;
                            j = i;
                        }

                        if (i < len && ((text[i] == '\n') || (text[i] == '\u2029'))) {
                            i++;
                            next = i;

                            break;
                        }
                    }

                    // At '©' this records a break just before the section, so the section opens a
                    // new segment and layout finds its command at the segment start.
                    if (i != j) {
                        breaks = growArray(numBreaks + 1, breaks);
                        breaks[numBreaks++] = i;
                        j = i;
                    }
                }
            }

            // The paragraph end is always the last break, so the final segment is measured too.
            breaks = growArray(numBreaks + 1, breaks);
            breaks[numBreaks++] = next;
            int skipped = 0;
            // a paragraph with markup is never laid out as a single line
            int width_ = word ? 1073741823 :
                    font.charsWidth(text, start, next - start);

            // A paragraph that fits takes the else branch as a single line; otherwise each segment
            // between breaks is placed in turn. With markup present the width was forced to
            // 1073741823, so any width leads here.
            if (width_ + 0 > width) {
                // For each segment, w becomes its pixel width, skipped counts the chars already on
                // the current line, and lineStart is where this segment begins.
                for (int z = 0; z < numBreaks; z++) {
                    boolean locked = false;
                    int w = 0;

                    // A segment starting with '©' runs a command. q becomes the offset of '®', the
                    // char after '©' minus 'a' picks the command, and the next char is its
                    // argument.
                    if (text[lineStart] == '©') {
                        int q = 0;

                        for (; text[lineStart + q] != '®';) {
                            q++;
                        }

                        // Example: "©ab®" selects bold, "©bbff0000®" sets colour 0xff0000, and
                        // "©ca®" measures image 0 of kind 1.
                        switch (text[lineStart + 1] - 97) {
                            case 0:
                                switch (text[lineStart + 2] - 97) {
                                    case 0:
                                        // The plain font clears the bold flag and the bold font
                                        // sets bit 0, which is saved in lineFlags for paint.
                                        flags = 0;
                                        font = Fonts.smallFont;

                                        break;

                                    case 1:
                                        flags |= 1;
                                        font = Fonts.boldFont;

                                        break;
                                    default:
                                        break;
                                }

                                w = 0;
                                lineHeight = Math.max(lineHeight, font.getHeight());

                                break;

                            case 1:
                                switch (text[lineStart + 2] - 97) {
                                    case 0:
                                        color = 0;

                                        break;

                                    case 1:
                                        // Six hex digits after the argument letter give an RGB
                                        // colour.
                                        color = Integer.parseInt(new String(text,
                                                lineStart + 3, 6), 16);

                                        break;
                                    default:
                                        break;
                                }

                                lineHeight = Math.max(lineHeight, font.getHeight());

                                break;

                            case 2:
                               // Image segments keep the raised lineHeight when they start a new
                               // line (see locked below).
                               locked = true;

                               int soff;

                               soff = text[lineStart + 2] - 97;

                               size = imageProvider.measureImage(size, soff, 1, font);
                               w = size.width;
                               // Height is the image height plus the font's descent, which is its
                               // height minus its baseline.
                               lineHeight = Math.max(lineHeight,
                                       size.height + (font.getHeight() - font.getBaselinePosition()));
                               break;

                            case 3:
                               if (text[lineStart + 2] - 97 != 0) {
                               }

                               break;

                            // "©ea<Base64>®" opens a link, and "©eb®" or "©e®" closes it. When the
                            // argument is '®' the letter arithmetic is bypassed and the marker
                            // counts as a close.
                            case 4:
                               int ao = text[lineStart + 2] - 97;
                               char x = text[lineStart + 2];

                               if (x == '®') {
                                  ao = 1;
                               }

                               switch (ao) {
                                  case 0:
                                      anchor = true;
                                      style++;

                                      // The Event keeps the link text, decoded from Base64 as
                                      // UTF-8, and code holds the char offset of the opening
                                      // marker. bounds and contentBounds hold the start position
                                      // until the final pass below turns them into rectangles.
                                      Event event = new Event();

                                      event.payload = new String(Base64.decode(new String(text, lineStart + 3, q - 3)),
                                              "UTF-8");
                                      event.code = lineStart;
                                      item = new ListItem(0, -2, lineWidth, y, 0, lineHeight, 1);
                                      item.data = event;
                                      item.contentBounds = new ClipRect();
                                      item.contentBounds.x = lineWidth;
                                      item.contentBounds.y = y + lineHeight;
                                      anchors.addElement(item);

                                      break;

                                  case 1:
                                      // At the close, contentBounds width and height briefly hold
                                      // the end x and end y. If no visible content followed the
                                      // opening, bounds gets the end corner here too, and data
                                      // records the closing marker's offset.
                                      if (item != null) {
                                         item.contentBounds.width = lineWidth;
                                         item.contentBounds.height = y;

                                         if (!anchor) {
                                             item.bounds.width = lineWidth;
                                             item.bounds.height = y + lineHeight;
                                         }
                                         item.layoutMode = 2;
                                         Event payload = (Event) item.data;
                                         payload.data = lineStart;
                                      }

                                      anchor = false;
                                      break;
                                  default:
                                      break;
                               }

                               break;

                            case 5:
                               break;

                            case 6:
                                // "©g<hex>®" holds a time value in hex. Its width is the
                                // AppUtils2.formatTime12 text with a leading space and a trailing
                                // colon, or zero when the provider has no images.
                                if (!removeImages) {
                                    String t = new String(text, lineStart + 2,
                                            q - 2);
                                    long timeStamp = Long.parseLong(t, 16);
                                    w = font.stringWidth(" " + AppUtils2.formatTime12(timeStamp) + ":");
                                }

                                break;

                            case 7:
                               // A kind 2 image, indexed by the argument letter, adds its full
                               // height to the line.
                               locked = true;

                               int bgRef = text[lineStart + 2] - 97;

                               size = imageProvider.measureImage(size,
                                                                       bgRef, 2, font);
                               w = size.width;

                               lineHeight = Math.max(lineHeight, size.height);
                               break;
                            // Other command letters, such as the rule that paint draws, take no
                            // width.
                            default:
                               w = 0;
                               lineHeight = Math.max(lineHeight, font.getHeight());
                               break;
                        }

                        // Steps past '®' and adds the width of any text after the section within
                        // this segment.
                        q++;
                        if (breaks[z] - (lineStart + q) > 0)
                            w += font.charsWidth(text, lineStart + q, breaks[z] - (lineStart + q));
                    } else {
                        // A plain segment is measured from its start up to the break, separators
                        // and trailing spaces included.
                        w = font.charsWidth(text, lineStart, breaks[z] - lineStart);
                        lineHeight = Math.max(lineHeight, font.getHeight());
                    }

                    // Three outcomes: the segment fits on this line; the segment alone is wider
                    // than the whole width and must be cut; or the segment starts a new line.
                    if (lineWidth + w <= width) {
                        // A pending link gets its start corner at the first segment with width
                        // that follows it.
                        if (anchor && (w > 0)) {
                            item.bounds.x = lineWidth;
                            item.bounds.y = y;
                            item.contentBounds.x = lineWidth;
                            item.contentBounds.y = y + lineHeight;
                            anchor = false;
                        }

                        lineWidth += w;
                    } else if (w > width) {
                        if (anchor && (w > 0)) {
                            if (item != null) {
                                item.bounds.x = lineWidth;
                                item.bounds.y = y;
                                item.contentBounds.x = lineWidth;
                                item.contentBounds.y = y + lineHeight;
                            }

                            anchor = false;
                        }

                        // Cuts the segment at char level. breakable guesses the chars per line:
                        // for 40 chars of width 300 with 100 px free, 300/100 + 1 = 4 pieces, so
                        // 10 chars are tried at once before stepping one char at a time.
                        int maxChars = breaks[z];
                        int breakable = Math.max(1, (maxChars - lineStart) /
                                (w / Math.max(1, width - lineWidth) + 1));

                        int pos = lineStart;

                        // split a word wider than the line into several lines
                        while (true) {
                            if (lineStart >= maxChars) {
                                break;
                            }

                            lineStart = pos;

                            int segStart = pos;
                            int fastCheck;

                            // Takes the guessed chunk in one step if it fits, which saves per-char
                            // measuring.
                            if (breakable > 1 && (fastCheck = Math.min(breakable, maxChars - segStart)) != 0) {
                                w = font.charsWidth(text, segStart, fastCheck);

                                if (lineWidth + w <= width) {
                                    pos += fastCheck;
                                }
                            }

                            // Grows the piece while one more char still keeps it under width.
                            for (; pos < maxChars && (lineWidth + font.charsWidth(text, segStart,
                                    pos - segStart + 1)) < width;) {
                                pos++;
                            }

                            // Keeps at least one char per line, so a char wider than the line
                            // still makes progress.
                            if (pos == segStart) {
                                pos++;
                            }

                            // The last piece stays open on a new line: lineWidth becomes its
                            // width, and skipped is cleared so the count added after this loop
                            // covers just this piece.
                            if (pos == maxChars) {
                                int end = Math.min(pos, maxChars);
                                lineWidth = 0 + font.charsWidth(text, segStart,
                                        end - lineStart);

                                // If a link exists, its end corner moves to this piece and the
                                // link is marked pending again.
                                if (item != null) {
                                    item.bounds.width = lineWidth;
                                    item.bounds.height = y + font.getHeight();
                                    anchor = true;
                                }

                                skipped = 0;

                                break;
                            }

                            if (anchor && (w > 0)) {
                                if (item != null) {
                                    item.bounds.x = lineWidth;
                                    item.bounds.y = y;
                                    item.contentBounds.x = lineWidth;
                                    item.contentBounds.y = y + lineHeight;
                                }

                                anchor = false;
                            }

                            // Closes a full line holding the chars carried from earlier segments
                            // plus this piece.
                            lineWidth = 0;

                            int substrLen = skipped + (pos - segStart);

                            ensureCapacity(line + 1);

                            lineSizes[line] = substrLen << 16 | lineHeight;
                            lineFlags[line] = 0 | flags;
                            lineStyles[line] = style;
                            lineColors[line++] = color;
                            y += font.getHeight();
                            lineHeight = font.getHeight();
                            skipped = 0;
                        }
                    } else {
                        // The segment opens a new line, so a pending link starts at the left edge
                        // of that line.
                        if (anchor && (w > 0)) {
                            item.bounds.x = 0;
                            item.bounds.y = y + lineHeight;
                            item.contentBounds.x = 0;
                            item.contentBounds.y = y + (lineHeight << 1);
                            anchor = false;
                        }

                        // The segment begins the next line at x = w. The line that just ended is
                        // recorded with skipped chars and the tallest height seen on it.
                        lineWidth = w + 0;
                        y += lineHeight;

                        ensureCapacity(line + 1);

                        lineSizes[line] = skipped << 16 | lineHeight;
                        lineFlags[line] = 0 | flags;
                        lineStyles[line] = style;
                        lineColors[line++] = color;
                        // An image segment keeps its raised height on the new line; otherwise the
                        // height restarts at the font height.
                        lineHeight = locked ? Math.max(lineHeight, font.getHeight()) :
                                             font.getHeight();
                        skipped = 0;
                    }

                    // Counts this segment's chars toward the line now open.
                    skipped += breaks[z] - lineStart;
                    lineStart = breaks[z];
                }

                // After all segments, closes the paragraph's last line, so each paragraph ends a
                // line.
                lineWidth = 0;

                ensureCapacity(line + 1);

                lineSizes[line] = skipped << 16 | lineHeight;
                lineFlags[line] = 0 | flags;
                lineStyles[line] = style;
                lineColors[line++] = color;
                y += lineHeight;
                lineHeight = font.getHeight();
            } else {
                // A paragraph that fits becomes one line of next - start chars at the current font
                // height.
                lineWidth = 0;
                ensureCapacity(line + 1);

                // Subtraction binds tighter than the shift, so this is (next - start) << 16 |
                // height.
                lineSizes[line] = next - start << 16 | font.getHeight();
                lineFlags[line] = 0 | flags;
                lineStyles[line] = style;
                lineColors[line++] = color;
                y += font.getHeight();
                lineStart = next;
            }
        }

        // lineCount is a short, so it only holds counts up to 32767.
        lineCount = (short) line;
        totalHeight = y;

        // Turns the stored corners into rectangles. contentBounds becomes a one-line strip from
        // the left edge to 3 px before the link start, and bounds spans the full width from the
        // link's top line down to its stored bottom. For a link starting at y 28 whose stored
        // bottom was 56, bounds gets height 28.
        for (int i = 0; i < anchors.size(); i++) {
            item = (ListItem) anchors.elementAt(i);

            ClipRect rect = new ClipRect(item.bounds.width + 1,
                    item.contentBounds.height,
                    width - item.bounds.width - 1,
                    item.bounds.height - item.contentBounds.height);

            item.contentBounds.setBounds(0, item.bounds.y, item.bounds.x - 3,
                    item.contentBounds.y - item.bounds.y);
            item.bounds.setBounds(0, item.bounds.y, width,
                    item.bounds.height - item.bounds.y);
        }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("unable to layout " + "width=" + width + " [" + new String(text, 0, length) + "] due to " + e.getClass() + " " +
                    e.getMessage());
        }
    }

    /**
     * Chooses the anchors entry that paint tests. It must be a valid index whenever anchors is
     * non-empty, because paint reads that entry without a check.
     */
    public final void setIndex(int index) {
        this.index = index;
    }

    /**
     * Draws lines from the buffer start, with text beginning at x = yoffset. A line's top is baseX
     * + baseY plus the heights above it. Drawing is skipped until a line's bottom reaches baseX,
     * unless the selected link covers the line, and the loop stops at the first line whose top is
     * at or past clipH. Returns the x reached on the last line handled, or 0 for empty text.
     */
    public final int paint(Painter g, int yoffset, int baseX, int baseY,
            int clipW, int clipH, int numSkipped) {
        boolean hasImages = imageProvider.hasImages();
        boolean removeImages = (hasImages) ? false : true;

        Size size = new Size();
        int maxWidth = yoffset;
        Font font = Fonts.smallFont;
        font.getHeight();
        int startPos = 0;

        if (length == 0) {
            return 0;
        }

        g.setColor(0);
        g.setFont(font);

        // baseY_ is the top of the current line.
        int baseY_ = baseX + baseY;
        ListItem item = null;

        // Only the link chosen by setIndex is tested, in screen coordinates, against each line's
        // top.
        if (anchors.size() > 0) {
            item = (ListItem) anchors.elementAt(index);
        }

        for (int i = 0; i < lineCount; i++) {
            int substrLen = lineSizes[i] >> 16;
            int lineHeight = 0xffff & lineSizes[i];
            int maxW = -1;

            if (baseY_ >= clipH) {
                break;
            }

            int pos = startPos;
            // A line's chars start at startPos, the sum of earlier counts, and the end is clamped
            // to the array length.
            int limit = Math.min(startPos + substrLen, text.length);
            boolean bgset = false;
            boolean containsAnchor = false;
            int anchorOffset = -1;

            if (item != null) {
                int abaseY = item.bounds.y + baseX + baseY;
                int abaseY_ = item.bounds.y + baseX + baseY +
                        item.bounds.height;

                containsAnchor = abaseY <= baseY_ &&
                        baseY_ < abaseY_ &&
                        (abaseY_ > baseX);
            }

            // Finds the first '©' on a visible line; finding one switches to the per-section
            // drawing below.
            if (baseY_ + lineHeight >= baseX || containsAnchor) {
                for (int k = pos; k < limit; k++) {
                    if (text[k] == '©') {
                        bgset = true;

                        if (anchorOffset == -1) {
                            anchorOffset = k;
                        }
                    }
                }
            }

            // Each later line restarts with the font, colour and x offset recorded for the line
            // before it. layout stored these with the state current when that line closed, so
            // styles carry across wraps.
            if (i > 0) {
                if (underlineFont == null) {
                    if ((lineFlags[i - 1] & 1) == 1) {
                        font = Fonts.boldFont;
                        g.setFont(font);
                    } else {
                        font = Fonts.smallFont;
                        g.setFont(font);
                    }
                }

                maxWidth = yoffset + (lineFlags[i - 1] >> 16);
                g.setColor(lineColors[i - 1]);
            }

            if (baseY_ + lineHeight >= baseX || containsAnchor) {
                // Without markup, control chars, including the newline that ends a paragraph, are
                // drawn as spaces. 68 is Graphics.LEFT | Graphics.BASELINE.
                if (!bgset) {
                    if ((baseY_ + lineHeight >= baseX || containsAnchor) &&
                        (limit - pos > 0)) {
                        char[] textToDraw = new char[limit - pos];

                        System.arraycopy(text, pos, textToDraw, 0,
                                limit - pos);
                        for (int k = 0; k < textToDraw.length; k++) {
                            if (textToDraw[k] < ' ')
                                textToDraw[k] = ' ';
                        }

                        g.drawChars(textToDraw, 0, limit - pos, maxWidth,
                                baseY_ + font.getBaselinePosition(),
                                68);
                    }
                } else if (baseY_ + lineHeight >= baseX || containsAnchor || limit - pos <= 0) {
                    // draw the plain text between markup sections, then apply each section
                    while (pos < limit) {
                        // The baseline sits at the line bottom minus the font's descent, so text
                        // lines up under a taller image. With height 20, font height 14 and
                        // baseline 11, it lands 17 px below the top.
                        int y = baseY_ + lineHeight + (-font.getHeight() + font.getBaselinePosition());

                        char[] textToDraw = new char[anchorOffset - pos];

                        System.arraycopy(text, pos, textToDraw, 0,
                                anchorOffset - pos);

                        for (int j = 0; j < textToDraw.length; j++) {
                            if (textToDraw[j] < ' ') {
                                textToDraw[j] = ' ';
                            }
                        }

                        if (anchorOffset - pos != 0) {
                            g.drawChars(textToDraw, 0, anchorOffset - pos,
                                    maxWidth, y, 68);
                        }

                        // x advances by the run's width before the section is applied.
                        maxWidth = maxWidth + font.charsWidth(text, pos,
                                anchorOffset -
                                pos);
                        pos = anchorOffset;

                        // Uses the same command letters as layout; link markup draws nothing.
                        if (anchorOffset < limit && text[pos] == '©') {
                            int p = 0;

                            for (; text[pos + p] != '®';) {
                                p++;
                            }

                            switch (text[pos + 1] - 97) {
                                case 0:
                                    switch (text[pos + 2] - 97) {
                                        case 0:
                                            font = Fonts.smallFont;

                                            // With underlineFont set, the chosen font is swapped
                                            // for its underlined variant; style bit 4 is
                                            // Font.STYLE_UNDERLINED.
                                            if (underlineFont != null) {
                                                underlineFont = font;
                                                font = Font.getFont(font.getFace(),
                                                                   font.getStyle() |
                                                                   4,
                                                                   font.getSize());
                                                g.setFont(font);
                                            }

                                            font.getHeight();

                                            break;

                                        case 1:
                                            font = Fonts.boldFont;

                                            if (underlineFont != null) {
                                                underlineFont = font;
                                                font = Font.getFont(font.getFace(),
                                                                   font.getStyle() |
                                                                   4,
                                                                   font.getSize());
                                                g.setFont(font);
                                            }

                                            font.getHeight();

                                            break;

                                        default:
                                            break;
                                    }

                                    g.setFont(font);

                                    break;
                                case 1:
                                    int temp2 = text[pos + 2] - 97;

                                    switch (temp2) {
                                        case 0:
                                            g.setColor(0);

                                            break;

                                        case 1:
                                            // The same six-digit hex colour as in layout.
                                            g.setColor(Integer.parseInt(new String(
                                                                               text,
                                                                               pos +
                                                                               3,
                                                                               6),
                                                                       16));

                                            break;

                                        default:

                                            break;
                                    }

                                    break;
                                case 2:
                                    int temp = text[pos + 2] - 97;

                                    // Kind 1 images are drawn at the line top and advance x by
                                    // their measured width.
                                    imageProvider.drawImage(g, temp,
                                                                            maxWidth,
                                                                            baseY_, 1);
                                    size = imageProvider.measureImage(size,
                                                                           temp, 1, font);
                                    maxWidth += size.width;
                                    maxW = Math.max(maxW, size.height);

                                    break;
                                case 6:
                                    // Timestamp text is drawn only when images are available,
                                    // matching the width that layout reserved.
                                    if (!removeImages) {
                                        String t = new String(text, pos + 2,
                                                p - 2);
                                        long timeStamp = Long.parseLong(t, 16);
                                        String ts = " " + AppUtils2.formatTime12(timeStamp) + ":";

                                        g.drawString(ts, maxWidth, y, 68);
                                        maxWidth += font.stringWidth(ts);
                                    }

                                    break;
                                case 7:
                                    int temp1 = text[pos + 2] - 97;

                                    // Kind 2 images are drawn at the text baseline position y.
                                    imageProvider.drawImage(g, temp1,
                                                                            maxWidth,
                                                                            y, 2);
                                    size = imageProvider.measureImage(size,
                                                                           temp1, 2, font);
                                    maxWidth += size.width;
                                    maxW = Math.max(maxW, size.height);

                                    break;
                                case 8:
                                    // Command 'i' draws a light grey rule under the line from
                                    // yoffset to clipW, then restores the previous colour.
                                    int oldColor = g.graphics.getColor();

                                    g.setColor(0xdddddd);
                                    g.drawLine(yoffset, baseY_ + lineHeight,
                                                              clipW,
                                                              baseY_ + lineHeight);
                                    g.setColor(oldColor);
                                    break;
                                default:
                                    break;
                            }

                            // Skips past '®', then finds the next '©', or uses the line end, for
                            // the next round.
                            for (; (pos < limit); pos++) {
                                if (text[pos] == '®') {
                                    pos++;

                                    break;
                                }
                            }

                            boolean b = false;

                            for (anchorOffset = pos; anchorOffset < limit; anchorOffset++) {
                                if (text[anchorOffset] == '©') {
                                    b = true;

                                    break;
                                }
                            }

                            if (!b) {
                                anchorOffset = limit;
                            }
                        }
                    }
                }
            }

            // startPos advances for every line, painted or not, so char offsets stay aligned with
            // lineSizes.
            startPos += substrLen;
            baseY_ += lineHeight;
        }

        return maxWidth;
    }

    /**
     * Grows all four line tables together by 5 entries when len_ lines won't fit, keeping them the
     * same length. layout asks for one more line at a time, so one step is always enough.
     */
    private void ensureCapacity(int len_) {
        if (len_ > lineSizes.length) {
            lineSizes = AppUtils2.growIntArray(lineSizes,
                                                         lineSizes.length + 5);
            lineFlags = AppUtils2.growIntArray(lineFlags,
                                                         lineFlags.length + 5);
            lineColors = AppUtils2.growIntArray(lineColors,
                                                          lineColors.length + 5);
            lineStyles = AppUtils2.growIntArray(lineStyles,
                                                          lineStyles.length + 5);
        }
    }

    /**
     * Returns an array with at least len_ + 1 slots, growing by 5 when needed. Callers pass
     * numBreaks + 1 before writing breaks[numBreaks]; with length 10 and len_ 10 it grows to 15.
     */
    private static int[] growArray(int len_, int[] breaks) {
        if (len_ + 1 > breaks.length) {
            breaks = AppUtils2.growIntArray(breaks, breaks.length + 5);
        }

        return breaks;
    }
}
