/*
 * Declares two deployment operations: building a task specification from a deployment, optionally
 * for validation only, and applying undeployment groups to a deployed application.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

public interface TaskSpecificationService {

    TaskSpecification createDeploymentTask(final Deployment deployment, boolean validateOnly);

    void applyUnDeploymentGroups(final DeployedApplication application, final Deployment deployment);
}
