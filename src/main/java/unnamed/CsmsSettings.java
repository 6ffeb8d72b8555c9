/*
 * Settings kept in the csms database: four part strings plus account name and code. They are
 * written as four UTF strings in the fixed order parts[2], parts[3], accountName, accountCode, and
 * readFrom must read them back in that same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CsmsSettings implements Persistable {
	public String[] parts;

	public String accountName;

	public String accountCode;

	public CsmsSettings() {
		// Only parts[2] and parts[3] are persisted; indexes 0 and 1 live only in memory. Starting
		// from empty strings keeps writeUTF from meeting null.
		this.parts = new String[] { "", "", "", "" };
		this.accountName = "";
		this.accountCode = "";
	}

	public final void readFrom(DataInputStream is) {
		try {
			this.parts[2] = is.readUTF();
			this.parts[3] = is.readUTF();
			this.accountName = is.readUTF();
			this.accountCode = is.readUTF();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final void writeTo(DataOutputStream os) {
		try {
			os.writeUTF(this.parts[2]);
			os.writeUTF(this.parts[3]);
			os.writeUTF(this.accountName);
			os.writeUTF(this.accountCode);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows the I/O error unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
