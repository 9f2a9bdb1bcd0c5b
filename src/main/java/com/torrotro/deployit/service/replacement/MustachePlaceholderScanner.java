package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.engine.replacer.PlaceholderScanner;

import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Gathers the {{...}} placeholders of a text by rendering it with Mustache and recording every name looked up.
 * Keys accumulate over the scans of one instance.
 */
public class MustachePlaceholderScanner implements PlaceholderScanner {
    private final Set<String> keys = new HashSet<>();

    public Set<String> scan(String text) {
        MustachePlaceholders.newMustacheCompiler().compile(text).execute(new ScannerMap(), Writer.nullWriter());
        return keys;
    }

    @Override
    public Set<String> scan(Reader reader) {
        MustachePlaceholders.newMustacheCompiler().compile(reader).execute(new ScannerMap(), Writer.nullWriter());
        return keys;
    }

    @Override
    public Set<String> scan(Reader reader, String delimiters) {
        MustachePlaceholders.newMustacheCompiler().withDelims(delimiters).compile(reader).execute(new ScannerMap(), Writer.nullWriter());
        return keys;
    }

    public static boolean hasPlaceholders(String input) {
        return input != null && !new MustachePlaceholderScanner().scan(input).isEmpty();
    }

    /** Whether a property value holds placeholders: a text, any text of a collection, or any value of a map. */
    public static boolean hasPlaceholders(Object value, com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor pd) {
        switch (pd.getKind()) {
            case STRING:
                return hasPlaceholders(String.valueOf(value));
            case SET_OF_STRING:
            case LIST_OF_STRING:
                return ((java.util.Collection<?>) value).stream().anyMatch(v -> hasPlaceholders(String.valueOf(v)));
            case MAP_STRING_STRING:
                return ((java.util.Map<?, ?>) value).values().stream().anyMatch(v -> hasPlaceholders(String.valueOf(v)));
            default:
                return false;
        }
    }

    private class ScannerMap extends HashMap<String, Object> {
        @Override
        public Object get(Object key) {
            keys.add((String) key);
            return "";
        }

        @Override
        public boolean containsKey(Object key) {
            return true;
        }
    }
}
