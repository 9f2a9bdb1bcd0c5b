package com.lanvelor.ad.conversion;

import org.apache.commons.codec.binary.Base64;

/**
 * A {@link Coder} that uses Base64 to encode / decode.
 * 
 */
public class Base64Coder implements Coder {
	
	/**
	 * Stored blobs start with this marker, so decode can tell Base64 output from unencoded data.
	 */
	public static final String IDENTIFIER = "{b64}";

	/** {@inheritDoc} */
	@Override
	public String identifier() {
		return IDENTIFIER;
	}

	/**
	 * {@inheritDoc} if the BLOB does not start with "{b64}" this is interpreted as UnEncoded, therefore
	 * a RunTimeException will be thrown.
	 * 
	 * @param encoded - a byte[] representation of the the encoded string
	 */
	@Override
	public byte[] decode(byte[] encoded) {
		String result = new String(encoded);
		if(result.startsWith(IDENTIFIER)){
			// Only the text after the five-character marker is Base64; both string conversions use
			// the platform default charset.
			return Base64.decodeBase64(result.substring(IDENTIFIER.length()).getBytes());
		}
		// Unmarked input is rejected instead of being returned unchanged.
		throw new RuntimeException("byte[] was not encoded with " + IDENTIFIER + " unable to decode!");
	}

	/** {@inheritDoc} */
	@Override
	public byte[] encode(byte[] toEncode) {
		StringBuffer sb = new StringBuffer();
		sb.append(IDENTIFIER);
		// Marker first, then Base64 text, which is exactly the form decode accepts.
		sb.append(new String(Base64.encodeBase64(toEncode)));
		return sb.toString().getBytes();
	}

}
