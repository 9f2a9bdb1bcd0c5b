package com.torrotro.deployit.deployment.stager;

import com.torrotro.deployit.deployment.planner.Plan;

/**
 * Implementations return the staged plan, which may differ from the argument.
 */
public interface Stager {
    /**
     * Stage a plan.
     *
     * @return the staged plan
     */
    Plan stage(Plan plan);
}
