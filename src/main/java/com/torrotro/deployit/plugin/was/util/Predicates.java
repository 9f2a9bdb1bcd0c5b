package com.torrotro.deployit.plugin.was.util;

import com.google.common.base.Predicate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

public final class Predicates {
    private Predicates() {
    }

    /** True for the items of the type or one of its subtypes. */
    public static Predicate<ConfigurationItem> instanceOf(Type type) {
        return ci -> ci != null && ci.getType().instanceOf(type);
    }
}
