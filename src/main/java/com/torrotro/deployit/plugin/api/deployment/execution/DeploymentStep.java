package com.torrotro.deployit.plugin.api.deployment.execution;

import com.torrotro.deployit.plugin.api.execution.Step;

/** A step of a deployment; the steps of a plan run by ascending order. */
public interface DeploymentStep extends Step<DeploymentExecutionContext> {
    int getOrder();
}
