package com.torrotro.deployit.plugin.cloud.util;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.cloud.step.ContextAttribute;

import java.util.Collection;
import java.util.List;

/** Adds to the lists that steps share through task attributes. */
public final class ContextHelper {
    private final ExecutionContext ctx;

    private ContextHelper(ExecutionContext ctx) {
        this.ctx = ctx;
    }

    public static ContextHelper wrapped(ExecutionContext ctx) {
        return new ContextHelper(ctx);
    }

    /** Appends the values to the list under the attribute, starting from the given empty list when there is none yet. */
    @SuppressWarnings("unchecked")
    public <T> void safeSet(ContextAttribute attribute, List<T> empty, Collection<? extends T> values) {
        synchronized (ctx) {
            List<T> list = (List<T>) ctx.getAttribute(attribute.name());
            if (list == null) {
                list = empty;
            }
            list.addAll(values);
            ctx.setAttribute(attribute.name(), list);
        }
    }
}
