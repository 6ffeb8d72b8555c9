/*
 * Path value carrying a directory flag taken from a trailing slash, a record id that starts at -1,
 * a dirty flag and its FileSystem; ordering goes through indexOf on a cached key.
 */
package unnamed;

public class FilePath implements Indexer {

    public boolean dirty = false;
    public long lastModified;
    public FileSystem fileSystem;
    public int recordId = -1;
    public String path;
    public boolean directory;
    private String key;

    public FilePath(String root, String name) {
        this.path = root + name;
        this.directory = this.path.endsWith("/");
    }

    public FilePath(String root) {
        this.path = root;
        this.directory = this.path.endsWith("/");
    }

    public FilePath(FilePath f) {
        this.dirty = f.dirty;
        this.lastModified = f.lastModified;
        this.fileSystem = f.fileSystem;
        this.recordId = f.recordId;
        this.path = f.path;
        this.directory = f.directory;
    }

    /**
     * Cached on first use, so later path changes do not alter it; "/A/" as a directory gives
     * "1/a/".
     */
    private String sortKey() {
        if (this.key == null) {
            if (this.directory) {
                this.key = "1";
            } else {
                this.key = "2";
            }
            this.key = this.key + this.path.toLowerCase();
        }
        return this.key;
    }

    public boolean equals(Object obj) {
        FilePath f = (FilePath) obj;
        if (f.dirty && this.dirty) {
            if (f.recordId == this.recordId && f.path.equals(this.path)) {
                return true;
            }
            return false;
        }
        return this.path.equals(f.path);
    }

    /**
     * Returns 1 minus the key comparison: equal keys give 1, and a smaller key gives more than 1.
     */
    public final int indexOf(Object obj) {
        FilePath f = (FilePath) obj;
        return 1 - this.sortKey().compareTo(f.sortKey());
    }

    /**
     * A directory's trailing slash is skipped in the search but kept in the result: "/a/b/" gives
     * "b/" and "/a/x" gives "x", while parentPath of either gives "/a/".
     */
    public final String getFile() {
        int i = this.path.lastIndexOf('/', this.path.length() - (this.directory ? 2 : 1));
        if (i == -1) {
            return this.path;
        }
        return this.path.substring(i + 1);
    }

    public final String parentPath() {
        int i = this.path.lastIndexOf('/', this.path.length() - (this.directory ? 2 : 1));
        return this.path.substring(0, i + 1);
    }

    public String toString() {
        return this.fileSystem + " " + this.path;
    }
}
