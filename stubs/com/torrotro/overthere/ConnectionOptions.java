// Stand-in for the overthere library, written for this build: named connection settings.
package com.torrotro.overthere;

import java.util.Map;
import java.util.TreeMap;

public class ConnectionOptions {
    private final Map<String, Object> options = new TreeMap<>();

    public void set(String key, Object value) {
        options.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(String key) {
        return (T) options.get(key);
    }

    public <T> T get(String key, T defaultValue) {
        T value = getOptional(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        options.forEach((k, v) -> b.append(b.length() > 1 ? ", " : "").append(k).append('=')
                .append(k.toLowerCase().matches(".*(password|passphrase).*") ? "********" : v));
        return b.append('}').toString();
    }
}
