/*
 * Stand-in for javax.microedition.pim.PIMItem of JSR-75 (PIM optional package): one entry of a
 * PIM list, read field by field. Only the read members the client calls.
 */
package javax.microedition.pim;

public interface PIMItem {

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);
}
