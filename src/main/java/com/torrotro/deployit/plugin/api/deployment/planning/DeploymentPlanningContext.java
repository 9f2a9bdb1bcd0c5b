package com.torrotro.deployit.plugin.api.deployment.planning;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

/**
 * What a planning method gets: it adds steps to the plan, optionally with a checkpoint that records the delta as
 * done once the step has run.
 */
public interface DeploymentPlanningContext {
    void addStep(Step step);

    void addSteps(Step... steps);

    void addSteps(Iterable<Step> steps);

    void addCheckpoint(Step step, Delta delta);

    void addCheckpoint(Step step, Delta delta, Operation overrideOperation);

    void addCheckpoint(Step step, Iterable<Delta> deltas);

    void addStepWithCheckpoint(Step step, Delta delta);

    void addStepWithCheckpoint(Step step, Delta delta, Operation overrideOperation);

    void addStepWithCheckpoint(Step step, Iterable<Delta> deltas);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    DeployedApplication getDeployedApplication();

    Repository getRepository();
}
