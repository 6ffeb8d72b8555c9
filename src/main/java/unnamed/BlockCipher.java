package unnamed;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#7 padding (the JDK's javax.crypto.Cipher), in the shape the stream
 * classes use. doFinal, like reset, leaves the cipher at the start of a new message with the
 * same key and IV, so every chunk is encrypted on its own.
 */
public final class BlockCipher {

    private final Cipher cipher;
    private boolean encrypt;
    private ChatInfo keys;

    public BlockCipher() {
        try {
            // "PKCS5Padding" is the JDK's name for this padding on AES's 16-byte blocks.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public void init(boolean encrypt, ChatInfo keys) {
        this.encrypt = encrypt;
        this.keys = keys;
        // keys must be set before reset; every later reset starts a new message with the same key
        // and IV.
        reset();
    }

    public void reset() {
        try {
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(keys.key, "AES"), new IvParameterSpec(keys.iv));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public int getOutputSize(int length) {
        // Counts buffered input and padding: when encrypting, 20 new bytes give 32.
        return cipher.getOutputSize(length);
    }

    /**
     * Returns the number of bytes written to output.
     */
    public int update(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        try {
            return cipher.update(input, offset, length, output, outputOffset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * Writes the last block(s) and returns their length.
     */
    public int doFinal(byte[] output, int outputOffset) {
        try {
            // When decrypting, bad padding surfaces here as IllegalStateException.
            return cipher.doFinal(output, outputOffset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
