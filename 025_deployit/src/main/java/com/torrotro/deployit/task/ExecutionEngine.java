/*
 * Spring component that stamps each task with the logged-in user's name, hands it to the task
 * registry, and then runs, stops, aborts or cancels it for that user. Each control call looks the
 * task up in the registry. It then checks through sanityCheckTask that the task exists and belongs
 * to the current Spring Security user, stores that user's Authentication on the task if it has
 * none yet, and only then acts. execute wraps the task in a fresh FutureTask and submits it to the
 * injected TaskExecutor. On shutdown, every executing task is asked to stop and then awaited, and
 * after that the registry is destroyed.
 */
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

@Component
public class ExecutionEngine {
    private static final Logger logger = LoggerFactory.getLogger(ExecutionEngine.class);

    @Autowired
    private TaskRegistry taskRegistry;

    @Autowired
    private TaskExecutor taskExecutor;

    public String register(Task task) {
        Preconditions.checkNotNull(task, "Should not pass in a null task");
        // The owner is the name from the current Authentication, so with no authenticated user
        // this fails before anything is registered.
        final Authentication creds = this.getCurrentCredentials();
        task.setOwner(creds.getName());
        return taskRegistry.registerTask(task);
    }

    public Task getTask(String id) {
        return taskRegistry.getTask(id);
    }

    /**
     * Guard shared by execute, stopExecution, abortExecution and cancel. An unknown id (null task)
     * gives IllegalStateException, and a task owned by another name gives
     * PermissionDeniedException. The action word fills both messages, e.g. "Cannot stop a task
     * registered by another user".
     */
    private Authentication sanityCheckTask(String id, Task task, String action) {
        Preconditions.checkState(task != null, "Cannot %s a task that is not registered with id [%s]", action, id);
        final Authentication creds = this.getCurrentCredentials();
        if (!creds.getName().equals(task.getOwner())) {
            throw new PermissionDeniedException(String.format("Cannot %s a task registered by another user", action));
        }
        return creds;
    }

    protected Authentication getCurrentCredentials() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Preconditions.checkNotNull(authentication, "No authentication present, are you logged in?");
        return authentication;
    }

    public void execute(String id) {
        Task task = taskRegistry.getTask(id);
        final Authentication creds = sanityCheckTask(id, task, "start");
        // ownerCredentials is transient, so a task read back from a stream has none until one of
        // these control calls stores the caller's again.
        this.setCredentialsIfNotPresent(task, creds);
        // Pre-flight checks run before the already-executing check, so they run even when the
        // start is then refused, and an exception from them stops the task from being queued.
        task.performPreFlightChecks();
        FutureTask<Object> current = task.getWrappingTask();
        // A restart is allowed only when the previous wrapper has finished or was cleared;
        // Task.run sets the wrapper to null when it ends.
        Preconditions.checkState(current == null || current.isDone(), "Cannot start task [%s] because it is already executing", id);
        FutureTask<Object> future = new FutureTask<Object>(task, null);
        // The wrapper must be set before submission, because Task.run refuses to start without one
        // and reads it to detect cancellation.
        task.setWrappingTask(future);
        // QUEUED lets Task.run pass its readiness check and record a fresh start date.
        task.setState(Task.State.QUEUED);
        taskExecutor.execute(future);
    }

    private void setCredentialsIfNotPresent(Task task, Authentication creds) {
        if (task.getOwnerCredentials() == null) {
            task.setOwnerCredentials(creds);
        }
    }

    public void stopExecution(final String taskId) {
        Task task = taskRegistry.getTask(taskId);
        final Authentication credentials = sanityCheckTask(taskId, task, "stop");
        this.setCredentialsIfNotPresent(task, credentials);
        task.stop();
    }

    public void abortExecution(final String taskId) {
        Task task = taskRegistry.getTask(taskId);
        final Authentication credentials = sanityCheckTask(taskId, task, "abort");
        this.setCredentialsIfNotPresent(task, credentials);
        task.abort();
    }

    public void cancel(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        final Authentication credentials = sanityCheckTask(taskId, task, "cancel");
        this.setCredentialsIfNotPresent(task, credentials);
        // Cancelling is left to the registry here; the task's own cancel is not called directly by
        // this class.
        taskRegistry.cancelTask(taskId);
    }

    public List<Task> getAllIncompleteTasksForCurrentUser() {
        return taskRegistry.getIncompleteTasksForUser(this.getCurrentCredentials().getName());
    }

    public List<Task> getAllIncompleteTasks() {
        return taskRegistry.getAllIncompleteTasks();
    }

    @PreDestroy
    public void shutdownTasks() {
        // Every executing task is asked to stop before any is awaited, so they wind down together
        // rather than one after another.
        this.requestStopOnTasks();
        this.waitForTasksToBeStopped();

        this.taskRegistry.destroy();
    }

    private void waitForTasksToBeStopped() {
        for (Task task : taskRegistry.getTasks()) {
            if (task.isExecuting()) {
                try {
                    logger.info("Waiting for task {} to stop", task.getId());
                    FutureTask<Object> wrappingTask = task.getWrappingTask();
                    // The wrapper may already be null if run finished between the isExecuting
                    // check and this read.
                    if (wrappingTask != null)
                        wrappingTask.get();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored; once it is set, later FutureTask.get calls
                    // throw at once, so the remaining tasks are no longer waited for.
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
        for (Task task : taskRegistry.getTasks()) {
            if (task.isExecuting()) {
                // stop only sets a flag that the task reads between steps, so the step in progress
                // runs to its end.
                task.stop();
            }
        }
    }

}
