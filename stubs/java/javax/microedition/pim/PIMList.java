/*
 * Stand-in for javax.microedition.pim.PIMList of JSR-75 (PIM optional package): an opened list of
 * the phone's PIM entries. Only the members the client calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);
}
