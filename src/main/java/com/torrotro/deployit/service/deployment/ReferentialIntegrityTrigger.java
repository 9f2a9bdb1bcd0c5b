/*
 * An execution listener that keeps a deployment's delta specification and, when the task starts
 * executing, asks the repository service to check the changes derived from it for referential
 * integrity. RollbackService reads the specification back from this listener to recover a task's
 * deployment.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.deployment.planner.CheckPointManagerListener;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.repository.RepositoryServiceHolder;

/** When the task starts, checks that the repository can take the changes of the deployment (no CI created twice, none removed in use). */
public class ReferentialIntegrityTrigger implements ExecutionStateListener {
    private final MultiDeltaSpecification specification;

    public ReferentialIntegrityTrigger(MultiDeltaSpecification specification) {
        this.specification = specification;
    }

    MultiDeltaSpecification getSpecification() {
        return specification;
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // Only a move from PENDING or QUEUED to EXECUTING runs the check, so a task that resumes
        // from another state, e.g. STOPPED to EXECUTING, is not checked again.
        if (event.currentState() == TaskExecutionState.EXECUTING && (event.previousState() == TaskExecutionState.PENDING || event.previousState() == TaskExecutionState.QUEUED)) {
            RepositoryServiceHolder.getRepositoryService().checkReferentialIntegrity(CheckPointManagerListener.changes(specification));
        }
    }
}
