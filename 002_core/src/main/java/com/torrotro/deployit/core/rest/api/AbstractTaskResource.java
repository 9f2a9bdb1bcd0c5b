/*
 * Exposes task operations for a REST layer on top of the task engine and the task archive. Control
 * calls (start, schedule, cancel, archive, stop, abort) first check that the caller owns the task
 * or is ADMIN, then call the engine, then publish a task event, so a failed engine call publishes
 * nothing. Archive search, purge, assign and takeover each enforce their own permission rules and
 * throw PermissionDeniedException when these fail. The remaining helpers look up live or archived
 * tasks, decide ownership, build archive search parameters and support conditional requests
 * through hasBeenModifiedSince and NotModifiedException.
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

    /**
     * Set by Spring injection or through setEngine; every control call and live-task lookup goes
     * through it.
     */
    @Autowired
    protected IEngine engine;

    /**
     * Starts the given task.
     */
    @SuppressWarnings("unused")
    public void start(String taskId) {
        // The ownership check comes before the engine call, so a caller who is neither owner nor
        // ADMIN changes nothing and no event is published.
        checkOwnership(taskId);
        engine.execute(taskId);
        EventBusHolder.publish(new TaskStartedEvent(taskId));
    }

    @SuppressWarnings("unused")
    public void schedule(String taskId, DateTime time) {
        checkOwnership(taskId);
        Checks.checkNotNull(time, "No time specified for scheduling");
        // The time is normalised to UTC so the engine and the published event carry the same zone;
        // for example 10:00 at +02:00 becomes 08:00 UTC.
        DateTime utcTime = time.withZone(DateTimeZone.UTC);
        // The event is published only after the engine call, so it is not sent if scheduling
        // throws.
        engine.schedule(taskId, utcTime);
        EventBusHolder.publish(new TaskScheduledEvent(taskId, utcTime));
    }

    @SuppressWarnings("unused")
    public void cancel(String taskId) {
        checkOwnership(taskId);
        engine.cancel(taskId);
        EventBusHolder.publish(new TaskCancelledEvent(taskId));
    }

    /**
     * allows force deletion of a task from the task manager with the same effects as cancel
     */
    @SuppressWarnings("unused")
    public void forceCancel(String taskId) {
        // Unlike cancel, this skips the ownership check entirely and admits only ADMIN, whoever
        // owns the task.
        checkForMissingPermission(!hasPermission(PlatformPermissions.ADMIN), "Only user with ADMIN role can force-cancel a task.");
        // The true flag is the only difference from cancel on the engine side; the published event
        // is the same TaskCancelledEvent.
        engine.cancel(taskId, true);
        EventBusHolder.publish(new TaskCancelledEvent(taskId));
    }

    @SuppressWarnings("unused")
    public void archive(String taskId) {
        checkOwnership(taskId);
        engine.archive(taskId);
        EventBusHolder.publish(new TaskArchivedEvent(taskId));
    }

    /**
     * Stops the given task.
     */
    @SuppressWarnings("unused")
    public void stop(String taskId) {
        checkOwnership(taskId);
        // If the engine rejects the stop with IllegalStateException, the failure is logged with
        // the task id and rethrown unchanged, and no stop event is published.
        try {
            engine.stop(taskId);
            EventBusHolder.publish(new TaskStoppedEvent(taskId));
        }catch (IllegalStateException ise){
            logger.error(String.format("Could not stop task %s", taskId), ise);
            throw ise;
        }
    }

    /**
     * Aborts the given task.
     */
    @SuppressWarnings("unused")
    public void abort(String taskId) {
        checkOwnership(taskId);
        // Same pattern as stop: the abort event is published only when the engine call returns
        // normally.
        try {
            engine.abort(taskId);
            EventBusHolder.publish(new TaskAbortedEvent(taskId));
        }catch (IllegalStateException ise){
            logger.error(String.format("Could not abort task %s", taskId), ise);
            throw ise;
        }
    }

    /**
     * Passes streaming as true to the archive, while searchList passes false and collects
     * everything into a list.
     */
    protected Stream<ArchivedTask> search(ArchivedTaskSearchParameters parameters, boolean loadSteps) {
        return doSearch(parameters, loadSteps, true);
    }

    public List<ArchivedTask> searchList(ArchivedTaskSearchParameters parameters, boolean loadSteps) {
        return doSearch(parameters, loadSteps, false).collect(Collectors.toList());
    }

    private Stream<ArchivedTask> doSearch(ArchivedTaskSearchParameters parameters, boolean loadSteps, boolean streaming) {
        // Denies the search unless the caller has ADMIN or report#view; this runs before any
        // archive access.
        checkForMissingPermission(!hasPermission(PlatformPermissions.ADMIN) && !hasPermission(DeployitPermissions.REPORT_VIEW),
                "Only user with report#view permission or ADMIN can search the task archive.");

        // The mapping runs lazily, per archived task, as the stream is consumed.
        return taskArchive.searchForTasks(parameters, streaming).map(t -> {
           if (loadSteps) {
               ArchivedTask task = t.fully();
               // A task whose metadata the caller may not see is still returned, but its phases
               // are replaced by an empty container that keeps only the original block state.
               if (!hasTaskPermission(task.getMetadata())) {
                   task.setBlock(new EmptyPhaseContainer(task.getBlock().getState()));
               }
               return task;
           } else {
               return t.withoutSteps();
           }
        });
    }

    @SuppressWarnings("unused")
    public void purge(String taskId) {
        // Purge is ADMIN only, with no ownership check.
        checkForMissingPermission(!hasPermission(PlatformPermissions.ADMIN), "Only user with ADMIN role can purge the task archive.");
        taskArchive.purgeTask(taskId);
    }

    /**
     * ADMIN may reassign any active task, while a TASK_ASSIGN holder may only reassign a task they
     * currently own; the event is published only after the owner is changed.
     */
    protected Task doAssign(String taskId, String owner) {
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        // The new owner is a token holding only the user name, with null credentials.
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(owner, null);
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

    /**
     * The owner argument is the caller's claim of who owns the task now; takeover succeeds only if
     * it matches the actual owner, and the caller's own authentication then becomes the owner.
     */
    protected Task doTakeover(String taskId, String owner) {
        String newOwner = Permissions.getAuthenticatedUserName();
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        // Checked against the task's environment when its metadata names one, as resolved by
        // checkPermission(Permission, Task).
        checkPermission(DeployitPermissions.TASK_TAKEOVER, task);

        if (task.getOwner().equals(owner)) {
            task.setOwner(Permissions.getAuthentication());
            EventBusHolder.publish(new TaskAssignedEvent(taskId, newOwner));
        } else {
            throw PermissionDeniedException.withMessage(String.format("You have not specified the correct owner for task [%s], not taking over.", owner));
        }
        return task;
    }

    protected void checkPermission(Permission permission, Task task) {
        // Tasks with an environment_id metadata entry are checked against that environment; all
        // others against the global permission.
        if (TaskMetadata.metadataContainsKey(task, "environment_id")) {
            String env = TaskMetadata.getMetadata(task, "environment_id");
            checkPermission(permission, env);
        } else {
            checkPermission(permission);
        }
    }

    /**
     * Check if the step has been modified.
     *
     * @param step the step to check
     * @param ifModifiedSince reference date/time
     * @return {@code true} if reference date/time is {@code null} OR if {@link StepState#getCompletionDate()} is
     * <em>after</em> reference date/time; otherwise {@code false}, in which case no further content needs to be
     * returned because the cached version can be used
     */
    protected boolean hasBeenModifiedSince(StepState step, DateTime ifModifiedSince) {
        // A null reference time means the request was not conditional, so content is always
        // returned.
        if (ifModifiedSince == null) {
            return true;
        } else {
            DateTime lastModifiedCal = step.getCompletionDate();
            // For a live TaskStep the last modification date is used instead of the completion
            // date.
            if (step instanceof TaskStep) {
                lastModifiedCal = ((TaskStep) step).getLastModificationDate();
            }

            // we must ignore milliseconds
            return lastModifiedCal.withMillisOfSecond(0).isAfter(ifModifiedSince);
        }
    }

    /**
     * Only PermissionDeniedException is turned into false; other exceptions from the lookup
     * propagate. Because calledByOwner also admits ADMIN, this returns true for an ADMIN caller.
     */
    protected boolean isCalledByOwner(String taskId) {
        boolean calledByOwner = false;
        try {
            calledByOwner = (calledByOwner(liveOrArchivedTask(taskId, false)) != null);
        } catch (PermissionDeniedException e) {
            // ignored
        }
        return calledByOwner;
    }

    /**
     * Passes for the owner or ADMIN, then may refresh the owner of a live task through
     * updateOwner.
     */
    protected SerializableTask calledByOwner(SerializableTask t) {
        String currentUser = Permissions.getAuthenticatedUserName();
        checkForMissingPermission(!currentUser.equals(t.getOwner()) && !hasPermission(PlatformPermissions.ADMIN), "Only owner or ADMIN can access the task.");
        return updateOwner(t);
    }

    /**
     * Only a live Task whose stored authentication is not authenticated gets the current caller's
     * authentication; archived tasks are returned untouched.
     */
    private SerializableTask updateOwner(SerializableTask t) {
        if (t instanceof Task) {
            Task task = (Task) t;
            if (!task.getAuthentication().isAuthenticated()) {
                task.setOwner(Permissions.getAuthentication());
            }
        }
        return t;
    }

    /**
     * A true condition means the permission is missing, so callers pass the negated grant test.
     */
    protected void checkForMissingPermission(boolean condition, String message) {
        if(condition)
            throw PermissionDeniedException.withMessage(message);
    }

    /**
     * Passes for the owner, ADMIN or task#view holders, and returns the task unchanged.
     */
    protected SerializableTask viewAbleTask(SerializableTask t) {
        String currentUser = Permissions.getAuthenticatedUserName();
        checkForMissingPermission(!currentUser.equals(t.getOwner()) && !hasPermission(PlatformPermissions.ADMIN) && !hasPermission(DeployitPermissions.TASK_VIEW),
                "Only user with task#view permission or owner or ADMIN can access the task");
        return t;
    }


    /**
     * Live tasks in the engine take priority; only a TaskNotFoundException falls back to the
     * archive, and loadSteps affects only that archived path.
     */
    protected SerializableTask liveOrArchivedTask(String taskId, boolean loadSteps) {
        SerializableTask t;
        try {
            t = engine.retrieve(taskId);
        } catch (TaskNotFoundException e) {
            TaskReader taskReader = taskArchive.getTask(taskId);
            t = loadSteps ? taskReader.fully() : taskReader.withoutSteps();
        }
        return t;
    }

    /**
     * With paging, results are ordered by startDate; the date range is applied only when begin is
     * given, and a missing end defaults to today.
     */
    protected ArchivedTaskSearchParameters toSearchParameters(LocalDate begin, LocalDate end, boolean hasPaging) {
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
        if (hasPaging) {
            parameters.orderBy("startDate", true);
        }
        if (end == null) {
            end = new LocalDate();
        }
        if (begin != null) {
            // Both bounds are midnight at the start of their day in the JVM default time zone.
            parameters.createdBetween(begin.toDateTimeAtStartOfDay(), end.toDateTimeAtStartOfDay());
        }
        return parameters;
    }

    /**
     * Exception that results zero content and a status code 304 (Not modified).
     */
    @HttpResponseCodeResult(statusCode = 304)
    protected static class NotModifiedException extends DeployitException {
    }

    /**
     * The lookup goes through liveOrArchivedTask, so ownership can be checked for archived tasks
     * as well as live ones.
     */
    protected void checkOwnership(String taskId) {
        checkForMissingPermission(!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN), "Only owner or ADMIN can archive the task.");
    }

    public void setTaskArchive(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public void setEngine(IEngine engine){
        this.engine = engine;
    }

    /**
     * Reports no id, an empty description, no blocks, no steps and no satellite connection state,
     * keeping only the block state it was given.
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
