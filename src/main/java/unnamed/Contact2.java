/*
 * Models a mail recipient as an optional name, an address and a rank. Display text and a rank-led
 * sort key are built lazily and cached; indexOf compares these sort keys and equals compares
 * addresses only. Instances persist name, address and storeId through DataInput/DataOutput
 * streams, and static helpers strip quotes and check address syntax.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A recipient contact with an optional name and an address.
 * 
 */
public final class Contact2 implements Indexer, Persistable {

	/**
	 * The display name, may be null.
	 */
	public String name;
	/**
	 * The address; contacts are equal when their addresses are.
	 */
	public String address;
	/**
	 * Leads the sort key.
	 */
	public int rank;
	/**
	 * Set only by the address-and-rank constructor; a bare contact's sort key is its rank alone.
	 */
	public boolean bare;
	public int storeId;
	public boolean selected;

	public String label;
	/**
	 * Built from rank and text representation of this contact.
	 */
	private String sortKey;
	/**
	 * Both caches are filled once and never cleared, so changing name, address or rank afterwards
	 * does not alter them.
	 */
	private String displayText;

	public Contact2() {}

	public Contact2(Contact2 contact, int rank) {
		this(contact.name,contact.address,rank);
	}

	public Contact2(String name, String address, int rank) {
		this.name = name;
		this.address = address;
		this.rank = rank;
	}

	public Contact2(String address, int rank) {
		this.address = address;
		this.rank = rank;
		this.bare = true;
	}

	/**
	 * @param address String possibly in "Name &lt;address&gt;" format.
	 */
	public Contact2(int rank,String address) {
		int start = address.indexOf('<');
		if(start!=-1) {
			int end = address.indexOf('>');
			this.name = address.substring(0,start).trim();
			this.address = address.substring(start+1,end).trim();
			this.rank = rank;
		} else {
			this.address = address;
			this.rank = rank;
		}
	}

	private String buildSortKey() {
		if(sortKey==null) {
			if(bare) {
				sortKey = String.valueOf(rank);
			} else {
				sortKey = rank+getDisplayText().toLowerCase();
			}			
		}
		return sortKey;
	}

	public final String getDisplayText() {
		if(displayText==null) {
			if(AppUtils2.isNotEmpty(name)) {
				displayText  = "\""+name+"\" <"+address+'>';
			} else {
				displayText  = address;
			}
		}
		return displayText;
	}

	public final int indexOf(Object obj) {
		// Compares the other contact's key with this one's, so the result has the opposite sign of
		// comparing this key to the other.
		return ((Contact2) obj).buildSortKey().compareTo(buildSortKey());
	}

	public final boolean equals(Object obj) {
		if(obj instanceof Contact2) {
			Contact2 contact = (Contact2) obj;
			return contact.address.equals(address);
		} else {
			return false;
		}
	}

	public final String toString() {
		return getDisplayText();
	}
	
	public final void readFrom(DataInputStream in) {
		try {
			name = in.readUTF();
			address = in.readUTF();
			storeId = in.readInt();
		} catch(Throwable tw) {
			rethrow(tw);
		}
	}

	public final void writeTo(DataOutputStream out) {
		try {
			out.writeUTF(name == null ? "" : name);
			out.writeUTF(address);
			out.writeInt(storeId);
		} catch(Throwable tw) {
			rethrow(tw);
		}
	}

	public static String unquote(String string) {
		// Only a string that both starts and ends with a quote is changed; inside it each
		// backslash is dropped and the next character kept, so the quoted text a\"b becomes a"b,
		// while a backslash at the very end is kept.
		if(string.startsWith("\"") && string.endsWith("\"")) {
			String quoted = string.substring(1,string.length()-1);
			if(quoted.indexOf('\\') >= 0) {
				StringBuffer sb = new StringBuffer(quoted.length());
				char c;
				for(int i=0; i<quoted.length(); i++) {
					c = quoted.charAt(i);
					if(c=='\\' && i<quoted.length()-1) {
						c = quoted.charAt(++i);
					}
					sb.append(c);
				}
				quoted = sb.toString();
			}
			string = quoted;
		}
		return string;
	}

	public static boolean isValidAddress(String address, boolean allowServerless) {
		int strlen = address.length();
		if(strlen == 0) return false;
		char previous = 0xffff;
		char current = 0xffff;
		boolean quoted = false;    // True while in a quoted string.
		int i;
		for(i=0; i<strlen; i++) {
			previous = current;
			current = address.charAt(i);
			if(current=='\\' || previous=='\\') {
				// Escaped character, don't process now.

			} else if(current=='"') {
				// A quoted local part must open at index 0, and its closing quote must be followed
				// by '@' or by the end of the string.
				if(quoted) {
					if(i+1<strlen && address.charAt(i+1)!='@') {
						return false;
					}
					quoted = false;
				} else if(i!=0) {
					return false;
				} else {
					quoted = true;
				}
			} else if(!quoted) {
				if(current == '@') {
					if(i == 0) {
						return false;
					} else {
						break;
					}
				} else if(current <= 32 || current >= 127) {
					return false;
				} else if("()<>,;:\\\"[]@".indexOf(current) >= 0) {
					return false;
				}
			}
		}

		// Rejects an unclosed quote or a string with no unquoted '@', then steps past the '@' to
		// the domain.
		if(quoted) {
			return false;
		} else if(current != '@') {
			return false;
		} else {
			i++;
		}

		if(i>=strlen) {
			return false;
		}

		if(address.charAt(i)=='.') {
			return false;
		}

		for(int j = i; j<strlen; j++) {
			current = address.charAt(j);
			if(current == '[') {
				return true;
			}

			if(current <= 32 || current >= 127) {
				return false;
			} else if("()<>,;:\\\"[]@".indexOf(current) >= 0) {
				return false;
			} else if(current=='.' && previous=='.') {
				return false;
			}
			previous = current;
		}

		if(previous == '.') {
			return false;
		}

		return true;
	}

	/**
	 * Throws any Throwable, checked or not, without wrapping; the unchecked cast to T lets
	 * readFrom and writeTo leave out throws clauses.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

}
