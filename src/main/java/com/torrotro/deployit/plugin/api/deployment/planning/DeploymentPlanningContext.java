package com.torrotro.deployit.plugin.api.deployment.planning;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.Collection;

/**
 * What a planning method gets: it adds steps to the plan, optionally with a checkpoint that records the delta as
 * done once the step has run.
 */
public interface DeploymentPlanningContext {
    /** Adds a step of the older step model. */
    void addStep(DeploymentStep step);

    void addSteps(Collection<DeploymentStep> steps);

    void addStep(Step step);

    void addSteps(Step... steps);

    void addSteps(Iterable<Step> steps);

    void addCheckpoint(Step step, Checkpoint checkpoint);

    void addCheckpoint(Step step, Delta delta);

    void addCheckpoint(Step step, Delta delta, Operation overrideOperation);

    void addCheckpoint(Step step, Iterable<Delta> deltas);

    void addStepWithCheckpoint(Step step, Checkpoint checkpoint);

    void addStepWithCheckpoint(Step step, Delta delta);

    void addStepWithCheckpoint(Step step, Delta delta, Operation overrideOperation);

    void addStepWithCheckpoint(Step step, Iterable<Delta> deltas);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    /** The deployed application after the deployment; null when undeploying. */
    DeployedApplication getDeployedApplication();

    /** The deployed application before the deployment; null on an initial deployment. */
    DeployedApplication getPreviousDeployedApplication();

    Repository getRepository();

    /** True when planning the rollback of a deployment. */
    boolean isRollback();
}
