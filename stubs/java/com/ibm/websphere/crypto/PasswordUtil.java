/* Stand-in for the application server's password utility, which cannot be had here: decodes its {xor} form. */
package com.ibm.websphere.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordUtil {
	private static final String XOR_PREFIX = "{xor}";

	/**
	 * Decodes "{xor}" followed by the base64 of the password's bytes, each XORed with '_'. Any
	 * other text, null included, is returned unchanged.
	 */
	public static String passwordDecode(String encoded) {
		if (encoded == null || !encoded.startsWith(XOR_PREFIX)) {
			return encoded;
		}
		byte[] bytes = Base64.getDecoder().decode(encoded.substring(XOR_PREFIX.length()));
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= '_';
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
