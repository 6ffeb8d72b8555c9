/*
 * Lays out a message's header rows, attachment summary, subject, category and body as wrapped
 * lines for a scrolling list, and paints them. layoutMessage must run after setMessage and before
 * paint. It wraps each row through addLabelRow into per-slot line tables and fills the list with
 * selectable items placed from the running row heights. It also sets the initial scroll. paint
 * then redraws the rows in a fixed order from those cached tables through drawField, moving y down
 * by each row's height, and reads the list's selected item to decide which row is highlighted.
 */
package unnamed;

import java.util.Vector;

public final class MessageLayout {
    /**
     * List that this layout fills with items, and whose selection, scroll offset and content
     * height it sets.
     */
    private ScrollList2 list;
    /**
     * Five reusable selectable items: [0] attachment (1000), [1] subject (1002), [2] sender
     * (1003), [3] Read more (1001), [4] category (1004). layoutMessage resets their bounds on
     * every pass.
     */
    private ListItem[] items;
    private TextWrapper layout;
    /**
     * Line-end tables from the wrapper, one per row slot: 0 Account, 1 From, 2 To, 3 Cc, 4
     * Attachment, 5 Sent, 6 Received, 7 Subject, 8 body, 10 Priority, 11 Bcc, 12 Category.
     */
    private int[][] lineWidths;
    /**
     * Wrapped line count for each slot, with the same indexing; a zero count makes paint skip the
     * optional rows.
     */
    private int[] lineCounts;
    private AlertHandle message;
    /**
     * Derived texts: [0] sender, [1] sent line, [2] received time, [3] attachment summary, [4]
     * category path.
     */
    private String[] labels;
    /**
     * Link events parsed from the message. linkCount is the number of span items TextWrapper
     * produced for them, and paint draws the body with spans only when it is non-zero.
     */
    private Event[] links;
    private int linkCount;
    /**
     * Pixel height of everything above the body, built up in layoutMessage; it is the body's top
     * and the y shift applied to link spans.
     */
    private int contentHeight;

    public MessageLayout(ScrollList2 c) {
        this.list = c;
        this.layout = new TextWrapper();
        // Thirteen slots, each starting with a 100-entry buffer that addLabelRow hands to the
        // wrapper.
        this.lineWidths = new int[13][];
        this.lineCounts = new int[13];
        for (int i = 0; i < 13; i++) {
            this.lineWidths[i] = new int[100];
            this.lineCounts[i] = 0;
        }
        this.items = new ListItem[5];
        this.items[0] = new ListItem(1000, -2, 0, 0, 0, 0, 2);
        this.items[1] = new ListItem(1002, -2, 0, 0, 0, 0, 2);
        this.items[2] = new ListItem(1003, -2, 0, 0, 0, 0, 2);
        this.items[3] = new ListItem(1001, -2, 0, 0, 0, 0, 2);
        this.items[4] = new ListItem(1004, -2, 0, 0, 0, 0, 2);
        this.labels = new String[5];
    }

    public final void setMessage(AlertHandle f) {
        this.message = f;
    }

    /**
     * n is the wrap width and n2 the visible height, both in pixels.
     */
    public final void layoutMessage(int n, int n2) {
        System.currentTimeMillis();
        this.list.selectedIndex = 1;
        // Clears the optional slots, so a row not added on this pass (for example Cc on a message
        // without one) adds zero to the height sums and is skipped by paint. Slots 1, 5, 7 and 8
        // are rewritten on every pass.
        this.lineCounts[6] = 0;
        this.lineCounts[10] = 0;
        this.lineCounts[0] = 0;
        this.lineCounts[2] = 0;
        this.lineCounts[3] = 0;
        this.lineCounts[11] = 0;
        this.lineCounts[4] = 0;
        this.lineCounts[4] = 0;
        this.lineCounts[12] = 0;
        // Sender text; type 1 messages use key 2002 instead of the reply address and name.
        this.labels[0] = FileIndex.formatNameAddress(this.message.replyTo, this.message.fromName);
        if (this.message.type == 1) {
            this.labels[0] = this.message.getString(2002);
        }
        this.labels[1] = new StringBuffer().append(this.message.getString(1004)).append(" ").append(this.message.getString(1006)).toString();
        this.labels[2] = this.message.getString(108);
        System.currentTimeMillis();
        System.currentTimeMillis();
        int n3 = n;
        // paint puts a 32-pixel icon at the left for type 1, so the rows drawn beside it
        // (Received, From, Sent) wrap 36 pixels narrower and paint indents them by the same 36.
        if (this.message.type == 1) {
            n3 = n - 36;
        }
        if (this.message.type != 4) {
            this.addLabelRow("Received: ", this.labels[2], 6, n3);
        }
        if (this.message.type == 1) {
            this.labels[4] = new StringBuffer().append(this.message.getString(2000)).append("/").append(this.message.getString(2001)).toString();
            this.addLabelRow("Subject: ", this.message.subject, 7, n);
            this.addLabelRow("Category: ", this.labels[4], 12, n);
        } else {
            this.addLabelRow("Subject: ", this.message.subject, 7, n);
        }
        if (!this.message.priorityName.equals("")) {
            this.addLabelRow("Priority: ", this.message.priorityName, 10, n);
        }
        if (this.message.type == 0 || this.message.type == 4) {
            if (this.message.type == 0) {
                this.addLabelRow("Account: ", this.message.uid, 0, n);
            }
            this.addLabelRow("To: ", this.message.toList, 2, n);
            if (!"".equals(this.message.ccList)) {
                this.addLabelRow("Cc: ", this.message.ccList, 3, n);
            }
            if (!"".equals(this.message.bccList)) {
                this.addLabelRow("Bcc: ", this.message.bccList, 11, n);
            }
        }
        // The sender item's tap area starts after the bold label and sits below any Account rows,
        // because paint draws From right after Account.
        this.addLabelRow("From: ", this.labels[0], 1, n3);
        this.items[2].bounds.setBounds(Fonts.boldFont.stringWidth("From: "), this.lineCounts[0] * Fonts.smallFont.getHeight(), n, this.lineCounts[1] * Fonts.smallFont.getHeight());
        this.addLabelRow("Sent: ", this.labels[1], 5, n3);
        System.currentTimeMillis();
        System.currentTimeMillis();
        // Header height before the attachment row. Priority is summed here even though paint draws
        // it after Attachment, so drawAttachments subtracts it again when placing the attachment
        // item.
        this.contentHeight = (this.lineCounts[0] + this.lineCounts[1] + this.lineCounts[2] + this.lineCounts[3] + this.lineCounts[11] + this.lineCounts[10] + this.lineCounts[5] + this.lineCounts[6]) * Fonts.smallFont.getHeight();
        // Adds the attachment row's height, or 0 when there is none.
        this.contentHeight += this.drawAttachments(this.message, n);
        System.currentTimeMillis();
        System.currentTimeMillis();
        // The Subject item sits right under the header and attachment rows. Category follows it,
        // but its height is counted only for type 1, matching paint, which draws Category only for
        // type 1.
        this.items[1].bounds.setBounds(Fonts.boldFont.stringWidth("Subject: "), this.contentHeight, n, this.lineCounts[7] * Fonts.smallFont.getHeight());
        this.contentHeight += this.lineCounts[7] * Fonts.smallFont.getHeight();
        this.items[4].bounds.setBounds(Fonts.boldFont.stringWidth("Category: "), this.contentHeight, n, this.lineCounts[12] * Fonts.smallFont.getHeight());
        if (this.message.type == 1) {
            this.contentHeight += this.lineCounts[12] * Fonts.smallFont.getHeight();
        }
        // The body wraps at full width with no label. Link spans are shifted by the final
        // contentHeight further down.
        this.addLabelRow("", this.message.bodyText, 8, n);
        final Vector parseLinks = this.parseLinks(this.message, this.layout);
        System.currentTimeMillis();
        System.currentTimeMillis();
        // n4 is the total height: one spare line, the body lines and everything above. When that
        // fits inside n2 it is stretched so the Read more row lands near the bottom of the view.
        // Example with line height 16, contentHeight 200, 3 body lines, one attachment line, one
        // subject line and n2 = 400: n4 = 16 + 48 + 200 = 264 < 400, so n4 = 200 + 400 - 32 = 568.
        int n4 = Fonts.smallFont.getHeight() + this.lineCounts[8] * Fonts.smallFont.getHeight() + this.contentHeight;
        if (n4 < n2) {
            n4 = this.contentHeight + n2 - (this.lineCounts[4] + this.lineCounts[7]) * Fonts.smallFont.getHeight();
            if (this.message.type == 1) {
                n4 -= this.lineCounts[12] * Fonts.smallFont.getHeight();
            }
        }
        // Counts the optional items: attachment, Read more (key 106 equal to "1") and category for
        // type 1. Sender and subject are also present on every pass, plus one item per link span.
        int n5 = 0;
        if (this.message.attachments.length > 0) {
            ++n5;
        }
        if ("1".equals(this.message.getString(106))) {
            ++n5;
        }
        if (this.message.type == 1) {
            ++n5;
        }
        // Item order: sender, attachment, subject, category, link spans, then Read more in the
        // last slot. Example: attachments, Read more, type 0 and two spans give 2 + 2 + 2 = 6
        // items.
        this.list.setItems(new ListItem[n5 + parseLinks.size() + 2]);
        int n6 = 0;
        this.list.items[n6++] = this.items[2];
        // The default selection skips the sender. It moves one further when links exist, and one
        // more when an attachment row comes before them.
        if (parseLinks.size() > 0) {
            this.list.selectedIndex = 2;
        }
        if (this.message.attachments.length > 0) {
            this.list.items[n6++] = this.items[0];
            if (this.links.length > 0) {
                this.links[0].repeat = true;
            }
            if (this.links.length > 0) {
                this.list.selectedIndex = 3;
            }
        }
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.list.items[n6++] = this.items[1];
        if (this.message.type == 1) {
            this.list.items[n6++] = this.items[4];
        }
        for (int i = 0; i < parseLinks.size(); ++i) {
            this.list.items[n6] = (ListItem)parseLinks.elementAt(i);
            final ListItem listItem = this.list.items[n6];
            // Spans come back with y measured from the body start, so each is shifted below the
            // header, subject and category.
            listItem.bounds.y += this.contentHeight;
            ++n6;
        }
        if ("1".equals(this.message.getString(106))) {
            // Read more takes the last index, which the loop above leaves free because n5 counted
            // it. Its 20-pixel row starts 2 pixels below n4.
            this.list.items[this.list.items.length - 1] = this.items[3];
            this.items[3].bounds.setBounds(0, n4 + 2, 320, 20);
        }
        if (this.list.items.length == 0) {
            this.list.selectedIndex = -1;
        }
        System.currentTimeMillis();
        System.currentTimeMillis();
        // The scroll extent reaches 42 pixels past n4, covering the 20-pixel Read more row at n4 +
        // 2.
        this.list.contentHeight = n4 + 2 + 40;
        // The initial scroll skips the header rows above Attachment. Starting from contentHeight,
        // the subject rows come off, then the attachment rows and the priority rows when present;
        // types 1 and 2 start at the top. The offset reaches the list through event 1049863, the
        // same event MessageReader uses to restore a saved scroll offset.
        int n7 = this.contentHeight - this.lineCounts[7] * Fonts.smallFont.getHeight();
        if (this.message.attachments.length != 0) {
            n7 -= this.lineCounts[4] * Fonts.smallFont.getHeight();
        }
        if (!"".equals(this.message.priorityName)) {
            n7 -= this.lineCounts[10] * Fonts.smallFont.getHeight();
        }
        if (this.message.type == 2 || this.message.type == 1) {
            n7 = 0;
        }
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.list.handleEvent(1049863, n7, 0, 0, null, null, null);
    }

    /**
     * Draws from y, the screen top of the content (MessageReader passes 20 minus the list's scroll
     * offset); lowerBound goes to every text draw.
     */
    public final void paint(Painter g, int y, int width, int lowerBound) {
        try {
            int n = y;
            final ClipRect fromClip = ClipRect.fromClip(g);
            // Clips to the list, paints the background and lets the list draw its items through
            // event 108. It then clips again, so the rows below stay clipped to the list whatever
            // clip the list's paint left set.
            g.setClip(this.list.bounds.x, this.list.bounds.y, this.list.bounds.width, this.list.bounds.height);
            g.setColor(14540253);
            g.fillRect(0, y, width, this.contentHeight);
            this.list.handleEvent(108, 0, 0, 0, g, null, null);
            g.setClip(this.list.bounds.x, this.list.bounds.y, this.list.bounds.width, this.list.bounds.height);
            if (this.message.type == 1) {
                g.drawRegion(HomeScreen.icon, 128, 0, 32, 32, 0, 2, y + 2, 20);
            }
            if (this.lineCounts[0] > 0) {
                n = y + this.drawField(g, 1, y, lowerBound, 0, "Account: ", 0, this.message.uid, 0, 0);
            }
            // Type 1 rows beside the icon are indented 36 pixels, matching the narrower wrap in
            // layoutMessage.
            int n2 = 0;
            if (this.message.type == 1) {
                n2 = 36;
            }
            // A row gets flag 2 when the list's selected item is that row's item (here the sender,
            // id 1003), otherwise 0.
            int n3 = 0;
            if (this.list.items.length > 0 && this.list.items[this.list.selectedIndex].itemId == 1003) {
                n3 = 2;
            }
            // Each drawField returns the row's height, so n4 tracks the next row's top. Rows whose
            // item can be activated pass 255 where plain rows pass 0.
            int n4 = n + this.drawField(g, n2 + 1, n, lowerBound, 0, "From: ", 255, this.labels[0], 1, n3);
            if (this.lineCounts[2] > 0) {
                n4 += this.drawField(g, 1, n4, lowerBound, 0, "To: ", 0, this.message.toList, 2, 0);
            }
            if (this.lineCounts[3] > 0) {
                n4 += this.drawField(g, 1, n4, lowerBound, 0, "Cc: ", 0, this.message.ccList, 3, 0);
            }
            if (this.lineCounts[11] > 0) {
                n4 += this.drawField(g, 1, n4, lowerBound, 0, "Bcc: ", 0, this.message.bccList, 11, 0);
            }
            n4 += this.drawField(g, n2 + 1, n4, lowerBound, 0, "Sent: ", 0, this.labels[1], 5, 0);
            if (this.lineCounts[6] > 0) {
                n4 += this.drawField(g, n2 + 1, n4, lowerBound, 0, "Received: ", 0, this.labels[2], 6, 0);
            }
            if (this.lineCounts[4] != 0) {
                int n5 = 0;
                if (this.list.items[this.list.selectedIndex].itemId == 1000) {
                    n5 = 2;
                }
                int n6 = 0;
                if (this.message.type != 4) {
                    n6 = 255;
                }
                n4 += this.drawField(g, 1, n4, lowerBound, 0, "Attachment: ", n6, this.labels[3], 4, n5);
            }
            if (!"".equals(this.message.priorityName)) {
                n4 += this.drawField(g, 1, n4, lowerBound, 0, "Priority: ", 0, this.message.priorityName, 10, 0);
            }
            int n7 = 0;
            if (this.list.items[this.list.selectedIndex].itemId == 1002) {
                n7 = 2;
            }
            n4 += this.drawField(g, 1, n4, lowerBound, 0, "Subject: ", 255, this.message.subject, 7, n7);
            if (this.message.type == 1) {
                int n8 = 0;
                if (this.list.items[this.list.selectedIndex].itemId == 1004) {
                    n8 = 2;
                }
                n4 += this.drawField(g, 1, n4, lowerBound, 0, "Category: ", 255, this.labels[4], 12, n8);
            }
            // With no link spans the body is drawn as an ordinary row. Otherwise drawSpans gets
            // the cached body lines together with the link events and the span count.
            if (this.linkCount == 0) {
                this.drawField(g, 1, n4, lowerBound, 0, null, 0, this.message.bodyText, 8, 0);
            }
            else {
                TextWrapper.drawSpans(g, 1, n4, lowerBound, null, this.message.bodyText, Fonts.fonts, 0, 0, 0, this.layout.setLines(this.lineWidths[8], this.lineCounts[8]), this.links, this.linkCount);
            }
            // Restores the clip saved on entry; this step is skipped when an exception is thrown.
            g.setClip(fromClip.x, fromClip.y, fromClip.width, fromClip.height);
        }
        catch (Exception ex) {
            // Logs the selected index, the item count and message key 101, prints the trace and
            // rethrows as an unchecked exception that carries only the message text.
            if (Log.isEnabled("ringemail.Application")) {
                Log.write("ringemail.Application", "reader painting exception, ci={0}, cn={1}, aid={2}", new Object[] { String.valueOf(this.list.selectedIndex), String.valueOf((this.list.items != null) ? this.list.items.length : -1), this.message.getString(101) });
            }
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Draws one row from the cached line table in slot n6 (label s, value s2, flag n7) and returns
     * its height as line count times Fonts.fontHeight, so nothing is re-wrapped during paint.
     */
    private int drawField(final Painter painter, final int n, final int n2, final int n3, final int n4, final String s, final int n5, final String s2, final int n6, final int n7) {
        TextWrapper.drawText(painter, n, n2, n3, s, s2, Fonts.fonts, n7, 0, n5, this.layout.setLines(this.lineWidths[n6], this.lineCounts[n6]));
        return this.lineCounts[n6] * Fonts.fontHeight;
    }

    /**
     * Builds the attachment summary in labels[3], wraps it into slot 4 and returns its pixel
     * height, or 0 when no row is added. Sizes are multiplied by 1024 before formatting: sizes 3
     * and 5 total 8, which becomes 8192. The attachment item's y is the current contentHeight
     * minus the priority rows. Type 4 messages without attachments show key 1153 instead and get
     * no item bounds.
     */
    private int drawAttachments(final AlertHandle alertHandle, final int n) {
        if (alertHandle.attachments.length != 0) {
            final int length = alertHandle.attachments.length;
            if (length == 1) {
                this.labels[3] = new StringBuffer().append(alertHandle.attachments[0].name).append("(").append(AppUtils2.formatSize(alertHandle.attachments[0].size << 10)).append(")").toString();
            }
            else {
                int n2 = 0;
                for (int i = 0; i < length; ++i) {
                    n2 += alertHandle.attachments[i].size;
                }
                this.labels[3] = Resources2.format("{0} ({1} , {2} files", "View here ", AppUtils2.formatSize(n2 << 10), String.valueOf(length));
            }
            this.addLabelRow("Attachment: ", this.labels[3], 4, n);
            this.items[0].bounds.setBounds(Fonts.boldFont.stringWidth("Attachment: "), this.contentHeight - this.lineCounts[10] * Fonts.fontHeight, n, this.lineCounts[4] * Fonts.fontHeight);
            return this.lineCounts[4] * Fonts.fontHeight;
        }
        if (alertHandle.type == 4) {
            this.labels[3] = alertHandle.getString(1153);
            if (this.labels[3] != null) {
                this.addLabelRow("Attachment: ", this.labels[3], 4, n);
                return this.lineCounts[4] * Fonts.fontHeight;
            }
        }
        return 0;
    }

    /**
     * Builds link events from the link list (key 1150), then asks TextWrapper for list items covering each span of
     * the body. Entries whose start equals their end are dropped.
     */
    private Vector parseLinks(final AlertHandle alertHandle, final TextWrapper textWrapper) {
        this.linkCount = 0;
        final String linkData;
        if ((linkData = alertHandle.headerExtra) == null || "new".equals(linkData) || "".equals(linkData)) {
            this.links = new Event[0];
            return new Vector();
        }
        // i is the start of the current entry, and index is its closing tab or the end of the
        // string for the last entry.
        int i = 0;
        int index = 0;
        final int length = linkData.length();
        final Vector<Event> vector = new Vector<Event>();
        // tab-separated entries of the form start,end,type,target
        while (i < length) {
            index = linkData.indexOf("\t", i);
            if (index == -1) {
                index = length;
            }
            final Event event = new Event();
            // code holds the span start and data the end. type is 1 for URL, 2 for mobile, 3 for
            // email and 0 for anything else, and payload is the rest up to the tab. Each field is
            // found with indexOf from the previous comma; if no comma follows, indexOf gives -1
            // and substring throws. Example: "5,12,URL,x\t7,7,email,y" keeps one URL event for
            // 5..12 and drops the empty 7..7 entry.
            int n = i;
            final int index2 = linkData.indexOf(",", n);
            event.code = AppUtils2.parseInt(linkData.substring(n, index2), 0);
            n = index2 + 1;
            final int index3 = linkData.indexOf(",", n);
            event.data = AppUtils2.parseInt(linkData.substring(n, index3), 0);
            n = index3 + 1;
            final int index4 = linkData.indexOf(",", n);
            final String substring = linkData.substring(n, index4);
            if ("URL".equals(substring)) {
                event.type = 1;
            }
            else if ("mobile".equals(substring)) {
                event.type = 2;
            }
            else if ("email".equals(substring)) {
                event.type = 3;
            }
            else {
                event.type = 0;
            }
            event.payload = linkData.substring(index4 + 1, index);
            i = index + 1;
            if (event.code == event.data) {
                continue;
            }
            vector.addElement(event);
        }
        this.links = new Event[vector.size()];
        vector.copyInto(this.links);
        // The first link starts out selected. If no non-empty entry survived the filter above,
        // there are no links.
        if (this.links.length == 0) {
            return new Vector();
        }
        this.links[0].repeat = true;
        final Vector spans;
        // linkCount counts the span items, not the entries; the list adds these items after the
        // fixed ones.
        this.linkCount = (spans = TextWrapper.layoutSpans(textWrapper, this.links, alertHandle.bodyText, 0)).size();
        return spans;
    }

    /**
     * Wraps label s plus value s2 at width n2 into slot n, reusing that slot's buffer. The slot
     * then keeps whatever lineEnds array the wrapper ends up with, so a replaced buffer is picked
     * up.
     */
    private void addLabelRow(final String s, final String s2, final int n, final int n2) {
        TextWrapper.wrapText(s, s2, n2, Integer.MAX_VALUE, this.lineWidths[n], this.layout);
        this.lineCounts[n] = this.layout.lineCount;
        this.lineWidths[n] = this.layout.lineEnds;
    }
}
