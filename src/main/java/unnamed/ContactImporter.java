/*
 * Single-method contract for importing contacts; it may throw a PIMException.
 */
package unnamed;

import javax.microedition.pim.PIMException;

public interface ContactImporter
{
    void importContacts(Navigator navigator, int phoneStoreName) throws PIMException;
}
