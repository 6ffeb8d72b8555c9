/*
 * One entry of a FileIndex tree: type 1 is a directory whose path ends in a slash and type 2 is a
 * file. Each node adds itself to its owner's hash table under its full path when constructed.
 */
package unnamed;

public final class FileNode extends FilePath {

    private FileIndex owner;
    public String name;
    public int type;
    public int size;
    public ListStore children;

    public FileNode(FileIndex owner, String fullPath, String name, int type) {
        super(fullPath);
        this.owner = owner;
        this.path = fullPath;
        this.name = name;
        this.type = type;
        owner.nodesByHash.put(new Integer(fullPath.hashCode()), this);
    }

    /**
     * Returns the existing child of that name whatever its type, otherwise appends a new directory
     * whose path is this path + name + "/".
     */
    final FileNode ensureChild(String name) {
        int i;
        if (this.children != null) {
            for (i = 0; i < this.children.size(); ++i) {
                FileNode n = (FileNode) this.children.elementAt(i);
                if (n.name.equals(name)) {
                    return n;
                }
            }
        } else {
            this.children = new ListStore();
        }
        FileNode node = new FileNode(owner, this.path + name + "/", name, 1);
        this.children.addElement(node);
        return node;
    }

    /**
     * Same search as ensureChild, but a missing name becomes a file, e.g. "/a/" plus "x" gives
     * "/a/x".
     */
    public final FileNode ensureFile(String name) {
        int i;
        if (this.children != null) {
            for (i = 0; i < this.children.size(); ++i) {
                FileNode n = (FileNode) this.children.elementAt(i);
                if (n.name.equals(name)) {
                    return n;
                }
            }
        } else {
            this.children = new ListStore();
        }
        FileNode node = new FileNode(owner, this.path + name, name, 2);
        this.children.addElement(node);
        return node;
    }
}
