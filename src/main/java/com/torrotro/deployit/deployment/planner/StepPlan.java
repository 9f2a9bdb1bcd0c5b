/*
 * Collects the steps of one orchestration leaf, together with the delta and rule each came from.
 * Callers set the planning info and then add steps, and each step is stored with the info current
 * at that moment. Reading sorts a copy by step order and leaves the insertion list as it was.
 * Checkpoints are kept in a separate list.
 */
package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.flow.Step;

import com.google.common.base.Function;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The steps planned for a set of deltas taken together, run in step order; steps of equal order keep the
 * order they were added in. Checkpoints tie a step to the delta it completes.
 */
public class StepPlan extends Plan {
    /**
     * A Guava function that reduces a tagged step to the bare step, for transforming lists of
     * steps.
     */
    public static final Function<StepWithPlanningInfo, Step> stepsWithDeltaToSteps = new Function<StepWithPlanningInfo, Step>() {
        @Override
        public Step apply(StepWithPlanningInfo input) {
            return input.getStep();
        }
    };

    /**
     * Kept as passed, not copied.
     */
    private final List<Delta> deltas;
    private final List<StepWithPlanningInfo> steps = new ArrayList<>();
    private final List<Checkpoint> checkpoints = new ArrayList<>();
    /**
     * Transient, so the planning info is not serialized and reads null after deserialization.
     */
    private transient Delta deltaUnderPlanning;
    private transient String ruleUnderPlanning;

    public StepPlan(String description, List<Delta> deltas) {
        super(description);
        this.deltas = deltas;
    }

    public List<Delta> getDeltas() {
        return deltas;
    }

    /** Records which delta and rule the steps added next come from. */
    public void setPlanningInfo(Delta delta, String rule) {
        // Both may be null. A null delta marks steps of plan rules and processors, and null for
        // both ends the tagging.
        this.deltaUnderPlanning = delta;
        this.ruleUnderPlanning = rule;
    }

    public void addStep(Step step) {
        steps.add(new StepWithPlanningInfo(step, deltaUnderPlanning, ruleUnderPlanning));
    }

    public void addSteps(Collection<Step> steps) {
        steps.forEach(this::addStep);
    }

    public List<StepWithPlanningInfo> getStepsWithPlanningInfo() {
        List<StepWithPlanningInfo> sorted = new ArrayList<>(steps);
        // List.sort is stable, so equal orders keep the order of insertion. Steps added as A, B, C
        // with orders 60, 50, 60 come out as B, A, C.
        sorted.sort(Comparator.comparingInt(s -> s.getStep().getOrder()));
        return sorted;
    }

    /**
     * A new read-only list on each call, so it includes steps added since the last call.
     */
    public List<Step> getSteps() {
        List<Step> result = new ArrayList<>();
        getStepsWithPlanningInfo().forEach(s -> result.add(s.getStep()));
        return Collections.unmodifiableList(result);
    }

    /**
     * The live mutable list, not a copy, so changes to it change the plan.
     */
    public List<Checkpoint> getCheckpoints() {
        return checkpoints;
    }

    @Override
    void writePlan(Writer writer, String indent) throws IOException {
        super.writePlan(writer, indent);
        for (StepWithPlanningInfo s : getStepsWithPlanningInfo()) {
            // Each step prints as its order and its description, in sorted order.
            writer.append(indent).append("  ").append(String.valueOf(s.getStep().getOrder())).append(" ").append(s.getStep().getDescription()).append('\n');
        }
    }

    public static class StepWithPlanningInfo implements Serializable {
        private final Step step;
        private final Delta delta;
        private final String rule;

        public StepWithPlanningInfo(Step step, Delta delta, String rule) {
            this.step = step;
            this.delta = delta;
            this.rule = rule;
        }

        public Step getStep() {
            return step;
        }

        /** The delta being planned when the step was added; null for steps of contributors over all deltas. */
        public Delta getDelta() {
            return delta;
        }

        public String getRule() {
            return rule;
        }
    }

    /**
     * When the step has run, the delta counts as done, with the override operation if one is given.
     */
    public static class Checkpoint implements Serializable {
        private final Delta delta;
        private final Step step;
        private final Operation overrideOperation;
        private final String intermediateCheckpointName;

        public Checkpoint(Delta delta, Step step, Operation overrideOperation, String intermediateCheckpointName) {
            this.delta = delta;
            this.step = step;
            this.overrideOperation = overrideOperation;
            this.intermediateCheckpointName = intermediateCheckpointName;
        }

        public Delta getDelta() {
            return delta;
        }

        public Step getStep() {
            return step;
        }

        public Operation getOperation() {
            // Falls back to the delta's own operation, so a checkpoint with no override needs a
            // delta.
            return overrideOperation != null ? overrideOperation : delta.getOperation();
        }

        public String getIntermediateCheckpointName() {
            return intermediateCheckpointName;
        }
    }

    /**
     * The delta set by the last call to setPlanningInfo; null once the planning info is cleared.
     */
    public Delta getDeltaUnderPlanning() {
        return deltaUnderPlanning;
    }
}
