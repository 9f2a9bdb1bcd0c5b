/*
 * Serves as the entry point for acting on tasks as the logged-in user. It reads credentials from
 * the Spring Security context, lets only a task's owner start, stop, abort or cancel it, and
 * delegates storage to TaskRegistry and running to the TaskExecutor. Starting wraps the task in a
 * FutureTask stored on the task, so abort can cancel it and shutdown can wait on it. The owner's
 * credentials are attached on the first action so that the registry can later archive the task as
 * that user. On shutdown it asks every executing task to stop, waits for each, then destroys the
 * registry.
 */
package com.torrotro.deployit.task;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.UsernameAndPasswordCredentials;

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

    @Autowired
    private TaskRegistry taskRegistry;

    @Autowired
    private TaskExecutor taskExecutor;

    /**
     * The owner is the current username, so registering without a login fails in
     * getCurrentCredentials before the registry is touched.
     */
    public String register(Task task) {
        Preconditions.checkNotNull(task, "Should not pass in a null task");
        UsernameAndPasswordCredentials creds = getCurrentCredentials();
        task.setOwner(creds.getUsername());
        return taskRegistry.registerTask(task);
    }

    public Task getTask(String id) {
        return taskRegistry.getTask(id);
    }

    private UsernameAndPasswordCredentials sanityCheckTask(String id, Task task, String action) {
        // For example, action "stop" and id "x" give "Cannot stop a task that is not registered
        // with id [x]". An owner mismatch raises PermissionDeniedException instead.
        Preconditions.checkState(task != null, "Cannot %s a task that is not registered with id [%s]", action, id);
        UsernameAndPasswordCredentials creds = getCurrentCredentials();
        if (!creds.getUsername().equals(task.getOwner())) {
            throw new PermissionDeniedException(String.format("Cannot %s a task registered by another user", action));
        }
        return creds;
    }

    protected UsernameAndPasswordCredentials getCurrentCredentials() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        Preconditions.checkNotNull(authentication, "No authentication present, are you logged in?");
        // The Authentication object must itself be a UsernameAndPasswordCredentials; any other
        // Authentication implementation is rejected with IllegalStateException.
        Preconditions.checkState(authentication instanceof UsernameAndPasswordCredentials,
                "Security credentials are not of the right type");
        return (UsernameAndPasswordCredentials) authentication;
    }

    public void execute(String id) {
        Task task = taskRegistry.getTask(id);
        UsernameAndPasswordCredentials creds = sanityCheckTask(id, task, "start");

        // Only the first action stores credentials, and because of the owner check any later
        // caller is the same user.
        setCredentialsIfNotPresent(task, creds);

        FutureTask<Object> current = task.getWrappingTask();
        // A null wrapper means the task never ran or Task.run has already cleared it, so
        // restarting a STOPPED task passes. A wrapper that is still live means a run is in
        // progress.
        Preconditions.checkState(current == null || current.isDone(), "Cannot start task [%s] because it is already executing", id);
        FutureTask<Object> future = new FutureTask<Object>(task, null);
        // The wrapper must be set before the executor runs it, because Task.run checks that it is
        // non-null.
        task.setWrappingTask(future);
        taskExecutor.execute(future);
    }

    private void setCredentialsIfNotPresent(Task task, UsernameAndPasswordCredentials creds) {
        if (task.getOwnerCredentials() == null) {
            task.setOwnerCredentials(creds);
        }
    }

    public void stopExecution(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        UsernameAndPasswordCredentials credentials = sanityCheckTask(taskId, task, "stop");

        setCredentialsIfNotPresent(task, credentials);
        // Only sets a flag; the task finishes its current step before it notices.
        task.stop();
    }

    public void abortExecution(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        UsernameAndPasswordCredentials credentials = sanityCheckTask(taskId, task, "abort");

        setCredentialsIfNotPresent(task, credentials);
        // Cancels the wrapping FutureTask with interruption; Task.abort rejects a task that has no
        // wrapper.
        task.abort();
    }

    public void cancel(String taskId) {
        Task task = taskRegistry.getTask(taskId);
        UsernameAndPasswordCredentials credentials = sanityCheckTask(taskId, task, "cancel");

        setCredentialsIfNotPresent(task, credentials);
        // The registry acts only on PENDING or STOPPED tasks.
        taskRegistry.cancelTask(taskId);
    }

    public List<Task> getAllIncompleteTasksForCurrentUser() {
        return taskRegistry.getIncompleteTasksForUser(getCurrentCredentials().getUsername());
    }

    @PreDestroy
    public void shutdownTasks() {
        // All stop requests go out first so that tasks wind down in parallel; only then does it
        // wait for each one in turn.
        requestStopOnTasks();
        waitForTasksToBeStopped();
        taskRegistry.destroy();
    }

    private void waitForTasksToBeStopped() {
        for (Task task : taskRegistry.getTasks()) {
            if (task.isExecuting()) {
                try {
                    logger.info("Waiting for task {} to stop", task.getId());
                    FutureTask<Object> wrappingTask = task.getWrappingTask();
                    if (wrappingTask != null) {
                        // Blocks until the run ends. An interrupt restores the thread's flag and
                        // the loop moves on to the rest of the tasks.
                        wrappingTask.get();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    logger.error("Could not wait for task {} to be stopped...", task.getId());
                } catch (CancellationException e) {
                    // get throws CancellationException when the wrapper was cancelled by
                    // abortExecution.
                    logger.info("Task {} was aborted", task.getId());
                }
            }
        }
    }

    private void requestStopOnTasks() {
        for (Task task : taskRegistry.getTasks()) {
            if (task.isExecuting()) {
                task.stop();
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(ExecutionEngine.class);
}
