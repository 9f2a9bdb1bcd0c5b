package com.torrotro.deployit.task;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.security.PermissionDeniedException;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.TaskExecutor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Registers and executes tasks on behalf of the current user.
 */
@Component
public class ExecutionEngine {
    @Autowired
    private TaskRegistry taskRegistry;

    @Autowired
    private TaskExecutor taskExecutor;

    /**
     * Registers and returns the identifier for a new task.
     *
     * @param task
     *          the task to register
     * @return the ID of the task that was registered
     * @throws NullPointerException if task is null.
     */
    public String register(Task task) {
        Preconditions.checkNotNull(task, "Should not pass in a null task");
        // The owner is the current user's name. Start, stop, abort and cancel later check against
        // this name.
        task.setOwner(getCurrentCredentials().getName());
        return taskRegistry.registerTask(task);
    }

    /**
     * Retrieve a task from the registry.
     *
     * @param taskId
     *          The task ID
     * @return The corresponding task, or <code>null</code> if there is no such
     *         task.
     */
    public Task getTask(String taskId) {
        return taskRegistry.getTask(taskId);
    }

    /**
     * Throws IllegalStateException for an unknown id. Throws PermissionDeniedException when the
     * current user's name differs from the owner. Returns the current authentication so the caller
     * can reuse it.
     */
    private Authentication sanityCheckTask(String taskId, Task task, String actionVerb) {
        Preconditions.checkState(task != null, "Cannot %s a task that is not registered with id [%s]", actionVerb, taskId);
        Authentication authToCheckAgainst = getCurrentCredentials();
        if (!authToCheckAgainst.getName().equals(task.getOwner())) {
            throw new PermissionDeniedException(String.format("Cannot %s a task registered by another user", actionVerb));
        }
        return authToCheckAgainst;
    }

    protected Authentication getCurrentCredentials() {
        Authentication authToCheckAgainst = SecurityContextHolder.getContext().getAuthentication();
        // Fails with a NullPointerException when the security context holds no authentication.
        Preconditions.checkNotNull(authToCheckAgainst, "No authentication present, are you logged in?");
        return authToCheckAgainst;
    }

    /**
     * Executes a given task, by its ID.
     * @param taskId ID of the task
     * @throws IllegalStateException if the task could not be found.
     */
    public void execute(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        Authentication authToCheckAgainst = sanityCheckTask(taskId,  task, "start");
        // Credentials are stored only the first time. Later calls by the owner do not replace
        // them.
        setCredentialsIfNotPresent(task, authToCheckAgainst);

        // Pre-flight checks run before queuing. An exception here leaves the task unqueued and its
        // state unchanged.
        task.performPreFlightChecks();

        FutureTask<Object> current = task.getWrappingTask();
        Preconditions.checkState(current == null || current.isDone(), "Cannot start task [%s] because it is already executing", taskId);
        FutureTask<Object> futureTask = new FutureTask<Object>(task, null);
        // The wrapper must be set before the task runs: Task.run requires it to be non-null, and
        // abort cancels through it.
        task.setWrappingTask(futureTask);
        // Must be QUEUED before it is handed over. Run proceeds only for QUEUED or STOPPED, and it
        // sets the start date only when coming from QUEUED.
        task.setState(Task.State.QUEUED);

        taskExecutor.execute(futureTask);
   }

    private void setCredentialsIfNotPresent(Task task, Authentication authToCheckAgainst) {
        if (task.getOwnerCredentials() == null) {
            task.setOwnerCredentials(authToCheckAgainst);
        }
    }

    /**
     * Request a graceful stop of a task.
     *
     * @param taskId The ID of the task.
     * @throws IllegalStateException if the task could not be found.
     */
    public void stopExecution(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        Authentication authToCheckAgainst = sanityCheckTask(taskId,  task, "stop");
        setCredentialsIfNotPresent(task, authToCheckAgainst);
        // Only sets a flag. The task ends after its current step finishes.
        task.stop();
    }

    /**
     * Aborts execution of a task. The task is immediately interrupted and its state is set
     * to STOPPED.
     *
     * @param taskId
     *          The ID of the task.
     * @throws IllegalStateException if the task could not be found.
     */
    public void abortExecution(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        Authentication authToCheckAgainst = sanityCheckTask(taskId,  task, "abort");
        setCredentialsIfNotPresent(task, authToCheckAgainst);
        // Interrupts the running thread through the wrapper. Has no effect unless the task is
        // executing.
        task.abort();
    }

    /**
     * Cancel a task through the task registry.
     *
     * @param taskId
     *          The ID of the task.
     * @throws IllegalStateException if the task could not be found.
     */
    public void cancel(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        Authentication authToCheckAgainst = sanityCheckTask(taskId, task, "cancel");
        setCredentialsIfNotPresent(task, authToCheckAgainst);

        taskRegistry.cancelTask(taskId);
    }

    public List<Task> getAllIncompleteTasksForCurrentUser() {
        return taskRegistry.getIncompleteTasksForUser(getCurrentCredentials().getName());
    }

    public List<Task> getAllIncompleteTasks() {
        return taskRegistry.getAllIncompleteTasks();
    }

    @PreDestroy
    public void shutdownTasks() {
        // Order matters: request a stop, wait for running tasks, and only then destroy the
        // registry, so it is not torn down under running tasks.
        requestStopOnTasks();
        waitForTasksToBeStopped();
        taskRegistry.destroy();
    }

    private void waitForTasksToBeStopped() {
        for (Task task: taskRegistry.getTasks()) {
            if (task.isExecuting()) {
                try {
                    logger.info("Waiting for task {} to stop", task.getId());
                    FutureTask<?> wrappingTask = task.getWrappingTask();
                    if (wrappingTask != null) {
                        // Blocks until run returns. The wrapper can already be null because run
                        // clears it when it finishes.
                        wrappingTask.get();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The loop still goes on to the remaining tasks.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    logger.error("Could not wait for task {} to be stopped...", task.getId());
                } catch (CancellationException e) {
                    logger.info("Task {} was aborted", task.getId());
                }
            }
        }
    }

    private void requestStopOnTasks() {
        for (Task task: taskRegistry.getTasks()) {
            if (task.isExecuting()) {
                task.stop();
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ExecutionEngine.class);
}
