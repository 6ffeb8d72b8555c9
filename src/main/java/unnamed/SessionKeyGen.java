/*
 * Derives a key part from a secret and raises it to three random exponents to produce values for
 * sending. It then combines three received values, using the same exponents, into a ChatInfo.
 * generateBlinds must be called before computeToken, which reads the exponents that generateBlinds
 * stores.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates session keys.
 * 
 */
public final class SessionKeyGen {

	private static final Random random = new SecureRandom();
	private static BigInteger modulus = new BigInteger("197");
	private static BigInteger cachedKey;
	private static String cachedSecret;

	private final BigInteger[] parts = new BigInteger[4];

	public SessionKeyGen(String secret) {
		// The last secret's key part is cached in static fields shared by all instances, so a
		// repeated secret skips the byte derivation.
		if(!secret.equals(cachedSecret)) {
			byte[] digest = new RandomByteSource(AppUtils2.encodeString(secret,"UTF-8")).process();
			String hexDigest = HexDigits.encode(digest);
			BigInteger key = new BigInteger(hexDigest,16);
			// The bytes from RandomByteSource are read as a hex number and reduced modulo 197, so
			// the key part lies between 0 and 196.
			parts[0] = key.abs().mod(modulus);
			cachedKey = parts[0];
			cachedSecret = secret;
		} else {
			parts[0] = cachedKey;
		}
	}

	/**
	 * Generates three random exponents and returns
	 * the key part raised to each, modulo the modulus.
	 */
	public String[] generateBlinds() {
		parts[1] = new BigInteger(String.valueOf(Math.abs(random.nextLong())));
		parts[2] = new BigInteger(String.valueOf(Math.abs(random.nextLong())));
		parts[3] = new BigInteger(String.valueOf(Math.abs(random.nextLong())));
		return new String[] {
				parts[0].modPow(parts[1],modulus).toString(),
				parts[0].modPow(parts[2],modulus).toString(),
				parts[0].modPow(parts[3],modulus).toString(),
		};
	}

	/**
	 * Compute the session key.
	 */
	public ChatInfo computeToken(String blinded0, String blinded1, String blinded2) {
		BigInteger a = new BigInteger(blinded0).modPow(parts[1],modulus);
		BigInteger b = new BigInteger(blinded1).modPow(parts[2],modulus);
		BigInteger c = new BigInteger(blinded2).modPow(parts[3],modulus);
		// The product of the three values is not reduced; its decimal text is turned into bytes
		// and hex-encoded for the ChatInfo.
		BigInteger result = a.multiply(b).multiply(c);
		RandomByteSource hash = new RandomByteSource(AppUtils2.encodeString(result.toString(),"UTF-8"));
		byte[] password = hash.process();
		return new ChatInfo(HexDigits.encode(password),16,16);
	}
	
}
