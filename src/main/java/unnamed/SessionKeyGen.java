package unnamed;

import java.util.Random;

/**
 * Generates session keys.
 * 
 */
public final class SessionKeyGen {

	private static final Random random = new Random();
	private static BigNum modulus = new BigNum("197");
	private static BigNum cachedKey;
	private static String cachedSecret;

	private final BigNum[] parts = new BigNum[4];

	public SessionKeyGen(String secret) {
		if(!secret.equals(cachedSecret)) {
			byte[] digest = new RandomByteSource(AppUtils2.encodeString(secret,"UTF-8")).process();
			String hexDigest = RandomByteSource.toHex(digest);
			BigNum key = new BigNum(hexDigest,16);
			parts[0] = key.normalize().mod(modulus);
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
		parts[1] = new BigNum(String.valueOf(Math.abs(random.nextLong())));
		parts[2] = new BigNum(String.valueOf(Math.abs(random.nextLong())));
		parts[3] = new BigNum(String.valueOf(Math.abs(random.nextLong())));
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
		BigNum a = new BigNum(blinded0).modPow(parts[1],modulus);
		BigNum b = new BigNum(blinded1).modPow(parts[2],modulus);
		BigNum c = new BigNum(blinded2).modPow(parts[3],modulus);
		BigNum result = a.multiply(b).multiply(c);
		RandomByteSource hash = new RandomByteSource(AppUtils2.encodeString(result.toString(),"UTF-8"));
		byte[] password = hash.process();
		return new ChatInfo(HexDigits.encode(password),16,16);
	}
	
}
