/*
 * Turns the keyed values stored in this Preferences record into plain public fields so a mail view
 * can read them directly. loadFields must run before any field is used, since until then they hold
 * Java defaults. Missing text keys become empty strings, and a flag adds an ellipsis to a
 * cut-short body. The priority letter becomes a word, and the attachment list is parsed except for
 * folder type 4.
 */
package unnamed;

public final class AlertHandle extends Preferences
{
    public String uid;
    public String fromName;
    public String replyTo;
    public String bodyText;
    public int type;
    public String subject;
    public String ccList;
    public String bccList;
    public String toList;
    public String headerExtra;
    public String priorityName;
    public boolean hasAttachments;
    public PreviewEntry[] attachments;
    public Task summary;

    public void loadFields() {
        this.uid = this.getStringOr(1152, "");
        this.fromName = this.getStringOr(1000, "");
        this.replyTo = this.getStringOr(1001, "");
        this.bodyText = this.getStringOr(1003, "");
        // A value of 1 under key 106 marks the stored body as cut short, so "..." is appended to
        // it. Any other value, including the default 0, leaves the body as is.
        if (this.getInt(106, 0) == 1) {
            this.bodyText = new StringBuffer().append(this.bodyText).append("...").toString();
        }
        this.type = FileIndex.folderIdOf(this.getString(102));
        this.subject = this.getStringOr(1002, "");
        this.ccList = this.getStringOr(1101, "");
        this.bccList = this.getStringOr(1102, "");
        this.toList = this.getStringOr(1100, "");
        this.headerExtra = this.getStringOr(1150, "");
        this.priorityName = this.getStringOr(107, "");
        // Only the exact letters H and L are mapped; anything else, lowercase included, becomes an
        // empty string.
        if (this.priorityName.equals("H")) {
            this.priorityName = "High";
        }
        else if (this.priorityName.equals("L")) {
            this.priorityName = "Low";
        }
        else {
            this.priorityName = "";
        }
        final String attachmentList = this.getString(1153);
        // For type 4 the list is not parsed. The array stays empty, and hasAttachments only
        // records whether key 1153 exists at all, even when its text is empty.
        if (this.type == 4) {
            this.attachments = new PreviewEntry[0];
            this.hasAttachments = (attachmentList != null);
            return;
        }
        this.attachments = PreviewEntry.parseList(this, attachmentList);
        this.hasAttachments = (this.attachments.length > 0);
    }
}
