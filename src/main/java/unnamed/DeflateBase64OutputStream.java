package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * A stream to compress, encrypt and Base64-encode data
 * into &lt;x&gt; lines.
 *
 */
public final class DeflateBase64OutputStream
extends OutputStream {

    /**
     * The destination of compressed messages.
     */
    public OutputStream out;
    /**
     * The destination of processing events from this filter
     * stream.
     */
    private Navigator listener;
    /**
     * Handles block encryption.
     */
    private BlockCipher encoder;
    /**
     * The output stream to store deflated data.
     */
    private GrowableOutputStream deflated;
    /**
     * The encoding output stream to collect encrypted
     * and then encoded data.
     */
    private GrowableOutputStream encoded;

    /**
     * If true, use the plain deflater; set after a
     * deflate failure.
     */
    private static boolean fallback = false;

    /**
     * Costructs a <code>DeflateBase64OutputStream</code>
     * data sink for deflate compression and
     * encryption.
     *
     * @param out OutputStream to write encoded data to.
     * @param listener Navigator to notify upon raw
     *  message processing.
     * @param encoderKeys the encoder keys
     */
    public DeflateBase64OutputStream(OutputStream out,
    Navigator listener, ChatInfo encoderKeys) {

        super();
        this.out = out;
        this.listener = listener;
        this.encoder = new BlockCipher();
        this.encoder.init(true, encoderKeys);
        this.deflated = new GrowableOutputStream();
        this.encoded = new GrowableOutputStream();

    }

    /**
     * Delegates to <code>write( byte[] )</code>.
     *
     * @throws IOException if writing fails.
     */
    public void write(int i) throws IOException {
        // OutputStream.write(byte[]) routes to write(b, 0, 1), so each single byte becomes its own
        // line.
        byte[] b = new byte[]{(byte) i};
        this.write(b);
    }

    /**
     * Resets the encoder, then deflates, encrypts and
     * Base64-encodes the given bytes and writes them
     * as one &lt;x&gt; line.
     *
     * @param b the data to write.
     * @throws IOException if writing fails.
     */
    public void write(byte[] b, int off, int len)
    throws IOException {

        this.listener.handleEvent(1093639,
            20, len, 0, null, null, null);

        // Reset before every call so each line is encrypted on its own; the reader finishes each
        // line with doFinal.
        encoder.reset();

        // The buffers are reused between lines; only their counts are cleared.
        deflated.count = 0;
        encoded.count = 0;

        OutputStream deflate;
        try {
            if (fallback) {
                deflate = new DeflaterOutputStream(deflated,
                        new Deflater(9));
            } else {                
                // finish is called before close in this mode so all compressed data reaches
                // deflated.
                deflate = new DeflaterOutputStream(deflated,
                        new Deflater(9), true);
            }
            deflate.write(b, off, len);
            if (!fallback) {
                ((DeflaterOutputStream) deflate).finish();
            }
            deflate.close();
        } catch (IOException ioe) {
            // Any later write by any instance uses the plain deflater. This line still goes out
            // with whatever was deflated before the failure.
            fallback = true;
        }

        // Plaintext goes to the cipher 16 bytes at a time; 32 bytes leaves room for what update
        // writes back.
        final int QUAD_ENCODED = 32, QUAD_ENCRYPTED = 16;
        
        byte[] quad = new byte[QUAD_ENCODED];
        
        off = 0;
        int encrypted;
        final int bufLen = this.deflated.count;
        
        int copied = 0;                
        long begin = System.currentTimeMillis();
        
        while (copied < bufLen) {            
            // The last piece may be shorter, such as 5 of 21 bytes.
            encrypted = Math.min(QUAD_ENCRYPTED, bufLen - copied);                
            len = this.encoder.update(
                    deflated.buffer, off, encrypted, quad, 0);
            
            this.encoded.write(quad, 0, len);               
            copied += encrypted;
            off += QUAD_ENCRYPTED;
        }
        len = this.encoder.doFinal(quad, 0);
        this.encoded.write(quad, 0, len);
        
        long end = System.currentTimeMillis();
        
        // One line per call; the trailing newline is what ends a chunk for Base64InputStream.
        String base64 = "<x>" + Base64.encode(encoded.buffer,0,encoded.count) + "</x> \n";
        this.out.write(base64.getBytes("UTF-8"));
            
        // For 20 encrypted bytes: (20 + 2) / 3 = 7, 7 << 2 = 28 Base64 characters, reported as 38.
        this.listener.handleEvent(1093639,
            17, 10 + ((this.encoded.count + 2) / 3 << 2), 0,
            null, null, null);
        
        this.out.flush();
        System.gc();

    }

    /**
     * Delegates to <code>out.flush()</code>.
     *
     * @throws IOException if flushing fails.
     */
    public void flush() throws IOException {
        this.out.flush();
    }

    /**
     * Closes the target without writing any further line.
     */
    public void close() throws IOException {
        this.out.close();
    }
}
