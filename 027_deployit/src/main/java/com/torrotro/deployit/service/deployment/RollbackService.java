/*
 * Turns a STOPPED or EXECUTED deployment task into a new task specification that undoes it.
 * rollback checks the state and pulls the workdir cleaner and partial commit trigger out of the
 * task's shared context. It then archives or cancels the original task through the engine, and
 * only after that chooses the reverse operation. The choice between undeploying, an initial
 * deployment and an upgrade depends on the original delta's operation and on the task state after
 * archiving, so the archive step must come before the specification is built. The resulting
 * specification is tagged with the rollback task type and the id of the task it undoes.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState2;
import com.torrotro.deployit.engine.tasker.IEngine;
import com.torrotro.deployit.engine.tasker.NestedTaskExecutionContext;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;
import com.torrotro.overthere.local.LocalFile;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Rollback a Deployment.
 * <p/>
 * Rollback requires the partial commit trigger of the deployment task to be present in its context.
 * After rollback, the deployment task is archived or cancelled.
 */
@Component
public class RollbackService {

    /**
     * Engine used to archive an executed task or to cancel a stopped one before the rollback is
     * planned.
     */
    private IEngine engine;
    private DeploymentService deploymentService;

    @Autowired
    public RollbackService(IEngine engine, final DeploymentService deploymentService) {
        this.engine = engine;
        this.deploymentService = deploymentService;
    }

    public TaskSpecification rollback(Task task) {
        logger.debug("Going to rollback task {}", task.getId());

        if (task.getState2() != TaskExecutionState2.EXECUTED && task.getState2() != TaskExecutionState2.STOPPED) {
            throw new IllegalStateException(String.format("Can only rollback a STOPPED or EXECUTED task [%s (%s)]", task.getId(), task.getState2()));
        }
        NestedTaskExecutionContext context = task.getContext();
        // The cleaner is taken out of the context, and its work directories are handed on to the
        // rollback specification built below.
        WorkdirCleanerTrigger workdirCleanerTrigger = getAndUnregisterWorkdirCleaner(context);

        final PartialCommitTrigger partialCommitTrigger = getPartialCommitTrigger(context);

        // This call must come before the next two steps. findNewDeployedApplication and
        // createRollbackSpecification read the task state as it is after this call, and they
        // expect CANCELLED or DONE rather than STOPPED or EXECUTED.
        archive(task);

        final DeltaSpecification deltaSpecification = partialCommitTrigger.getSpecification();
        // The partial commit trigger supplies both the original delta and the application as it
        // stood when the task ended.
        DeployedApplication newDeployedApplication = findNewDeployedApplication(task, deltaSpecification, partialCommitTrigger.getInprogressDeployedApplication());

        TaskSpecification rollbackSpecification = createRollbackSpecification(task, deltaSpecification, newDeployedApplication, workdirCleanerTrigger.getWorkDirs());

        TaskMetadata.putMetadata(rollbackSpecification, "taskType", TaskType.ROLLBACK.name());
        TaskMetadata.putMetadata(rollbackSpecification, "rollbackTask", task.getId());

        return rollbackSpecification;
    }

    private TaskSpecification createRollbackSpecification(Task task, DeltaSpecification deltaSpecification, DeployedApplication newDeployedApplication, List<WorkDir> workDirs) {
        // Whatever was deployed before the original task ran is the state the rollback aims to
        // restore.
        DeployedApplication targetStateForDeployedApplication = deltaSpecification.getPreviousDeployedApplication();

        DeltaSpecification newDeltaSpecification = null;
        switch (deltaSpecification.getOperation()) {
            case CREATE:
                // An initial deployment is undone by undeploying what it put in place.
                newDeltaSpecification = deploymentService.prepareUndeployment(newDeployedApplication);
                break;
            case DESTROY:
                // A DESTROY that ran to completion (DONE after archiving) is undone by deploying
                // the previous application from scratch. A cancelled one is upgraded from its
                // partly removed state back to the previous one.
                if (task.getState2() == TaskExecutionState2.DONE) {
                    newDeltaSpecification = deploymentService.prepareInitialDeployment(targetStateForDeployedApplication);
                } else {
                    newDeltaSpecification = deploymentService.prepareUpgradeDeployment(targetStateForDeployedApplication, newDeployedApplication);
                }
                break;
            case MODIFY:
                // If the new deployed application's id is no longer in the repository, the
                // previous version is deployed from scratch instead of upgraded.
                if (RepositoryServiceHolder.getRepositoryService().exists(newDeployedApplication.getId())) {
                    newDeltaSpecification = deploymentService.prepareUpgradeDeployment(targetStateForDeployedApplication, newDeployedApplication);
                } else {
                    logger.info("The update deployment was rolled back when there were no deployeds left, fully redeploying the previous deployment.");
                    newDeltaSpecification = deploymentService.prepareInitialDeployment(targetStateForDeployedApplication);
                }
                break;
            case NOOP:
                throw new IllegalStateException("DeltaSpecification can never have a NOOP operation.");
        }

        // The rollback runs in the original task's temporary work directory, with the work
        // directories taken from the cleaner passed alongside it.
        return deploymentService.getTaskSpecification(
                newDeltaSpecification,
                new WorkDir((LocalFile) LocalFile.valueOf(task.getTempWorkDir())),
                workDirs.toArray(new WorkDir[workDirs.size()])
        );
    }

    /**
     * Takes the workdir cleaner out of the task context and returns it.
     */
    private WorkdirCleanerTrigger getAndUnregisterWorkdirCleaner(NestedTaskExecutionContext context) {
        String name = WorkdirCleanerTrigger.class.getName();
        WorkdirCleanerTrigger trigger = (WorkdirCleanerTrigger) context.getAttribute(name);
        context.unsetAttribute(name);
        return trigger;
    }

    private PartialCommitTrigger getPartialCommitTrigger(NestedTaskExecutionContext context) {
        String name = PartialCommitTrigger.class.getName();
        return (PartialCommitTrigger) context.getAttribute(name);
    }

    private void archive(Task task) {
        // Executed tasks are archived and stopped ones are cancelled. The else branch repeats the
        // state check made in rollback.
        if (task.getState2() == TaskExecutionState2.EXECUTED) {
            engine.archive(task.getId());
        } else if (task.getState2() == TaskExecutionState2.STOPPED) {
            engine.cancel(task.getId());
        } else {
            throw new IllegalStateException(String.format("Can only rollback a STOPPED or EXECUTED task [%s (%s)]", task.getId(), task.getState2()));
        }
    }

    private DeployedApplication findNewDeployedApplication(Task task, DeltaSpecification deltaSpecification, DeployedApplication inprogressDeployedApplication) {
        // For a cancelled task the in-progress application reflects what was partly deployed. For
        // a finished one the delta's target application is what is now in place.
        if (task.getState2() == TaskExecutionState2.CANCELLED) {
            return inprogressDeployedApplication;
        } else if (task.getState2() == TaskExecutionState2.DONE) {
            return deltaSpecification.getDeployedApplication();
        } else {
            throw new IllegalStateException(String.format("Task %s should be CANCELLED or DONE now, not [%s].", task.getId(), task.getState2()));
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(RollbackService.class);

}
