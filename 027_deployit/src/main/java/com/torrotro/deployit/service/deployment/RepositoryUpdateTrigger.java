/*
 * Ties repository updates to a deployment task's lifecycle. On the move from PENDING to EXECUTING,
 * it builds the change set from the specification and checks its referential integrity. On the
 * move from EXECUTING to EXECUTED, it builds the change set again and stores it. Step events are
 * ignored.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.spi.execution.StepExecutionStateEvent;
import com.torrotro.deployit.engine.spi.execution.TaskExecutionStateEvent;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.repository.ChangeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.deployit.engine.api.execution.TaskExecutionState2.EXECUTED;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState2.EXECUTING;
import static com.torrotro.deployit.engine.api.execution.TaskExecutionState2.PENDING;
import static com.torrotro.deployit.engine.spi.execution.Transitions.checkTransition;
import static com.torrotro.deployit.repository.RepositoryServiceHolder.getRepositoryService;
import static com.torrotro.deployit.service.deployment.ChangeSetBuilder.determineChanges;

public class RepositoryUpdateTrigger implements ExecutionStateListener {
    private DeltaSpecification specification;

    public RepositoryUpdateTrigger(DeltaSpecification specification) {
        this.specification = specification;
    }

    @Override
    public void stepStateChanged(StepExecutionStateEvent event) {
        // no-op
    }

    @Override
    public void taskStateChanged(TaskExecutionStateEvent event) {
        // The change set is recomputed from the same specification at each transition rather than
        // kept between calls.
        if (checkTransition(event, PENDING, EXECUTING)) {
            checkReferentialIntegrity(determineChanges(specification));

        } else if (checkTransition(event, EXECUTING, EXECUTED)) {
            persist(determineChanges(specification));
        }
    }

    private void persist(ChangeSet changeSet) {
        logger.debug("Persisting the changes...");
        getRepositoryService().execute(changeSet);
    }

    /**
     * Delegates the integrity check to the repository service without storing anything.
     */
    private void checkReferentialIntegrity(ChangeSet changeSet) {
        getRepositoryService().checkReferentialIntegrity(changeSet);
    }

    private static final Logger logger = LoggerFactory.getLogger(RepositoryUpdateTrigger.class);
}
