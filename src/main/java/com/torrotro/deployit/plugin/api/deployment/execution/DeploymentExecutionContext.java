package com.torrotro.deployit.plugin.api.deployment.execution;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;

/** The context of the steps of a deployment. */
public interface DeploymentExecutionContext extends ExecutionContext {
}
