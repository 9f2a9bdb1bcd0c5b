package com.torrotro.deployit.deployment.rules;

import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;

/**
 * A planning rule in the Java form: when it can fire on its subject (a delta, or all deltas planned together)
 * it adds steps to the planning context. A disabled rule is never fired.
 */
public abstract class OldRule<T> {
    private final String name;
    private final boolean enabled;

    protected OldRule(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract boolean canFire(T subject, DeploymentPlanningContext ctx);

    public abstract void fire(T subject, DeploymentPlanningContext ctx);

    @Override
    public String toString() {
        return name;
    }
}
