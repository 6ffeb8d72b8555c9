package unnamed;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The MD5 digest of the bytes given (the JDK's MessageDigest).
 */
public final class RandomByteSource {

    private final byte[] data;

    public RandomByteSource(byte[] data) {
        this.data = data;
    }

    /**
     * Each call digests the whole array again and returns a new 16-byte array.
     */
    public byte[] process() {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            // Java platforms are required to support MD5.
            throw new IllegalStateException(e.toString());
        }
    }
}
