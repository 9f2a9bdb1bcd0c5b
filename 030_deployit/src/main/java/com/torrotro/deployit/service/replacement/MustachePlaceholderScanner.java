package com.torrotro.deployit.service.replacement;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.artifact.PlaceholderScanner;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Set;

/**
 * A class that will scan a piece of text and gather all {{...}} place holders, using the
 * Mustache library.
 *
 */
public class MustachePlaceholderScanner implements PlaceholderScanner {

    /**
     * Accumulates across scans on the same instance; both scan methods return this set itself, not
     * a copy.
     */
    Set<String> keys = Sets.newHashSet();

    /**
     * Scans {@code text} for mustache placeholders
     *
     * Returns a {@code Set} with any placeholders found in {@code text}
     */
    public Set<String> scan(String text) {
        // Rendering makes the template look up every name, which ScannerMap records; the rendered
        // text is discarded.
        MustachePlaceholders.newMustacheCompiler().compile(text).execute(new ScannerMap(), new DiscardingWriter());
        return keys;
    }

    /**
     * Scans {@code text} for mustache placeholders
     *
     * Returns a {@code Set} with any placeholders found in {@code text}
     */
    public Set<String> scan(Reader text) {
        MustachePlaceholders.newMustacheCompiler().compile(text).execute(new ScannerMap(), new DiscardingWriter());
        return keys;

    }

    /**
     * Util method to determine if a string contains any placeholders whatsoever.
     */
    public static boolean hasPlaceholders(String input) {
        // A fresh scanner so keys from earlier scans cannot make the result non-empty.
        MustachePlaceholderScanner scanner = new MustachePlaceholderScanner();
        return !scanner.scan(input).isEmpty();
    }

    private class ScannerMap extends HashMap<String, Object> {
        @Override
        public Object get(Object key) {
            // Records every name looked up and returns "" so rendering continues without a real
            // value.
            keys.add((String) key);
            return "";
        }
    }

    /**
     * An util {@code Writer} that will just discard writes.
     */
    private static class DiscardingWriter extends Writer {
        @Override
        public void write(char cbuf[], int off, int len) throws IOException {
        }

        @Override
        public void flush() throws IOException {
        }

        @Override
        public void close() throws IOException {
        }
    }
}
