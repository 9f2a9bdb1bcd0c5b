package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.deployment.rules.PlanCreationContext;

/**
 * Creates a plan from a set of changes on the repository.
 */
public interface Planner {

    /**
     * Plans a set of deltas to be processed by the execution engine.
     * @param rootDeltaSpec The set of deltas to plan.
     * @param context The creation context.
     * @return A phased plan.
     */
    PhasedPlan plan(final MultiDeltaSpecification rootDeltaSpec, PlanCreationContext context);

}
