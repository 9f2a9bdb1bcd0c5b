/*
 * Holds a task read back from the archive as a plain data holder with setters, serving both the
 * step-list view and the block-tree view. The flat step list is derived from the block tree on
 * first access and cached in lazySteps, and the step count is cached in lazyNrSteps. Both caches
 * are kept for the life of the object, so the block should be set before steps are first read.
 * Current-step methods return fixed zeros, because an archived task has no running step.
 */
package com.torrotro.deployit.task.archive;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.CompositeBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskPackageDependency;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.task.MigrationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ArchivedTask implements TaskWithSteps, TaskWithBlock {

    public static final String APP_ENV_KEY_SEPARATOR = "_";
    /**
     * Null means the steps have not been computed yet; -1 plays the same role for the cached
     * count.
     */
    protected List<StepState> lazySteps = null;
    private int lazyNrSteps = -1;

    private TaskExecutionState state;
    private String id;
    private String description;
    private DateTime startDate;
    private DateTime completionDate;

    private Map<String, String> metadata = Maps.newHashMap();

    private int failureCount;

    private String owner;

    private MigrationStatus migrationStatus;

    private BlockState block;

    /**
     * Starts empty and has no setter here, so callers only see what is added to the returned list.
     */
    private List<String> activeBlocks = Lists.newArrayList();

    private DateTime scheduledDate;

    private List<TaskPackageDependency> packageDependencies = Lists.newArrayList();

    @Override
    public List<StepState> getSteps() {
        return lazyGetSteps();
    }

    @Override
    public StepState getStep(int stepNr) {
        // Step numbers are 1-based: valid values run from 1 to getNrSteps(), and step 1 is list
        // index 0. Any other value fails the argument check.
        Checks.checkArgument(stepNr > 0 && stepNr <= getNrSteps(), "Not a valid step number [%s]", stepNr);
        return lazyGetSteps().get(stepNr - 1);
    }

    @Override
    public TaskExecutionState getState() {
        return state;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DateTime getScheduledDate() {
        return scheduledDate;
    }

	public void setScheduledDate(DateTime scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	@Override
    public DateTime getStartDate() {
        return startDate;
    }

    @Override
    public DateTime getCompletionDate() {
        return completionDate;
    }

    /**
     * Computes the count from the flattened steps once; later setBlock calls do not reset it.
     */
    @Override
    public int getNrSteps() {
        if (lazyNrSteps == -1) {
            lazyNrSteps = lazyGetSteps().size();
        }
        return lazyNrSteps;
    }

    /**
     * Always 0 for an archived task.
     */
    @Override
    @Deprecated
    public int getCurrentStepNr() {
        return 0;
    }

    /**
     * A single-element list holding 0, to match getCurrentStepNr.
     */
    @Override
    public List<Integer> getCurrentStepNrs() {
        return Lists.newArrayList(0);
    }

    /**
     * Returns the live map, so TaskMetadata.putMetadata writes go straight into this task.
     */
    @Override
    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public int getFailureCount() {
        return failureCount;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public BlockState getBlock() {
        return block;
    }

    @Override
    public List<String> getActiveBlocks() {
        return activeBlocks;
    }

    public void setBlock(BlockState block) {
        this.block = block;
    }

    public void setState(TaskExecutionState state) {
        this.state = state;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStartDate(DateTime startDate) {
        this.startDate = startDate;
    }

    public void setCompletionDate(DateTime completionDate) {
        this.completionDate = completionDate;
    }

    /**
     * Replaces the map reference; later metadata writes go to the caller's map.
     */
    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setFailureCount(int failureCount) {
        this.failureCount = failureCount;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public MigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    public void setMigrationStatus(MigrationStatus migrationStatus) {
        this.migrationStatus = migrationStatus;
    }

    /**
     * A null block caches an empty list. Otherwise the tree is flattened once and the result
     * reused on every later call.
     */
    protected List<StepState> lazyGetSteps() {
        if (lazySteps == null) {
            if (block == null) {
                lazySteps = Lists.newArrayList();
            } else {
                lazySteps = getStepsFromBlock(block);
            }
        }
        return lazySteps;
    }

    /**
     * Flattens the block tree depth-first, in order. A step block gives its own list, composite
     * blocks and phase containers join their children's steps, and a phase unwraps its underlying
     * block. For example, a container with two phases holding 2 and 3 steps yields 5 steps in
     * phase order.
     */
    private List<StepState> getStepsFromBlock(BlockState block) {
        if (block instanceof ArchivedStepBlock) {
            ArchivedStepBlock stepBlock = (ArchivedStepBlock) block;
            return stepBlock.getSteps();
        } else if (block instanceof CompositeBlockState) {
            CompositeBlockState compBlock = (CompositeBlockState) block;
            List<StepState> steps = Lists.newArrayList();
            for (BlockState b : compBlock.getBlocks()) {
                steps.addAll(getStepsFromBlock(b));
            }
            return steps;
        } else if (block instanceof ArchivedPhase) {
            ArchivedPhase phase = (ArchivedPhase) block;
            return getStepsFromBlock(phase.underlyingBlock);
        } else if (block instanceof ArchivedPhaseContainer) {
            ArchivedPhaseContainer container = (ArchivedPhaseContainer) block;
            List<StepState> steps = Lists.newArrayList();
            for (BlockState phase : container.phases) {
                steps.addAll(getStepsFromBlock(phase));
            }
            return steps;

        } else {
            // A block of any other type adds no steps.
            return new ArrayList<>();

        }
    }

    @Override
	public List<TaskPackageDependency> getPackageDependencies() {
		return packageDependencies;
	}
}
