package com.torrotro.deployit.core;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map of strings backed by a map of {@link StringValue}s, so values keep whether they are encrypted.
 */
public class MapStringStringView extends AbstractMap<String, String> implements Serializable {
    private final Map<String, StringValue> wrapped;

    public MapStringStringView() {
        this(new HashMap<>());
    }

    public MapStringStringView(Map<String, StringValue> wrapped) {
        this.wrapped = wrapped;
    }

    public Map<String, StringValue> getWrapped() {
        return wrapped;
    }

    public StringValue getWrappedValue(String key) {
        return wrapped.get(key);
    }

    @Override
    public String get(Object key) {
        StringValue v = wrapped.get(key);
        return v == null ? null : v.toString();
    }

    @Override
    public boolean containsKey(Object key) {
        return wrapped.containsKey(key);
    }

    @Override
    public String put(String key, String value) {
        return put(key, new StringValue(value));
    }

    public String put(String key, StringValue value) {
        StringValue old = wrapped.put(key, value);
        return old == null ? null : old.toString();
    }

    /** Values of another view are copied wrapped, so encrypted values stay encrypted. */
    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        if (m instanceof MapStringStringView) {
            wrapped.putAll(((MapStringStringView) m).wrapped);
        } else {
            super.putAll(m);
        }
    }

    @Override
    public String remove(Object key) {
        StringValue old = wrapped.remove(key);
        return old == null ? null : old.toString();
    }

    @Override
    public Set<String> keySet() {
        return wrapped.keySet();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return new AbstractSet<Entry<String, String>>() {
            public int size() { return wrapped.size(); }
            public Iterator<Entry<String, String>> iterator() {
                final Iterator<Entry<String, StringValue>> it = wrapped.entrySet().iterator();
                return new Iterator<Entry<String, String>>() {
                    public boolean hasNext() { return it.hasNext(); }
                    public Entry<String, String> next() {
                        Entry<String, StringValue> e = it.next();
                        return new SimpleImmutableEntry<>(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                    }
                    public void remove() { it.remove(); }
                };
            }
        };
    }

    /** Whether the key's value is secret (an {@link EncryptedStringValue}). */
    public boolean isEncrypted(String key) {
        return wrapped.get(key) instanceof EncryptedStringValue;
    }

    /** Marks every value secret (an {@link EncryptedStringValue}), in place. */
    public MapStringStringView encrypt() {
        wrapped.replaceAll((k, v) -> v == null || v instanceof EncryptedStringValue ? v : new EncryptedStringValue(v.toString()));
        return this;
    }

    /** The same instance for a view, otherwise a view holding the entries as plain values; null gives an empty view. */
    public static MapStringStringView from(Map<String, String> map) {
        if (map instanceof MapStringStringView) {
            return (MapStringStringView) map;
        }
        MapStringStringView view = new MapStringStringView();
        if (map != null) {
            view.putAll(map);
        }
        return view;
    }

    /** A new view with the entries of the map; for a view its wrapped values are copied. */
    public static MapStringStringView copy(Map<String, String> map) {
        MapStringStringView view = new MapStringStringView();
        if (map != null) {
            view.putAll(map);
        }
        return view;
    }
}
