/*
 * Holds one party of a message: display name, number and kind.
 */
package unnamed;

public final class CallParty {
	public CallParty() {
	}

	String displayName;

	String number;

	int kind;
}
