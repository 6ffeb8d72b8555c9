package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class JsrFileSystem implements FileSystem {

    private FileConnection connection;
    private static JsrFileSystem instance;

    /**
     * Creates the shared instance on first call; all callers share its single connection field.
     */
    public static JsrFileSystem getInstance() {
        if (instance == null) {
            instance = new JsrFileSystem();
        }
        return instance;
    }

    /**
     * Mode 1 is Connector.READ; the connection stays open in the field after returning.
     */
    public final long getSize(FilePath file) {
        try {
            connection = this.openConnection(file.path, 1);
            return connection.fileSize();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * A missing file is created through a second, read-write connection before reading. Bytes are
     * copied in 1024-byte chunks into a buffer presized by getSize until read returns -1.
     */
    public final byte[] readFile(FilePath file) {
        try {
            this.connection = openConnection(file.path, 1);
            if (!connection.exists()) {
                this.connection = openConnection(file.path, Connector.READ_WRITE);
                this.connection.create();
            }
            InputStream is = connection.openInputStream();
            try {
                GrowableOutputStream os = new GrowableOutputStream((int) getSize(file));
                byte[] _buf = new byte[1024];
                while (true) {
                    int n = is.read(_buf);
                    if (n == -1) {
                        break;
                    }
                    os.write(_buf, 0, n);
                    continue;
                }
                return os.toByteArray();
            } finally {
                is.close();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * mode is a Connector access mode. A failure to close the previous connection is printed and
     * skipped so the new one still opens; an open failure is rethrown as is.
     */
    private FileConnection openConnection(String path, int mode) {
        try {
            try {
                if (this.connection == null) {
                    connection = (FileConnection) Connector.open("file://localhost" + path, mode);
                } else {
                    try {
                        this.connection.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    connection = (FileConnection) Connector.open("file://localhost" + path, mode);
                }
            } catch (IOException e) {
                ("filefs: IOException " + e.getClass() + " " + e.getMessage()).toString();
                throw e;
            }
            return connection;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Each registered root name becomes a FilePath whose directory flag depends on whether the
     * name ends in a slash.
     */
    public final ListStore list(boolean onlyDirs) {
        ListStore store = new ListStore();
        for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
            String root = (String) e.nextElement();
            FilePath file = new FilePath(root);
            file.fileSystem = this;
            store.addElement(file);
        }
        return store;
    }

    public final ListStore listRoots() {
        return list(false);
    }

    /**
     * The root "/" lists the registered roots. Otherwise each entry name, which JSR-75 ends with a
     * slash for directories, is appended to file.path, so that path must end in a slash.
     * Sorter.mergeSort receives the list's backing array and a copy of it, and the list itself is
     * returned.
     */
    public final ListStore listChildren(FilePath file, boolean name, boolean bind) {

        if ("/".equals(file.path)) {
            return list(false);
        }

        try {
            this.connection = openConnection(file.path, 1);
            ListStore _ls = new ListStore();

            Enumeration e;
            for (e = this.connection.list(); e.hasMoreElements();) {
                String f = (String) e.nextElement();
                FilePath fi = new FilePath(file.path, f);
                fi.fileSystem = this;
                // only directories are listed when bind is set
                if (!fi.directory && bind) {
                    continue;
                }
                _ls.addElement(fi);
            }
            FilePath[] ls = new FilePath[_ls.size()];
            _ls.copyInto(ls);
            Sorter.mergeSort(_ls.getElementData(), _ls.size(), ls);
            return _ls;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns false when an existing file cannot be written and creates a missing one; data is
     * written from the start of the file.
     */
    public final boolean writeFile(FilePath file, byte[] data) {

        OutputStream out;
        try {
            this.connection = openConnection(file.path, Connector.READ_WRITE);
            if (connection.exists() && !connection.canWrite()) {
                return false;
            }
            if (!connection.exists()) {
                this.connection.create();
            }
            out = this.connection.openOutputStream();
            out.write(data);
            out.close();
            return true;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * offset and length select the slice of data to write, as in OutputStream.write; the stream,
     * like the other variant's, starts at the file's beginning.
     */
    public final boolean writeFile(FilePath file, byte[] data, int offset, int length) {

        OutputStream out;
        try {
            this.connection = openConnection(file.path, Connector.READ_WRITE);
            if (!connection.exists()) {
                this.connection.create();
            }
            out = this.connection.openOutputStream();
            // The write starts at the given offset.
            out.write(data, offset, length);
            out.close();
            return true;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the same FilePath it was given; a failed delete surfaces unchecked.
     */
    public final FilePath delete(FilePath file) {
        try {
            this.connection = openConnection(file.path, Connector.READ_WRITE);
            this.connection.delete();
            return file;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void release(FilePath file) {
    }

    /**
     * name is the new name within the same directory, which FileConnection.rename takes, not a
     * full path.
     */
    public final void rename(FilePath file, String name) {
        try {
            this.connection = openConnection(file.path, Connector.READ_WRITE);
            this.connection.rename(name);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final void mkdir(FilePath file) {
        try {
            this.connection = openConnection(file.path, Connector.READ_WRITE);
            this.connection.mkdir();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
