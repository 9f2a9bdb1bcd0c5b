package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.deployment.rules.PlanCreationContext;

/** Planning piped through transformers of the planned plan (such as the deployment stager). */
public class PipedPlanner {
    /** What a transformer works on: the planned plan (the specification and creation context it came from are not kept: the stager needs neither). */
    public static class TransformerContext {
        private final PhasedPlan plan;

        public TransformerContext(PhasedPlan plan, MultiDeltaSpecification specification, PlanCreationContext planCreationContext) {
            this.plan = plan;
        }

        public PhasedPlan getPlan() {
            return plan;
        }
    }
}
