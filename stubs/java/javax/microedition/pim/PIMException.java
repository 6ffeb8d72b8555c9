/*
 * Stand-in for javax.microedition.pim.PIMException of JSR-75 (PIM optional package), which no
 * package serves: thrown when the phone's address book cannot be opened or read.
 */
package javax.microedition.pim;

/**
 * Unlike the JSR-75 class, this has no reason code or getReason().
 */
public class PIMException extends Exception {

    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
