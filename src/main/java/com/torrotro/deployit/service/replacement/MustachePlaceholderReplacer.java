/*
 * Replaces mustache placeholders in a string or in streamed text, using a copy of a map held in
 * ReplacerMap. ReplacerMap renders a missing key as its own name and records it. After a string
 * replace, those records turn into a DictionaryValueException, while the stream variant just
 * clears them. A per-call EncryptionDetectionMap wraps ReplacerMap to notice encrypted values, so
 * the result keeps its encrypted kind.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.core.EncryptedStringValue;
import com.torrotro.deployit.core.StringValue;

import java.io.Reader;
import java.io.Writer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MustachePlaceholderReplacer {
    public static final String IGNORE_PLACEHOLDER = "<ignore>";
    public static final String EMPTY_PLACEHOLDER = "<empty>";

    private final ReplacerMap values;
    /**
     * This same EnumSet is handed to ReplacerMap, which reads it on every lookup. MISSING_VALUES
     * is always added, and SPECIAL_VALUES only on request.
     */
    private EnumSet<Mode> modes = EnumSet.noneOf(Mode.class);

    private enum Mode {SPECIAL_VALUES, MISSING_VALUES}

    public MustachePlaceholderReplacer(Map<String, ?> values) {
        this(values, true);
    }

    public MustachePlaceholderReplacer(Map<String, ?> values, boolean interpretSpecialValues) {
        if (interpretSpecialValues) {
            modes.add(Mode.SPECIAL_VALUES);
        }
        modes.add(Mode.MISSING_VALUES);

        this.values = new ReplacerMap(values, modes);
    }

    /**
     * The HashMap copy constructor copies the given map, so later changes to the caller's map are
     * not seen.
     */
    private class ReplacerMap extends HashMap<String, Object> {
        private Set<String> missingValues = new HashSet<String>();
        private EnumSet<Mode> modes;

        public ReplacerMap(Map<String, ?> map, EnumSet<Mode> modes) {
            super(map);
            this.modes = modes;
        }

        @Override
        public Object get(Object o) {
            Object s = super.get(o);
            if (modes.contains(Mode.SPECIAL_VALUES)) {
                if (IGNORE_PLACEHOLDER.equals(s)) {
                    // "<ignore>" renders the placeholder back unchanged: key db gives "{{db}}".
                    return "{{" + o + "}}";
                }
                if (EMPTY_PLACEHOLDER.equals(s)) {
                    return "";
                }
            }
            // A missing key renders as its own name, so "{{foo}}" becomes "foo" while rendering
            // goes on. The name is recorded so the caller can fail afterwards.
            if (modes.contains(Mode.MISSING_VALUES) && (s == null)) {
                String key = (String) o;
                missingValues.add(key);
                return key;
            }
            return s;
        }

        @Override
        public boolean containsKey(Object key) {
            // While MISSING_VALUES is set, every key is reported as present, so each name reaches
            // get and can be recorded.
            return modes.contains(Mode.MISSING_VALUES) || super.containsKey(key);
        }

        public Set<String> getMissingValues() {
            return missingValues;
        }
    }

    public StringValue replace(StringValue replaceable) throws DictionaryValueException {
        EncryptionDetectionMap encryptionDetector = new EncryptionDetectionMap(values);
        String execute = MustachePlaceholders.newMustacheCompiler().compile(replaceable.toString()).execute(encryptionDetector);
        // Missing keys are collected during rendering, so this check can only run after execute.
        checkMissingValuesAndThrowException(replaceable);
        return buildStringValue(replaceable, encryptionDetector, execute);
    }

    private StringValue buildStringValue(StringValue replaceable, EncryptionDetectionMap encryptionDetector, String execute) {
        // The result is encrypted if any value used was encrypted or the input already was.
        if (!encryptionDetector.wasEncrypted && !(replaceable instanceof EncryptedStringValue)) {
            return new StringValue(execute);
        } else {
            return new EncryptedStringValue(execute);
        }
    }

    private void checkMissingValuesAndThrowException(StringValue replaceable) throws DictionaryValueException {
        Set<String> missingValues = values.getMissingValues();
        if (!missingValues.isEmpty()) {
            // Names starting with % or ' are dropped from the reported keys, but the exception is
            // still thrown. For example, missing {"%x","db"} reports {"db"}. Clearing resets the
            // shared set before the next call.
            Set<String> missingKeys = new HashSet<String>(missingValues)
                    .stream()
                    .filter(x -> isADictionaryPlaceholder(x))
                    .collect(Collectors.toSet());
            missingValues.clear();
            throw new DictionaryValueException(new IllegalArgumentException("Placeholders values could not be replaced"),
                    missingKeys, "Could not replace dictionary keys in %s", replaceable);
        }
    }

    private boolean isADictionaryPlaceholder(String placeholder) {
        return !placeholder.startsWith("%") && !placeholder.startsWith("'");
    }

    /**
     * Stores nothing itself and forwards lookups to ReplacerMap. It is created anew in each
     * replace call, so wasEncrypted starts false every time.
     */
    private class EncryptionDetectionMap extends HashMap<String, Object> {
        boolean wasEncrypted = false;
        final ReplacerMap delegate;

        public EncryptionDetectionMap(ReplacerMap map) {
            this.delegate = map;
        }

        @Override
        public Object get(Object o) {
            Object get = delegate.get(o);
            if (get instanceof EncryptedStringValue) {
                wasEncrypted = true;
            }
            return get;
        }

        @Override
        public boolean containsKey(Object key) {
            return delegate.containsKey(key);
        }
    }

    public StringValue replace(String replaceable) throws DictionaryValueException {
        return replace(new StringValue(replaceable));
    }

    public void replace(Reader in, Writer out, String delimiters) {
        ReaderChunker readerChunker = new ReaderChunker(in, delimiters);
        Reader reader;
        while ((reader = readerChunker.next()) != null) {
            // Each chunk is rendered with the given delimiters straight into out, using values
            // directly, so no encryption is tracked here.
            MustachePlaceholders.newMustacheCompiler().withDelims(delimiters).compile(reader).execute(values, out);
        }
        // Missing keys have already been written as their names. Clearing discards them without
        // raising an exception.
        values.getMissingValues().clear();
    }
}
