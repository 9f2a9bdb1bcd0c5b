package com.torrotro.deployit.service.replacement;

import com.samskivert.mustache.MustacheException;
import com.torrotro.deployit.service.deployment.DictionaryValueException;

import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Functional class to replace placeholders in strings with values from a Dictionary. The data structure looks like {@code Map<String, ?>}.
 * The values in the map are inserted into the target string.
 */
public class MustachePlaceholderReplacer {

    /**
     * A placeholder to be replaced by itself. Useful to deal with String templates that need to be resolved but
     * that must not be replaced.
     */
    public static final String IGNORE_PLACEHOLDER = "<ignore>";

    /**
     * A placeholder to be replaced with an empty string.
     */
    public static final String EMPTY_PLACEHOLDER = "<empty>";

    /**
     * A ReplacerMap copy of the dictionary, so every lookup passes through the special-value
     * handling and later changes to the caller's map are not seen.
     */
    private final Map<String, ?> values;

    private final boolean interpretSpecialValues;

    /**
     * Special values are interpreted by default.
     */
    public MustachePlaceholderReplacer(Map<String, ?> dictionary) {
        this(dictionary, true);
    }

    public MustachePlaceholderReplacer(Map<String, ?> dictionary, boolean interpretSpecialValues) {
        this.interpretSpecialValues = interpretSpecialValues;
        this.values = new ReplacerMap(dictionary);
    }

    /**
     * Replaces all key placeholders in {@code template} with their values from the dictionary.
     *
     * Returns {@code template} with all placeholders replaced with their values
     * @throws DictionaryValueException in case dictionary keys cannot properly be replaced in template
     */
    public String replace(String template) throws DictionaryValueException {
        try {
            // MustacheException is wrapped so callers deal only with DictionaryValueException.
            return MustachePlaceholders.newMustacheCompiler().compile(template).execute(values);
        } catch (MustacheException me) {
            throw new DictionaryValueException(me, "Could not replace dictionary keys in %s", template);
        }
    }

    /**
     * Replaces all key placeholders in {@code readable} with their values from the dictionary. The output is written to {@code writer}.
     *
     * @throws MustacheException in case dictionary keys cannot properly be replaced in template
     */
    public void replace(Reader readable, Writer writer) {
        // Unlike the String variant, MustacheException propagates unwrapped here.
        MustachePlaceholders.newMustacheCompiler().compile(readable).execute(values, writer);
    }

    /**
     * Inner class, so get reads interpretSpecialValues of the owning replacer.
     */
    private class ReplacerMap extends HashMap<String, Object> {
        public ReplacerMap(Map<String, ?> map) {
            super(map);
        }

        @Override
        public Object get(Object key) {
            Object value = super.get(key);
            if (interpretSpecialValues) {
                // Key "host" mapped to "<ignore>" renders as "{{host}}", leaving the placeholder
                // in the output.
                if (IGNORE_PLACEHOLDER.equals(value)) {
                    // Render the placeholder itself
                    return "{{" + key + "}}";
                } else if (EMPTY_PLACEHOLDER.equals(value)) {
                    return "";
                }
            }
            // Keys without an entry return null, and ordinary values come back unchanged.
            return value;
        }
    }
}
