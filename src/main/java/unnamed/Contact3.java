package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Contact3 implements Indexer {

	public int type;
	public int recordId, groupId, ownerId;
	public Uuid uid;
	public int version;	

	public String title, subtitle;
	public boolean active;
	public long startTime, endTime;
	public long timestamp, modified;
	public int priority;
	public boolean pinned;
	private long lastSeen;

	public boolean archived;

	public String text = "", detail = "";

	private String lowerText;

	public String note = "";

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

	public boolean deleted;

	public boolean equals(Object object) {
		Contact3 contact = (Contact3) object;
		return uid.equals(contact.uid);
	}

	public int indexOf(Object object) {
		Contact3 contact = (Contact3) object;
		long diff;
		switch(type) {
		case 0: return 1 - getLowerText().compareTo(contact.getLowerText());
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
		uid = new Uuid(in.readLong(), in.readLong());
		in.readUTF(); //unused string
		version = in.readInt();
		switch(type) {
        case 0:
			text = in.readUTF().trim();
			deleted = in.readBoolean();
			active = in.readBoolean();
			detail = in.readUTF().trim();
			note = in.readUTF().trim();
			break;
		case 1:
			text = in.readUTF();
			startTime = in.readLong();
			timestamp = in.readLong();
			endTime = in.readLong();
			modified = in.readLong();
			priority = in.readInt();
			pinned = in.readBoolean();
			archived = in.readBoolean();
			lastSeen = in.readLong();
			note = in.readUTF().trim();     	    	
			break;
		case 2:
		case 3:
			text = in.readUTF();
			timestamp = in.readLong();
			archived = in.readBoolean();			
			break;
		} 
    }
    
    public void writeTo(DataOutputStream out) throws IOException {
    	out.writeInt(recordId);
    	out.writeInt(ownerId);
    	out.writeLong(uid.mostSigBits);
    	out.writeLong(uid.leastSigBits);
    	out.writeUTF("");
    	out.writeInt(version);
    	switch(type) {
        case 0:
        	out.writeUTF(text);
        	out.writeBoolean(deleted);
        	out.writeBoolean(active);
			if(detail==null) detail="";
    	    out.writeUTF(detail);
    	    out.writeUTF(note);     
        	break;

        case 1:
    	    out.writeUTF(text);
    	    out.writeLong(startTime);
    	    out.writeLong(timestamp);
    	    out.writeLong(endTime);
    	    out.writeLong(modified);
    	    out.writeInt(priority);
    	    out.writeBoolean(pinned);
    	    out.writeBoolean(archived);
    	    out.writeLong(lastSeen);
		    out.writeUTF(note);     	    	
        	break;

		case 2:
		case 3: 			
        	out.writeUTF(text);
        	out.writeLong(timestamp);
        	out.writeBoolean(archived);
        	break;

        }
    }
    
}
