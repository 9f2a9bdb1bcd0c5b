/*
 * Adds staging around a finished phased plan. transform first walks every step plan and lets each
 * StageableStep ask the shared StagingContext for its artifacts. Targets with a staging directory
 * yield a StagingFile that is recorded; targets without one yield an unrecorded JustInTimeFile.
 * When anything was recorded, the plan is rebuilt with an upload phase before the original phases
 * and a clean-up phase after them, both made of StagingStep instances.
 */
package com.torrotro.deployit.deployment.stager;

import com.torrotro.deployit.deployment.planner.CompositePlan;
import com.torrotro.deployit.deployment.planner.PhasedPlan;
import com.torrotro.deployit.deployment.planner.PipedPlanner;
import com.torrotro.deployit.deployment.planner.Plan;
import com.torrotro.deployit.deployment.planner.PlanPhase;
import com.torrotro.deployit.deployment.planner.StepPlan;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StageableStep;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.flow.StagingContext;
import com.torrotro.deployit.plugin.api.flow.StagingTarget;
import com.torrotro.overthere.OverthereConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stages the artifacts of a plan's stageable steps: a target with a staging directory gets the artifact uploaded
 * there in a "Stage artifacts" phase before the plan and removed in a "Clean up staged files" phase after it;
 * a target without one gets it uploaded when the step uses it.
 */
public class DeploymentStager {
    public PhasedPlan transform(PipedPlanner.TransformerContext context) {
        PhasedPlan plan = context.getPlan();
        List<StagingFile> staged = new ArrayList<>();
        // The lambda fills the staged list during requestStaging, so the list is complete before
        // it is read below; a null and an empty staging directory path both mean there is no
        // staging directory.
        StagingContext stagingContext = (artifact, target) -> {
            if (target.getStagingDirectoryPath() == null || target.getStagingDirectoryPath().isEmpty()) {
                return new JustInTimeFile(artifact);
            }
            StagingFile file = new StagingFile(artifact, target);
            staged.add(file);
            return file;
        };
        requestStaging(plan, stagingContext);
        // With nothing to stage, the plan is returned unchanged and no empty phases are added.
        if (staged.isEmpty()) {
            return plan;
        }
        StepPlan stage = new StepPlan("Stage artifacts", Collections.emptyList());
        // A LinkedHashSet keeps targets in first-seen order and drops repeats, so clean-up runs
        // once per target: two files on T1 and one on T2 give three upload steps but only two
        // clean-up steps.
        Set<StagingTarget> targets = new LinkedHashSet<>();
        for (StagingFile file : staged) {
            stage.addStep(new StagingStep("Stage " + file.getSource().getName(), file, null));
            targets.add(file.getTarget());
        }
        StepPlan cleanUp = new StepPlan("Clean up staged files", Collections.emptyList());
        for (StagingTarget target : targets) {
            cleanUp.addStep(new StagingStep("Clean up staged files on " + target, null, target));
        }
        List<PlanPhase> phases = new ArrayList<>();
        phases.add(new PlanPhase(stage.getDescription(), stage));
        phases.addAll(plan.phases());
        phases.add(new PlanPhase(cleanUp.getDescription(), cleanUp));
        PhasedPlan result = new PhasedPlan(plan.getDescription(), phases);
        // Listeners are copied across because the returned plan takes the place of the original.
        result.getListeners().addAll(plan.getListeners());
        return result;
    }

    private static void requestStaging(Plan plan, StagingContext context) {
        if (plan instanceof PhasedPlan) {
            for (PlanPhase phase : ((PhasedPlan) plan).phases()) requestStaging(phase.plan(), context);
        } else if (plan instanceof CompositePlan) {
            for (Plan sub : ((CompositePlan) plan).getSubPlans()) requestStaging(sub, context);
        } else {
            for (Step step : ((StepPlan) plan).getSteps()) {
                if (step instanceof StageableStep) ((StageableStep) step).requestStaging(context);
            }
        }
    }

    /** Uploads one staged file to its target, or removes this task's staging directory from a target. */
    private static class StagingStep implements Step {
        private final String description;
        /**
         * transform sets exactly one of file and target: a file for an upload step, a target for a
         * clean-up step.
         */
        private final StagingFile file;
        private final StagingTarget target;

        StagingStep(String description, StagingFile file, StagingTarget target) {
            this.description = description;
            this.file = file;
            this.target = target;
        }

        public int getOrder() {
            return 50;
        }

        public String getDescription() {
            return description;
        }

        public StepExitCode execute(ExecutionContext ctx) {
            StagingTarget on = file != null ? file.getTarget() : target;
            // try-with-resources closes the connection even when the upload or the deletion
            // throws; such exceptions propagate out of execute instead of becoming a failure exit
            // code.
            try (OverthereConnection connection = on.getConnection()) {
                if (file != null) {
                    file.get(connection, ctx);
                } else {
                    // Recursively deletes only the subdirectory named after the current task's id
                    // under the staging directory path.
                    connection.getFile(on.getStagingDirectoryPath()).getFile(ctx.getTask().getId()).deleteRecursively();
                }
            }
            return StepExitCode.SUCCESS;
        }
    }
}
