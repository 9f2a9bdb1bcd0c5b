/*
 * Walks a plan tree into flat, ordered lists: flattenPlan gathers every step with its planning
 * info, and resolveCheckpoints gathers checkpoints. Both recurse into nested plans in phase and
 * sub-plan order and stop with an exception on a plan type they do not handle.
 */
package com.torrotro.deployit.test.deployment;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.torrotro.deployit.deployment.planner.CompositePlan;
import com.torrotro.deployit.deployment.planner.PhasedPlan;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.PlanPhase;
import com.torrotro.deployit.deployment.planner.SerialPlan;
import com.torrotro.deployit.deployment.planner.StepPlan;

import java.util.List;

public final class PlanUtils {
    private PlanUtils() {
    }

    public static List<StepPlan.StepWithPlanningInfo> flattenPlan(Plan plan) {
        List<StepPlan.StepWithPlanningInfo> stepsWithDelta = Lists.newArrayList();
        // A phased plan is flattened phase by phase and the results are concatenated, so all steps
        // of an earlier phase come before those of a later one.
        if (plan instanceof PhasedPlan) {
            stepsWithDelta.addAll(FluentIterable.from(((PhasedPlan) plan).phases())
                    .transformAndConcat(new Function<PlanPhase, Iterable<StepPlan.StepWithPlanningInfo>>() {
                        @Override
                        public Iterable<StepPlan.StepWithPlanningInfo> apply(PlanPhase input) {
                            return PlanUtils.flattenPlan(input.plan());
                        }
                    }).toList());
        } else if (plan instanceof CompositePlan) {
            for (Plan subPlan : ((CompositePlan) plan).getSubPlans()) {
                // Inside a composite, step plans add their steps directly and nested composites
                // recurse; any other sub-plan, such as a phased plan, stops flattening with an
                // exception.
                if (subPlan instanceof StepPlan) {
                    stepsWithDelta.addAll(((StepPlan) subPlan).getStepsWithPlanningInfo());
                } else if (subPlan instanceof CompositePlan) {
                    stepsWithDelta.addAll(flattenPlan(subPlan));
                } else {
                    throw new RuntimeException("Can not flatten " + subPlan.getClass().getSimpleName());
                }
            }
        } else {
            // A plan that is neither phased nor composite is handled as a StepPlan.
            stepsWithDelta.addAll(((StepPlan) plan).getStepsWithPlanningInfo());
        }
        return stepsWithDelta;
    }

    public static List<StepPlan.Checkpoint> resolveCheckpoints(Plan plan) {
        List<StepPlan.Checkpoint> checkpoints = Lists.newArrayList();
        if (plan instanceof PhasedPlan) {
            // Only the first phase of a phased plan is searched, so checkpoints in later phases
            // are not returned; get(0) requires at least one phase.
            checkpoints.addAll(resolveCheckpoints(((PhasedPlan) plan).phases().get(0).plan()));
        } else if (plan instanceof SerialPlan) {
            // Sub-plans of a serial plan are searched in order; a plan that is not phased, serial
            // or a step plan reaches the exception below.
            for (Plan subPlan : ((SerialPlan) plan).getSubPlans()) {
                checkpoints.addAll(resolveCheckpoints(subPlan));
            }
        } else if (plan instanceof StepPlan) {
            checkpoints.addAll(((StepPlan) plan).getCheckpoints());
        } else {
            throw new RuntimeException("Can not flatten " + plan.getClass().getSimpleName());
        }
        return checkpoints;
    }
}
