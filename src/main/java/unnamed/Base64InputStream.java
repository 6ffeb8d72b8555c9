package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * A stream class for reading Base64-encoded, encrypted
 * and compressed &lt;x&gt; chunks, one chunk per line.
 *
 * Calling <code>read()</code> on this stream reads encoded data from
 * the enclosed stream. The call blocks until either:
 * <ul>
 * <li>a newline character (<code>\n</code>) ends a chunk of
 * encoded data,</li>
 * <li>the end of the input stream has been reached.</li></ul>
 *
 */
public final class Base64InputStream
extends InputStream {

    /**
     * The destination of receive events
     * from this filter stream.
     */
    private Navigator listener;
    /**
     * The underlying input stream.
     */
    private InputStream in;
    /**
     * Handles block decryption.
     */
    private BlockCipher decoder;
    /**
     * Collects the Base64-decoded data
     * of the current chunk.
     */
    private GrowableOutputStream pending
    = new GrowableOutputStream();
    /**
     * Counts how many characters in the current 
     * quartet have been read.
     */
    private int charCount = 0;
    /**
     * Stores a block of 4 encoded characters.
     */
    private char[] quad = new char[4];
    /**
     * Stores the decoded bytes of a quartet.
     */
    private byte[] bytes = new byte[4];
    /**
     * Buffers read data from the enclosed stream.
     */
    private byte[] buffer = new byte[64];
    /**
     * The inflated data of the last chunk.
     */
    private ByteArrayInputStream decoded;
    /**
     * If true, use the raw inflater. False by default,
     * set after an inflate failure.
     */
    public static boolean legacyMode = false;
    /**
     * If true, read <code>available()</code>
     * bytes from the buffered stream. True by default.
     */
    public static boolean useAvailable = true;
    /**
     * Encoded bytes read and chunks decoded by all instances, for the connection log.
     */
    public static int byteCount, blockCount;

    /**
     * Creates a <code>Base64InputStream</code> with
     * predefined decryption keys.
     */
    public Base64InputStream(InputStream in, Navigator listener,
    ChatInfo decoderKeys) {
        this.in = in;
        this.listener = listener;
        // Decryption state lives in this one cipher for the whole stream; every chunk ends with
        // doFinal on it.
        decoder = new BlockCipher();
        decoder.init(false, decoderKeys);
    }

    /**
     * Reads the next byte of data from this
     * input stream.
     *
     * @return the value of the next decoded byte or
     *  <code>-1</code>
     * @throws IOException on read failure.
     */
    public int read() throws IOException {
        byte[] data = new byte[1];
        if (read(data, 0, 1) == -1) {
            return -1;
        }
        // Mask to 0..255; a raw 0xFF byte would otherwise come back as -1 and look like end of
        // stream.
        return data[0] & 0xFF;
    }

    /**
     * Reads data from a &lt;x&gt; stream into
     * the provided buffer. Blocks until
     * an end of chunk is detected,
     * or when the end of stream is reached.
     *
     */
    public int read(byte[] dst, int off, int len)
    throws IOException {
        // total counts the encoded bytes read during this call only; it is reported to the
        // listener.
        int offset, decodedLen, length = 0, total = 0;
            while(decoded == null) {
                // Read in a new chunk to decode.
                try {
                    length = buffer.length;
                    if (useAvailable) {
                        length = Math.min(buffer.length, in.available());
                        // When available() reports nothing, ask for 1 byte so the read still
                        // blocks; a zero-length read returns 0 and the loop would spin.
                        if (length <= 0) {
                            length = 1;
                        }
                    }
                } catch (Throwable tw) {
                    // available() failed once, so every instance stops using it and reads up to
                    // the full 64-byte buffer.
                    useAvailable = false;
                    length = buffer.length;
                }
                decodedLen = in.read(buffer, 0, length);
                // Check EOS.
                if(decodedLen == -1) {
                    // End of stream returns -1 even if a partial quartet or bytes without a
                    // closing newline remain; those are never returned.
                    listener.handleEvent(1093639,
                        16,
                        total, 0, null, null, null);
                    return -1;
                }
                total += decodedLen;
                // Static and shared by all instances.
                byteCount += decodedLen;
                // Collect quartets; a newline ends a chunk.
                for(int i = 0; i < decodedLen; i++) {
                    switch(buffer[i]) {
                        // The newline is not part of the data, and charCount is not reset here, so
                        // a partial quartet carries over into the next line.
                        case 0xA: //newline

                            // Decrypt and inflate the pending data.
                            byte[] output;
                            // A line that decoded to nothing, such as an empty line, produces no
                            // chunk and no event.
                            if (this.pending.count != 0) {
                                GrowableOutputStream encrypted;
                                encrypted = new GrowableOutputStream();
                                // The output buffer is sized before update writes straight into
                                // encrypted.buffer.
                                offset = this.decoder.getOutputSize(
                                        this.pending.count);
                                encrypted.ensureCapacity(offset);                                
                                offset = 0;
                                
                                offset += this.decoder.update(
                                    this.pending.buffer, offset,
                                    this.pending.count, encrypted.buffer, 0);
                                // encrypted.count was 0, offset contains
                                // the length written by the update
                                offset += this.decoder.doFinal(
                                    encrypted.buffer, offset);
                                // The count is set by hand because the cipher wrote into the
                                // buffer directly.
                                encrypted.count = offset;
                                // Emptied so the next line starts a fresh chunk.
                                this.pending.count = 0;
            
                                ByteArrayOutputStream decryptOut
                                = new ByteArrayOutputStream();
                                // Stays -1 in the error text if inflating fails before the first
                                // read.
                                int lastLen = -1;
            
                                long freeMem, totalMem;
                                freeMem = Runtime.getRuntime().freeMemory();
                                totalMem = Runtime.getRuntime().totalMemory();
            
                                byte[] copy;
                                try {
                                    InputStream ginput;
                                    if (legacyMode) {
                                        ginput = new InflaterInputStream(
                                            new ByteArrayInputStream(
                                                encrypted.buffer, 0,
                                                encrypted.count));
                                    } else {
                                        ginput = new InflaterInputStream(
                                            new ByteArrayInputStream(
                                                encrypted.buffer, 0,
                                                encrypted.count));
                                    }
                                    copy = new byte[64];                                    
                                    while ((lastLen = ginput.read(copy, 0,
                                            copy.length)) != -1) {
                                        decryptOut.write(copy, 0, lastLen);
                                    }
                                } catch (Throwable tw) {
                                    // Any inflate failure, including running out of memory, sets
                                    // legacyMode for every instance and ends this read with an
                                    // unchecked exception; the chunk is lost.
                                    legacyMode = true;
                                    System.gc();
                                    // Give the VM a moment to clean up.
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ie) {
                                    }
                                    throw new RuntimeException(
                                            encrypted.count + " "
                                            + lastLen + " "
                                            + new String(decryptOut.toByteArray())
                                            + "\n");
                                }
                                output = decryptOut.toByteArray();
                                // Counts chunks across all instances.
                                blockCount++;
                                // A second line in the same read goes after the
                                // bytes of the first one, which are not read yet.
                                if (decoded != null) {
                                    // Unread bytes come first. For example, 5 unread bytes plus a
                                    // 3-byte new chunk give an 8-byte stream with the old bytes in
                                    // front.
                                    decryptOut.reset();
                                    copy = new byte[decoded.available()];
                                    decryptOut.write(copy, 0, decoded.read(copy, 0, copy.length));
                                    decryptOut.write(output, 0, output.length);
                                    output = decryptOut.toByteArray();
                                }
                                decoded = new ByteArrayInputStream(
                                    output, 0,
                                    output.length);
                                // Event 21 carries the inflated length of the chunk, including any
                                // carried-over bytes.
                                listener.handleEvent(1093639,
                                    21,
                                    output.length, 0, null, null, null);
                            }
                            break;
                        default:
                            // Fill the encoded quad.
                            quad[charCount++] = (char) buffer[i];
                            // A full quartet is ready to be decoded.
                            if (charCount > 3) {
                                try {
                                    int quadLen =
                                    Base64.decodeBlock(quad[0], quad[1], quad[2],
                                        quad[3], bytes, 0);
                                    // Place the decoded quartet into the decrypt buffer.
                                    pending.write(bytes, 0, quadLen);
                                    // Reset only after a quartet decodes successfully; an invalid
                                    // character ends the read with an IOException that shows the
                                    // whole buffer.
                                    charCount = 0;
                                } catch(IOException ioe) {
                                    // Found invalid character.
                                    throw new IOException(
                                        "Cannot parse the portion of base64: [" + new String(
                                            buffer,0,
                                            decodedLen) + "]");
                                }
                            }
                    }
                }
            }
        // total is 0 when this call only serves bytes left from an earlier chunk.
        listener.handleEvent(1093639,
            16,
            total, 0, null, null, null);
        // Find out how much data the inflater could lodge
        // into the destination array.
        int readLen = decoded.read(dst, off, len);
        // All data processed, release decoded.
        if(decoded.available() == 0) {
            // Cleared so the next call reads a new chunk from the underlying stream.
            decoded = null;
        }
        return readLen;
    }

    /**
     * Returns the number of inflated bytes
     * left in the current chunk.
     */
    public int available() {
        // Reports 0 between chunks even when encoded bytes are waiting in the underlying stream.
        if (decoded == null) {
            return 0;
        }
        return decoded.available();
    }

}
