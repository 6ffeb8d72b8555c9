/*
 * Holds a 128-bit identifier as two longs, parsed from or printed as the 8-4-4-4-12 dashed hex
 * form, or built big-endian from 16 bytes. randomUUID fills the bytes from RandomByteSource seeded
 * with the current time, then sets the version and variant bits.
 */
package unnamed;

public final class Uuid {

    public long leastSigBits;
    public long mostSigBits;

    public static Uuid parse(String name) {
        return fromString(name);
    }

    public static Uuid randomUUID() {
        byte[] randomBytes = new RandomByteSource(String.valueOf(System.currentTimeMillis()).getBytes()).process();
        // Keeps only the low nibble of byte 6 and sets the high nibble to 3, the version field.
        randomBytes[6] = (byte) (randomBytes[6] & 0xffffff0f);
        randomBytes[6] = (byte) (randomBytes[6] | 0x30);
        // Forces the top two bits of byte 8 to binary 10, the variant field of the standard
        // layout.
        randomBytes[8] = (byte) (randomBytes[8] & 0xffffff3f);
        randomBytes[8] = (byte) (randomBytes[8] | 0xffffff80);
        return new Uuid(randomBytes);
    }

    public static Uuid fromString(String string) {
        int dashPos = string.indexOf("-", 0);
        // The first three groups fill the high long (32 + 16 + 16 bits) and the last two fill the
        // low long (16 + 48). For example, "12345678-9abc-def0-1234-56789abcdef0" gives
        // 0x123456789abcdef0 for both halves. Each group is parsed on its own, so no group exceeds
        // the range of Long.parseLong.
        long low = Long.parseLong(string.substring(0, dashPos), 16);
        int prevIndex = dashPos + 1;
        dashPos = string.indexOf("-", prevIndex);
        low <<= 16;
        low |= Long.parseLong(string.substring(prevIndex, dashPos), 16);
        prevIndex = dashPos + 1;
        dashPos = string.indexOf("-", prevIndex);
        low <<= 16;
        low |= Long.parseLong(string.substring(prevIndex, dashPos), 16);
        prevIndex = dashPos + 1;
        dashPos = string.indexOf("-", prevIndex);
        long high = Long.parseLong(string.substring(prevIndex, dashPos), 16);
        prevIndex = dashPos + 1;
        high <<= 48;
        high |= Long.parseLong(string.substring(prevIndex), 16);
        return new Uuid(low, high);
    }

    /**
     * The first argument becomes the most significant half.
     */
    public Uuid(long l, long l1) {
        mostSigBits = l;
        leastSigBits = l1;
    }

    public Uuid(byte[] data) {
        long msb = 0;
        long lsb = 0;

        int i;
        int k;

        // data needs at least 16 bytes: bytes 0 to 7 form mostSigBits and bytes 8 to 15 form
        // leastSigBits.
        for (i = 0, k = 0; i < 8; i++, k++) {
            msb = (msb << 8) | (data[k] & 0xFF);
        }

        for (i = 8, k = 8; i < 16; i++, k++) {
            lsb = (lsb << 8) | (data[k] & 0xFF);
        }

        mostSigBits = msb;
        leastSigBits = lsb;
    }

    public final String toString() {
        // Each group is the matching bit range of one half, padded to its width.
        return new StringBuffer().append(
                digits(
                    mostSigBits >> 32,
                    8))
                .append(
                    "-")
                .append(
                    digits(mostSigBits >> 16,
                    4)).append(
                    "-").append(digits(mostSigBits, 4)).append(
                "-").append(digits(leastSigBits >> 48,
                4)).append(
                "-").append(
                digits(
                    leastSigBits,
                    12)).toString();
    }

    private static String digits(long value, int digits) {
        // Setting the bit just above the requested width forces leading zeros to print, and
        // substring(1) then drops that extra '1'. For example, value 0x2a with 4 digits gives bits
        // 0x1002a, text "1002a" and the result "002a".
        long hi = 1L << (digits * 4);
        long mask = hi;
        long bits = hi | (value & (mask - 1));
        // hex digits are written from the right end of the buffer
        char[] buf = new char[64];
        int pos = 64;
        do {
            pos--;
            buf[pos] = (char) HexDigits.digits[(int) (bits & 0xfL)];
        } while ((bits >>>= 4) != 0L);
        String s = new String(buf, pos, 64 - pos).substring(1);
        return s;
    }

    public final boolean equals(Object object) {
        if ((object instanceof Uuid)) {
            Uuid rhs = (Uuid) object;
            return (rhs.leastSigBits == leastSigBits)
                    && (rhs.mostSigBits == mostSigBits);
        }
        return false;
    }

    public final int hashCode() {
        // The hash is cached, with -1 meaning not yet computed; a hash that happens to equal -1 is
        // simply recomputed on each call.
        if (hash == -1)
            hash = (int) ((mostSigBits >> 32) ^ mostSigBits
                    ^ (leastSigBits >> 32) ^ leastSigBits);
        return hash;
    }

    private int hash = -1;
}
