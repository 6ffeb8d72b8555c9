package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Simple wrapper around an output stream which counts the number of bytes flowing through.
 * No buffering.
 */
public final class ByteCountingOutputStream extends OutputStream {

    private OutputStream out; // The stream we're wrapping

    private Navigator statsSink; // stat sink


    public ByteCountingOutputStream(OutputStream out, Navigator statsSink) {
        this.out = out;
        this.statsSink = statsSink;
    }


    /**
     * The stats events go out only after the write returns; a write that throws reports nothing.
     */
    public final void write(final int b) throws IOException {
        this.out.write(b);
        // We assume the above has succeeded
        statsSink.handleEvent(1093639, 17, 1, 0, null, null, null);
        statsSink.handleEvent(1093639, 20, 1, 0, null, null, null);
    }


    public final void write(final byte[] buffer) throws IOException {
        this.out.write(buffer);
        // We assume the above has succeeded
        statsSink.handleEvent(1093639, 17, buffer.length, 0, null, null, null);
        statsSink.handleEvent(1093639, 20, buffer.length, 0, null, null, null);
    }


    /**
     * Counts the requested length, which is right because OutputStream.write either writes all of
     * it or throws.
     */
    public final void write(final byte buffer[], final int offset, final int length) throws IOException {
        this.out.write(buffer, offset, length);
        // We assume the above has succeeded
        statsSink.handleEvent(1093639, 17, length, 0, null, null, null);
        statsSink.handleEvent(1093639, 20, length, 0, null, null, null);
    }


    /**
     * Writes made directly on the returned stream go around this wrapper and are not counted.
     */
    public final OutputStream getStream() {
        return this.out;
    }


    public final void flush() throws IOException {
        this.out.flush();
    }

    public final void close() throws IOException {
        this.out.close();
    }
}
