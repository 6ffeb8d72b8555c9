/*
 * Implements FileSystem on two record stores opened through RecordDb: "cfs-cd" keeps the whole
 * FileIndex in record 1, and "cfs-fc" keeps each file's bytes in the record named by its node's
 * recordId. Reads, sizes, listings and existence checks use only the in-memory index. Every change
 * (write, delete, rename, mkdir) first updates the index and then rewrites record 1 through save.
 * save throws unless the constructor's load succeeded.
 */
package unnamed;

import java.io.IOException;

public final class RmsFileSystem implements FileSystem {

    /**
     * Given this as its fileSystem, so deleteTree frees file records through release.
     */
    private FileIndex index = new FileIndex(this);
    private boolean loaded;
    private static RmsFileSystem instance;

    public static RmsFileSystem getInstance() {
        if (instance == null) {
            instance = new RmsFileSystem();
        }
        return instance;
    }

    /**
     * Loads the saved tree, or saves the empty root when the store was just created; store or I/O
     * failures are only printed, leaving an empty tree that is never saved.
     */
    public RmsFileSystem() {
        RecordDb db;
        try {
            db = new RecordDb();
            db.open("cfs-cd");
            boolean rc = db.initIfEmpty();
            if (rc) {
                // Create it
                db.saveTo(1, index);
            } else {
                db.loadFrom(1, index);
            }
            db.close();
            this.loaded = true;
        } catch (Exception rsex) {
            // RecordDb passes store failures on unchecked
            rsex.printStackTrace();
        }
    }

    public final ListStore listRoots() {
        return list(false);
    }

    /**
     * Reads the root's children directly; they are never null, since the FileIndex constructor and
     * readNodes both set them. With dirs set only type 1 nodes are kept.
     */
    public final ListStore list(boolean dirs) {
        FileNode root = (FileNode) index.findNode("/");
        ListStore _ls = new ListStore();
        for (int i = 0; i < root.children.size(); ++i) {
            FileNode it = (FileNode) root.children.elementAt(i);
            if (it.type != 1 && dirs) {
                continue;
            }
            _ls.addElement(it);
        }
        FileNode[] ls = new FileNode[_ls.size()];
        _ls.copyInto(ls);
        Sorter.mergeSort(_ls.getElementData(), _ls.size(), ls);
        return _ls;
    }

    /**
     * Lookup is by exact path, so directories need their trailing slash, e.g. "/docs/", and an
     * unknown path throws IOException. bind keeps only directories, and lists of 0 or 1 entries
     * skip sorting.
     */
    public final ListStore listChildren(FilePath root, boolean name, boolean bind) throws IOException {
        FileNode node = index.findNode(root.path);
        ListStore _ls;
        if (node == null) {
            throw new IOException();
        } else if (bind) {
            if (node.children == null) {
                _ls = new ListStore();
            } else {
                _ls = new ListStore(node.children.size());
                for (int i = 0; i < node.children.size(); ++i) {
                    FileNode it = (FileNode) node.children.elementAt(i);
                    if (it.type != 1) {
                        continue;
                    }
                    _ls.addElement(it);
                }
            }
        } else {
            _ls = new ListStore();
            if (node.children != null) {
                _ls.appendAll(node.children);
            }
        }
        if (_ls.size() > 1) {
            FileNode[] ls = new FileNode[_ls.size()];
            _ls.copyInto(ls);
            Sorter.mergeSort(_ls.getElementData(), _ls.size(), ls);
        }
        return _ls;
    }

    /**
     * Unknown paths give -1; directories give 0, as size is only loaded or set for files.
     */
    public final long getSize(FilePath file) {
        FileNode node = index.findNode(file.path);
        if (node == null) {
            return -1;
        } else {
            return node.size;
        }
    }

    /**
     * Unknown paths give null; any store failure becomes an IOException without its cause, and the
     * store is closed in every case.
     */
    public final byte[] readFile(FilePath file) throws IOException {
        RecordDb db = new RecordDb();
        try {
            db.open("cfs-fc");
            FilePath node = index.findNode(file.path);
            if (node == null) {
                return null;
            }
            return db.readBytes(node.recordId);
        } catch (Exception rsex) {
            throw new IOException();
        } finally {
            db.close();
        }
    }

    /**
     * deleteTree frees every file record below the node and empties it. The node is then detached
     * from its parent, found through parentPath, and the index is saved. An unknown path fails
     * inside the try and becomes an IOException.
     */
    public final FilePath delete(FilePath file) throws IOException {
        try {
            FileNode node = this.index.findNode(file.path);
            this.index.deleteTree(node);
            FileNode parent = this.index.findNode(node.parentPath());
            if (parent.children != null) {
                parent.children.removeElement(node);
            }
            save();
            return node;
        } catch (Exception rsex) {
            throw new IOException();
        }
    }

    /**
     * Deletes the content record in "cfs-fc" by the node's recordId.
     */
    public final void release(FilePath file) throws IOException {
        RecordDb db = new RecordDb();
        try {
            db.open("cfs-fc");
            db.deleteRecord(file.recordId);
        } catch (Exception e) {
            throw new IOException();
        } finally {
            db.close();
        }
    }

    /**
     * parentPath still sees the old path here. A file is rehashed as parent + new name, e.g.
     * "/a/x" renamed to "y" gives "/a/y"; a directory goes through reindex so every descendant
     * path changes too.
     */
    public final void rename(FilePath file, String name) throws IOException {
        try {
            FileNode node = this.index.findNode(file.path);
            node.name = name;
            if (node.type == 2) {
                this.index.nodesByHash.remove(new Integer(node.path.hashCode()));
                node.path = node.parentPath() + node.name;
                this.index.nodesByHash.put(new Integer(node.path.hashCode()), node);
            } else {
                this.index.reindex(node.parentPath(), node);
            }
            save();
        } catch (Exception rsex) {
            throw new IOException();
        }
    }

    /**
     * ensureNode creates each missing directory on the path, so "/a/b/" adds both a and b when
     * absent and reuses existing ones.
     */
    public final void mkdir(FilePath dir) throws IOException {
        try {
            this.index.ensureNode(dir.path);
            save();
        } catch (Exception rsex) {
            throw new IOException();
        }
    }

    public final boolean writeFile(FilePath filath, byte[] content) throws IOException {
        return writeFile(filath, content, 0, content.length);
    }

    /**
     * For "/a/b/x" the parent is "/a/b/", made with ensureNode when missing, and the file is "x".
     * refId keeps the id from before the call, -1 for a new file, and is what writeRecord
     * receives, while a new node takes nextRecordId's value.
     */
    public final boolean writeFile(FilePath filath, byte[] content, int i, int i2) throws IOException {
        RecordDb db = new RecordDb();
        try {
            db.open("cfs-fc");

            // Look up the parent directory node, creating it when missing
            FilePath fileParsed = new FilePath(filath.path);
            fileParsed.fileSystem = this.index.fileSystem;
            FileNode parent = (FileNode) this.index.nodesByHash.get(new Integer(
                    fileParsed.parentPath().hashCode()));
            if (parent == null) {
                parent = this.index.ensureNode(fileParsed.parentPath());
            }
            FileNode node = (FileNode) parent.ensureFile(fileParsed.getFile());
            int refId = node.recordId;
            if (node.recordId == -1) {
                node.recordId = db.nextRecordId();
            }
            db.beginWrite().write(content);
            db.writeRecord(refId);
            db.close();
            node.size = content.length;
            save();
            return true;
        } catch (Exception rsex) {
            throw new IOException();
        } finally {
            db.close();
        }
    }

    /**
     * Rewrites record 1 with the full index after every change; failures are passed on unchecked,
     * so callers see them.
     */
    private void save() {
        if (!this.loaded) {
            throw new RuntimeException("cfs-cd not loaded");
        }
        RecordDb rd = new RecordDb();
        try {
            rd.open("cfs-cd");
            rd.saveTo(1, this.index);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.toString());
        } finally {
            rd.close();
        }
    }

    /**
     * Answers from the index alone, by exact path.
     */
    public final boolean exists(FilePath fp) {
        FileNode node = this.index.findNode(fp.path);
        if (node != null) {
            return true;
        }
        return false;
    }
}
