/*
 * Adapts an InspectionContext to the InspectionPlanningContext interface, forwarding each added
 * step to it after passing the step through StepAdapter.wrapIfNeeded.
 */
package com.torrotro.deployit.inspection;

import com.torrotro.deployit.deployment.planner.StepAdapter;
import com.torrotro.deployit.plugin.api.inspection.InspectionContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionPlanningContext;
import com.torrotro.deployit.plugin.api.inspection.InspectionStep;

public class InspectionContextAdapter implements InspectionPlanningContext {

    private InspectionContext context;

    /**
     * The context is not null-checked here, so a null context only fails at the first addStep
     * call.
     */
    public InspectionContextAdapter(InspectionContext context) {
        this.context = context;
    }

    @Override
    public void addStep(InspectionStep step) {
        context.addStep(StepAdapter.wrapIfNeeded(step));

    }

}
