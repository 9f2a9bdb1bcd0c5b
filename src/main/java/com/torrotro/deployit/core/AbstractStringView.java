package com.torrotro.deployit.core;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A collection of strings backed by a collection of {@link StringValue}s, so values keep whether they are
 * encrypted. Reads give each element's text; plain writes wrap the text in a StringValue.
 */
public abstract class AbstractStringView<C extends Collection<StringValue>> extends AbstractCollection<String> implements Serializable {
    private final C wrapped;

    protected AbstractStringView(C wrapped) {
        this.wrapped = wrapped;
    }

    public C getWrapped() {
        return wrapped;
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public Iterator<String> iterator() {
        final Iterator<StringValue> it = wrapped.iterator();
        return new Iterator<String>() {
            public boolean hasNext() { return it.hasNext(); }
            public String next() { StringValue v = it.next(); return v == null ? null : v.toString(); }
            public void remove() { it.remove(); }
        };
    }

    @Override
    public boolean add(String s) {
        return wrapped.add(new StringValue(s));
    }

    /** Adds the value already wrapped, e.g. an {@link EncryptedStringValue} from a replacement. */
    public boolean add(StringValue s) {
        return wrapped.add(s);
    }

    public boolean addEncrypted(String s) {
        return wrapped.add(new EncryptedStringValue(s));
    }

    @Override
    public boolean addAll(Collection<? extends String> c) {
        return wrapped.addAll(transformToStringValue(c));
    }

    @Override
    public boolean contains(Object o) {
        return wrapped.contains(stringToStringValue(o));
    }

    @Override
    public boolean remove(Object o) {
        return wrapped.remove(stringToStringValue(o));
    }

    @Override
    public void clear() {
        wrapped.clear();
    }

    /** Marks every element secret (an {@link EncryptedStringValue}), in place, keeping the order. */
    public AbstractStringView<C> encrypt() {
        List<StringValue> values = new ArrayList<>(wrapped);
        wrapped.clear();
        values.forEach(v -> wrapped.add(v == null || v instanceof EncryptedStringValue ? v : new EncryptedStringValue(v.toString())));
        return this;
    }

    /** Elements of another view keep their wrapped values; plain strings become plain StringValues. */
    protected List<StringValue> transformToStringValue(Collection<? extends String> c) {
        if (c instanceof AbstractStringView) {
            return new ArrayList<>(((AbstractStringView<?>) c).getWrapped());
        }
        List<StringValue> result = new ArrayList<>(c.size());
        for (String s : c) {
            result.add(new StringValue(s));
        }
        return result;
    }

    protected StringValue stringToStringValue(Object o) {
        if (o == null || o instanceof StringValue) {
            return (StringValue) o;
        }
        return new StringValue(o.toString());
    }

    /** Compares as a set or a list of strings, after the kind of the wrapped collection. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Collection)) {
            return false;
        }
        return wrapped instanceof Set ? new HashSet<>(this).equals(new HashSet<Object>((Collection<?>) o))
                : new ArrayList<>(this).equals(new ArrayList<Object>((Collection<?>) o));
    }

    @Override
    public int hashCode() {
        return wrapped instanceof Set ? new HashSet<>(this).hashCode() : new ArrayList<>(this).hashCode();
    }
}
