/*
 * Breaks text into lines that fit a pixel width, then draws or measures those lines. wrapText
 * fills lineEnds with the character count of each line, measured with Fonts.smallFont, optionally
 * leaving room for a bold prefix on the first line. drawText draws the lines plainly, drawSpans
 * draws them with highlighted ranges from Event objects, and layoutSpans computes a ListItem for
 * each such range; all three sum the counts to find line starts, so they need wrapText's result
 * for the same text. Drawing copies text into one shared static char array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextWrapper {

    /**
     * Each entry is the number of characters on one line, not an offset; drawing and layout add
     * them up to find where each line starts. Only the first lineCount entries count; the array
     * may be longer.
     */
    public int[] lineEnds;

    /**
     * Can end above the maxLines given to wrapText when the text was cut short there.
     */
    public int lineCount;

    private boolean active = true;

    /**
     * Scratch buffer shared by every drawText and drawSpans call, grown to text length plus 1024
     * when too small; drawing overwrites control characters in it with spaces.
     */
    private static char[] chars = new char[1024];

    /**
     * Stores the given array as is and returns this for chaining.
     */
    public final TextWrapper setLines(int[] lineEnds, int lineCount) {
        this.lineEnds = lineEnds;
        this.lineCount = lineCount;
        return this;
    }

    /**
     * result is reused when given; the filled array may be a new one, so callers read
     * result.lineEnds rather than the array they passed.
     */
    public static TextWrapper wrapText(String prefix, String text, int width, int maxLines, int[] lineEnds, TextWrapper result) {
        if (result == null) {
            result = new TextWrapper();
        }

        // Rough characters per line: width over the width of a space, plus 5, at least 1. For
        // width 100 and a 4-pixel space this is 30.
        int wrapCharsPerFit = Math.max(width / Fonts.smallFont.charWidth(' ') + 5, 1);
        int lineStart = 0;
        int bufferLength = text.length();
        // With a line limit only text that could fill maxLines + 1 lines is copied; in the example
        // above maxLines 2 caps it at 90 characters.
        if (maxLines != Integer.MAX_VALUE) {
            bufferLength = Math.min((maxLines + 1) * wrapCharsPerFit, bufferLength);
        }

        char[] chars = new char[bufferLength];
        text.getChars(0, bufferLength, chars, 0);
        // Initial line array size: characters over the per-line estimate, times 4, over 3; e.g. 90
        // / 30 = 3, shifted to 12, divided to 4. A passed array is reused when long enough, and is
        // handed to AppUtils2.growIntArray with 5 more slots whenever full.
        final int size = (bufferLength / wrapCharsPerFit << 2) / 3;
        if (lineEnds == null || lineEnds.length < size) {
            lineEnds = new int[size];
        }

        int idx = 0;
        int wrappedIndex = 0;
        int lineLen = 0;
        int lineCount = 0;
        // A prefix takes its bold width plus one bold space out of the first line, where the
        // prefix is drawn.
        if (prefix != null) {
            int prefixW = 0 + Fonts.boldFont.stringWidth(prefix);
            lineLen = prefixW + Fonts.boldFont.charWidth(' ');
        }

        // Break candidates of the current paragraph: the index where each word following a
        // separator begins, closed by the paragraph end.
        int[] expectedWrap = new int[10];
        boolean outOfRange = false;

        // Empty text still yields one line of zero characters.
        if (bufferLength == 0) {
            if (lineEnds.length < 10) {
                lineEnds = new int[10];
            }

            lineEnds[0] = 0;
            result.lineEnds = lineEnds;
            result.lineCount = 1;
            return result;
        }

        // Each pass handles one paragraph, from lineStart to just past a newline or U+2029, or to
        // bufferLength.
        while (lineStart < bufferLength && !outOfRange) {
            if (!result.active) {
                return result;
            }

            int wordIndex = lineStart;
            boolean afterBreak = false;
            int breakCount = 0;
            // collect the word starts of this paragraph
            for (; idx < bufferLength; idx++) {
                if (!result.active) {
                    return result;
                }

                // A word character is anything above space except ',', '-' and '@'; those three,
                // spaces and control characters are separators, so text may break after them and
                // they stay on the line before the break. "well-known" can wrap as "well-" and
                // "known".
                if (chars[idx] > ' ' && chars[idx] != ',' && chars[idx] != '-' && chars[idx] != '@') {
                    if (afterBreak) {
                        if (breakCount + 1 > expectedWrap.length) {
                            expectedWrap = AppUtils2.growIntArray(expectedWrap, expectedWrap.length + 5);
                        }

                        expectedWrap[breakCount++] = wordIndex;
                        afterBreak = false;
                    }
                } else {
                    afterBreak = true;
                }

                // The terminator is counted in the paragraph before the loop ends, so the next
                // paragraph starts after it.
                if (idx < bufferLength && (chars[idx] == '\n' || chars[idx] == '\u2029')) {
                    ++idx;
                    break;
                }

                wordIndex++;
            }

            if (breakCount + 1 > expectedWrap.length) {
                expectedWrap = AppUtils2.growIntArray(expectedWrap, expectedWrap.length + 5);
            }

            // The paragraph end closes the last piece, so every piece runs from one candidate to
            // the next.
            expectedWrap[breakCount++] = idx;

            if (!result.active) {
                return result;
            }

            // Width of the whole paragraph; when it fits beside what the line already holds, the
            // paragraph becomes one line in the branch below without measuring pieces.
            int wrapDelta = Fonts.smallFont.charsWidth(chars, lineStart, idx - lineStart);
            if ((lineLen + wrapDelta) > width) {
                int lastLen = 0;
                int r = 0;

                // wrappedIndex marks where unplaced text starts, while lineLen is the pixel width
                // and lastLen the character count already on the open line. Each piece is a word
                // with its trailing separators.
                while (r < breakCount) {
                    if (!result.active) {
                        return result;
                    }

                    int wrapLen = Fonts.smallFont.charsWidth(chars, wrappedIndex, expectedWrap[r] - wrappedIndex);
                    // The piece fits beside what the line already holds, so it joins the line.
                    if ((lineLen + wrapLen) <= width) {
                        lineLen += wrapLen;
                        lastLen += expectedWrap[r] - wrappedIndex;
                        wrappedIndex = expectedWrap[r];
                        r++;
                        continue;
                    }

                    if (wrapLen > width) {
                        // the word alone is wider than a line: split it into pieces
                        int wordEnd = expectedWrap[r];
                        // Estimated characters per chunk: the piece's characters divided by its
                        // width over the free room, plus 1. A 40-character piece 300 pixels wide
                        // with 100 free pixels gives 40 / (3 + 1) = 10.
                        int wrapCharsPerFit1 = Math.max(1, (wordEnd - wrappedIndex) / (wrapLen / Math.max(1, width - lineLen) + 1));
                        int splitEnd = wrappedIndex;

                        while (wrappedIndex < wordEnd) {
                            if (!result.active) {
                                return result;
                            }

                            wrappedIndex = splitEnd;
                            int splitStart = splitEnd;
                            int step;
                            // Jump ahead by the estimate when that much still fits, saving
                            // per-character measuring.
                            if (wrapCharsPerFit1 > 1 && (step = Math.min(wrapCharsPerFit1, wordEnd - splitStart)) != 0
                                    && lineLen + Fonts.smallFont.charsWidth(chars, splitStart, step) <= width) {
                                splitEnd += step;
                            }

                            // Then extend one character at a time while the chunk plus the next
                            // character stays strictly narrower than the width.
                            for (; splitEnd < wordEnd && lineLen + Fonts.smallFont.charsWidth(chars, splitStart, splitEnd - splitStart + 1) < width; splitEnd++) {
                                if (!result.active) {
                                    return result;
                                }
                            }

                            // A single character wider than the line still goes in, so the loop
                            // always advances.
                            if (splitEnd == splitStart) {
                                ++splitEnd;
                            }

                            // The word's last chunk stays on the open line, with its width as
                            // lineLen, so following pieces can join it.
                            if (splitEnd == wordEnd) {
                                int end = Math.min(splitEnd, wordEnd);
                                lineLen = Fonts.smallFont.charsWidth(chars, splitStart, end - wrappedIndex);
                                lastLen = 0;
                                break;
                            }

                            lineLen = 0;
                            if (lineCount + 1 > lineEnds.length) {
                                lineEnds = AppUtils2.growIntArray(lineEnds, lineEnds.length + 5);
                            }

                            // A full chunk closes the line together with whatever the line held
                            // before it; later lines start empty.
                            lineEnds[lineCount++] = lastLen += splitEnd - splitStart;
                            if (lineCount > maxLines) {
                                break;
                            }

                            lastLen = 0;
                        }

                        lastLen += expectedWrap[r] - wrappedIndex;
                        wrappedIndex = expectedWrap[r];
                        r++;
                        continue;
                    }

                    // The piece fits a line by itself, so the open line closes and the piece
                    // starts the next one. With a prefix and nothing placed yet, this records an
                    // empty first line.
                    lineLen = wrapLen;
                    if (lineCount + 1 > lineEnds.length) {
                        lineEnds = AppUtils2.growIntArray(lineEnds, lineEnds.length + 5);
                    }

                    lineEnds[lineCount++] = lastLen;
                    // Passing maxLines stops the whole layout: outOfRange ends both the piece loop
                    // and the paragraph loop.
                    if (lineCount > maxLines) {
                        outOfRange = true;
                        break;
                    }

                    lastLen = 0;
                    lastLen += expectedWrap[r] - wrappedIndex;
                    wrappedIndex = expectedWrap[r];
                    r++;
                }

                if (outOfRange) {
                    continue;
                }

                // Whatever remains on the open line closes with the paragraph, since the next
                // paragraph always starts a new line.
                lineLen = 0;
                if (lineCount + 1 > lineEnds.length) {
                    lineEnds = AppUtils2.growIntArray(lineEnds, lineEnds.length + 5);
                }

                lineEnds[lineCount++] = lastLen;
                if (lineCount > maxLines) {
                    result.lineEnds = lineEnds;
                    result.lineCount = lineCount;
                    return result;
                }
            } else {
                // The paragraph fits: it becomes one line including its terminator, and lineLen
                // resets so the prefix room affects only the first line.
                lineLen = 0;
                if (lineCount + 1 > lineEnds.length) {
                    lineEnds = AppUtils2.growIntArray(lineEnds, lineEnds.length + 5);
                }

                lineEnds[lineCount++] = idx - lineStart;
                if (lineCount > maxLines) {
                    break;
                }

                wrappedIndex = idx;
            }

            lineStart = idx;
        }

        result.lineEnds = lineEnds;
        result.lineCount = lineCount;

        return result;
    }

    /**
     * Draws the prefix, if any, in fonts[1] when its row is in view, then the wrapped lines in
     * fonts[fontIdx] and color, the first shifted right by the prefix width. Lines stop once their
     * top reaches viewBottom. Returns 0 for empty text, else x, which is reset to originX after
     * each processed line.
     */
    public static int drawText(Painter painter, int originX, int originY, int viewBottom, String prefix, String text, Font[] fonts, int fontIdx, int prefixColor, int color, TextWrapper self) {
        Font font = fonts[fontIdx];
        int x = originX;
        int H = font.getHeight();
        int bufferCursor = 0;
        if (prefix != null) {
            if (originY + H >= 0 && originY <= viewBottom) {
                painter.setColor(prefixColor);
                painter.setFont(fonts[1]);
                painter.drawText(prefix, originX, originY);
            }

            x += fonts[1].stringWidth(prefix);
        }

        if (text.length() == 0) {
            return 0;
        } else {
            if (text.length() > chars.length) {
                chars = new char[text.length() + 1024];
            }

            text.getChars(0, text.length(), chars, 0);
            painter.setColor(color);
            painter.setFont(fonts[fontIdx]);

            for (int line = 0; line < self.lineCount; ++line) {
                int lineLen = self.lineEnds[line];
                if (originY + line * H >= viewBottom) {
                    break;
                }

                int start = bufferCursor;
                int end = Math.min(bufferCursor + lineLen, chars.length);

                // Only rows whose top is at or below 0 are prepared and drawn, with control
                // characters such as a paragraph's counted newline turned into spaces. Rows above
                // still advance bufferCursor so later lines start at the right character.
                int ly = 0;
                if (originY + line * H >= ly) {
                    for (int i = start; i < end; ++i) {
                        if (chars[i] < ' ') {
                            chars[i] = ' ';
                        }
                    }
                }

                if (originY + line * H >= 0 && (end - start) > 0) {
                    painter.drawChars(chars, start, end - start, x, originY + line * H, 20);
                }

                x = originX;
                bufferCursor += lineLen;
            }

            return x;
        }
    }

    /**
     * Draws the lines like drawText, switching style at span boundaries: each Event gives a start
     * offset in code and an end offset in data, and spans must be sorted and not overlap. Outside
     * spans the text uses color 0 and fonts[0]; a sticky span uses the bold font, any other span
     * color 255, with the underline font when repeat is set. inSpan and spanIdx carry a span's
     * state across lines.
     */
    public static int drawSpans(Painter painter, int originX, int originY, int viewBottom, String prefix, String text, Font[] fonts, int fontIdx, int prefixColor, int color, TextWrapper self, Event[] spans, int spanCount) {
        if (self.lineCount == 0) {
            return 0;
        } else {
            int bufferCursor = 0;
            Font font = fonts[0];
            int x = originX;
            int H = font.getHeight();
            if (text.length() > chars.length) {
                chars = new char[text.length() + 1024];
            }

            text.getChars(0, text.length(), chars, 0);
            painter.setColor(0);
            painter.setFont(fonts[0]);
            int spanIdx = 0;
            boolean inSpan = false;


            for (int line = 0; line < self.lineCount; ++line) {
                int lineLen = self.lineEnds[line];
                if (originY + line * H >= viewBottom) {
                    break;
                }

                int start = bufferCursor;
                int end = Math.min(bufferCursor + lineLen, chars.length);

                int ly = 0;
                if (originY + line * H >= ly) {
                    for (int i = start; i < end; ++i) {
                        if (chars[i] < ' ') {
                            chars[i] = ' ';
                        }
                    }
                }

                int segStart = start;

                while (segStart < end) {
                    if (spanIdx < spanCount) {
                        // The next boundary is the current span's end while inside it, otherwise
                        // the next span's start.
                        int spanStart = inSpan ? spans[spanIdx].data : spans[spanIdx].code;
                        // A boundary exactly at the line end is handled on this line.
                        if (segStart <= spanStart && spanStart <= end) {
                            if (inSpan) {
                                if (spans[spanIdx].data <= end) {
                                    int spanEnd = spans[spanIdx].data;
                                    int preW = spanEnd - segStart;
                                    if (preW != 0) {
                                        painter.drawChars(chars, segStart, spans[spanIdx].data - segStart, x, originY + line * H, 20);
                                    }

                                    int postW = fonts[fontIdx].charsWidth(chars, segStart, spans[spanIdx].data - segStart);
                                    x += postW;
                                    fontIdx = 0;
                                    painter.setColor(0);
                                    painter.setFont(fonts[0]);
                                    segStart = spans[spanIdx].data;
                                    inSpan = false;
                                    ++spanIdx;
                                    continue;
                                }

                                painter.drawChars(chars, segStart, spans[spanIdx].data - segStart, x, originY + line * H, 20);
                                x += fonts[fontIdx].charsWidth(chars, segStart, spans[spanIdx].data - segStart);
                                painter.setColor(0);
                                painter.setFont(fonts[fontIdx]);
                                segStart = end;
                                continue;
                            }

                            // Draw the text before the span in the current style, then switch to
                            // the span's style.
                            painter.drawChars(chars, segStart, spanStart - segStart, x, originY + line * H, 20);
                            x += fonts[fontIdx].charsWidth(chars, segStart, spanStart - segStart);
                            if (spans[spanIdx].sticky) {
                                painter.setFont(Fonts.boldFont);
                                fontIdx = 1;
                            } else {
                                if (spans[spanIdx].repeat) {
                                    painter.setFont(Fonts.underlineFont);
                                }

                                fontIdx = 0;
                                painter.setColor(255);
                            }

                            segStart = spanStart;
                            inSpan = true;
                            continue;
                        }

                        // No boundary on this line: the rest is drawn in the current style, which
                        // carries over to the next line.
                        painter.drawChars(chars, segStart, end - segStart, x, originY + line * H, 20);
                        x += fonts[fontIdx].charsWidth(chars, segStart, end - segStart);
                        break;
                    }

                    painter.drawChars(chars, segStart, end - segStart, x, originY + line * H, 20);
                    x += fonts[fontIdx].charsWidth(chars, segStart, end - segStart);
                    break;
                }

                x = originX;
                bufferCursor += lineLen;
            }

            return originX;
        }
    }


    /**
     * Repeats drawSpans' walk over the lines without drawing, building one ListItem per span in
     * span order. Each item starts at the pixel x and line top where its span begins and holds the
     * span's Event in data; at the span's end its height reaches the bottom of that line and
     * layoutMode becomes 2. Widths use Fonts.fonts[1] inside sticky spans and fonts[0] elsewhere,
     * relative to the text's top-left.
     */
    public static Vector layoutSpans(TextWrapper self, Event[] spans, String text, int width) {
        int x = 0;
        int bufferCursor = 0;
        int fontHeight = Fonts.fontHeight;
        int spanIdx = 0;
        boolean inSpan = false;


        Vector trackers = new Vector();
        ListItem spanToHighlight = null;

        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        Font[] fonts = Fonts.fonts;
        int fontIdx = 0;

        for (int line = 0; line < self.lineCount; ++line) {
            int lineLen = self.lineEnds[line];
            int start = bufferCursor;
            int end = Math.min(bufferCursor + lineLen, text.length());
            int segStart = start;

            while (segStart < end) {
                if (spanIdx < spans.length) {
                    int spanStart = inSpan ? spans[spanIdx].data : spans[spanIdx].code;
                    // Unlike drawSpans the test is strict, so a span starting exactly at a line
                    // end gets its item at x 0 on the next line.
                    if (segStart <= spanStart && spanStart < end) {
                        if (inSpan) {
                            if (spans[spanIdx].data <= end) {
                                int postW = fonts[fontIdx].charsWidth(chars, segStart, spans[spanIdx].data - segStart);

                                if (spanToHighlight != null) {
                                    spanToHighlight.bounds.height = line * fontHeight + fontHeight - spanToHighlight.bounds.y;
                                    spanToHighlight.layoutMode = 2;
                                }

                                x += postW;
                                segStart = spans[spanIdx].data;
                                inSpan = false;
                                fontIdx = 0;
                                ++spanIdx;
                                continue;
                            }

                            x += fonts[fontIdx].charsWidth(chars, segStart, spans[spanIdx].data - segStart);
                            segStart = end;
                            continue;
                        }

                        x += fonts[fontIdx].charsWidth(chars, segStart, spanStart - segStart);
                        spanToHighlight = new ListItem(0, -2, x, line * fontHeight, 240, fontHeight, 1);
                        spanToHighlight.data = spans[spanIdx];
                        if (spans[spanIdx].sticky) {
                            fontIdx = 1;
                        } else {
                            fontIdx = 0;
                        }

                        trackers.addElement(spanToHighlight);
                        segStart = spanStart;
                        inSpan = true;
                        continue;
                    }

                    x += fonts[fontIdx].charsWidth(chars, segStart, end - segStart);
                    break;
                }

                x += fonts[fontIdx].charsWidth(chars, segStart, end - segStart);
                break;
            }

            x = 0;
            bufferCursor += lineLen;
        }

        return trackers;
    }

    public TextWrapper() {
    }
}
