package com.torrotro.deployit.plugin.api.deployment.specification;

import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.List;

/** A deployment to plan: the deployed application before and after, and the deltas between them. */
public interface DeltaSpecification {
    Operation getOperation();

    DeployedApplication getDeployedApplication();

    DeployedApplication getPreviousDeployedApplication();

    List<Delta> getDeltas();

    /** True for the deployment that rolls back another. */
    boolean isRollback();
}
