package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple wrapper around an input stream which counts the number of bytes flowing through.
 * No buffering.
 */
public final class ByteCountingInputStream extends InputStream {


    /**
     * Every read goes straight to this stream; nothing is buffered here, so the count matches what
     * callers actually receive.
     */
    private InputStream source; // The stream we're wrapping
    private int bytesRead; // The number of bytes read so far
    public static int byteCount; // The bytes read by all instances, for the connection log

    private Navigator statsSink;  // stat sink


    public ByteCountingInputStream(InputStream source, Navigator statsSink) {
        this.source = source;
        this.statsSink = statsSink;
    }


    public final int available() throws IOException {
        return source.available();
    }


    /**
     * The counter is bumped before the read, so a read that returns -1 at end of stream or throws
     * still adds one.
     */
    public final int read() throws IOException {

        // Count the byte before reading it
        bytesRead++;
        byteCount++;

        return source.read();
    }


    public final int read(final byte b[]) throws IOException {

        // At end of stream this returns -1, which is added to the count as is and lowers it by
        // one.
        int bytesRead = source.read(b, 0, b.length);

        this.bytesRead += bytesRead;
        byteCount += bytesRead;

        return bytesRead;
    }


    public static boolean availableSupported = true;


    public final int read(final byte b[], final int off, final int len) throws IOException {

        int len2 = len;

        // Shared by every instance: one failing available() turns off the clamp for all of them.
        if (availableSupported) {
            try {
                // Ask for no more than is available, but for at least one byte
                len2 = Math.min(len2, source.available());

                // available() may return 0 even though data is still coming; asking for one byte
                // keeps read blocking instead of returning 0.
                if (len2 <= 0) {
                    len2 = 1;
                }
            } catch (Throwable ignored) {
                // available() failed, so stop using it
                availableSupported = false;
                len2 = len;
            }
        }

        int bytesRead = source.read(b, off, len2);

        this.bytesRead += bytesRead;
        byteCount += bytesRead;

        return bytesRead;
    }


    public final long skip(final long n) throws IOException {
        return source.skip(n);
    }


    public final void close() throws IOException {
        source.close();
    }


    public final synchronized void mark(final int readLimit) {
        source.mark(readLimit);
    }


    public final synchronized void reset() throws IOException {
        this.source.reset();
    }


    /**
     * Sends the same total under two event codes and then resets it, so each flush reports only
     * the bytes since the previous one.
     */
    public final void flushStats() {
        statsSink.handleEvent(1093639, 16, bytesRead, 0, null, null, null);
        statsSink.handleEvent(1093639, 21, bytesRead, 0, null, null, null);
        bytesRead = 0;
    }
}
