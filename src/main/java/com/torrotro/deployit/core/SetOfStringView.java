/*
 * Presents a Set of StringValue as a Set<String>, backed by a new HashSet unless a set is
 * supplied.
 */
package com.torrotro.deployit.core;

import com.google.common.collect.Sets;

import java.util.Set;

public class SetOfStringView extends AbstractStringView<Set<StringValue>> implements Set<String> {

    public SetOfStringView() {
        super(Sets.<StringValue>newHashSet());
    }

    public SetOfStringView(Set<StringValue> wrapped) {
        super(wrapped);
    }

    public static SetOfStringView from(Set<String> strings) {
        // An existing view is returned as is; null gives an empty view, and any other set is
        // copied in.
        if (strings instanceof SetOfStringView) {
            return (SetOfStringView) strings;
        } else {
            SetOfStringView stringView = new SetOfStringView();
            if (strings != null) {
                stringView.addAll(strings);
            }
            return stringView;
        }
    }
}
