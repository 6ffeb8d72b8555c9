/*
 * Shows one appointment that arrives through 1093638 with sub-code 106, a Contact3 and a
 * Preferences holding its fields. Loading builds a text of labelled lines with a bold span over
 * each label, wraps it and the notes, and sizes the scroll list to both blocks. Painting then
 * draws the field block, a separator line and the notes inside the list bounds, offset by
 * scrollOffset. The inherited title and editCommand hold the field text and its layout, subtitle
 * and deleteCommand hold the notes, and pendingState holds the height of the field block.
 */
package unnamed;

import java.util.Vector;

/**
 * Read-only view of one appointment: subject, location, times, reminder and attendees as labelled
 * lines, then the notes. Edit, Delete and Back go to the parent through ItemMenuForm.
 */
public final class AppointmentViewScreen extends ItemMenuForm {

    /**
     * One span per label, each running from the label's start to its end in title.
     */
    private Event[] lines;

    public AppointmentViewScreen(MainCanvas owner, Screen parent) {
        super(owner, parent);
    }

    public final int handleEvent(int cmd, int index, int left, int top, Object gfx, Object rect, Object metrics) {
        switch (cmd) {
            case 108: {
                Painter g = (Painter) gfx;
                ClipRect clip = ClipRect.fromClip(g);
                // Limits the text to the list area so scrolled lines cannot paint outside it; the
                // previous clip is restored before the list draws.
                g.setClip(list.bounds.x, list.bounds.y, list.bounds.width, list.bounds.height);
                int y = scrollOffset;
                g.setColor(0xfafafa);
                // The light fill covers only the field block, whose height pendingState includes
                // one extra pixel for the separator.
                g.fillRect(0, y, bounds.width, pendingState);
                TextWrapper.drawSpans(g, 5, y, owner.contentSize.height, null, title, Fonts.fonts, 0, 0, 0,
                        editCommand, lines, lines.length);
                y += editCommand.lineCount * Fonts.fontHeight;
                g.drawLine(0, y, bounds.width, y);
                TextWrapper.drawText(g, 5, y, owner.contentSize.height, null, subtitle, Fonts.fonts, 0, 0, 0, deleteCommand);
                g.setClip(clip.x, clip.y, clip.width, clip.height);
                list.handleEvent(cmd, index, left, top, gfx, rect, metrics);
            } break;

            case 1093638:
                // Every other 1093638 sub-code is handled by ItemMenuForm.
                if (index != 106) {
                    return super.handleEvent(cmd, index, left, top, gfx, rect, metrics);
                }
                // Loads an item into the view; a null return screen keeps the previous one.
                selectedItem = (Contact3) gfx;
                editData = (Preferences) rect;
                backForm = (metrics == null) ? backForm : (Screen) metrics;

                StringBuffer sz = new StringBuffer();
                Vector v = new Vector();
                appendField(sz, "Subject: ", v, editData.getStringOr(300, ""));
                String location = editData.getStringOr(301, "");
                if (!"".equals(location)) {
                    appendField(sz, "Location: ", v, location);
                }
                long km;
                // A start or end time of 0 counts as unset, and its line is left out.
                if ((km = editData.getLong(302, 0)) != 0) {
                    appendField(sz, "Start: ", v, AppUtils2.formatDateTimeMillis(km));
                }
                if ((km = editData.getLong(303, 0)) != 0) {
                    appendField(sz, "End: ", v, AppUtils2.formatDateTimeMillis(km));
                }
                // With the reminder on, the minutes come from key 311; with it off, the first
                // on/off label is shown.
                if (editData.getBoolean(310, false)) {
                    appendField(sz, "Reminder: ", v, editData.getInt(311, 0) + " minutes before");
                } else {
                    appendField(sz, "Reminder: ", v, PresenceConstants.onOffLabels[0]);
                }
                String attendees = editData.getStringOr(320, "");
                if (!"".equals(attendees)) {
                    appendField(sz, "Attendees: ", v, attendees);
                }

                // For example, a 240-pixel screen with pointer events leaves 240 - 7 - 10 = 223
                // pixels: 5-pixel margins each side plus room at the right.
                int textWidth = bounds.width - (owner.hasPointerEvents() ? 7 : 4) - (5 << 1);
                this.title = sz.toString();
                lines = new Event[v.size()];
                v.copyInto(lines);
                // The Integer.MAX_VALUE line limit lets every line wrap, so nothing is cut off.
                editCommand = TextWrapper.wrapText("", title, textWidth, Integer.MAX_VALUE, null, editCommand);
                TextWrapper.layoutSpans(editCommand, this.lines, this.title, 0);

                subtitle = editData.getStringOr(304, "");
                deleteCommand = TextWrapper.wrapText("", subtitle, textWidth, Integer.MAX_VALUE, null, deleteCommand);
                pendingState = editCommand.lineCount * Fonts.fontHeight + 1;

                list.handleEvent(301, bounds.width, bounds.height, 0, null, null, null);
                // The scroll height is the field block plus all wrapped note lines; it is set
                // after the 301 resize.
                list.contentHeight = pendingState + (deleteCommand.lineCount * Fonts.fontHeight);
                list.handleEvent(1049863, 0, 0, 0, null, null, null);
                break;

            default:
                return super.handleEvent(cmd, index, left, top, gfx, rect, metrics);
        }
        return 0;
    }

    /**
     * Appends "name value\n" with a span over the name, which is drawn bold.
     */
    private static void appendField(StringBuffer buf, String name, Vector lines, String value) {
        int spanStart = buf.length();
        buf.append(name);
        // For example, "Subject: " at the start of the text gives a span from 0 to 9, and the
        // value after it stays in the normal font.
        lines.addElement(new Event(spanStart, buf.length(), 0, true));
        buf.append(value).append("\n");
    }
}
