/*
 * Builds and holds one outgoing mail being composed: recipients, subject, body, quoted original
 * and attachments. One constructor starts a new message from an address list. The other derives a
 * new message, reply, reply to all, forward or reopened draft from a loaded AlertHandle, chosen by
 * kind 0 to 4. All recipients share one ListStore and are tagged by rank 1 to 3 for To, Cc and
 * Bcc; updateRecipientLines rebuilds the joined text lines from it after each change. The message
 * is written back either as message data or as draft data. The draft form packs attachments into a
 * Base64 binary list that loadAttachments reads back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

public final class MailMessage
{
    public String uid;
    /**
     * Set from the constructor choice: 0 new, 1 reply, 2 reply to all, 3 forward. A reopened draft
     * takes the kind stored with the draft instead of 4.
     */
    public int kind;
    /**
     * Holds FilePath items and AttachmentEntry items. Local files are FilePath objects; forwarded
     * attachments are FilePath objects marked dirty, with a leading '*' in their name.
     */
    public ListStore attachments;
    public String body;
    /**
     * Every recipient of every rank in one list; each entry's rank decides which line it appears
     * in.
     */
    public ListStore recipients;
    public AlertHandle sourceData;
    public String accountName;
    /**
     * Written to drafts: qc for new mail, qr for both reply kinds, qf for forwards, or the tag
     * stored in a reopened draft.
     */
    public String queueType;
    public String subject;
    /**
     * The original message block from buildQuote. It stays separate from body, and toMessageData
     * appends it only while includeQuote is set.
     */
    public String quotedText;
    public String priorityLabel;
    public int importance;
    public boolean includeQuote;
    public boolean flagged;
    /**
     * Set when any parsed list held an address that failed validation; those entries are still
     * added as recipients.
     */
    public boolean invalidRecipients;
    /**
     * Comma and space joined display text of the rank 1 recipients, rebuilt by
     * updateRecipientLines; ccLine and bccLine do the same for ranks 2 and 3.
     */
    public String toLine;
    public String ccLine;
    public String bccLine;
    /**
     * True only for a message rebuilt from draft data by the kind 4 branch.
     */
    public boolean fromDraft;
    /**
     * "None" when there are no attachments, name and size for one, and a total size for several;
     * see updateAttachmentSummary.
     */
    public String attachmentSummary;
    /** Set by every edit in the compose screens; Back asks to save the draft while it is set. */
    public boolean modified;
    /** The sender address chosen in the compose screen; empty means the account's own. */
    public String fromAddress = "";
    /** Back saves the message to Draft without asking. */
    public boolean autoSaveDraft;

    /**
     * Starts a blank message of kind 0 with queue qc, addressed to toList. While parsing, any
     * address exactly equal to uid is left out.
     */
    public MailMessage(final String uid, final String toList) {
        this.uid = "";
        this.subject = "";
        this.body = "";
        this.quotedText = "";
        this.priorityLabel = "Normal";
        this.importance = 1;
        this.includeQuote = true;
        this.toLine = "";
        this.ccLine = "";
        this.bccLine = "";
        this.attachmentSummary = "None";
        this.uid = uid;
        String addressList = toList;
        // Any list that isNotEmpty rejects is replaced by "", which the parser turns into no
        // recipients.
        if (!AppUtils2.isNotEmpty(addressList)) {
            addressList = "";
        }
        this.queueType = "qc";
        this.attachments = new ListStore();
        this.recipients = new ListStore();
        this.recipients.addElement(new Contact2("To-", 1));
        this.recipients.addElement(new Contact2("Cc-", 2));
        this.recipients.addElement(new Contact2("Bcc-", 3));
        this.kind = 0;
        // Only To recipients come from the list; the three entries added above are created first,
        // so parsed recipients follow them in the list.
        this.invalidRecipients = this.parseRecipients(1, addressList, true);
        this.updateRecipientLines();
    }

    /**
     * Derives a message from source data. loadFields runs first, then uid and accountName are
     * copied from the source before the kind-specific branch fills subject, recipients and quote.
     */
    public MailMessage(final int kind, final AlertHandle sourceData) {
        this.uid = "";
        this.subject = "";
        this.body = "";
        this.quotedText = "";
        this.priorityLabel = "Normal";
        this.importance = 1;
        this.includeQuote = true;
        this.toLine = "";
        this.ccLine = "";
        this.bccLine = "";
        this.attachmentSummary = "None";
        this.attachments = new ListStore();
        this.recipients = new ListStore();
        this.recipients.addElement(new Contact2("To-", 1));
        this.recipients.addElement(new Contact2("Cc-", 2));
        this.recipients.addElement(new Contact2("Bcc-", 3));
        this.kind = kind;
        this.sourceData = sourceData;
        // Must run before the forward branch below, which reads sourceData.attachments filled by
        // loadFields.
        sourceData.loadFields();
        this.uid = sourceData.getString(1152);
        this.accountName = sourceData.getString(101);
        final StringBuffer fileBuffer = new StringBuffer();
        this.invalidRecipients = false;
        if (kind == 3) {
            // forwarded mail keeps the original attachments; sizes are given in KB
            for (int i = 0; i < sourceData.attachments.length; ++i) {
                final PreviewEntry previewEntry = sourceData.attachments[i];
                // The '*' prefix under root marks a forwarded attachment; toMessageData and
                // serializeAttachments strip it again with substring(1).
                final FilePath filePath = new FilePath("/", new StringBuffer().append("*").append(previewEntry.name).toString());
                // recordId keeps the attachment's index in the source list.
                filePath.recordId = i;
                filePath.dirty = true;
                // lastModified holds the size here: shifting left by 10 multiplies by 1024, so 3
                // KB becomes 3072.
                filePath.lastModified = previewEntry.size << 10;
                this.attachments.addElement(filePath);
            }
            this.updateAttachmentSummary();
        }
        switch (kind) {
            case 0: {
                this.queueType = "qc";
                break;
            }
            case 1: {
                this.queueType = "qr";
                // The sender text serves both as the reply address and as the From line of the
                // quote; buildQuote clears fileBuffer before reusing it.
                final String sender = buildQuoteBody(sourceData, fileBuffer);
                // Reply: only the sender becomes a To recipient, and the own address is not
                // filtered out.
                this.invalidRecipients = this.parseRecipients(1, sender, false);
                this.subject = "Re: ".concat(sourceData.getString(1002));
                this.quotedText = buildQuote(fileBuffer, sender, sourceData);
                break;
            }
            case 2: {
                this.queueType = "qr";
                final String sender = buildQuoteBody(sourceData, fileBuffer);
                // Reply to all: the sender plus the original To list become To, the original Cc
                // becomes Cc, and the own address is dropped. The flag is only ever raised, so one
                // bad list marks the whole message.
                if (this.parseRecipients(1, new StringBuffer().append(sender).append(",").append(sourceData.getStringOr(1100, "")).toString(), true)) {
                    this.invalidRecipients = true;
                }
                if (this.parseRecipients(2, sourceData.getStringOr(1101, ""), true)) {
                    this.invalidRecipients = true;
                }
                this.subject = "Re: ".concat(sourceData.getString(1002));
                this.quotedText = buildQuote(fileBuffer, sender, sourceData);
                break;
            }
            case 3: {
                this.queueType = "qf";
                final String sender = buildQuoteBody(sourceData, fileBuffer);
                this.subject = "Fw: ".concat(sourceData.getString(1002));
                this.quotedText = buildQuote(fileBuffer, sender, sourceData);
                break;
            }
            case 4: {
                // Reopened draft: every value is read back from the keys toDraftData wrote,
                // including the packed attachment list and the Bcc list under 1501.
                this.queueType = sourceData.getString(1503);
                this.subject = sourceData.getStringOr(1002, "");
                this.body = sourceData.getStringOr(1003, "");
                this.quotedText = sourceData.getStringOr(1502, "");
                final String packedAttachments = sourceData.getStringOr(1505, "");
                if (!packedAttachments.equals("")) {
                    this.loadAttachments(packedAttachments);
                }
                this.uid = sourceData.getStringOr(1500, "");
                if (this.parseRecipients(1, sourceData.getStringOr(1100, ""), false)) {
                    this.invalidRecipients = true;
                }
                if (this.parseRecipients(2, sourceData.getStringOr(1101, ""), false)) {
                    this.invalidRecipients = true;
                }
                if (this.parseRecipients(3, sourceData.getStringOr(1501, ""), false)) {
                    this.invalidRecipients = true;
                }
                // Overwrites kind 4 with the kind saved in the draft, so a reopened reply stays a
                // reply.
                this.kind = sourceData.getInt(1504, 0);
                this.fromDraft = true;
                break;
            }
        }
        // Runs for every kind so the three lines match whatever the branch parsed.
        this.updateRecipientLines();
    }

    /**
     * Clears sb and builds the quoted original. It writes a separator, From, Date, then To and Cc
     * only when isNotEmpty accepts them, then Subject and the trimmed original body.
     */
    private static String buildQuote(final StringBuffer sb, final String sender, final AlertHandle alertHandle) {
        sb.setLength(0);
        sb.append("-----Original Message-----").append("\n\n");
        sb.append("From:").append(sender).append("\n");
        sb.append("Date:").append(alertHandle.getString(1004)).append("\n");
        String addresses;
        if (AppUtils2.isNotEmpty(addresses = alertHandle.getString(1100))) {
            sb.append("To:").append(addresses).append("\n");
        }
        if (AppUtils2.isNotEmpty(addresses = alertHandle.getString(1101))) {
            sb.append("Cc:").append(addresses).append("\n");
        }
        sb.append("Subject:").append(alertHandle.getString(1002)).append("\n\n");
        sb.append(alertHandle.getString(1003).trim());
        return sb.toString();
    }

    /**
     * Returns the sender text that FileIndex.appendNameAddress builds from keys 1001 and 1000,
     * using sb as scratch space.
     */
    private static String buildQuoteBody(final AlertHandle alertHandle, final StringBuffer sb) {
        return FileIndex.appendNameAddress(sb, alertHandle.getString(1001), alertHandle.getString(1000));
    }

    /**
     * Parses a comma separated address list (quoted names, comments, route
     * addresses and groups) and adds each entry as a recipient of the given rank.
     * Returns true when at least one address is not valid.
     */
    private boolean parseRecipients(final int rank, final String s, final boolean skipOwnAddress) {
        boolean invalidFound = false;
        Contact2[] array;
        try {
            boolean invalid = false;
            // Span of the display name within s, taken from a comment or from the text before a
            // route address; -1 means none yet.
            int nameStart = -1;
            int nameEnd = -1;
            final int length = s.length();
            boolean inGroup = false;
            // Set after a <...> in the current entry; a second one in the same entry throws.
            boolean hasRouteAddr = false;
            // A name is kept only when the entry used quotes, comments, brackets, a group or a
            // route address, so a bare address never gets a name.
            boolean hasSpecial = false;
            final Vector<Contact2> vector = new Vector<Contact2>();
            // Span of the current address; -1 means not yet found. addrEnd stays -1 until a
            // comment, route address or delimiter ends it.
            int addrEnd = -1;
            int addrStart = -1;
            for (int i = 0; i < length; ++i) {
                switch (s.charAt(i)) {
                    // Whitespace is skipped and never starts an address, so leading blanks are not
                    // part of the span.
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ': {
                        break;
                    }
                    // A quoted string starts the address if nothing has yet. Inside it a backslash
                    // skips the next character, so \" does not end the string. On leaving, i sits
                    // on the closing quote.
                    case '\"': {
                        hasSpecial = true;
                        if (addrStart == -1) {
                            addrStart = i;
                        }
                        ++i;
                        quoted:
                        for (; i < length; ++i) {
                            switch (s.charAt(i)) {
                                case '\"': {
                                    break quoted;
                                }
                                case '\\': {
                                    ++i;
                                    break;
                                }
                            }
                        }
                        if (i >= length) {
                            throw new IllegalArgumentException(new StringBuffer().append("Missing '\"' ").append(s).append(" ").append(i).toString());
                        }
                        break;
                    }
                    // A comment ends any address already begun and, if no name is set, becomes the
                    // name. For "a@x (Ann)" the address span is "a@x ", trimmed to a@x, and the
                    // name span is "Ann".
                    case '(': {
                        hasSpecial = true;
                        if (addrStart >= 0 && addrEnd == -1) {
                            addrEnd = i;
                        }
                        final int commentStart = i;
                        ++i;
                        int depth = 1;
                        for (; i < length && depth > 0; ++i) {
                            switch (s.charAt(i)) {
                                case '(': {
                                    ++depth;
                                    break;
                                }
                                case ')': {
                                    --depth;
                                    break;
                                }
                                case '\\': {
                                    ++i;
                                    break;
                                }
                            }
                        }
                        if (depth > 0) {
                            throw new IllegalArgumentException(new StringBuffer().append("Missing ')'").append(s).append(" ").append(i).toString());
                        }
                        // The depth loop leaves i one past ')'. Stepping back puts i on ')', so
                        // the outer ++i moves past it and nameEnd excludes it.
                        --i;
                        if (nameStart == -1) {
                            nameStart = commentStart + 1;
                        }
                        if (nameEnd == -1) {
                            nameEnd = i;
                        }
                        break;
                    }
                    case ')': {
                        throw new IllegalArgumentException(new StringBuffer().append("Missing ')'").append(s).append(" ").append(i).toString());
                    }
                    // A comma ends an entry. With no address pending it only resets state. Inside
                    // a group it separates members, and the whole group stays one entry until ';'.
                    case ',': {
                        if (addrStart == -1) {
                            hasRouteAddr = false;
                            hasSpecial = false;
                            addrEnd = -1;
                            addrStart = -1;
                            break;
                        }
                        if (inGroup) {
                            hasRouteAddr = false;
                            break;
                        }
                        if (addrEnd == -1) {
                            addrEnd = i;
                        }
                        final String address = s.substring(addrStart, addrEnd).trim();
                        String name = null;
                        // The name span is unquoted via Contact2.unquote, and a blank result is
                        // dropped, so the entry then carries only its address.
                        if (hasSpecial && nameStart >= 0 && (name = Contact2.unquote(s.substring(nameStart, nameEnd).trim())).trim().length() == 0) {
                            name = null;
                        }
                        // An invalid address is still stored; only the invalid flag records it.
                        if (!Contact2.isValidAddress(address, true)) {
                            invalid = true;
                        }
                        final Contact2 contactEntry = new Contact2();
                        contactEntry.address = address;
                        if (name != null) {
                            contactEntry.name = name.trim();
                        }
                        vector.addElement(contactEntry);
                        // Resets every span and flag so the next entry starts clean.
                        hasRouteAddr = false;
                        hasSpecial = false;
                        addrEnd = -1;
                        addrStart = -1;
                        nameEnd = -1;
                        nameStart = -1;
                        break;
                    }
                    // A colon opens a group. The text from the group's start through ';' becomes
                    // one recipient with no name. Groups cannot nest.
                    case ':': {
                        hasSpecial = true;
                        if (inGroup) {
                            throw new IllegalArgumentException(new StringBuffer().append("Nested group ").append(s).append(" ").append(i).toString());
                        }
                        if (addrStart == -1) {
                            addrStart = i;
                        }
                        inGroup = true;
                        break;
                    }
                    case ';': {
                        if (addrStart == -1) {
                            hasRouteAddr = false;
                            hasSpecial = false;
                            addrEnd = -1;
                            addrStart = -1;
                            break;
                        }
                        if (inGroup) {
                            inGroup = false;
                            final Contact2 contactEntry = new Contact2();
                            // For "team: a@x, b@y;" the whole text, semicolon included, becomes
                            // the address, and it is not passed to isValidAddress.
                            contactEntry.address = s.substring(addrStart, i + 1).trim();
                            vector.addElement(contactEntry);
                            hasRouteAddr = false;
                            hasSpecial = false;
                            addrEnd = -1;
                            addrStart = -1;
                            nameEnd = -1;
                            nameStart = -1;
                            break;
                        }
                        throw new IllegalArgumentException(new StringBuffer().append("Illegal semicolon, not in group ").append(s).append(" ").append(i).toString());
                    }
                    // A route address <...>: outside a group, the text before '<' becomes the
                    // name, and the address narrows to the text inside the brackets. A '>' inside
                    // quotes does not close it.
                    case '<': {
                        hasSpecial = true;
                        if (hasRouteAddr) {
                            throw new IllegalArgumentException(new StringBuffer().append("Extra route-addr '").append(s).append(" ").append(i).toString());
                        }
                        final int routeStart = i;
                        boolean inQuote = false;
                        ++i;
                        route:
                        for (; i < length; ++i) {
                            switch (s.charAt(i)) {
                                case '\"': {
                                    inQuote = !inQuote;
                                    break;
                                }
                                case '>': {
                                    if (inQuote) {
                                        break;
                                    }
                                    break route;
                                }
                                case '\\': {
                                    ++i;
                                    break;
                                }
                            }
                        }
                        if (inQuote) {
                            throw new IllegalArgumentException(new StringBuffer().append("Missing '\"' ").append(s).append(" ").append(i).toString());
                        }
                        if (i >= length) {
                            throw new IllegalArgumentException(new StringBuffer().append("Missing > ").append(s).append(" ").append(i).toString());
                        }
                        if (!inGroup) {
                            // text before the route address becomes the display name
                            nameStart = addrStart;
                            // For "Ann <a@x>" the name span is "Ann " and the address becomes a@x.
                            // When '<' comes first, addrStart is -1, so no name is taken.
                            if (addrStart >= 0) {
                                nameEnd = routeStart;
                            }
                            addrStart = routeStart + 1;
                        }
                        hasRouteAddr = true;
                        addrEnd = i;
                        break;
                    }
                    case '>': {
                        throw new IllegalArgumentException(new StringBuffer().append("Missing '<' ").append(s).append(" ").append(i).toString());
                    }
                    // A bracketed literal is skipped whole, so commas or '<' inside it cannot
                    // split the entry. By itself it does not start an address.
                    case '[': {
                        hasSpecial = true;
                        ++i;
                        literal:
                        for (; i < length; ++i) {
                            switch (s.charAt(i)) {
                                case '\\': {
                                    ++i;
                                    break;
                                }
                                case ']': {
                                    break literal;
                                }
                            }
                        }
                        if (i >= length) {
                            throw new IllegalArgumentException(new StringBuffer().append("Missing ']' ").append(s).append(" ").append(i).toString());
                        }
                        break;
                    }
                    // Any other character starts the address if none has begun.
                    default: {
                        if (addrStart == -1) {
                            addrStart = i;
                        }
                        break;
                    }
                }
            }
            // The last entry has no trailing comma, so it is finished here the same way; an
            // address still open runs to the end of s.
            if (addrStart >= 0) {
                if (addrEnd == -1) {
                    addrEnd = length;
                }
                final String address = s.substring(addrStart, addrEnd).trim();
                String name = null;
                if (hasSpecial && nameStart >= 0 && (name = Contact2.unquote(s.substring(nameStart, nameEnd).trim())).trim().length() == 0) {
                    name = null;
                }
                if (!Contact2.isValidAddress(address, true)) {
                    invalid = true;
                }
                final Contact2 contactEntry = new Contact2();
                contactEntry.address = address;
                if (name != null) {
                    contactEntry.name = name.trim();
                }
                vector.addElement(contactEntry);
            }
            final Contact2[] parsed = new Contact2[vector.size()];
            vector.copyInto(parsed);
            // Throwing CompositeException hands all parsed entries to the catch below, which still
            // adds them and reports true.
            if (invalid) {
                throw new CompositeException(parsed);
            }
            array = parsed;
        }
        catch (CompositeException ex) {
            ex.printStackTrace();
            invalidFound = true;
            array = ex.causes;
        }
        // Each entry gets the requested rank. With skipOwnAddress, an entry whose address exactly
        // equals uid is not added.
        for (int i = 0; i < array.length; ++i) {
            final Contact2 contactEntry = array[i];
            contactEntry.rank = rank;
            if (!skipOwnAddress || !contactEntry.address.equals(this.uid)) {
                this.recipients.addElement(contactEntry);
            }
        }
        return invalidFound;
    }

    /**
     * substring(2) drops the leading ", " that appendRecipients writes before every entry: entries
     * A and B give ", A, B" and then "A, B". An empty buffer leaves the line empty.
     */
    public void updateRecipientLines() {
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer();
        final StringBuffer sb3 = new StringBuffer();
        this.appendRecipients(sb, sb2, sb3);
        this.toLine = "";
        if (sb.length() > 0) {
            this.toLine = sb.toString().substring(2);
        }
        this.ccLine = "";
        if (sb2.length() > 0) {
            this.ccLine = sb2.toString().substring(2);
        }
        this.bccLine = "";
        if (sb3.length() > 0) {
            this.bccLine = sb3.toString().substring(2);
        }
    }

    /**
     * Appends the display text of every entry not marked bare to the buffer for its rank. A null
     * Cc or Bcc buffer skips that rank, but the To buffer must not be null. Ranks outside 1 to 3
     * are ignored.
     */
    public void appendRecipients(final StringBuffer sb, final StringBuffer sb2, final StringBuffer sb3) {
        for (int i = 0; i < this.recipients.size(); ++i) {
            final Contact2 contactEntry = (Contact2)this.recipients.elementAt(i);
            if (!contactEntry.bare) {
                switch (contactEntry.rank) {
                    case 1: {
                        sb.append(", ").append(contactEntry.getDisplayText());
                        break;
                    }
                    case 2: {
                        if (sb2 == null) {
                            break;
                        }
                        sb2.append(", ").append(contactEntry.getDisplayText());
                        break;
                    }
                    case 3: {
                        if (sb3 == null) {
                            break;
                        }
                        sb3.append(", ").append(contactEntry.getDisplayText());
                        break;
                    }
                }
            }
        }
    }

    /**
     * A single AttachmentEntry is shown with formatSize(0L). With several attachments only
     * FilePath sizes are summed, so AttachmentEntry items add nothing to the total.
     */
    public void updateAttachmentSummary() {
        this.attachmentSummary = "";
        if (this.attachments.size() == 1) {
            final Object element = this.attachments.elementAt(0);
            if (!(element instanceof FilePath)) {
                final AttachmentEntry attachmentEntry = (AttachmentEntry)element;
                this.attachmentSummary = new StringBuffer().append(attachmentEntry.name).append("(").append(AppUtils2.formatSize(0L)).append(")").toString();
                return;
            }
            final FilePath filePath = (FilePath)element;
            this.attachmentSummary = new StringBuffer().append(filePath.getFile()).append("(").append(AppUtils2.formatSize(filePath.lastModified)).append(")").toString();
        }
        else {
            if (this.attachments.size() == 0) {
                this.attachmentSummary = "None";
                return;
            }
            long n = 0L;
            for (int i = 0; i < this.attachments.size(); ++i) {
                final Object element = this.attachments.elementAt(i);
                if (element instanceof FilePath) {
                    n += ((FilePath)element).lastModified;
                }
            }
            this.attachmentSummary = new StringBuffer().append("View here (").append(AppUtils2.formatSize(n)).append(")").toString();
        }
    }

    public boolean isEmpty() {
        // Only a kind 0 message can count as empty; replies and forwards never do, even with no
        // text.
        return this.kind == 0 && "".equals(this.body) && "".equals(this.subject) && "".equals(this.toLine);
    }

    /**
     * Fills a list row for this message, creating a Task when none is given. Placeholders replace
     * an empty To line or subject, and state is 1 when attachments exist. The Calendar from
     * getCurrentTime is locked while its time is read.
     */
    public Task fillSummary(Task task, final String folder) {
        if (task == null) {
            task = new Task();
        }
        final Calendar currentTime = AppUtils2.getCurrentTime();
        synchronized (currentTime) {
            String recipientText = this.toLine;
            if (!AppUtils2.isNotEmpty(recipientText)) {
                recipientText = "[No recipient]";
            }
            task.text = recipientText;
            task.subtitle = "";
            task.title = "";
            if (this.sourceData != null) {
                // The row title is the account name under key 101 when the message came from
                // source data, otherwise empty.
                task.title = this.sourceData.getStringOr(101, "");
            }
            String subjectText = this.subject;
            if (!AppUtils2.isNotEmpty(subjectText)) {
                subjectText = "[No subject]";
            }
            task.extra = subjectText;
            task.timestamp = currentTime.getTime().getTime();
            task.mode = 1;
            if (this.attachments.size() > 0) {
                task.state = 1;
            }
            else {
                task.state = 0;
            }
            task.type = FileIndex.folderIdOf(folder);
            task.path = this.uid;
        }
        return task;
    }

    /**
     * Builds AlertHandle data for a stored message. Attachments become a comma separated name
     * list, the body gets the quote appended when includeQuote is set, and date and time keys are
     * stamped from the current time.
     */
    public AlertHandle toMessageData(AlertHandle data, final String folder) {
        data = new AlertHandle();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.attachments.size(); ++i) {
            final Object element = this.attachments.elementAt(i);
            if (element instanceof FilePath) {
                final FilePath filePath = (FilePath)element;
                String file = filePath.getFile();
                if (filePath.dirty) {
                    // Forwarded attachments drop their leading '*' marker.
                    file = file.substring(1);
                }
                sb.append(",").append(file);
            }
            else if (element instanceof AttachmentEntry) {
                sb.append(",").append(((AttachmentEntry)element).name);
            }
        }
        // Removes the comma before the first name; key 1153 is written only when at least one name
        // exists.
        if (sb.length() > 0) {
            sb.deleteCharAt(0);
        }
        if (sb.length() > 0) {
            data.putString(1153, sb.toString());
        }
        data.putString(102, folder);
        // The uid goes under both 1001 and 1152 with an empty 1000, the keys loadFields reads into
        // replyTo, uid and fromName.
        data.putString(1001, this.uid);
        data.putString(1152, this.uid);
        data.putString(1000, "");
        data.putString(1002, this.subject);
        data.putString(1100, this.toLine);
        data.putString(1101, this.ccLine);
        data.putString(1102, this.bccLine);
        String text = this.body;
        if (this.includeQuote) {
            text = new StringBuffer().append(text).append("\n\n").append(this.quotedText).toString();
        }
        data.putString(1003, text);
        final Calendar currentTime = AppUtils2.getCurrentTime();
        synchronized (currentTime) {
            final StringBuffer buff = new StringBuffer();
            data.putString(1004, AppUtils2.appendDate(buff, currentTime, true));
            data.putString(1006, AppUtils2.appendTimeAmPm(buff, currentTime, true));
            data.putString(108, AppUtils2.formatDateTime(buff, currentTime, true));
        }
        return data;
    }

    /**
     * Writes every value the kind 4 constructor branch reads back: packed attachments under 1505,
     * queue type, kind, uid, and the quote kept apart from the body. A given data object is
     * reused, so keys already in it that are not rewritten remain.
     */
    public AlertHandle toDraftData(AlertHandle data, final String folder) {
        if (data == null) {
            data = new AlertHandle();
        }
        final GrowableOutputStream serializedAttachments = this.serializeAttachments();
        data.putString(1505, Base64.encode(serializedAttachments.buffer, 0, serializedAttachments.count));
        data.putString(101, this.accountName);
        data.putString(1503, this.queueType);
        data.putString(102, folder);
        data.putInt(1504, this.kind);
        data.putString(1500, this.uid);
        data.putString(1152, this.uid);
        data.putString(1002, this.subject);
        data.putString(1100, this.toLine);
        data.putString(1101, this.ccLine);
        // Bcc goes under 1501 here rather than 1102 as in toMessageData, because the draft branch
        // reads 1501.
        data.putString(1501, this.bccLine);
        data.putString(1003, this.body);
        data.putString(1502, this.quotedText);
        final Calendar today = AppUtils2.getToday();
        synchronized (today) {
            final StringBuffer buff = new StringBuffer();
            data.putString(1004, AppUtils2.appendDate(buff, today, true));
            data.putString(1006, AppUtils2.appendTimeAmPm(buff, today, true));
            data.putString(108, AppUtils2.formatDateTime(buff, today, true));
        }
        return data;
    }

    /**
     * Writes the attachment list: 0 and 1 are files on the RMS or the JSR file
     * system, 2 a forwarded attachment, 3 an attachment entry.
     */
    private GrowableOutputStream serializeAttachments() {
        final GrowableOutputStream growableOutputStream = new GrowableOutputStream();
        try {
            final DataOutputStream dataOutputStream = new DataOutputStream(growableOutputStream);
            // Layout: the entry count, then for each entry a kind int and its fields.
            // loadAttachments must read them in exactly this order.
            dataOutputStream.writeInt(this.attachments.size());
            for (int i = 0; i < this.attachments.size(); ++i) {
                final Object element = this.attachments.elementAt(i);
                if (element instanceof FilePath) {
                    final FilePath filePath = (FilePath)element;
                    if (filePath.dirty) {
                        dataOutputStream.writeInt(2);
                        dataOutputStream.writeUTF(filePath.getFile().substring(1));
                    }
                    else {
                        final String path = filePath.path;
                        // Any file system other than RmsFileSystem is written as 1 and comes back
                        // as JsrFileSystem.
                        dataOutputStream.writeInt((filePath.fileSystem instanceof RmsFileSystem) ? 0 : 1);
                        dataOutputStream.writeUTF(path);
                    }
                    // The size held in lastModified, then the record id, follow for every file
                    // kind.
                    dataOutputStream.writeLong(filePath.lastModified);
                    dataOutputStream.writeInt(filePath.recordId);
                }
                else if (element instanceof AttachmentEntry) {
                    final AttachmentEntry attachmentEntry = (AttachmentEntry)element;
                    dataOutputStream.writeInt(3);
                    dataOutputStream.writeInt(attachmentEntry.type);
                    dataOutputStream.writeUTF(attachmentEntry.contentType);
                    dataOutputStream.writeUTF(attachmentEntry.name);
                }
            }
            dataOutputStream.close();
        }
        catch (IOException ex) {
            // An IOException is only printed; the stream is returned with whatever was written
            // before it.
            ex.printStackTrace();
        }
        return growableOutputStream;
    }

    /**
     * Reverses serializeAttachments: decodes the Base64 text, then reads count entries. Kinds
     * below 3 are files; any other kind is an AttachmentEntry. A read error stops loading but
     * keeps the entries already added, and the summary is still refreshed.
     */
    private void loadAttachments(final String packed) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Base64.decode(packed)));
            for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
                final int entryKind = dataInputStream.readInt();
                if (entryKind < 3) {
                    final String path = dataInputStream.readUTF();
                    FilePath filePath = null;
                    switch (entryKind) {
                        case 0: {
                            filePath = new FilePath(path);
                            filePath.fileSystem = RmsFileSystem.getInstance();
                            break;
                        }
                        case 1: {
                            filePath = new FilePath(path);
                            filePath.fileSystem = JsrFileSystem.getInstance();
                            break;
                        }
                        default: {
                            // Kind 2 rebuilds the '*' marker under root that the forward branch
                            // uses.
                            filePath = new FilePath("/", new StringBuffer().append("*").append(path).toString());
                            filePath.dirty = true;
                            break;
                        }
                    }
                    filePath.lastModified = dataInputStream.readLong();
                    filePath.recordId = dataInputStream.readInt();
                    this.attachments.addElement(filePath);
                }
                else {
                    final AttachmentEntry attachmentEntry = new AttachmentEntry();
                    attachmentEntry.type = dataInputStream.readInt();
                    attachmentEntry.contentType = dataInputStream.readUTF();
                    attachmentEntry.name = dataInputStream.readUTF();
                    this.attachments.addElement(attachmentEntry);
                }
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.updateAttachmentSummary();
    }
}
