/*
 * Adapts a plugin-API InspectionContext to InspectionPlanningContext, so each step added through
 * addStep reaches the wrapped context via StepAdapter.wrapIfNeeded.
 */
package com.torrotro.deployit.inspection;

import com.torrotro.deployit.deployment.planner.StepAdapter;
import com.torrotro.deployit.plugin.api.inspection.InspectionPlanningContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionStep;

public class InspectionContextAdapter implements InspectionPlanningContext {

    private com.torrotro.deployit.plugin.api.inspection.InspectionContext context;

    public InspectionContextAdapter(com.torrotro.deployit.plugin.api.inspection.InspectionContext context) {
        this.context = context;
    }

    @Override
    public void addStep(InspectionStep step) {
        // The wrapped context receives whatever wrapIfNeeded returns, which may be a different
        // object from the step passed in.
        context.addStep(StepAdapter.wrapIfNeeded(step));
    }

}
