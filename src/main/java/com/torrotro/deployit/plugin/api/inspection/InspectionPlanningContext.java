package com.torrotro.deployit.plugin.api.inspection;

/** What an @Inspect method of the older step model gets: it adds the inspection steps. */
public interface InspectionPlanningContext {
    void addStep(InspectionStep step);
}
