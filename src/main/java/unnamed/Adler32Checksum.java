package unnamed;

/* (non-Javadoc)
 * @see Utility that computes the Adler-32 checksum of blocks of data
 */
final class Adler32Checksum {

    /**
     * Update the Adler-32 checksum with the given data.
     * adlerData is the data to compute; null yields 1.
     * start_offset is the offset of the first byte to be used.
     * n is the number of bytes to be used.
     * checksum is the running checksum to be updated.
     * This function returns the checksum for the specified data passed in.
     */
    static long update(long checksum, byte[] adlerData, int start_offset, int n) {
        // s1 is the low 16 bits of the running value and s2 is the high 16 bits. To start a new
        // checksum, pass 1.
        long s1 = checksum & 0xffffL;
        long s2 = (checksum >> 16) & 0xffffL;

        // A null array returns 1, the Adler-32 starting value, whatever checksum was passed in.
        if (adlerData == null)
            return 1;

        while (n > 0) {
            // 5552 bytes is the largest block for which s2 stays below 2^32 before the modulo is
            // taken.
            int k = n < 5552 ? n : 5552;
            n -= k;
            // The loop handles 16 bytes per pass, and the do-while below handles the remaining 0
            // to 15 bytes.
            while (k >= 16) {
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;

                s2 += s1;
                s1 += adlerData[start_offset++] & 0xff;
                s2 += s1;
                k -= 16;
            }
            if (k != 0) {
                do {
                    s1 += adlerData[start_offset++] & 0xff;

                    s2 += s1;
                } while (--k != 0);
            }
            // 65521 is the largest prime below 65536. Example: from 1, the byte 'a' (97) gives
            // s1=98 and s2=98, so the result is 0x00620062.
            s1 %= 65521L;
            s2 %= 65521L;
        }
        return (s2 << 16) | s1;
    }
}
