/*
 * Gives LoggingExecutionContext the deployment context interface, so DeployitTester.executePlan
 * can log steps under a given class.
 */
package com.torrotro.deployit.test.support;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;

public class LoggingDeploymentExecutionContext extends LoggingExecutionContext implements DeploymentExecutionContext {

    public LoggingDeploymentExecutionContext(Class<?> clazz) {
        super(clazz);
    }

}
