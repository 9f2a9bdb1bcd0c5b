/*
 * A per-import attribute store backed by a HashMap. setAttribute replaces any earlier value for
 * the name, and getAttribute casts to the type the caller expects, returning null for names never
 * set.
 */
package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.server.api.importer.ImportingContext;

import java.util.HashMap;
import java.util.Map;

/** The attributes an importer keeps while it imports one package. */
public class DefaultImportingContext implements ImportingContext {
    private final Map<String, Object> attributes = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAttribute(String name) {
        return (T) attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
