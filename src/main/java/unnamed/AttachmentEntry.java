/*
 * Holds the type code, content type and name of one attachment.
 */
package unnamed;

public final class AttachmentEntry
{
    public int type;
    public String contentType;
    public String name;
}
