/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * Element: one XML element (name, attributes in order, children, text) as the client sends and reads them,
 * with a parser for the client's newline-separated XML fragments and a writer for the replies.
 */
package server;

import java.util.Hashtable;
import java.util.Vector;

public class Element {

    public String name;
    public Hashtable attrs = new Hashtable();
    public Vector attrOrder = new Vector();
    public Vector children = new Vector();
    public String text = "";

    public Element(String name) {
        this.name = name;
    }

    /** Attribute value, or null. */
    public String attr(String key) {
        return (String) attrs.get(key);
    }

    /** Attribute value, or def when absent. */
    public String attr(String key, String def) {
        String v = (String) attrs.get(key);
        return v == null ? def : v;
    }

    /** Sets an attribute (a null value is skipped); returns this, to chain. */
    public Element set(String key, String value) {
        if (value == null) {
            return this;
        }
        if (!attrs.containsKey(key)) {
            attrOrder.addElement(key);
        }
        attrs.put(key, value);
        return this;
    }

    public Element set(String key, int value) {
        return set(key, String.valueOf(value));
    }

    /** Sets the text; returns this. */
    public Element text(String t) {
        text = t == null ? "" : t;
        return this;
    }

    /** Adds a child; returns this. */
    public Element add(Element child) {
        children.addElement(child);
        return this;
    }

    /** Adds a child element holding only text; returns this. */
    public Element add(String childName, String childText) {
        return add(new Element(childName).text(childText));
    }

    /** First child of that name, or null. */
    public Element child(String childName) {
        for (int i = 0; i < children.size(); i++) {
            Element e = (Element) children.elementAt(i);
            if (e.name.equals(childName)) {
                return e;
            }
        }
        return null;
    }

    /** Text of the first child of that name, or null. */
    public String childText(String childName) {
        Element e = child(childName);
        return e == null ? null : e.text;
    }

    /** All children of that name. */
    public Vector children(String childName) {
        Vector v = new Vector();
        for (int i = 0; i < children.size(); i++) {
            Element e = (Element) children.elementAt(i);
            if (e.name.equals(childName)) {
                v.addElement(e);
            }
        }
        return v;
    }

    public Element child(int i) {
        return (Element) children.elementAt(i);
    }

    /** The element as one line of XML, no whitespace between tags. */
    public String toXml() {
        StringBuffer sb = new StringBuffer();
        write(sb);
        return sb.toString();
    }

    public String toString() {
        return toXml();
    }

    void write(StringBuffer sb) {
        sb.append('<').append(name);
        for (int i = 0; i < attrOrder.size(); i++) {
            String k = (String) attrOrder.elementAt(i);
            sb.append(' ').append(k).append("=\"");
            escape(sb, (String) attrs.get(k));
            sb.append('"');
        }
        if (children.size() == 0 && text.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        escape(sb, text);
        for (int i = 0; i < children.size(); i++) {
            ((Element) children.elementAt(i)).write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    public static String escape(String s) {
        StringBuffer sb = new StringBuffer();
        escape(sb, s);
        return sb.toString();
    }

    static void escape(StringBuffer sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
    }

    /** Parses one complete element (whitespace around it skipped); throws if the text holds no whole element. */
    public static Element parse(String xml) {
        StringBuffer sb = new StringBuffer(xml);
        Element e = take(sb);
        if (e == null) {
            throw new IllegalArgumentException("incomplete XML: " + xml);
        }
        return e;
    }

    /**
     * Takes the first complete top-level element out of buf (leading whitespace, XML declarations and
     * comments dropped) and returns it; returns null, leaving buf as it was, when no whole element is there yet.
     */
    public static Element take(StringBuffer buf) {
        int[] pos = new int[1];
        int n = buf.length();
        int p = 0;
        while (true) {
            while (p < n && buf.charAt(p) <= ' ') {
                p++;
            }
            if (p >= n) {
                buf.setLength(0);
                return null;
            }
            if (buf.charAt(p) != '<') {
                // stray text between fragments: drop up to the next tag
                int lt = indexOf(buf, "<", p);
                if (lt < 0) {
                    buf.setLength(0);
                    return null;
                }
                p = lt;
                continue;
            }
            if (startsWith(buf, p, "<?")) {
                int end = indexOf(buf, "?>", p);
                if (end < 0) {
                    return null;
                }
                p = end + 2;
                continue;
            }
            if (startsWith(buf, p, "<!--")) {
                int end = indexOf(buf, "-->", p);
                if (end < 0) {
                    return null;
                }
                p = end + 3;
                continue;
            }
            break;
        }
        pos[0] = p;
        Element e;
        try {
            e = readElement(buf, pos);
        } catch (StringIndexOutOfBoundsException ex) {
            return null;
        }
        if (e == null) {
            return null;
        }
        buf.delete(0, pos[0]);
        return e;
    }

    private static boolean startsWith(StringBuffer b, int p, String s) {
        if (p + s.length() > b.length()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (b.charAt(p + i) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(StringBuffer b, String s, int from) {
        return b.indexOf(s, from);
    }

    /** Reads an element at pos[0] (which is at '<'); null if incomplete. */
    private static Element readElement(StringBuffer b, int[] pos) {
        int n = b.length();
        int p = pos[0] + 1;
        int start = p;
        while (p < n && !isNameEnd(b.charAt(p))) {
            p++;
        }
        if (p >= n) {
            return null;
        }
        Element e = new Element(b.substring(start, p));
        // attributes
        while (true) {
            while (p < n && b.charAt(p) <= ' ') {
                p++;
            }
            if (p >= n) {
                return null;
            }
            char c = b.charAt(p);
            if (c == '/') {
                if (p + 1 >= n) {
                    return null;
                }
                pos[0] = p + 2;
                return e;
            }
            if (c == '>') {
                p++;
                break;
            }
            int ks = p;
            while (p < n && b.charAt(p) != '=' && b.charAt(p) > ' ' && b.charAt(p) != '>' && b.charAt(p) != '/') {
                p++;
            }
            String key = b.substring(ks, p);
            while (p < n && b.charAt(p) <= ' ') {
                p++;
            }
            if (p >= n) {
                return null;
            }
            if (b.charAt(p) != '=') {
                e.set(key, "");
                continue;
            }
            p++;
            while (p < n && b.charAt(p) <= ' ') {
                p++;
            }
            if (p >= n) {
                return null;
            }
            char q = b.charAt(p);
            if (q != '"' && q != '\'') {
                int vs = p;
                while (p < n && b.charAt(p) > ' ' && b.charAt(p) != '>' && b.charAt(p) != '/') {
                    p++;
                }
                e.set(key, unescape(b.substring(vs, p)));
                continue;
            }
            int ve = b.indexOf(String.valueOf(q), p + 1);
            if (ve < 0) {
                return null;
            }
            e.set(key, unescape(b.substring(p + 1, ve)));
            p = ve + 1;
        }
        // content
        StringBuffer text = new StringBuffer();
        while (true) {
            if (p >= n) {
                return null;
            }
            char c = b.charAt(p);
            if (c != '<') {
                int lt = b.indexOf("<", p);
                if (lt < 0) {
                    return null;
                }
                text.append(b.substring(p, lt));
                p = lt;
                continue;
            }
            if (startsWith(b, p, "</")) {
                int gt = b.indexOf(">", p);
                if (gt < 0) {
                    return null;
                }
                pos[0] = gt + 1;
                e.text = unescape(text.toString());
                return e;
            }
            if (startsWith(b, p, "<![CDATA[")) {
                int end = b.indexOf("]]>", p);
                if (end < 0) {
                    return null;
                }
                text.append(escape(b.substring(p + 9, end)));
                p = end + 3;
                continue;
            }
            if (startsWith(b, p, "<!--")) {
                int end = b.indexOf("-->", p);
                if (end < 0) {
                    return null;
                }
                p = end + 3;
                continue;
            }
            pos[0] = p;
            Element child = readElement(b, pos);
            if (child == null) {
                return null;
            }
            e.children.addElement(child);
            p = pos[0];
        }
    }

    private static boolean isNameEnd(char c) {
        return c <= ' ' || c == '>' || c == '/';
    }

    public static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi < 0) {
                sb.append(c);
                i++;
                continue;
            }
            String ent = s.substring(i + 1, semi);
            if (ent.equals("lt")) {
                sb.append('<');
            } else if (ent.equals("gt")) {
                sb.append('>');
            } else if (ent.equals("amp")) {
                sb.append('&');
            } else if (ent.equals("quot")) {
                sb.append('"');
            } else if (ent.equals("apos")) {
                sb.append('\'');
            } else if (ent.startsWith("#x")) {
                sb.append((char) Integer.parseInt(ent.substring(2), 16));
            } else if (ent.startsWith("#")) {
                sb.append((char) Integer.parseInt(ent.substring(1)));
            } else {
                sb.append(s.substring(i, semi + 1));
            }
            i = semi + 1;
        }
        return sb.toString();
    }
}
