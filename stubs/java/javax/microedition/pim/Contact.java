/*
 * Stand-in for javax.microedition.pim.Contact of JSR-75 (PIM optional package): one address book
 * entry. The constants have the values JSR-75 gives them; only those the client uses.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int ADDR = 100;
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int NOTE = 108;
    int ORG = 109;
    int TEL = 115;
    int UID = 117;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;

    int ADDR_STREET = 2;
    int ADDR_LOCALITY = 3;
    int ADDR_REGION = 4;
    int ADDR_POSTALCODE = 5;
    int ADDR_COUNTRY = 6;

    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;

    int getPreferredIndex(int field);
}
