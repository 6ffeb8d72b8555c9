/*
 * Contract for objects that save to and load from data streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface Persistable {
	void readFrom(DataInputStream in);
	void writeTo(DataOutputStream out);
}
