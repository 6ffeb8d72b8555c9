/*
 * Stand-in for javax.microedition.pim.PIM of JSR-75 (PIM optional package), which no package
 * serves. It gives read access to the phone's address book, kept here as a vCard file that the
 * user writes: the path is the system property "pim.contacts.file", by default
 * ${user.home}/.phone/contacts.vcf. A missing file is an empty address book. Read are the
 * properties N, FN, ORG, NOTE, UID, ADR, EMAIL and TEL (vCard 2.1 or 3.0, TYPE=HOME, WORK, CELL,
 * FAX, PREF). Only contact lists open, read-only; a real phone also reports the property
 * "microedition.pim.version", which the launcher sets for this stand-in.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hands out one shared PIM whose only list is a contact list parsed from a vCard file on the host,
 * read again at each openPIMList call into cards whose fields each hold a Vector of values beside
 * a parallel Vector of attribute bits. A device's PIM reads the phone's own address book, and
 * JSR-75 also defines event and to-do lists, which this class refuses with PIMException.
 */
public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new FilePim();
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** Opens the vCard file named by the system property each time a list is opened. */
    private static final class FilePim extends PIM {
        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("only contact lists are available");
            }
            if (mode != READ_ONLY) {
                // Any mode but READ_ONLY fails here with SecurityException whatever the
                // application's permissions, whereas JSR-75 opens WRITE_ONLY and READ_WRITE lists
                // for an application that is allowed to write.
                throw new SecurityException("the address book is read-only");
            }
            String path = System.getProperty("pim.contacts.file");
            if (path == null) {
                path = System.getProperty("user.home") + File.separator + ".phone" + File.separator + "contacts.vcf";
            }
            File file = new File(path);
            Vector cards = new Vector();
            if (file.exists()) {
                try {
                    cards = readCards(file);
                } catch (IOException e) {
                    throw new PIMException("cannot read " + path + ": " + e.getMessage());
                }
            }
            return new CardList(cards);
        }
    }

    private static final class CardList implements PIMList {
        private final Vector cards;

        CardList(Vector cards) {
            this.cards = cards;
        }

        public Enumeration items() {
            return cards.elements();
        }

        public boolean isSupportedField(int field) {
            return Card.propertyName(field) != null;
        }
    }

    /** One vCard: for each field a list of values, each a String or String[], and their attributes. */
    private static final class Card implements Contact {
        private static final int ATTR_FAX = 4;
        private static final int ATTR_PREFERRED = 128;

        private final Hashtable values = new Hashtable();
        String name = "";
        private final Hashtable attributes = new Hashtable();

        static String propertyName(int field) {
            switch (field) {
                case NAME: return "N";
                case FORMATTED_NAME: return "FN";
                case ORG: return "ORG";
                case NOTE: return "NOTE";
                case UID: return "UID";
                case ADDR: return "ADR";
                case EMAIL: return "EMAIL";
                case TEL: return "TEL";
                default: return null;
            }
        }

        void add(int field, Object value, int attrs) {
            Integer key = new Integer(field);
            if (values.get(key) == null) {
                values.put(key, new Vector());
                attributes.put(key, new Vector());
            }
            ((Vector) values.get(key)).addElement(value);
            ((Vector) attributes.get(key)).addElement(new Integer(attrs));
        }

        private Object value(int field, int index) {
            Vector v = (Vector) values.get(new Integer(field));
            if (v == null || index < 0 || index >= v.size()) {
                throw new IndexOutOfBoundsException("no value " + index + " for field " + field);
            }
            return v.elementAt(index);
        }

        public int countValues(int field) {
            Vector v = (Vector) values.get(new Integer(field));
            return v == null ? 0 : v.size();
        }

        public String getString(int field, int index) {
            Object o = value(field, index);
            if (!(o instanceof String)) {
                throw new IllegalArgumentException("field " + field + " holds a string array");
            }
            return (String) o;
        }

        public String[] getStringArray(int field, int index) {
            Object o = value(field, index);
            if (!(o instanceof String[])) {
                throw new IllegalArgumentException("field " + field + " holds a string");
            }
            return (String[]) o;
        }

        public int getAttributes(int field, int index) {
            value(field, index);
            return ((Integer) ((Vector) attributes.get(new Integer(field))).elementAt(index)).intValue();
        }

        public int getPreferredIndex(int field) {
            Vector v = (Vector) attributes.get(new Integer(field));
            for (int i = 0; v != null && i < v.size(); i++) {
                if ((((Integer) v.elementAt(i)).intValue() & ATTR_PREFERRED) != 0) {
                    return i;
                }
            }
            return -1;
        }
    }

    private static Vector readCards(File file) throws IOException {
        Vector lines = new Vector();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // A line starting with a blank continues the previous one (folding).
                if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && lines.size() > 0) {
                    lines.setElementAt((String) lines.lastElement() + line.substring(1), lines.size() - 1);
                } else {
                    lines.addElement(line);
                }
            }
        } finally {
            in.close();
        }
        Vector cards = new Vector();
        Hashtable uids = new Hashtable();
        Card card = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            String[] params = split(head, ';', false);
            String name = params[0].toUpperCase();
            int dot = name.indexOf('.');
            if (dot >= 0) {
                name = name.substring(dot + 1);
            }
            if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
                card = new Card();
            } else if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
                if (card != null) {
                    // A phone keeps every name in parts; a card with only FN gets it as given name.
                    if (card.countValues(Contact.NAME) == 0 && card.countValues(Contact.FORMATTED_NAME) > 0) {
                        String[] parts = new String[5];
                        parts[Contact.NAME_GIVEN] = card.getString(Contact.FORMATTED_NAME, 0);
                        card.add(Contact.NAME, parts, 0);
                    }
                    // A phone gives every entry a UID; a card without one gets one made from its
                    // name, so that importing it again finds the same entry.
                    if (card.countValues(Contact.UID) == 0) {
                        String key = card.name;
                        int n = 1;
                        while (uids.get(key) != null) {
                            key = card.name + "#" + (++n);
                        }
                        uids.put(key, key);
                        card.add(Contact.UID, "vcf-" + key, 0);
                    }
                    cards.addElement(card);
                }
                card = null;
            } else if (card != null) {
                int attrs = attributes(params);
                if ((name.equals("N") || name.equals("FN")) && card.name.length() == 0) {
                    card.name = value.trim();
                }
                if (name.equals("N")) {
                    card.add(Contact.NAME, fill(split(value, ';', true), 5), attrs);
                } else if (name.equals("ADR")) {
                    card.add(Contact.ADDR, fill(split(value, ';', true), 7), attrs);
                } else if (name.equals("FN")) {
                    card.add(Contact.FORMATTED_NAME, unescape(value), attrs);
                } else if (name.equals("ORG")) {
                    // Only the organisation name, not its units.
                    card.add(Contact.ORG, split(value, ';', true)[0], attrs);
                } else if (name.equals("NOTE")) {
                    card.add(Contact.NOTE, unescape(value), attrs);
                } else if (name.equals("UID")) {
                    card.add(Contact.UID, unescape(value), attrs);
                } else if (name.equals("EMAIL")) {
                    card.add(Contact.EMAIL, unescape(value), attrs);
                } else if (name.equals("TEL")) {
                    card.add(Contact.TEL, unescape(value), attrs);
                }
            }
        }
        return cards;
    }

    /** Maps TYPE=HOME,CELL / HOME;CELL / PREF=1 parameters to JSR-75 attribute bits. */
    private static int attributes(String[] params) {
        int attrs = 0;
        for (int i = 1; i < params.length; i++) {
            String p = params[i].toUpperCase();
            if (p.startsWith("TYPE=")) {
                p = p.substring(5);
            } else if (p.startsWith("PREF=")) {
                p = "PREF";
            }
            String[] types = split(p, ',', false);
            for (int j = 0; j < types.length; j++) {
                String t = types[j].trim();
                if (t.startsWith("\"") && t.endsWith("\"") && t.length() > 1) {
                    t = t.substring(1, t.length() - 1);
                }
                if (t.equals("HOME")) {
                    attrs |= Contact.ATTR_HOME;
                } else if (t.equals("CELL")) {
                    attrs |= Contact.ATTR_MOBILE;
                } else if (t.equals("WORK")) {
                    attrs |= Contact.ATTR_WORK;
                } else if (t.equals("FAX")) {
                    attrs |= Card.ATTR_FAX;
                } else if (t.equals("PREF")) {
                    attrs |= Card.ATTR_PREFERRED;
                }
            }
        }
        return attrs;
    }

    private static String[] fill(String[] parts, int size) {
        String[] result = new String[size];
        for (int i = 0; i < size && i < parts.length; i++) {
            result[i] = parts[i].length() == 0 ? null : parts[i];
        }
        return result;
    }

    /** Splits at sep; with unescape, a backslash escapes sep and the parts are unescaped. */
    private static String[] split(String s, char sep, boolean unescape) {
        Vector parts = new Vector();
        StringBuffer current = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (unescape && c == '\\' && i + 1 < s.length()) {
                current.append(c).append(s.charAt(++i));
            } else if (c == sep) {
                parts.addElement(unescape ? unescape(current.toString()) : current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.addElement(unescape ? unescape(current.toString()) : current.toString());
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static String unescape(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 'n' || n == 'N' ? '\n' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
