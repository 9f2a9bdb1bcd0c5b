/*
 * A composite plan whose sub-plans become a serial block when turned into task blocks.
 */
package com.torrotro.deployit.deployment.planner;

import java.util.List;

/** Sub-plans run one after another. */
public class SerialPlan extends CompositePlan {
    public SerialPlan(String description, List<? extends Plan> subPlans) {
        super(description, subPlans);
    }
}
