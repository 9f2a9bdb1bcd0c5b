package com.torrotro.deployit.plugin.api.inspection;

import com.torrotro.deployit.plugin.api.execution.Step;

/** A step of an inspection. */
public interface InspectionStep extends Step<InspectionExecutionContext> {
}
