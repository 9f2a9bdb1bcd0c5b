/*
 * Collects planning output into the StepPlan given at construction. Steps go to the plan's step
 * list, and checkpoints pair a step with a delta, optionally with an override operation.
 * Attributes live in a map for the life of this context. DeploymentStep arguments are wrapped by
 * StepAdapter.wrapIfNeeded and routed through the Step overloads, so they take the same logging
 * and plan calls as plain steps. An attribute value that is an ExecutionStateListener is also
 * added to the plan's listeners. The addStepWithCheckpoint methods add the step first and then its
 * checkpoint.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link DeploymentPlanningContext}. Keeps global variables, deployed application and readOnly repository for the duration of
 * planning.
 */
public class DefaultDeploymentPlanningContext implements DeploymentPlanningContext {

    /**
     * Shared, stateless converter used by the three DeploymentStep overloads;
     * StepAdapter.wrapIfNeeded decides whether a wrapper is needed.
     */
    private static final Function<DeploymentStep, Step> adapt = new Function<DeploymentStep, Step>() {
        @Override
        public Step apply(DeploymentStep input) {
            return StepAdapter.wrapIfNeeded(input);
        }
    };

    /**
     * Backs getAttribute and setAttribute; setting a key again keeps only the last value, and an
     * unknown key reads as null.
     */
    private final HashMap<String, Object> attributes = Maps.newHashMap();

    private DeployedApplication deployedApplication;
    private Repository readOnlyRepository;
    private StepPlan plan;

    public DefaultDeploymentPlanningContext(DeployedApplication deployedApplication, Repository readOnlyRepository, StepPlan plan) {
        this.deployedApplication = deployedApplication;
        this.readOnlyRepository = readOnlyRepository;
        this.plan = plan;
    }

    @Override
    public void addStep(DeploymentStep step) {
        // Converts, then delegates to addStep(Step), so trace logging is done in one place.
        addStep(adapt.apply(step));
    }

    @Override
    public void addSteps(DeploymentStep... steps) {
        // The transformed iterable is lazy, and addSteps(Iterable) walks it twice, once to log and
        // once to copy, so wrapIfNeeded runs twice for each step.
        addSteps(Iterables.transform(Lists.newArrayList(steps), adapt));
    }

    @Override
    public void addSteps(Collection<DeploymentStep> steps) {
        addSteps(Iterables.transform(steps, adapt));
    }

    @Override
    public void addStep(Step step) {
        logger.trace("Adding step [{} - {} ({})]", step.getOrder(), step.getDescription(), step.getClass().getSimpleName());
        plan.addStep(step);
    }

    @Override
    public void addSteps(Step... steps) {

        logger.trace("Adding steps");
        for (Step step : steps) {
            logger.trace("[{} - {} ({})]", step.getOrder(), step.getDescription(), step.getClass().getSimpleName());
        }
        // The array is copied into a fresh list before the plan receives it.
        plan.addSteps(Lists.newArrayList(steps));
    }

    @Override
    public void addSteps(Iterable<Step> steps) {
        logger.trace("Adding steps");
        for (Step step : steps) {
            logger.trace("[{} - {} ({})]", step.getOrder(), step.getDescription(), step.getClass().getSimpleName());
        }
        // Copying materialises the iterable, so the plan gets a fixed list even when given a lazy
        // view.
        plan.addSteps(Lists.newArrayList(steps));
    }

    @Override
    public void addCheckpoint(final Step step, final Delta delta) {
        // Checkpoint with no override; it records this delta against the given step.
        plan.getCheckpoints().add(new StepPlan.Checkpoint(delta, step));
    }

    @Override
    public void addCheckpoint(final Step step, final Delta delta, final Operation overrideOperation) {
        // Only a MODIFY delta may be checkpointed under a different operation; e.g. a CREATE delta
        // with override DESTROY throws IllegalArgumentException, while CREATE with CREATE passes.
        if (delta.getOperation() != Operation.MODIFY) {
            Preconditions.checkArgument(delta.getOperation() == overrideOperation, String.format("The delta's operation (%s) and overrideOperation (%s) should match in non-modify scenarios", delta.getOperation(), overrideOperation));
        }
       plan.getCheckpoints().add(new StepPlan.Checkpoint(delta, step, overrideOperation));
    }

    @Override
    public void addCheckpoint(final Step step, final Iterable<Delta> deltas) {
        // Adds one checkpoint per delta, all pointing at the same step; an empty iterable adds
        // none.
        for (Delta delta : deltas) {
            plan.getCheckpoints().add(new StepPlan.Checkpoint(delta, step));
        }
    }

    @Override
    public void addStepWithCheckpoint(final Step step, final Delta delta) {
        addStep(step);
        addCheckpoint(step, delta);
    }

    @Override
    public void addStepWithCheckpoint(final Step step, final Delta delta, final Operation overrideOperation) {
        // The step is added before the override check runs, so a mismatched override leaves the
        // step in the plan without its checkpoint.
        addStep(step);
        addCheckpoint(step, delta, overrideOperation);
    }

    @Override
    public void addStepWithCheckpoint(final Step step, final Iterable<Delta> deltas) {
        addStep(step);
        addCheckpoint(step, deltas);
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
        // Later replacing this key, or setting it to null, does not remove the listener from the
        // plan.
        if (value instanceof ExecutionStateListener) {
            plan.getListeners().add((ExecutionStateListener) value);
        }
    }

    @Override
    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    @Override
    public Repository getRepository() {
        return readOnlyRepository;
    }

    public void setDeltaUnderPlanning(Delta delta) {
        // Forwarded straight to the plan; this context keeps no copy of the delta.
        this.plan.setDeltaUnderPlanning(delta);
    }

    /**
     * slf4j logger
     */
    private static final Logger logger = LoggerFactory.getLogger(DefaultDeploymentPlanningContext.class);

}
