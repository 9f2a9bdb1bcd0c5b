/*
 * Holds string properties whose dotted keys name nested contexts; the context methods copy
 * matching entries into new instances, so changes to a returned context do not reach this one.
 */
package com.torrotro.deployit.documentation;

import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Represents a Property with its Context notation. The keys in this set can contain dots to navigate to nested
 * values.
 */
public class ContextProperties extends ForwardingMap<String, String> {

    private Map<String, String> delegate = Maps.newHashMap();

    public ContextProperties() {
    }

    /**
     * Wraps the given map without copying, so writes through either one show in both.
     */
    public ContextProperties(Map<String, String> delegate) {
        this.delegate = delegate;
    }

    public ContextProperties getRootContext() {
        Map<String, String> returnMap = Maps.newHashMap();
        for (String key : delegate.keySet()) {
            // Keeps undotted keys only: 'host' stays, 'db.host' does not.
            if (key.indexOf('.') == -1) {
                returnMap.put(key, delegate.get(key));
            }
        }
        return new ContextProperties(returnMap);
    }

    public ContextProperties getContext(String context) {
        // The trailing dot stops 'db' matching 'dbx.host'; 'db.pool.size' becomes 'pool.size'.
        String searchCriteria = context + '.';
        Map<String, String> returnMap = Maps.newHashMap();
        for (String key : delegate.keySet()) {
            if (key.startsWith(searchCriteria)) {
                returnMap.put(key.substring(searchCriteria.length()), delegate.get(key));
            }
        }
        return new ContextProperties(returnMap);
    }


    @Override
    protected Map<String, String> delegate() {
        return delegate;
    }

    /**
     * A key present but mapped to null returns null, not the default.
     */
    public String get(String key, String defaultValue) {
        if (delegate.containsKey(key)) {
            return delegate.get(key);
        }
        return defaultValue;
    }
}
