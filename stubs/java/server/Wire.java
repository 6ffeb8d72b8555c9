/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * Wire: the secure transport as the client frames it (SessionKeyGen, DeflateBase64OutputStream,
 * Base64InputStream): the start/proc key agreement modulo 197 and, per chunk, zlib + AES-128-CBC
 * (PKCS#5/7 padding) + Base64.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Wire {

    static final BigInteger MODULUS = BigInteger.valueOf(197);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    /** A codec for the key material the client derives: the lower-case hex of MD5(decimal(K)). */
    public Wire(String hexKey) {
        byte[][] kv = keyAndIv(hexKey);
        key = new SecretKeySpec(kv[0], "AES");
        iv = new IvParameterSpec(kv[1]);
    }

    /** How the client's ChatInfo(hex, 16, 16) turns the hex text into AES key and IV. */
    static byte[][] keyAndIv(String hex) {
        byte[] ascii;
        try {
            ascii = hex.getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        byte[] k = new byte[16];
        byte[] v = new byte[16];
        System.arraycopy(ascii, 0, k, 0, 16);
        System.arraycopy(ascii, 16, v, 0, 16);
        return new byte[][] {k, v};
    }

    /**
     * Server side of the key agreement: for the client's name and dh1..dh3, fills reply[0..2] with the
     * server's values and returns the hex key material both sides then share.
     */
    public static String agree(String name, String[] dh, String[] reply) throws Exception {
        BigInteger g = new BigInteger(1, md5(name.getBytes("UTF-8"))).mod(MODULUS);
        BigInteger k = BigInteger.ONE;
        for (int i = 0; i < 3; i++) {
            BigInteger s = new BigInteger(62, RANDOM).add(BigInteger.ONE);
            reply[i] = g.modPow(s, MODULUS).toString();
            BigInteger c = new BigInteger(dh[i] == null || dh[i].length() == 0 ? "0" : dh[i].trim());
            k = k.multiply(c.modPow(s, MODULUS));
        }
        return hex(md5(k.toString().getBytes("UTF-8")));
    }

    static byte[] md5(byte[] b) throws Exception {
        return MessageDigest.getInstance("MD5").digest(b);
    }

    static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 15, 16)).append(Character.forDigit(b[i] & 15, 16));
        }
        return sb.toString();
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, key, iv);
        return c.doFinal(data);
    }

    /** AES + Base64 without zlib: how the client sends the log-in password. */
    public String decryptPassword(String b64) throws Exception {
        return new String(crypt(Cipher.DECRYPT_MODE, Server.base64Decode(b64)), "UTF-8");
    }

    /** The text of one client &lt;x&gt; chunk: Base64 → AES → inflate → UTF-8. */
    public String decodeChunk(String b64) throws Exception {
        byte[] z = crypt(Cipher.DECRYPT_MODE, Server.base64Decode(b64.trim()));
        Inflater inf = new Inflater();
        inf.setInput(z);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!inf.finished()) {
            int n = inf.inflate(buf);
            if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                break;
            }
            out.write(buf, 0, n);
        }
        inf.end();
        return new String(out.toByteArray(), "UTF-8");
    }

    /** One server line for the client: Base64(AES(zlib(utf8(xml)))), without the newline. */
    public String encodeLine(String xml) throws Exception {
        Deflater d = new Deflater(9);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        d.setInput(xml.getBytes("UTF-8"));
        d.finish();
        while (!d.finished()) {
            int n = d.deflate(buf);
            out.write(buf, 0, n);
        }
        d.end();
        return Server.base64Encode(crypt(Cipher.ENCRYPT_MODE, out.toByteArray()));
    }
}
