package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.services.Repository;

/**
 * Planner for multiple deployments.
 */
public interface MultiDeploymentPlanner {

    /**
     * Create a phased plan for multiple deployments.
     *
     * @param deltas the multi delta specification
     * @param repository the repository to use
     * @return a phased plan for the deployments
     */
    PhasedPlan plan(MultiDeltaSpecification deltas, Repository repository);

}
