package unnamed;

/**
 * The AES parameters of a secure session. The key is the first keyLength characters of the text,
 * one byte each, and the IV the ivLength characters after them; SessionKeyGen passes the 32 hex
 * digits of an MD5 digest with 16 and 16.
 */
public final class ChatInfo {

    public final byte[] key;
    public final byte[] iv;

    public ChatInfo(String material, int keyLength, int ivLength) {
        key = new byte[keyLength];
        iv = new byte[ivLength];
        // material needs at least keyLength + ivLength characters, or charAt throws.
        for (int i = 0; i < keyLength; i++) {
            // The cast keeps the low 8 bits, which leaves ASCII hex digits unchanged.
            key[i] = (byte) material.charAt(i);
        }
        for (int i = 0; i < ivLength; i++) {
            iv[i] = (byte) material.charAt(keyLength + i);
        }
    }
}
