package com.torrotro.deployit.deployment.planner;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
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

    /** Created deployeds are created, modified and unchanged ones updated, destroyed ones deleted, each with its deployed application. */
    public static ChangeSet changes(MultiDeltaSpecification specification) {
        ChangeSet changes = new ChangeSet();
        for (DeltaSpecification spec : specification.getAllDeltaSpecifications()) {
            DeployedApplication app = spec.getDeployedApplication();
            for (Delta delta : spec.getDeltas()) {
                switch (delta.getOperation()) {
                    case CREATE: changes.create(delta.getDeployed()); break;
                    case DESTROY: changes.delete(delta.getPrevious()); break;
                    default: changes.update(delta.getDeployed());
                }
            }
            switch (spec.getOperation()) {
                case CREATE: changes.create(app); break;
                case DESTROY: changes.delete(spec.getPreviousDeployedApplication()); break;
                default: changes.update(app);
            }
        }
        return changes;
    }
}
