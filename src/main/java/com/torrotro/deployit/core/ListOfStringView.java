/*
 * Presents a List of StringValue as a List<String>. Reads return each element's toString, and
 * writes wrap the given String in a new StringValue, or in an EncryptedStringValue through
 * setEncrypted and addEncrypted. Every operation here goes through getWrapped, and no elements are
 * copied, so iterators and sublists are also views over the same backing list.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ListOfStringView extends AbstractStringView<List<StringValue>> implements List<String> {

    public ListOfStringView() {
        // With no list supplied, the backing store is a new empty ArrayList.
        super(Lists.<StringValue>newArrayList());
    }

    public ListOfStringView(List<StringValue> wrapped) {
        super(wrapped);
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        return getWrapped().addAll(index, transformToStringValue(c));
    }

    @Override
    public String get(int index) {
        return getWrapped().get(index).toString();
    }

    @Override
    public String set(int index, String element) {
        return _set(index, new StringValue(element));
    }

    public String setEncrypted(int index, String element) {
        return _set(index, new EncryptedStringValue(element));
    }

    /**
     * Shared by set and setEncrypted, so the only difference between them is the wrapper type;
     * returns the previous element as a String, or null when that slot held null.
     */
    private String _set(int index, StringValue e) {
        StringValue set = getWrapped().set(index, e);
        return set == null ? null : set.toString();
    }

    @Override
    public void add(int index, String element) {
        getWrapped().add(index, new StringValue(element));
    }

    public void addEncrypted(int index, String element) {
        getWrapped().add(index, new EncryptedStringValue(element));
    }

    @Override
    public String remove(int index) {
        return getWrapped().remove(index).toString();
    }

    @Override
    public int indexOf(Object o) {
        // The search argument is passed through stringToStringValue first because the wrapped list
        // holds StringValue elements rather than Strings; lastIndexOf does the same.
        return getWrapped().indexOf(stringToStringValue(o));
    }

    @Override
    public int lastIndexOf(Object o) {
        return getWrapped().lastIndexOf(stringToStringValue(o));
    }

    @Override
    public ListIterator<String> listIterator() {
        return new TransformingListIterator(getWrapped().listIterator());
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        return new TransformingListIterator(getWrapped().listIterator(index));
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex) {
        // Wraps the backing list's own subList, so edits through the returned view land in this
        // list's range under the usual List.subList rules.
        return new ListOfStringView(getWrapped().subList(fromIndex, toIndex));
    }

    public static ListOfStringView from(List<String> strings) {
        // An existing view is returned as is, so its encrypted elements keep their wrapper type; a
        // null list gives an empty view, and any other list is copied in through addAll.
        if (strings instanceof ListOfStringView) {
            return (ListOfStringView) strings;
        } else {
            ListOfStringView stringView = new ListOfStringView();
            if (strings != null) {
                stringView.addAll(strings);
            }
            return stringView;
        }
    }

    /**
     * Converts at each step: reads call toString on the wrapped element, while set and add always
     * wrap the value as a plain StringValue and never as an encrypted one.
     */
    private static class TransformingListIterator implements ListIterator<String> {

        private ListIterator<StringValue> wrappedIterator;

        private TransformingListIterator(ListIterator<StringValue> wrappedIterator) {
            this.wrappedIterator = wrappedIterator;
        }

        @Override
        public boolean hasNext() {
            return wrappedIterator.hasNext();
        }

        @Override
        public String next() {
            return wrappedIterator.next().toString();
        }

        @Override
        public boolean hasPrevious() {
            return wrappedIterator.hasPrevious();
        }

        @Override
        public String previous() {
            return wrappedIterator.previous().toString();
        }

        @Override
        public int nextIndex() {
            return wrappedIterator.nextIndex();
        }

        @Override
        public int previousIndex() {
            return wrappedIterator.previousIndex();
        }

        @Override
        public void remove() {
            wrappedIterator.remove();
        }

        @Override
        public void set(String s) {
            wrappedIterator.set(new StringValue(s));
        }

        @Override
        public void add(String s) {
            wrappedIterator.add(new StringValue(s));
        }
    }
}
