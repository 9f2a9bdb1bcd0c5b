package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Replaces the placeholders in a Reader and produces the result in a Writer.
 */
public interface PlaceholderReplacer {
	/**
	 * The map supplies the replacement value for each placeholder name.
	 */
	void replace(Reader input, Writer output, Map<String, String> map);
	/**
	 * Used only when the source artifact defines a delimiters property.
	 */
	void replace(Reader input, Writer output, Map<String, String> map, String delimiters);
}
