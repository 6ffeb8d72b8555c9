/*
 * Detail screen for one task that draws a header of labelled fields and a wrapped subtitle above
 * the content of the associated list. Event 1093638 with index 106 receives the item and its
 * Preferences and builds title, with one Event span per label. It wraps title and subtitle to the
 * text width, then sets pendingState and the list's content height from the line counts. Event 108
 * later paints the header background, the spans, a separator line and the subtitle, starting at
 * scrollOffset and clipped to the list bounds, before the list paints itself. All other events go
 * to ItemMenuForm.
 */
package unnamed;

import java.util.Vector;

public final class TaskDetailView extends ItemMenuForm {

    /**
     * Spans marking each field label inside title, filled in step with the text by appendField.
     */
    private Event[] lines;

    public TaskDetailView(MainCanvas owner, ItemBrowserScreen list) {
        super(owner, list);
    }

    public final int handleEvent(int cmd,
                                 int index,
                                 int left,
                                 int top,
                                 Object gfx,
                                 Object rect,
                                 Object metrics) {
        switch (cmd) {
            case 108: {
                Painter g = (Painter) gfx;
                // Saves the current clip so it can be restored after drawing inside the list
                // bounds.
                ClipRect clip = ClipRect.fromClip(g);

                g.setClip(list.bounds.x,
                        list.bounds.y,
                        list.bounds.width,
                        list.bounds.height);

                // Starts at scrollOffset so the header scrolls together with the list content.
                int y = scrollOffset;

                // bg
                g.setColor(0xfafafa);
                // pendingState is the header height computed at load time: the title line count
                // times the font height, plus 1 for the separator.
                g.fillRect(0, y, bounds.width, pendingState);

                TextWrapper.drawSpans(g,
                        5, y,
                        owner.contentSize.height,
                        null, title,
                        Fonts.fonts, 0,
                        0, 0,
                        editCommand, lines, lines.length);

                // The separator sits directly under the last wrapped title line.
                y += editCommand.lineCount * Fonts.fontHeight;
                g.drawLine(0, y, bounds.width, y);

                TextWrapper.drawText(g, 5, y, owner.contentSize.height, null, subtitle, Fonts.fonts, 0, 0, 0, deleteCommand);
                g.setClip(clip.x, clip.y, clip.width, clip.height);
                // The list is forwarded the event only after the clip is restored, so it paints
                // with the caller's clip.
                list.handleEvent(cmd, index, left, top, gfx, rect, metrics);

            } break;

            case 1093638:
                switch (index) {
                    case 106: {
                        selectedItem      = (Contact3)   gfx;
                        editData = (Preferences) rect;
                        // A null back screen keeps the previous backForm.
                        backForm = (metrics == null) ? backForm : (Screen) metrics;

                        StringBuffer   sz = new StringBuffer();
                        Vector v = new Vector();


                        appendField(sz, "Subject: ",
                                v, editData.getStringOr(400, ""), 0);

                        String xm;
                        // Priority codes H, N and L become priorityLevels entries 0, 1 and 2; any
                        // other non-empty code is shown as stored.
                        if (!"".equals(xm = editData.getStringOr(403, ""))) {
                            if ("H".equals(xm)) {
                                xm = PresenceConstants.priorityLevels[0];
                            } else if ("N".equals(xm)) {
                                xm = PresenceConstants.priorityLevels[1];
                            } else if ("L".equals(xm)) {
                                xm = PresenceConstants.priorityLevels[2];
                            }
                            appendField(sz, "Priority: ",
                                    v, xm, sz.length());
                        }

                        long km = 0;
                        // Dates are listed only when nonzero; keys 401 and 406 hold the
                        // millisecond values that TaskList writes as defaults.
                        if ((km = editData.getLong(401, 0)) != 0) {
                            appendField(sz, "Start time: ",
                                    v, AppUtils2.formatDateMillis(km), sz.length());
                        }

                        if ((km = editData.getLong(406, 0)) != 0) {
                            appendField(sz, "End time: ",
                                    v, AppUtils2.formatDateMillis(km), sz.length());
                        }

                        // Any nonzero status shows "Yes"; completion is shown only when above
                        // zero, as a percentage.
                        if ((km = editData.getInt(404, 0)) != 0) {
                            appendField(sz, "Status: ",
                                    v, "Yes", sz.length());
                        }

                        if ((km = editData.getInt(405, 0)) > 0) {
                            appendField(sz, "Completion: ",
                                    v, km + "%", sz.length());
                        }

                        if ((km = editData.getLong(402, 0)) != 0) {
                            appendField(sz, "Competion date: ",
                                    v, AppUtils2.formatDateMillis(km), sz.length());
                        }

                        int scrlbarWidth  = (owner.hasPointerEvents() ? 7 : 4);
                        // The text width leaves room for the scrollbar and 5 pixels on each side,
                        // matching the x of 5 used when painting: a 240-pixel touch screen gives
                        // 240 - 7 - 10 = 223.
                        int textWidth     = bounds.width - scrlbarWidth - (5 << 1);

                        this.title = sz.toString();
                        lines      = new Event[v.size()];
                        v.copyInto(lines);
                        // Integer.MAX_VALUE removes any line limit, so the whole header is
                        // wrapped; the current editCommand is passed along and replaced by the
                        // result.
                        editCommand  = TextWrapper.wrapText("", title, textWidth, Integer.MAX_VALUE, null, editCommand);
                        TextWrapper.layoutSpans(editCommand, this.lines, this.title, 0);

                        // subtitle
                        subtitle = editData.getStringOr(410, "");
                        deleteCommand = TextWrapper.wrapText("", subtitle, textWidth, Integer.MAX_VALUE, null, deleteCommand);
                        pendingState           = editCommand.lineCount * Fonts.fontHeight + 1;

                        list.handleEvent(301,
                                bounds.width,
                                bounds.height,
                                0, null, null, null);
                        // Content height is the title plus separator plus subtitle lines. It is
                        // set after the size event and before 1049863 is sent to the list.
                        list.contentHeight =
                                pendingState +
                                (deleteCommand.lineCount * Fonts.fontHeight);

                        list.handleEvent(1049863, 0, 0, 0, null, null, null);

                    } break;
                    default:
                        return super.handleEvent(cmd, index, left, top, gfx, rect, metrics);
                } break;

            default:
                return super.handleEvent(cmd, index, left, top, gfx, rect, metrics);
        }

        return 0;
    }

    /**
     * Appends "name value\n" and records a span from spanStart to the end of the label. With an
     * empty buffer, "Subject: " gives a span of 0 to 9, and the value starts at 9. Callers pass
     * the current buffer length as spanStart, so each span covers only its own label.
     */
    private static void appendField(StringBuffer buf, String name, Vector lines, String value, int spanStart) {
        buf.append(name);
        lines.addElement( new Event(spanStart, buf.length(), 0, true));
        buf.append(value).append("\n");
    }

}
