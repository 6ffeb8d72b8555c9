/*
 * Storage contract with a device file-connection backend and a record-store backend: listing roots
 * and children, sizes, reads, whole or partial writes, delete, rename, mkdir, and release, which
 * does nothing in the device backend.
 */
package unnamed;

import java.io.IOException;

public interface FileSystem {

    ListStore listRoots();

    ListStore list(boolean onlyDirs);

    ListStore listChildren(FilePath root, boolean flat, boolean onlyDirs) throws IOException;

    long getSize(FilePath file) throws IOException;

    byte[] readFile(FilePath file) throws IOException;

    boolean writeFile(FilePath filath, byte[] content) throws IOException;

    boolean writeFile(FilePath filath, byte[] content, int i, int i2) throws IOException;

    FilePath delete(FilePath file) throws IOException;

    void release(FilePath file) throws IOException;

    void rename(FilePath file, String name) throws IOException;

    void mkdir(FilePath dir) throws IOException;
}
