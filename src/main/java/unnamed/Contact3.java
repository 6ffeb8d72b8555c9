package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * type selects the record layout in readFrom/writeTo and the sort order. It is not stored, so it
 * must be set before readFrom.
 */
public final class Contact3 implements Indexer {

	public int type;
	// kind: 1 synced with the server ("re"), 2 imported from the phone ("ph"); set by the list that holds it.
	// ownerId: the tag (key 3), an index into PimSyncHandler.typePrefixes.
	public int recordId, kind, ownerId;
	public Uuid uuid;
	// op: 1 clean, 2 added or changed and waiting for upload, 3 deleted and waiting for upload.
	public int op;	

	public String title, subtitle;
	// active: a contact has an e-mail address (key 202).
	public boolean active;
	// timestamp: the start (302, 401 or 502); endTime: the end (303); dayStart, dayEnd: their local days.
	public long dayStart, endTime;
	public long timestamp, dayEnd;
	public int reminderMinutes;
	public boolean reminderOn;
	private long lastSeen;

	public boolean done;

	public String text = "", detail = "";

	private String lowerText;

	// fields: a contact's phone numbers as ",home,mobile,office,office2,fax"; an event's key 320.
	public String fields = "";

	// The number and label last picked from a contact, kept only in memory.
	public String selectedNumber, selectedLabel;

    /**
     * Keeps only the first line: "a\nb" becomes "a". \n, \r and U+2029 (8233) all end it. The
     * cached lower-case text is dropped.
     */
    public void setText(String text) {
    	char[] chars = text.toCharArray();
    	int len = chars.length;
    	for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\n' || chars[i] == '\r' || chars[i] == 8233) {
	    		len = i;
	    		break;
			}
		}
    	this.text = text.substring(0, len);
    	this.lowerText = null;
    }
    
	public String getText() {
		return text;
	}
	
	public String getLowerText() {
		if (lowerText == null) {
			// For any type other than 0 to 3, lowerText stays null and null is returned.
			switch(type) {
			case 0:
			case 2:
			case 3:
				lowerText = text.toLowerCase(); break;
			case 1: lowerText = text.toLowerCase(); break;
			}
		}
		return lowerText;
	}

	public boolean hasPhone;

	public boolean equals(Object object) {
		// Any other class throws ClassCastException; uuid must be set on both.
		Contact3 contact = (Contact3) object;
		return uuid.equals(contact.uuid);
	}

	public int indexOf(Object object) {
		Contact3 contact = (Contact3) object;
		long diff;
		switch(type) {
		case 0: return contact.getLowerText().compareTo(getLowerText());
		// Times are compared in whole seconds. The cast to int holds for differences up to about
		// 68 years (2^31 seconds).
		case 1: return (int) (contact.timestamp / 1000 - timestamp / 1000);
		case 2:
		case 3:
			diff = contact.timestamp / 1000 - timestamp / 1000;
			return -(int) diff;
		}
		return 0;
	}
	
    public void readFrom(DataInputStream in) throws IOException {
    	recordId = in.readInt();
		ownerId = in.readInt();
		uuid = new Uuid(in.readLong(), in.readLong());
		// A placeholder kept so the layout matches writeTo, which writes "".
		in.readUTF(); //unused string
		op = in.readInt();
		switch(type) {
        case 0:
			// Type 0 strings are trimmed on read; type 1 to 3 text is not.
			text = in.readUTF().trim();
			hasPhone = in.readBoolean();
			active = in.readBoolean();
			detail = in.readUTF().trim();
			fields = in.readUTF().trim();
			break;
		case 1:
			text = in.readUTF();
			dayStart = in.readLong();
			timestamp = in.readLong();
			endTime = in.readLong();
			dayEnd = in.readLong();
			reminderMinutes = in.readInt();
			reminderOn = in.readBoolean();
			done = in.readBoolean();
			lastSeen = in.readLong();
			fields = in.readUTF().trim();     	    	
			break;
		case 2:
		case 3:
			text = in.readUTF();
			timestamp = in.readLong();
			done = in.readBoolean();			
			break;
		} 
    }
    
    /**
     * Field order and types must match readFrom exactly. writeUTF throws on null and on strings
     * over 65535 encoded bytes.
     */
    public void writeTo(DataOutputStream out) throws IOException {
    	out.writeInt(recordId);
    	out.writeInt(ownerId);
    	out.writeLong(uuid.mostSigBits);
    	out.writeLong(uuid.leastSigBits);
    	out.writeUTF("");
    	out.writeInt(op);
    	switch(type) {
        case 0:
        	out.writeUTF(text);
        	out.writeBoolean(hasPhone);
        	out.writeBoolean(active);
			// Only detail is guarded against null.
			if(detail==null) detail="";
    	    out.writeUTF(detail);
    	    out.writeUTF(fields);     
        	break;

        case 1:
    	    out.writeUTF(text);
    	    out.writeLong(dayStart);
    	    out.writeLong(timestamp);
    	    out.writeLong(endTime);
    	    out.writeLong(dayEnd);
    	    out.writeInt(reminderMinutes);
    	    out.writeBoolean(reminderOn);
    	    out.writeBoolean(done);
    	    out.writeLong(lastSeen);
		    out.writeUTF(fields);     	    	
        	break;

		case 2:
		case 3: 			
        	out.writeUTF(text);
        	out.writeLong(timestamp);
        	out.writeBoolean(done);
        	break;

        }
    }
    
}
