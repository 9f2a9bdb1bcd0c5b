/*
 * Exposes lifecycle and lookup operations on tasks to subclassing REST resources, checking the
 * caller's rights before delegating to the task engine or the task archive. Start, schedule,
 * cancel, archive, stop and abort first pass checkOwnership, then call the engine, and publish
 * their event only if the engine call returns normally. Lookups go through liveOrArchivedTask,
 * which tries the engine's active tasks before the archive. Archive searches need ADMIN or
 * report#view. Assignment and takeover change a live task's owner and publish an assignment event.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.execution.BlockExecutionState;
import com.torrotro.deployit.engine.api.execution.PhaseContainerState;
import com.torrotro.deployit.engine.api.execution.PhaseState;
import com.torrotro.deployit.engine.api.execution.SatelliteConnectionState;
import com.torrotro.deployit.engine.api.execution.SerializableTask;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.spi.event.TaskAbortedEvent;
import com.torrotro.deployit.engine.spi.event.TaskArchivedEvent;
import com.torrotro.deployit.engine.spi.event.TaskAssignedEvent;
import com.torrotro.deployit.engine.spi.event.TaskCancelledEvent;
import com.torrotro.deployit.engine.spi.event.TaskScheduledEvent;
import com.torrotro.deployit.engine.spi.event.TaskStartedEvent;
import com.torrotro.deployit.engine.spi.event.TaskStoppedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.engine.tasker.IEngine;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskNotFoundException;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.TaskReader;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public abstract class AbstractTaskResource extends AbstractTaskRestrictedResource {


    protected static final Logger logger = LoggerFactory.getLogger(TaskResource.class);

    @Autowired
    protected IEngine engine;

    public void start(String taskId) {
        // A caller who is neither owner nor ADMIN gets PermissionDeniedException here, before the
        // engine is touched.
        checkOwnership(taskId);

        engine.execute(taskId);

        EventBusHolder.publish(new TaskStartedEvent(taskId));
    }

    public void schedule(String taskId, org.joda.time.DateTime time) {
        checkOwnership(taskId);
        Checks.checkNotNull(time, "No time specified for scheduling");

        // The event carries the same UTC instant the engine received, not the caller's zone.
        DateTime utcTime = time.withZone(DateTimeZone.UTC);

        // The event is published only after the engine has scheduled the task.
        engine.schedule(taskId, utcTime);

        EventBusHolder.publish(new TaskScheduledEvent(taskId, utcTime));
    }

    public void cancel(String taskId) {
        checkOwnership(taskId);

        engine.cancel(taskId);

        EventBusHolder.publish(new TaskCancelledEvent(taskId));
    }

    public void archive(String taskId) {
        checkOwnership(taskId);

        engine.archive(taskId);

        EventBusHolder.publish(new TaskArchivedEvent(taskId));
    }

    public void stop(String taskId) {
        checkOwnership(taskId);

        try {
            engine.stop(taskId);

            EventBusHolder.publish(new TaskStoppedEvent(taskId));
        } catch (IllegalStateException ise) {
            // Logged with the task id and rethrown unchanged, so the caller still sees the
            // engine's refusal and no stopped event is published.
            logger.error(String.format("Could not stop task %s", taskId), ise);
            throw ise;
        }
    }

    public void abort(String taskId) {
        checkOwnership(taskId);

        try {
            engine.abort(taskId);

            EventBusHolder.publish(new TaskAbortedEvent(taskId));
        } catch (IllegalStateException ise) {
            logger.error(String.format("Could not abort task %s", taskId), ise);
            throw ise;
        }
    }

    /**
     * The archive is asked to stream, and the per-task mapping in doSearch runs lazily as the
     * caller consumes the stream.
     */
    protected Stream<ArchivedTask> search(ArchivedTaskSearchParameters parameters, boolean loadSteps) {
        return doSearch(parameters, loadSteps, true);
    }

    public List<ArchivedTask> searchList(ArchivedTaskSearchParameters parameters, boolean loadSteps) {
        return doSearch(parameters, loadSteps, false).collect(Collectors.toList());
    }

    private Stream<ArchivedTask> doSearch(ArchivedTaskSearchParameters parameters, boolean loadSteps, boolean streaming) {
        // Checked once per search; a caller lacking both permissions gets no results at all.
        if (!hasPermission(PlatformPermissions.ADMIN) && !hasPermission(DeployitPermissions.REPORT_VIEW)) {
            throw PermissionDeniedException.withMessage(
                    "Only user with report#view permission or ADMIN can search the task archive.");
        }

        return taskArchive.searchForTasks(parameters, streaming)
                .map(t -> {
                    // With steps requested, each task is fully loaded and checked against its own
                    // metadata; if hasTaskPermission fails, its block is swapped for an
                    // EmptyPhaseContainer keeping only the execution state, so the task still
                    // appears but without phases or steps. Without steps, no per-task check is
                    // made.
                    if (loadSteps) {
                        ArchivedTask task = t.fully();
                        if (!hasTaskPermission(task.getMetadata())) {
                            task.setBlock(new EmptyPhaseContainer(task.getBlock().getState()));
                        }
                        return task;
                    } else {
                        return t.withoutSteps();
                    }
                });
    }

    public void purge(String taskId) {
        if (!hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only user with ADMIN role can purge the task archive.");
        }
        taskArchive.purgeTask(taskId);
    }

    protected Task doAssign(String taskId, String owner) {
        // Only live tasks from the engine can be reassigned; a null result fails the argument
        // check with the task id in the message.
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        // The two-argument Spring constructor makes an unauthenticated token; calledByOwner later
        // replaces such an owner with the authentication of a caller who passes its check.
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(owner, null);
        // ADMIN may hand any task to anyone; otherwise the caller needs TASK_ASSIGN and must
        // currently own the task, compared by username.
        if (hasPermission(PlatformPermissions.ADMIN)) {
            task.setOwner(token);

        } else if (hasPermission(DeployitPermissions.TASK_ASSIGN) && task.getOwner().equals(Permissions.getAuthenticatedUserName())) {
            task.setOwner(token);
        } else {
            throw PermissionDeniedException.withMessage("Neither ADMIN nor TASK_ASSIGN permissions are granted to you or you are not the owner of the task");
        }

        EventBusHolder.publish(new TaskAssignedEvent(taskId, owner));

        return task;
    }

    protected Task doTakeover(String taskId, String owner) {
        final String newOwner = Permissions.getAuthenticatedUserName();
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);

        // TASK_TAKEOVER is scoped to the task's environment when its metadata names one, otherwise
        // checked globally.
        checkPermission(DeployitPermissions.TASK_TAKEOVER, task);

        // The owner argument acts as a confirmation: passing a name that is no longer the current
        // owner aborts the takeover.
        if (task.getOwner().equals(owner)) {
            task.setOwner(Permissions.getAuthentication());
        } else {
            throw PermissionDeniedException.withMessage(String.format("You have not specified the correct owner for task [%s], not taking over.", owner));
        }

        EventBusHolder.publish(new TaskAssignedEvent(taskId, newOwner));
        return task;
    }

    protected void checkPermission(Permission permission, Task task) {
        if (TaskMetadata.metadataContainsKey(task, "environment_id")) {
            final String env = TaskMetadata.getMetadata(task, "environment_id");
            checkPermission(permission, env);
        } else {
            checkPermission(permission);
        }
    }

    protected boolean hasBeenModifiedSince(StepState step, DateTime ifModifiedSince) {
        // Without a reference time every step counts as modified.
        if (ifModifiedSince == null) return true;

        DateTime lastModifiedCal = step.getCompletionDate();

        // Live TaskStep instances are compared by last modification rather than completion. The
        // milliseconds are dropped before comparing: a change at 10:00:05.700 against a reference
        // of 10:00:05.000 becomes 10:00:05.000, is not after it, and counts as unmodified.
        if (step instanceof TaskStep) {
            lastModifiedCal = ((TaskStep) step).getLastModificationDate();
        }

        // Compare at second precision
        return lastModifiedCal.withMillisOfSecond(0).isAfter(ifModifiedSince);
    }

    protected boolean isCalledByOwner(String taskId) {
        // Resolves the task without steps and turns only PermissionDeniedException into false; any
        // other lookup exception propagates to the caller.
        try {
            calledByOwner(liveOrArchivedTask(taskId, false));
            return true;
        } catch (PermissionDeniedException e) {
            return false;
        }
    }

    protected SerializableTask calledByOwner(SerializableTask t) {
        String currentUser = Permissions.getAuthenticatedUserName();
        if (!currentUser.equals(t.getOwner()) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can access the task.");
        }
        if (t instanceof Task) {
            Task task = (Task) t;
            // For a live task whose stored authentication is not authenticated, such as one set by
            // doAssign, the caller's authentication becomes the owner; this also happens when the
            // caller passed as ADMIN rather than as owner.
            if (!task.getAuthentication().isAuthenticated()) {
                task.setOwner(Permissions.getAuthentication());
            }
        }
        return t;
    }

    protected SerializableTask liveOrArchivedTask(String taskId, boolean loadSteps) {
        SerializableTask t;
        try {
            t = engine.retrieve(taskId);
        } catch (TaskNotFoundException e) {
            TaskReader taskReader = taskArchive.getTask(taskId);
            t = loadSteps ? taskReader.fully() : taskReader.withoutSteps();
        }
        return calledByOwner(t);
    }

    protected ArchivedTaskSearchParameters toSearchParameters(LocalDate begin, LocalDate end) {
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();

        // The end date matters only when begin is given; without begin no creation-date filter is
        // set.
        if (end == null) {
            end = new LocalDate();
        }

        if (begin != null) {
            // Both bounds are taken at the start of their day in the JVM default zone, so a
            // defaulted end means midnight at the start of today.
            parameters.createdBetween(begin.toDateTimeAtStartOfDay(), end.toDateTimeAtStartOfDay());
        }

        return parameters;
    }

    protected void checkOwnership(String taskId) {
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can archive the task.");
        }
    }

    public void setTaskArchive(final TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public void setEngine(IEngine engine) {
        this.engine = engine;
    }

    /**
     * The annotation maps this exception to HTTP status 304.
     */
    @HttpResponseCodeResult(statusCode = 304)
    protected static class NotModifiedException extends DeployitException {
    }

    /**
     * Placeholder block for hidden tasks: keeps the original execution state but reports no id, an
     * empty description, no phases, no steps and no satellite connection state.
     */
    private static class EmptyPhaseContainer implements PhaseContainerState {
        private final BlockExecutionState state;

        public EmptyPhaseContainer(BlockExecutionState state) {
            this.state = state;
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public String getDescription() {
            return "";
        }

        @Override
        public BlockExecutionState getState() {
            return state;
        }

        @Override
        public Iterable<PhaseState> getBlocks() {
            return Collections.emptyList();
        }

        @Override
        public Boolean hasSteps() {
            return Boolean.FALSE;
        }

        @Override
        public SatelliteConnectionState getSatelliteConnectionState() {
            return null;
        }
    }
}
