package unnamed;

import java.io.IOException;

/**
 * Base64 as the callers use it: the JDK's java.util.Base64 for whole strings, and one quartet at a
 * time for the secure stream (Base64InputStream).
 */
public final class Base64 {

    public static String encode(byte[] data, int offset, int length) {
        byte[] part = new byte[length];
        // The JDK encoder takes a whole array, so the range is copied out first.
        System.arraycopy(data, offset, part, 0, length);
        return java.util.Base64.getEncoder().encodeToString(part);
    }

    /**
     * Characters outside the Base64 alphabet, such as line breaks, are skipped.
     */
    public static byte[] decode(String text) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            // Malformed input is reported as IOException, like the other decode failures here.
            throw new IOException(e.getMessage());
        }
    }

    public static int decodedLength(String text) throws IOException {
        // The text is decoded in full just to count the bytes.
        return decode(text).length;
    }

    /**
     * Returns the number of bytes written to output.
     */
    public static int decodeInto(byte[] output, String text) throws IOException {
        byte[] data = decode(text);
        // output must hold all decoded bytes from index 0, or the copy throws.
        System.arraycopy(data, 0, output, 0, data.length);
        return data.length;
    }

    /**
     * Decodes one quartet into 1 to 3 bytes ('=' padding shortens it) and returns their count.
     */
    public static int decodeBlock(char c0, char c1, char c2, char c3, byte[] output, int offset) throws IOException {
        // '=' is not accepted in the first two positions; valueOf throws for it. "TWE=" gives 77
        // and 97 and returns 2.
        int bits = (valueOf(c0) << 18) | (valueOf(c1) << 12);
        // The cast keeps the low 8 bits of each shifted value.
        output[offset] = (byte) (bits >> 16);
        if (c2 == '=') {
            return 1;
        }
        bits |= valueOf(c2) << 6;
        output[offset + 1] = (byte) (bits >> 8);
        if (c3 == '=') {
            return 2;
        }
        bits |= valueOf(c3);
        output[offset + 2] = (byte) bits;
        return 3;
    }

    private static int valueOf(char c) throws IOException {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        throw new IOException("not a Base64 character: " + (int) c);
    }
}
