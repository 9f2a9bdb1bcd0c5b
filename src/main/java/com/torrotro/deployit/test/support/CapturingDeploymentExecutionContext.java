/*
 * Gives CapturingExecutionContext the deployment execution context interface. The wrapped context
 * is passed to the superclass, which holds it.
 */
package com.torrotro.deployit.test.support;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;

public class CapturingDeploymentExecutionContext extends CapturingExecutionContext<DeploymentExecutionContext> implements DeploymentExecutionContext {

    public CapturingDeploymentExecutionContext(DeploymentExecutionContext executionContext) {
        super(executionContext);
    }

}
