/*
 * The top plan of a deployment: a read-only copy of its phases. When written, each phase is
 * printed under a Phase header, with its own plan indented deeper.
 */
package com.torrotro.deployit.deployment.planner;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The plan of a deployment as phases run in order. */
public class PhasedPlan extends Plan {
    private final List<PlanPhase> phases;

    public PhasedPlan(String description, List<PlanPhase> phases) {
        super(description);
        this.phases = Collections.unmodifiableList(new ArrayList<>(phases));
    }

    public List<PlanPhase> phases() {
        return phases;
    }

    @Override
    void writePlan(Writer writer, String indent) throws IOException {
        super.writePlan(writer, indent);
        for (PlanPhase phase : phases) {
            // A null phase description prints as "null". The phase plan is indented four spaces
            // more than the phased plan.
            writer.append(indent).append("  Phase: ").append(String.valueOf(phase.getDescription())).append('\n');
            phase.plan().writePlan(writer, indent + "    ");
        }
    }
}
