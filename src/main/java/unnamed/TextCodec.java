package unnamed;

import java.security.MessageDigest;

/**
 * Bytes of a text field, and the 16-byte MD5 digest of a block of data.
 */
public final class TextCodec {

	public static byte[] encode(String text) {
		// Uses the platform's default charset.
		return text.getBytes();
	}

	public static byte[] encode(byte[] data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return md.digest(data);
		} catch (Exception e) {
			e.printStackTrace();
			// Null when MD5 is unavailable.
			return null;
		}
	}
}
