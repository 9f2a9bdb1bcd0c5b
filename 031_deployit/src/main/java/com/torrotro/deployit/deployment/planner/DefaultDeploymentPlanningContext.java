/*
 * Gathers what the planning contributors produce: steps go into the shared StepPlan, checkpoints
 * and execution listeners into the Plan, and free-form attributes into a private map. The
 * DeploymentStep overloads wrap each step through StepAdapter and then call the Step overloads, so
 * each step in the end reaches StepPlan.add or addAll. The addStepWithCheckpoint variants add the
 * step first and then record checkpoints that tie it to one or more deltas.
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
import com.torrotro.deployit.plugin.api.deployment.planning.ReadOnlyRepository;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

import java.util.Collection;
import java.util.HashMap;

public class DefaultDeploymentPlanningContext implements DeploymentPlanningContext {

	/**
	 * This stateless converter, shared by all instances, hands each DeploymentStep to
	 * StepAdapter.wrapIfNeeded to get a Step.
	 */
	private static final Function<DeploymentStep, Step> adapt = new Function<DeploymentStep, Step>() {
        @Override
        public Step apply(DeploymentStep input) {
            return StepAdapter.wrapIfNeeded(input);
        }
    };
	private final StepPlan planningResult;
	private final HashMap<String, Object> attributes = Maps.newHashMap();
	private DeployedApplication deployedApplication;
	private ReadOnlyRepository readOnlyRepository;
    private Plan plan;

	public DefaultDeploymentPlanningContext(StepPlan planningResult, DeployedApplication deployedApplication,
                                            ReadOnlyRepository readOnlyRepository, Plan plan) {
		this.planningResult = planningResult;
		this.deployedApplication = deployedApplication;
		this.readOnlyRepository = readOnlyRepository;
        this.plan = plan;
	}

	public void addStep(DeploymentStep step){
        addStep(adapt.apply(step));
    }

    public void addSteps(DeploymentStep... steps){
        // Iterables.transform is lazy; the step adapter runs only when addSteps(Iterable) copies
        // the result with Lists.newArrayList.
        addSteps(Iterables.transform(Lists.newArrayList(steps), adapt));
    }
    public void addSteps(Collection<DeploymentStep> steps){
        addSteps((Iterable<Step>) Iterables.transform(steps, adapt));
    }

    public void addStep(Step step) {
		planningResult.add(step);
	}

	public void addSteps(Step... steps) {
		// The varargs array is copied into a list; an empty call adds nothing.
		planningResult.addAll(Lists.newArrayList(steps));
	}

    public void addSteps(Iterable<Step> steps) {
        planningResult.addAll(Lists.newArrayList(steps));
    }

	public void addCheckpoint(Step step, Delta delta) {
		plan.getCheckpoints().add(new Plan.Checkpoint(delta, step));
	}

	/**
	 * For a CREATE, DESTROY or NOOP delta the override must equal the delta's own operation,
	 * otherwise an IllegalArgumentException is thrown. Only a MODIFY delta can be checkpointed
	 * under another operation, for example CREATE. The message string is built even when the check
	 * passes.
	 */
	public void addCheckpoint(Step step, Delta delta, Operation overrideOperation) {
		if (delta.getOperation() != Operation.MODIFY) {
			Preconditions.checkArgument(delta.getOperation() == overrideOperation,
				String.format(
					"The delta's operation (%s) and overrideOperation (%s) should match in non-modify scenarios", delta.getOperation(), overrideOperation
				)
			);
		}
		plan.getCheckpoints().add(new Plan.Checkpoint(delta, step, overrideOperation));
	}

	/**
	 * Each delta gets its own checkpoint, all sharing the same step; an empty iterable records
	 * none.
	 */
	public void addCheckpoint(Step step, Iterable<Delta> deltas) {
		for (Delta delta : deltas) {
			plan.getCheckpoints().add(new Plan.Checkpoint(delta, step));
		}
	}

	public void addStepWithCheckpoint(Step step, Delta delta) {
		// The step is added to the step plan before its checkpoint is recorded in the plan.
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
		// Returns null for a key that was never set, and also for a key set to null.
		return attributes.get(param);
	}

	public void setAttribute(String param, Object value) {
		attributes.put(param, value);
        // A value that is also an ExecutionStateListener is added to the plan's listeners on each
        // call. Overwriting the key later does not remove the listener added by the earlier value.
        if (value instanceof ExecutionStateListener) {
            plan.getListeners().add(((ExecutionStateListener) value));
        }
	}

	public DeployedApplication getDeployedApplication() {
		return deployedApplication;
	}

	public ReadOnlyRepository getRepository() {
		return readOnlyRepository;
	}
}
