package com.torrotro.deployit.service.replacement;

import java.util.Collections;
import java.util.Set;

/**
 * A dictionary value could not be applied; getMissingValues names the placeholders that had no value.
 */
public class DictionaryValueException extends Exception {
    private final Set<String> missingValues;

    public DictionaryValueException(String msg, Object... args) {
        super(String.format(msg, args));
        this.missingValues = Collections.emptySet();
    }

    public DictionaryValueException(Throwable cause, Set<String> missingValues, String msg, Object... args) {
        super(String.format(msg, args), cause);
        this.missingValues = missingValues;
    }

    public Set<String> getMissingValues() {
        return missingValues;
    }
}
