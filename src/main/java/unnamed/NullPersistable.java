/*
 * Persistable with no state: reading consumes nothing and writing emits one zero int, which the
 * settings stores' readFrom takes as an empty count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class NullPersistable implements Persistable {
	public static final NullPersistable EMPTY = new NullPersistable();

	public final void readFrom(DataInputStream in) {
		/* intentional no-op */
	}

	public final void writeTo(DataOutputStream out) {
		try {
			out.writeInt(0);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
