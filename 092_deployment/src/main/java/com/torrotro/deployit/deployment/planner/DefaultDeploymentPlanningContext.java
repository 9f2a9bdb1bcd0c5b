/*
 * Collects the steps and checkpoints that planning code contributes for one deployed application.
 * Steps go into a StepPlan that this context creates and owns. DeploymentStep arguments are first
 * wrapped by StepAdapter.wrapIfNeeded and then routed through the Step overloads, which log each
 * step at trace level before storing it. Checkpoints, and any attribute value that is an
 * ExecutionStateListener, are written straight into the Plan passed to the constructor. That Plan
 * is shared, so clear() empties only the step plan and the attributes and leaves the Plan's
 * checkpoints and listeners alone.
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

public class DefaultDeploymentPlanningContext implements DeploymentPlanningContext {

    /**
     * Adapts a DeploymentStep to a Step. Because Iterables.transform applies it lazily, it runs
     * again on every pass over the view. addSteps(Iterable) makes two passes, one to log and one
     * to copy, so each step is wrapped twice.
     */
    private static final Function<DeploymentStep, Step> adapt = new Function<DeploymentStep, Step>() {
        @Override
        public Step apply(DeploymentStep input) {
            return StepAdapter.wrapIfNeeded(input);
        }
    };

    /**
     * Package-private so the planner in this package can read the collected steps; it is emptied
     * by clear().
     */
    final StepPlan planningResult;

    private final HashMap<String, Object> attributes = Maps.newHashMap();

    private DeployedApplication deployedApplication;

    private Repository readOnlyRepository;

    private Plan plan;

    /**
     * Only planningResult belongs to this context; the repository and Plan are stored as given and
     * are not copied.
     */
    public DefaultDeploymentPlanningContext(DeployedApplication deployedApplication, Repository readOnlyRepository, Plan plan) {
        this.planningResult = new StepPlan();
        this.deployedApplication = deployedApplication;
        this.readOnlyRepository = readOnlyRepository;
        this.plan = plan;
    }

    public void addStep(DeploymentStep step) {
        addStep(adapt.apply(step));
    }

    public void addSteps(DeploymentStep... steps) {
        // The varargs array is copied into a list so it can be wrapped by Iterables.transform, and
        // the resulting Iterable<Step> view resolves to addSteps(Iterable<Step>).
        addSteps(Iterables.transform(Lists.newArrayList(steps), adapt));
    }

    public void addSteps(Collection<DeploymentStep> steps) {
        addSteps(Iterables.transform(steps, adapt));
    }

    public void addStep(Step step) {
        logger.trace("Adding step [{} - {} ({})]",new Object[] {step.getOrder(),step.getDescription(),step.getClass().getSimpleName()});
        planningResult.add(step);
    }

    public void addSteps(Step... steps) {
        logger.trace("Adding steps");
        for(Step step : steps) {
            logger.trace("[{} - {} ({})]",new Object[] {step.getOrder(),step.getDescription(),step.getClass().getSimpleName()});
        }
        // The array is copied into a new list before being handed to the step plan.
        planningResult.addAll(Lists.newArrayList(steps));
    }

    public void addSteps(Iterable<Step> steps) {
        logger.trace("Adding steps");
        for(Step step : steps) {
            logger.trace("[{} - {} ({})]",new Object[] {step.getOrder(),step.getDescription(),step.getClass().getSimpleName()});
        }
        // When steps is a transformed view, this second iteration builds fresh adapted objects,
        // separate from the ones logged above.
        planningResult.addAll(Lists.newArrayList(steps));
    }

    public void addCheckpoint(Step step, Delta delta) {
        plan.getCheckpoints().add(new Plan.Checkpoint(delta, step));
    }

    /**
     * A MODIFY delta accepts any override operation. Every other operation must match the
     * override, so a CREATE delta with override DESTROY throws IllegalArgumentException and no
     * checkpoint is added.
     */
    public void addCheckpoint(Step step, Delta delta, Operation overrideOperation) {
        if(delta.getOperation() != Operation.MODIFY) {
            Preconditions.checkArgument(delta.getOperation() == overrideOperation, String.format("The delta's operation (%s) and overrideOperation (%s) should match in non-modify scenarios", delta.getOperation(), overrideOperation));
        }
        plan.getCheckpoints().add(new Plan.Checkpoint(delta, step, overrideOperation));
    }

    /**
     * Adds one checkpoint per delta, all tied to the same step. An empty iterable adds none.
     */
    public void addCheckpoint(Step step, Iterable<Delta> deltas) {
        for (Delta delta : deltas) {
            plan.getCheckpoints().add(new Plan.Checkpoint(delta, step));
        }
    }

    /**
     * The step is stored before its checkpoint is recorded. This order is the same in all three
     * overloads.
     */
    public void addStepWithCheckpoint(Step step, Delta delta) {
        addStep(step);
        addCheckpoint(step, delta);
    }

    public void addStepWithCheckpoint(Step step, Delta delta, Operation overrideOperation) {
        addStep(step);
        addCheckpoint(step, delta, overrideOperation);
    }

    public void addStepWithCheckpoint(Step step, Iterable<Delta> deltas) {
        addStep(step);
        addCheckpoint(step, deltas);
    }

    public Object getAttribute(String param) {
        return attributes.get(param);
    }

    /**
     * A listener value is also appended to the Plan's listeners. Replacing or clearing the
     * attribute later does not remove it from the Plan.
     */
    public void setAttribute(String param, Object value) {
        attributes.put(param, value);
        if(value instanceof ExecutionStateListener) {
            plan.getListeners().add((ExecutionStateListener) value);
        }
    }

    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    public Repository getRepository() {
        return readOnlyRepository;
    }

    /**
     * The Plan's checkpoints and listeners added through this context stay in place.
     */
    void clear() {
        planningResult.clear();
        attributes.clear();
    }

    private static final Logger logger = LoggerFactory.getLogger(DefaultDeploymentPlanningContext.class);
}
