/*
 * Turns a plan tree into task block builders, recursing on the type of each plan and keeping
 * descriptions and order.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.tasker.BlockBuilder;
import com.torrotro.deployit.engine.tasker.BlockBuilders;
import com.torrotro.deployit.engine.tasker.TaskStep;

import java.util.List;
import java.util.stream.Collectors;

/** Turns a plan into the blocks of a task: step plans become step blocks, serial and parallel plans serial and parallel blocks. */
public final class Plans {
    private Plans() {
    }

    public static BlockBuilder toBlockBuilder(Plan plan) {
        if (plan instanceof PhasedPlan) {
            List<PlanPhase> phases = ((PhasedPlan) plan).phases();
            // A single phase gives its plan's block directly, with no serial wrapper. Several
            // phases run serially under the phased plan's description.
            return phases.size() == 1 ? toBlockBuilder(phases.get(0).plan())
                    : BlockBuilders.serial(plan.getDescription(), phases.stream().map(p -> toBlockBuilder(p.plan())).collect(Collectors.toList()));
        }
        if (plan instanceof StepPlan) {
            // The steps come in getSteps order, sorted by step order, each wrapped in a TaskStep.
            return BlockBuilders.steps(plan.getDescription(), ((StepPlan) plan).getSteps().stream().map(s -> (StepState) new TaskStep(s)).collect(Collectors.toList()));
        }
        // Any other plan must be a composite. Anything that is not parallel becomes a serial
        // block.
        List<BlockBuilder> blocks = ((CompositePlan) plan).getSubPlans().stream().map(Plans::toBlockBuilder).collect(Collectors.toList());
        return plan instanceof ParallelPlan ? BlockBuilders.parallel(plan.getDescription(), blocks) : BlockBuilders.serial(plan.getDescription(), blocks);
    }
}
