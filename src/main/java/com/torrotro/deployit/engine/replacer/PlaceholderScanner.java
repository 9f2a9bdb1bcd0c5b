package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.util.Set;

/**
 * Scans a Reader for all unique placeholders and stores them in a Set.
 */
public interface PlaceholderScanner {
	Set<String> scan(Reader reader);
	/**
	 * Used only when the artifact defines a delimiters property.
	 */
	Set<String> scan(Reader reader, String delimiters);
}
