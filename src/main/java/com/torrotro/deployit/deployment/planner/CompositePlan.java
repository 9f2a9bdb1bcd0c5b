/*
 * The base for plans that hold other plans. The list of sub-plans is fixed when the plan is built,
 * and writing the outline walks into each sub-plan one level deeper.
 */
package com.torrotro.deployit.deployment.planner;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plans run together: one after another ({@link SerialPlan}) or side by side ({@link ParallelPlan}).
 */
public abstract class CompositePlan extends Plan {
    private final List<Plan> subPlans;

    protected CompositePlan(String description, List<? extends Plan> subPlans) {
        super(description);
        // Copied and wrapped read-only, so later changes to the caller's list do not reach the
        // plan.
        this.subPlans = Collections.unmodifiableList(new ArrayList<>(subPlans));
    }

    public List<Plan> getSubPlans() {
        return subPlans;
    }

    @Override
    void writePlan(Writer writer, String indent) throws IOException {
        super.writePlan(writer, indent);
        for (Plan subPlan : subPlans) {
            subPlan.writePlan(writer, indent + "  ");
        }
    }
}
