package com.torrotro.deployit.deployment.planner;

import java.io.Serializable;

/** A phase of a deployment: a plan the user sees as one stage. */
public class PlanPhase implements Serializable {
    private final String description;
    private final Plan plan;

    public PlanPhase(String description, Plan plan) {
        this.description = description;
        this.plan = plan;
    }

    public String getDescription() {
        return description;
    }

    public Plan plan() {
        return plan;
    }
}
