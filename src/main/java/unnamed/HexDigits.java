/*
 * Turns each byte into two hex digits, high nibble first, so the text is twice as long as the
 * input.
 */
package unnamed;

/**
 * Lower-case hexadecimal text of bytes.
 */
public final class HexDigits {

    public static final char[] digits = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The mask after the shift drops the sign bits, so a byte of -1 gives "ff".
            sb.append(digits[(data[i] >> 4) & 0xf]).append(digits[data[i] & 0xf]);
        }
        return sb.toString();
    }
}
