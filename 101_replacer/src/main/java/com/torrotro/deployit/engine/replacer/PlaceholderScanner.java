package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.util.Set;

/**
 * Scans a text file for placeholders.
 *
 */
public interface PlaceholderScanner {

    /**
     * Identifies and returns all placeholders in a file.
     *
     * @param from the contents of the file to scan
     */
    Set<String> scan(Reader from);

}
