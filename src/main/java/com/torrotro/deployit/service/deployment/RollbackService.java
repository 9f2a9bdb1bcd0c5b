/*
 * Turns an executed or stopped deployment task into the specification of a rollback task. rollback
 * recovers the deployment's MultiDeltaSpecification from the task's ReferentialIntegrityTrigger
 * listener and its work directories from WorkdirCleanerTrigger listeners. It then reverts each
 * delta through revert, which has DeploymentService prepare the opposite operation. Only after
 * that is the old task archived or cancelled, and the new specification is built and tagged with
 * rollback metadata.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.deployment.planner.DefaultDeltaSpecification;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.execution.ExecutionStateListener;
import com.torrotro.deployit.engine.tasker.IEngine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.WorkdirCleanerTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the task that reverts an executed or stopped deployment task: every deployed application
 * of the task goes back to where it was (an initial deployment is undeployed, an undeployment is
 * deployed again, an update goes back to the previous version), dependencies last. The original
 * task is archived (executed) or cancelled (stopped); its work directories pass to the rollback.
 */
@Component
public class RollbackService {
    private final IEngine engine;
    private final DeploymentService deploymentService;

    @Autowired
    public RollbackService(IEngine engine, DeploymentService deploymentService) {
        this.engine = engine;
        this.deploymentService = deploymentService;
    }

    public TaskSpecification rollback(Task task) {
        TaskExecutionState state = task.getState();
        // Any other state, such as PENDING or EXECUTING, is refused before any listener or engine
        // state is touched.
        if (state != TaskExecutionState.EXECUTED && state != TaskExecutionState.STOPPED) {
            throw new IllegalStateException(String.format("Can only rollback a STOPPED or EXECUTED task [%s (%s)]", task.getId(), state));
        }
        MultiDeltaSpecification original = null;
        List<WorkDir> workDirs = new ArrayList<>();
        for (ExecutionStateListener listener : task.getSpecification().getListeners()) {
            if (listener instanceof ReferentialIntegrityTrigger) original = ((ReferentialIntegrityTrigger) listener).getSpecification();
            // Each cleaner is disabled, and its work directories are collected in listener order;
            // the rollback task takes them over below.
            if (listener instanceof WorkdirCleanerTrigger) {
                ((WorkdirCleanerTrigger) listener).disable();
                workDirs.addAll(((WorkdirCleanerTrigger) listener).getWorkDirs());
            }
        }
        // Without a ReferentialIntegrityTrigger the task has no delta specification to revert; if
        // several are present, the last one found is used.
        if (original == null) throw new IllegalStateException(String.format("Task [%s] is not a deployment task", task.getId()));

        List<List<DeltaSpecification>> groups = new ArrayList<>();
        for (List<DeltaSpecification> group : original.getAllGroupedDeltaSpecifications()) {
            List<DeltaSpecification> reverted = new ArrayList<>();
            for (DeltaSpecification spec : group) reverted.add(revert(spec));
            // Inserting at index 0 reverses the group order while keeping the order inside each
            // group: groups [A, B, C] become [C', B', A'].
            groups.add(0, reverted);
        }
        // This runs only after every delta was reverted, so an exception from revert leaves the
        // old task in the engine as it was.
        if (state == TaskExecutionState.EXECUTED) engine.archive(task.getId()); else engine.cancel(task.getId());

        // The last work directory collected becomes the rollback's current one and the rest are
        // passed as extra ones: [w1, w2, w3] gives current w3 and others [w1, w2].
        WorkDir current = workDirs.remove(workDirs.size() - 1);
        TaskSpecification rollback = deploymentService.getTaskFullSpecification(MultiDeltaSpecification.forRollback(groups, original.getOrchestrators()),
                current, workDirs.toArray(new WorkDir[0]));
        rollback.getMetadata().put(TaskMetadata.TASK_TYPE, TaskType.ROLLBACK.name());
        rollback.getMetadata().put(TaskMetadata.ROLLBACK_TASK, task.getId());
        return rollback;
    }

    /**
     * CREATE becomes an undeployment of the deployed application, DESTROY an initial deployment of
     * the previous application, and MODIFY an upgrade specification built from the previous and
     * the current application.
     */
    private DeltaSpecification revert(DeltaSpecification spec) {
        DeltaSpecification reverted;
        switch (spec.getOperation()) {
            case CREATE:
                reverted = deploymentService.prepareSingleUndeployment(spec.getDeployedApplication());
                break;
            case DESTROY:
                reverted = deploymentService.prepareInitialSpecification(spec.getPreviousDeployedApplication());
                break;
            case MODIFY:
                reverted = deploymentService.prepareUpgradeSpecification(spec.getPreviousDeployedApplication(), spec.getDeployedApplication());
                break;
            default:
                throw new IllegalStateException("DeltaSpecification can never have a NOOP operation.");
        }
        // The prepared specification is copied with its operation, applications and deltas
        // unchanged, and true as the last constructor argument.
        return new DefaultDeltaSpecification(reverted.getOperation(), reverted.getPreviousDeployedApplication(), reverted.getDeployedApplication(),
                reverted.getDeltas(), true);
    }
}
