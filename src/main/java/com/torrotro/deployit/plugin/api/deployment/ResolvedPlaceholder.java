/*
 * Holds one placeholder key, its resolved value and its encrypted flag as an immutable,
 * serializable value that compares by all three fields.
 */
package com.torrotro.deployit.plugin.api.deployment;

import java.io.Serializable;
import java.util.Objects;

/** A placeholder key and the value a deployment resolved it to; an encrypted value must not be shown. */
public class ResolvedPlaceholder implements Serializable {
    private final String key;
    private final String value;
    private final boolean encrypted;

    public ResolvedPlaceholder(String key, String value, boolean encrypted) {
        this.key = key;
        this.value = value;
        this.encrypted = encrypted;
    }

    public String key() {
        return key;
    }

    public String value() {
        return value;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public boolean equals(Object o) {
        // The key must be non-null here, while the value may be null and is compared null-safely.
        return o instanceof ResolvedPlaceholder && key.equals(((ResolvedPlaceholder) o).key)
                && Objects.equals(value, ((ResolvedPlaceholder) o).value) && encrypted == ((ResolvedPlaceholder) o).encrypted;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal placeholders hash alike.
        return Objects.hash(key, value, encrypted);
    }
}
