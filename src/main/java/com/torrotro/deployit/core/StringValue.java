package com.torrotro.deployit.core;

import java.io.Serializable;

/**
 * A string property value. Plain values show their text everywhere; {@link EncryptedStringValue} hides it
 * from public-facing output. Equality is on the text only.
 */
public class StringValue implements Serializable {
    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    /** The text as shown to users and in API responses. */
    public String toPublicFacingValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && java.util.Objects.equals(value, ((StringValue) o).value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
