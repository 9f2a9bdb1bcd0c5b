/*
 * Acts as the planning context for one deployed application: it gathers steps and checkpoints into
 * a shared StepPlan, exposes the current and previous application, the repository and the rollback
 * flag, and keeps a string-keyed attribute map. DeploymentStep overloads wrap each step through
 * StepAdapter and pass it on to the Step overloads, which log and add to the plan. The checkpoint
 * overloads build Checkpoint objects and all end in addCheckpoint(Step, Checkpoint), which checks
 * the override operation before adding a StepPlan.Checkpoint. Attributes that are
 * ExecutionStateListeners are also registered on the plan.
 */
package com.torrotro.deployit.deployment.planner;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.planning.Checkpoint;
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
     * Passed to Guava's lazy Iterables.transform, so wrapping happens each time the resulting view
     * is iterated, not when it is built.
     */
    private static final Function<DeploymentStep, Step> adapt = new Function<DeploymentStep, Step>() {
        @Override
        public Step apply(DeploymentStep deploymentStep) {
            return StepAdapter.wrapIfNeeded(deploymentStep);
        }
    };
    /**
     * Plain HashMap with no synchronization; a key that was never set reads as null.
     */
    private final HashMap<String, Object> attributes = Maps.newHashMap();
    private DeployedApplication deployedApplication;
    private DeployedApplication previousDeployedApplication;
    private Repository readOnlyRepository;
    private StepPlan plan;
    private boolean rollback;

    /**
     * The plan is held by reference, so every step, checkpoint and listener added here goes
     * straight into the caller's StepPlan.
     */
    public DefaultDeploymentPlanningContext(final DeployedApplication deployedApplication, DeployedApplication previousDeployedApplication, Repository readOnlyRepository, StepPlan plan,
                                            boolean rollback) {
        this.deployedApplication = deployedApplication;
        this.previousDeployedApplication = previousDeployedApplication;
        this.readOnlyRepository = readOnlyRepository;
        this.plan = plan;
        this.rollback = rollback;
    }


    @Override
    public void addStep(DeploymentStep step) {
        // Wraps the step, then hands it to the Step overload so that logging and plan insertion
        // happen in one place.
        addStep(adapt.apply(step));
    }


    public void addSteps(DeploymentStep... steps) {
        addSteps(Iterables.transform(Lists.newArrayList(steps), adapt));
    }

    @Override
    public void addSteps(Collection<DeploymentStep> steps) {
        // The transformed view is iterated twice downstream, once for logging and once for
        // copying, so wrapIfNeeded runs twice per step.
        addSteps(Iterables.transform(steps, adapt));
    }

    @Override
    public void addStep(Step step) {
        logger.trace("Adding step [{} - {} ({})]", step.getOrder(), step.getDescription(), step.getClass().getSimpleName());
        plan.addStep(step);
    }

    /**
     * Each step is logged, then the array is copied into a new list before it reaches the plan.
     */
    public void addSteps(Step... steps) {
        logger.trace("Adding steps");
        for (Step s : steps) {
            logger.trace("[{} - {} ({})]", s.getOrder(), s.getDescription(), s.getClass().getSimpleName());
        }
        plan.addSteps(Lists.newArrayList(steps));
    }


    @Override
    public void addSteps(Iterable<Step> steps) {
        logger.trace("Adding steps");
        for (Step s : steps) {
            logger.trace("[{} - {} ({})]", s.getOrder(), s.getDescription(), s.getClass().getSimpleName());
        }
        // Copying turns a lazy iterable into a concrete list before the plan receives it.
        plan.addSteps(Lists.newArrayList(steps));
    }

    @Override
    public void addCheckpoint(Step step, Checkpoint checkpoint) {
        Delta delta = checkpoint.getDeltaToCheckpoint();
        Operation overrideOperation = checkpoint.getOverrideOperation();
        // With no override there is nothing to check.
        if (overrideOperation != null) {
            // Check validity of possible override operations
            if (delta.getOperation() != Operation.MODIFY) {
                Preconditions.checkArgument(delta.getOperation() == overrideOperation, "The delta's operation (%s) and overrideOperation (%s) should match in non-modify scenarios", delta.getOperation(), overrideOperation);
            } else {
                Preconditions.checkArgument(overrideOperation != Operation.NOOP, "Cannot set a NOOP override operation on a MODIFY delta (%s)", delta);
            }
        }
        // Appended to the plan's checkpoint list together with the checkpoint's intermediate name.
        plan.getCheckpoints().add(new StepPlan.Checkpoint(delta, step, overrideOperation, checkpoint.getIntermediateCheckpointName()));
    }

    @Override
    public void addCheckpoint(Step step, Delta delta) {
        addCheckpoint(step, new Checkpoint(delta));
    }

    @Override
    public void addCheckpoint(Step step, Delta delta, Operation overrideOperation) {
        addCheckpoint(step, new Checkpoint(delta, null, overrideOperation));
    }

    @Override
    public void addCheckpoint(Step step, Iterable<Delta> deltas) {
        // Attaches one checkpoint per delta to the same step; an empty iterable adds none.
        for (Delta delta : deltas) {
            addCheckpoint(step, new Checkpoint(delta));
        }
    }

    @Override
    public void addStepWithCheckpoint(Step step, Checkpoint checkpoint) {
        // The step is added first, so if the checkpoint check throws, the step is already in the
        // plan.
        addStep(step);
        addCheckpoint(step, checkpoint);
    }

    @Override
    public void addStepWithCheckpoint(Step step, Delta delta) {
        addStepWithCheckpoint(step, new Checkpoint(delta));
    }

    @Override
    public void addStepWithCheckpoint(Step step, Delta delta, Operation overrideOperation) {
        addStepWithCheckpoint(step, new Checkpoint(delta, null, overrideOperation));
    }

    @Override
    public void addStepWithCheckpoint(Step step, Iterable<Delta> deltas) {
        // One step, then one checkpoint per delta, each checked by addCheckpoint(Step,
        // Checkpoint).
        addStep(step);
        for (Delta delta : deltas) {
            addCheckpoint(step, new Checkpoint(delta));
        }
    }

    @Override
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        // Actually NOT thread-safe
        attributes.put(key, value);
        // A listener value is also added to the plan's listeners; overwriting the key later does
        // not remove the earlier listener here.
        if (value instanceof ExecutionStateListener) {
            plan.getListeners().add((ExecutionStateListener)value);
        }
    }

    @Override
    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    @Override
    public DeployedApplication getPreviousDeployedApplication() {
        return previousDeployedApplication;
    }

    @Override
    public Repository getRepository() {
        // Returns the repository supplied to the constructor as the read-only repository.
        return readOnlyRepository;
    }

    @Override
    public boolean isRollback() {
        return rollback;
    }


    private static final Logger logger = LoggerFactory.getLogger(DefaultDeploymentPlanningContext.class);
}
