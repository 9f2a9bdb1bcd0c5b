package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.tasker.Engine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionContext;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the specification of a task that reverts a stopped or executed deployment task. The
 * result is tagged as a rollback of the original task.
 */
@Component
public class RollbackService {

    private Engine engine;

    private DeploymentService deploymentService;

    @Autowired
    public RollbackService(Engine engine, DeploymentService deploymentService) {
        this.engine = engine;
        this.deploymentService = deploymentService;
    }

    /**
     * Rollback a task by creating a new (reverted) deltaSpecification and preparing that.  Task can be in stopped
     * or executed state. The corresponding rollback task will be annotated with metadata like the rollbacked task id.
     */
    public TaskSpecification rollback(Task task) {

        if (task.getState() != TaskExecutionState.EXECUTED && task.getState() != TaskExecutionState.STOPPED) {
            throw new IllegalStateException(String.format("Can only rollback a STOPPED or EXECUTED task [%s (%s)]", task.getId(), task.getState()));
        }
        TaskExecutionContext context = task.getContext();

        // Removed from the original task's context. Its work directories are handed on to the
        // rollback specification.
        WorkdirCleanerTrigger workdirCleanerTrigger = getAndUnregisterWorkdirCleaner(context);
        PartialCommitTrigger partialCommitTrigger = getPartialCommitTrigger(context);

        // might be an asynchronous cancel when tasks are cancelled
        // more important is that the listener has finished so execute before and remember before state for rollback gen
        archive(task);

        // The partial commit trigger must be registered on the context. It holds the specification
        // that is being reverted.
        DeltaSpecification deltaSpecification = partialCommitTrigger.getSpecification();

        DeployedApplication newDeployedApplication = findNewDeployedApplication(task, deltaSpecification, partialCommitTrigger.getInprogressDeployedApplication());

        TaskSpecification rollbackSpecification = createRollbackSpecification(task, deltaSpecification, newDeployedApplication, workdirCleanerTrigger.getWorkDirs());

        rollbackSpecification.getMetadata().put("taskType", TaskType.ROLLBACK.name());
        rollbackSpecification.getMetadata().put("rollbackTask", task.getId());
        return rollbackSpecification;
    }

    private TaskSpecification createRollbackSpecification(Task task, DeltaSpecification deltaSpecification, DeployedApplication newDeployedApplication,
            List<WorkDir> workDirs) {
        DeployedApplication previousDeployedApplication = preparePreviousDeployedApplicationForRollback(deltaSpecification);

        DeltaSpecification newDeltaSpecification = null;
        // CREATE is undone by undeploying. DESTROY that completed is undone by deploying the
        // previous application again. A cancelled DESTROY and any MODIFY are undone by an upgrade
        // between the previous and new applications.
        switch (deltaSpecification.getOperation()) {
        case CREATE:
            newDeltaSpecification = deploymentService.prepareUndeployment(newDeployedApplication);
            break;
        case DESTROY:
            // After archive(), DONE means the original task ran to completion; otherwise it was
            // cancelled.
            if (task.getState() == TaskExecutionState.DONE) {
                newDeltaSpecification = deploymentService.prepareInitialDeployment(previousDeployedApplication);
            } else {
                newDeltaSpecification = deploymentService.prepareUpgradeDeployment(previousDeployedApplication, newDeployedApplication);
            }
            break;
        case MODIFY:
            newDeltaSpecification = deploymentService.prepareUpgradeDeployment(previousDeployedApplication, newDeployedApplication);
            break;
        case NOOP:
            throw new IllegalStateException("DeltaSpecification can never have a NOOP operation.");
        }


        return deploymentService.getTaskSpecification(newDeltaSpecification, workDirs.toArray(new WorkDir[workDirs.size()]));
    }

    /**
     * When a deployment task is rolled back - the previous/old deployedapplication state that is saved in the delta specification
     * and needs to be deployed, also need to be able to rollback, etc..  This method makes sure that the previous deployedapplication
     * does not have generated values that are more recent on the current delta specification.  We don't want to rollback *into the future*. the previous
     * deployed-application contain transient values of the previous state whereas we need to use the transient values of the current state/specification.
     *
     * @param deltaSpecification the specification holding the previous and current deployed application
     * @return the modified previous deployed application
     */
    private DeployedApplication preparePreviousDeployedApplicationForRollback(DeltaSpecification deltaSpecification) {
        DeployedApplication previousDeployedApplication = deltaSpecification.getPreviousDeployedApplication();

        // in case of initial deployment, no previous deployed application is required
        if (previousDeployedApplication == null) {
            // An initial deployment has no previous application; null is passed on as is.
            return previousDeployedApplication;
        }

        DeployedApplication currentDeployedApplication = deltaSpecification.getDeployedApplication();

        // orchestrator is set at deployment time - be sure preparing for rollback assigns the same one as what this
        // specification used before
        previousDeployedApplication.setOrchestrator(currentDeployedApplication.getOrchestrator());
        @SuppressWarnings("rawtypes")
        Descriptor descriptor = DescriptorRegistry.getDescriptor(previousDeployedApplication.getType());
        // Only transient properties are taken from the current application. All other properties
        // keep their previous values.
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            if (pd.isTransient()) {
                pd.set(previousDeployedApplication, pd.get(currentDeployedApplication));
            }
        }
        return previousDeployedApplication;
    }

    /**
     * Retrieve the workdir cleaner from the task context attributes and unregister it there.
     */
    private WorkdirCleanerTrigger getAndUnregisterWorkdirCleaner(TaskExecutionContext context) {
        String name = WorkdirCleanerTrigger.class.getName();
        // The attribute is stored under the trigger's class name.
        WorkdirCleanerTrigger trigger = (WorkdirCleanerTrigger) context.getAttribute(name);
        context.unsetAttribute(name);
        return trigger;
    }

    /**
     * Retrieve the partial commit listener.
     */
    private PartialCommitTrigger getPartialCommitTrigger(TaskExecutionContext context) {
        String name = PartialCommitTrigger.class.getName();
        return (PartialCommitTrigger) context.getAttribute(name);
    }

    private void archive(Task task) {
        if (task.getState() == TaskExecutionState.EXECUTED) {
            // an EXECUTED task is archived
            engine.archive(task.getId());
        } else if (task.getState() == TaskExecutionState.STOPPED) {
            // a stopped task is cancelled
            engine.cancel(task.getId());
        } else {
            throw new IllegalStateException(String.format("Can only rollback a STOPPED or EXECUTED task [%s (%s)]", task.getId(), task.getState()));
        }

    }

    private DeployedApplication findNewDeployedApplication(Task task, DeltaSpecification deltaSpecification, DeployedApplication inprogressDeployedApplication) {
        if (task.getState() == TaskExecutionState.CANCELLED) {
            // A cancelled task may have stopped partway, so the in-progress application recorded
            // by the trigger reflects the real state.
            return inprogressDeployedApplication;
        } else if (task.getState() == TaskExecutionState.DONE) {
            return deltaSpecification.getDeployedApplication();
        } else {
            throw new IllegalStateException(String.format("Task %s should be CANCELLED or DONE now, not [%s].", task.getId(), task.getState()));
        }
    }

}
