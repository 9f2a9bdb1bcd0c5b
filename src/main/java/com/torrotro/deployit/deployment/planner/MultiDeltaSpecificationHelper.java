package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

/**
 * Helpers over the delta specifications of a multi-application deployment.
 */
public final class MultiDeltaSpecificationHelper {
    private MultiDeltaSpecificationHelper() {
    }

    /** The application deployed by the specification: the previous one when it is undeployed. */
    public static DeployedApplication correctDeployedApplication(DeltaSpecification specification) {
        return specification.getOperation() == Operation.DESTROY ? specification.getPreviousDeployedApplication() : specification.getDeployedApplication();
    }
}
