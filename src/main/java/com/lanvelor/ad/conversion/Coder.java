package com.lanvelor.ad.conversion;

/**
 * Encodes and Decodes BLOB for storage in the persistence layer.
 * 
 */
public interface Coder {

	/**
	 * Produces the stored form of a BLOB; decode of the same Coder reverses it.
	 */
	byte[] encode(byte[] toEncode);

	/**
	 * @param encoded the BLOB to be decoded.
	 * @return The Decoded BLOB
	 */
	byte[] decode(byte[] encoded);

	/**
	 * A unique identifier (Recommended in {brackets}) to decide what type to read the object as.
	 * @return The identifier / marker for this {@link Coder}'s encoding / decoding.
	 */
	String identifier();

}
