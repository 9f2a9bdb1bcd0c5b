package com.torrotro.deployit.conversion;

/**
 * Obfuscates strings with a {@link Coder} so they are not kept in plain text. Strings that already carry the
 * coder's identifier are left as they are when encoding.
 */
public class StringCoder {
	private static Coder coder = new Base64Coder();

	public static String encode(String s) {
		if (s == null) {
			return null;
		}

		// Already-encoded input is returned unchanged, so encoding twice has no further effect.
		if (s.startsWith(coder.identifier())) {
			return s;
		}
		return new String(coder.encode(s.getBytes()));
	}

	public static String decode(String s) {
		if (s == null) {
			return null;
		}

		// Input without the prefix is treated as plain text and returned unchanged, so unencoded
		// values read from a file still work.
		if (s.startsWith(coder.identifier())) {
			return new String(coder.decode(s.getBytes()));
		}
		return s;
	}
}
