/*
 * Keeps a tree of FileNode entries rooted at "/" plus a hash table from each full path's hash to
 * its node, so path lookups skip the tree walk. The FileNode constructor fills that table.
 * ensureNode extends the tree segment by segment, and readFrom and writeTo stream the tree depth
 * first. deleteTree and reindex keep records and paths in step after removal or renaming. The
 * static helpers format names, addresses, folder ids and URLs and do not touch the tree.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class FileIndex implements Persistable {

    private FileNode root;
    public Hashtable nodesByHash;
    public FileSystem fileSystem;

    public FileIndex(FileSystem fsys) {
        this.fileSystem = fsys;
        this.nodesByHash = new Hashtable();
        this.root = new FileNode(this, "/", "", 1);
        this.root.children = new ListStore();
    }

    /**
     * Needs the exact stored path, e.g. "/a/" for a directory and "/a/x" for a file; paths with
     * equal hash codes share one key, and the later node replaces the earlier.
     */
    public final FileNode findNode(String path) {
        return (FileNode) this.nodesByHash.get(new Integer(path.hashCode()));
    }

    public final FileNode ensureNode(String path) {
        return walkPath(this.root, path);
    }

    /**
     * path must start with a slash, which substring(1, ...) skips. For "/a/b" the first pass takes
     * "a" and continues with "/b", and the second ends with ensureChild("b"). A trailing slash as
     * in "/a/" leaves an empty name, so node a itself is returned. Missing segments, the last
     * included, are created as directories.
     */
    private FileNode walkPath(FileNode node, String path) {
        while (true) {
            int size = path.length();
            int res = path.indexOf('/', 1);
            if (res == -1) {
                String name = path.substring(1, size);
                if (name.equals("")) {
                    return node;
                } else {
                    return node.ensureChild(name);
                }
            } else {
                String name = path.substring(1, res);
                String remain = path.substring(res, size);
                node = node.ensureChild(name);
                path = remain;
            }
        }
    }

    public final void readFrom(DataInputStream in) {
        this.readNodes("/", this.root, in);
    }

    /**
     * root is the path prefix for node's children. After a child count, each child has its name
     * and type, then either a nested listing for type 1 or its size and record id; every type but
     * 2 gets a trailing slash in its path.
     */
    private void readNodes(String root, FileNode node, DataInputStream in) {
        try {
            int len = in.readInt();
            node.children = new ListStore();
            for (int i = 0; i < len; ++i) {
                String name = in.readUTF();
                int type = in.readInt();
                FileNode n = new FileNode(this, root + name + ((type == 2) ? "" : "/"), name, type);
                node.children.addElement(n);
                if (type == 1) {
                    readNodes(root + name + "/", n, in);
                } else {
                    n.size = in.readInt();
                    n.recordId = in.readInt();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void writeTo(DataOutputStream out) {
        writeNodes(this.root, out);
    }

    /**
     * A node with null children writes a count of zero, so readNodes loads it as an empty
     * directory.
     */
    private void writeNodes(FileNode node, DataOutputStream out) {
        try {
            if (node.children != null) {
                out.writeInt(node.children.size());

                for (int i = 0; i < node.children.size(); ++i) {
                    FileNode n = (FileNode) node.children.elementAt(i);
                    out.writeUTF(n.name);
                    out.writeInt(n.type);
                    if (n.type == 1) {
                        writeNodes(n, out);
                    } else {
                        out.writeInt(n.size);
                        out.writeInt(n.recordId);
                    }
                }
            } else {
                out.writeInt(0);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Frees each file record below node through fileSystem, recursing into subdirectories, then
     * empties node's child list; node itself stays in the tree.
     */
    public void deleteTree(FileNode node) throws IOException {
        if (node.children != null) {
            for (int i = 0; i < node.children.size(); ++i) {
                FileNode n = (FileNode) node.children.elementAt(i);
                if (n.type == 1) {
                    deleteTree(n);
                } else {
                    if (this.fileSystem != null) {
                        this.fileSystem.release(n);
                    }
                }
            }
            node.children.removeAllElements();
        }
    }

    /**
     * path is the new parent path, so root is rehashed as path + name + "/" and each descendant
     * under its new prefix. Example: renaming "/a/" to "c" under "/" moves child file "x" from
     * "/a/x" to "/c/x".
     */
    public void reindex(String path, FileNode root) {
        this.nodesByHash.remove(new Integer(root.path.hashCode()));
        root.path = path + root.name + "/";
        this.nodesByHash.put(new Integer(root.path.hashCode()), root);

        if (root.children != null) {
            for (int i = 0; i < root.children.size(); ++i) {
                FileNode node = (FileNode) root.children.elementAt(i);
                if (node.type == 1) {
                    reindex(root.path, node);
                } else {
                    this.nodesByHash.remove(new Integer(node.path.hashCode()));
                    node.path = root.path + node.name;
                    this.nodesByHash.put(new Integer(node.path.hashCode()), node);
                }
            }
        }
    }

    public FileIndex() {
    }

    /**
     * An empty address takes the label's place. A label containing a comma is quoted, so ("addr",
     * "B, A") yields "B, A" <addr> with the quotes, and an empty label yields the bare address.
     */
    public static String formatNameAddress(String address, String label) {
        StringBuffer sb = new StringBuffer();
        if ("".equals(address)) {
            address = label;
            label = "";
        } if (!"".equals(label)) {
            if (label.indexOf(",") != -1) {
                sb.append('"');
            }
            sb.append(label);
            if (label.indexOf(",") != -1) {
                sb.append('"');
            }
            sb.append(" <").append(address).append(">");
        } else {
            sb.append(address);
        }
        return sb.toString();
    }

    
    public static String appendNameAddress(StringBuffer sb, String address, String label) {
        sb.setLength(0);
        if ("".equals(address)) {
            address = label;
            label = "";
        } 
        if (!"".equals(label)) {
            if (label.indexOf(",") != -1) {
                sb.append('"');
            }
            sb.append(label);
            if (label.indexOf(",") != -1) {
                sb.append('"');
            }
            sb.append(" <").append(address).append(">");
        } else {
            sb.append(address);
        }
        return sb.toString();
    }

    
    public static int folderIdOf(String folderName) {
        if ("mail".equals(folderName)) {
            return 0;
        }
        if ("usr".equals(folderName)) {
            return 1;
        }
        if ("sys".equals(folderName)) {
            return 2;
        }
        if ("draft".equals(folderName)) {
            return 3;
        }
        if ("sent".equals(folderName)) {
            return 4;
        }
        if ("outbox".equals(folderName)) {
            return 5;
        }
        return -1;
    }

    /**
     * Ids 0 to 4 give their folderIdOf names, while 5, 6 and 7 all give "mail", so
     * folderName(folderIdOf("outbox")) is "mail"; any other id returns null.
     */
    public static String folderName(int folderId) {
    	try {
        String[] caps = new String[]{"mail", "usr", "sys", "draft", "sent", "mail", "mail", "mail"};
        return caps[folderId];
    	} catch (Exception e) {
    		return null;
    	}
    }

    public static String buildUrl(String domain, int mode, String auth) {
        StringBuffer sb = new StringBuffer();
        sb.append(((domain.startsWith("http://") || domain.startsWith("http2://") ? "" : "http://"))).append(domain);
        if (mode == 4) {
            sb.append("&asid=").append(auth);
        }
        return sb.toString();
    }

    /**
     * Reads the domain from prefs key accountId + 2 and returns null when it is unset. The auth
     * value is added only in mode 4 when the int at key accountId + 1 is non-zero, and "#top"
     * always ends the URL.
     */
    public static String buildAnchorUrl(Preferences prefs, int accountId, int mode, String auth) {
        StringBuffer sb = new StringBuffer();
        String domain = prefs.getString(accountId + 2);
        if (domain == null) {
            return null;
        }
        sb.append(((domain.startsWith("http://") || domain.startsWith("http2://") ? "" : "http://"))).append(domain);
        if (mode == 4 && prefs.getInt(accountId + 1, 0) != 0) {
            sb.append("&asid=").append(auth);
        }
        sb.append("#top");
        return sb.toString();
    }

    /**
     * outFlds needs at least three slots; keys 1010 to 1012 of the filled handle go into slots 0
     * to 2, missing ones as "", and the return is how many are non-empty, 0 to 3.
     */
    public static int readFields(Task task, AlertManager alertManager, String[] outFlds) {
        Preferences p = new AlertHandle();
        alertManager.fillHandle(task, p);
        int folderId = 0;
        outFlds[0] = p.getStringOr(1010, "");
        if (!"".equals(outFlds[0])) {
            ++folderId;
        }
        outFlds[1] = p.getStringOr(1011, "");
        if (!"".equals(outFlds[1])) {
            ++folderId;
        }
        outFlds[2] = p.getStringOr(1012, "");
        if (!"".equals(outFlds[2])) {
            ++folderId;
        }
        return folderId;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
