package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.deployment.ChangeSetBuilder;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryServiceHolder;

import java.util.List;

/** Writes the changes of the deployment (deployed applications and deployeds) to the repository once the task has executed. */
public class CheckPointManagerListener implements ExecutionStateListener {
    private final MultiDeltaSpecification specification;
    private final List<StepPlan.Checkpoint> checkpoints;

    public CheckPointManagerListener(MultiDeltaSpecification specification, List<StepPlan.Checkpoint> checkpoints) {
        this.specification = specification;
        this.checkpoints = checkpoints;
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        if (event.currentState() == TaskExecutionState.EXECUTED && event.previousState() == TaskExecutionState.EXECUTING) {
            RepositoryServiceHolder.getRepositoryService().execute(changes(specification));
        }
    }

    /** The changes of the deployment, with the deployeds' embedded deployeds, as ChangeSetBuilder sets them out. */
    public static ChangeSet changes(MultiDeltaSpecification specification) {
        return ChangeSetBuilder.determineChanges(specification);
    }
}
