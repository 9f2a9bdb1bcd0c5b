package com.torrotro.deployit.deployment.planner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The plan of a deployment as phases run in order. */
public class PhasedPlan implements Serializable {
    private final String description;
    private final List<PlanPhase> phases;

    public PhasedPlan(String description, List<PlanPhase> phases) {
        this.description = description;
        this.phases = Collections.unmodifiableList(new ArrayList<>(phases));
    }

    public String getDescription() {
        return description;
    }

    public List<PlanPhase> phases() {
        return phases;
    }
}
