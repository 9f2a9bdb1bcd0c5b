/*
 * A composite plan whose sub-plans become a parallel block when turned into task blocks.
 */
package com.torrotro.deployit.deployment.planner;

import java.util.List;

/** Sub-plans run side by side. */
public class ParallelPlan extends CompositePlan {
    public ParallelPlan(String description, List<? extends Plan> subPlans) {
        super(description, subPlans);
    }
}
