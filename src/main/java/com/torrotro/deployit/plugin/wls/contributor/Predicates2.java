package com.torrotro.deployit.plugin.wls.contributor;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;

/** Predicates and functions over deltas and deployeds for the contributors. */
public final class Predicates2 {
    private Predicates2() {
    }

    public static Predicate<Delta> operationIs(Operation operation) {
        return delta -> delta.getOperation() == operation;
    }

    /** Deltas of a deployed (the new one, or the previous one of a destroy) of the type or a subtype. */
    public static Predicate<Delta> deltaOf(Type type) {
        return delta -> instanceOf(type).apply(delta.getDeployed() != null ? delta.getDeployed() : delta.getPrevious());
    }

    /** The new deployed of a delta (null for a destroy). */
    public static Function<Delta, Deployed<?, ?>> extractDeployed() {
        return Delta::getDeployed;
    }

    public static Predicate<ConfigurationItem> instanceOf(Type type) {
        return ci -> ci != null && ci.getType().instanceOf(type);
    }
}
