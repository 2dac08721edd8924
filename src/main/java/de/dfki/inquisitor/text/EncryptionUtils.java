package de.dfki.inquisitor.text;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hashing helpers
 */
public class EncryptionUtils {
	
	/**
	 * The SHA-1 hash of the UTF-8 bytes of the text, as 40 lower case hex digits
	 */
	public static String sha1Hash(String strText) {
		try {
			// SHA-1 digests are 20 bytes, so the hex text always has 40 characters. A null text
			// throws.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(strText.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
