/*
 * Gives REST resources the task lifecycle operations: start, schedule, cancel, archive, stop,
 * abort, assign and takeover, plus archive search and purge. Each operation first checks ownership
 * or a permission. It then calls the engine, and on success publishes an event through
 * EventBusHolder. Tasks are looked up among active tasks, in the engine or the
 * ActiveTaskRepository, and otherwise in the task archive. Access failures surface as
 * PermissionDeniedException through checkForMissingPermission. The engine, repository and archive
 * can be injected by Spring or replaced through the setters.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.execution.BlockExecutionState;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.tasker.BlockPath;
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
import com.torrotro.deployit.engine.tasker.repository.ActiveTaskRepository;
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

    protected final static Logger logger = LoggerFactory.getLogger(AbstractTaskResource.class);

    /**
     * Executes and controls tasks; retrieve throws TaskNotFoundException for a task it does not
     * hold, which liveOrArchivedTask uses to fall back to the archive.
     */
    @Autowired
    protected IEngine engine;

    /**
     * Holds active tasks; task(id) returns an option-like value, so callers pick a default through
     * getOrElse.
     */
    @Autowired
    protected ActiveTaskRepository taskRepository;

    /**
     * Starts the task with the given ID.
     *
     */
    public void start(final String taskId) {
        // Ownership is checked before the engine call, and the started event is published only if
        // execute returns normally.
        checkOwnership(taskId);
        engine.execute(taskId);
        EventBusHolder.publish(new TaskStartedEvent(taskId));
    }

    /**
     * Schedule the task with the given ID for execution at certain time.
     *
     */
    public void schedule(final String taskId, DateTime time) {
        checkOwnership(taskId);
        Checks.checkNotNull(time, "No time specified for scheduling");
        // Normalised to UTC so the engine and the event see the same instant in one zone; for
        // example 10:00 at +02:00 becomes 08:00 UTC.
        final DateTime utcTime = time.withZone(DateTimeZone.UTC);

        // The scheduled event is published after engine.schedule, so listeners don't receive it if
        // the engine call throws.
        engine.schedule(taskId, utcTime);
        EventBusHolder.publish(new TaskScheduledEvent(taskId, utcTime));
    }

    /**
     * Cancels (kills) the task with the given ID.
     *
     */
    public void cancel(final String taskId) {
        checkOwnership(taskId);
        engine.cancel(taskId);
        EventBusHolder.publish(new TaskCancelledEvent(taskId));
    }

    /**
     * Cancels (kills) the task with the given ID using force.
     *
     */
    public void forceCancel(final String taskId) {
        // Needs ADMIN only, with no ownership check. If the engine does not know the task, its
        // stored active record is deleted instead, and the cancelled event is published in both
        // cases.
        checkForMissingPermission(!hasPermission(PlatformPermissions.ADMIN), "Only user with ADMIN role can force-cancel a task.");
        try {
                engine.cancel(taskId, true);
        } catch (TaskNotFoundException tnf) {
            logger.debug(String.format("Deleting unknown task %s after force cancel.", taskId));
            taskRepository.delete(taskId);
        }
        EventBusHolder.publish(new TaskCancelledEvent(taskId));
    }

    /**
     * Archives the task with the given ID.
     *
     */
    public void archive(final String taskId) {
        checkOwnership(taskId);
        engine.archive(taskId);
        EventBusHolder.publish(new TaskArchivedEvent(taskId));
    }

    /**
     * Stops the task with the given ID.
     *
     */
    public void stop(final String taskId) {
        checkOwnership(taskId);
        try {
            engine.stop(taskId);
            // Published only when stop succeeds; an IllegalStateException from the engine is
            // logged and rethrown unchanged.
            EventBusHolder.publish(new TaskStoppedEvent(taskId));
        } catch (IllegalStateException ise) {
            logger.error(String.format("Could not stop task %s", taskId), ise);
            throw ise;
        }
    }

    /**
     * Aborts the task with the given ID.
     *
     */
    public void abort(final String taskId) {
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
     * Passes streaming=true to the archive search; searchList passes false and collects eagerly
     * into a list.
     */
    protected Stream<ArchivedTask> search(ArchivedTaskSearchParameters parameters, boolean loadSteps) {
        return doSearch(parameters, loadSteps, true);
    }



    public List<ArchivedTask> searchList(ArchivedTaskSearchParameters parameters, boolean loadSteps) {
        return doSearch(parameters, loadSteps, false).collect(Collectors.toList());
    }

    private Stream<ArchivedTask> doSearch(ArchivedTaskSearchParameters parameters, boolean loadSteps, boolean streaming) {
        // Searching needs ADMIN or report#view, checked once before the archive is queried.
        boolean hasPermission = hasPermission(PlatformPermissions.ADMIN) || hasPermission(DeployitPermissions.REPORT_VIEW);
        checkForMissingPermission(!hasPermission, "Only user with report#view permission or ADMIN can search the task archive.");
        return taskArchive.searchForTasks(parameters, streaming)
                .map(t -> {
                    // With loadSteps each task is loaded fully, but if the caller lacks permission
                    // for that task's metadata its block is swapped for an EmptyPhaseContainer
                    // keeping only the execution state. Without loadSteps no steps are loaded.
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

    public void purge(final String taskId) {
        // Purging needs ADMIN; there is no ownership path.
        checkForMissingPermission(!hasPermission(PlatformPermissions.ADMIN), "Only user with ADMIN role can purge the task archive.");
        taskArchive.purgeTask(taskId);
    }

    protected Task doAssign(final String taskId, final String owner) {
        // The task must be active; an absent task becomes null and fails the argument check.
        SerializableTask task = taskRepository.task(taskId).getOrElse(() -> null);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);

        // The new owner's token carries only the user name, with null credentials.
        UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(owner, null);
        Task assignedTask;
        // ADMIN can assign any task. TASK_ASSIGN allows assigning only a task the caller currently
        // owns. Any other caller is denied and no event is sent.
        if (hasPermission(PlatformPermissions.ADMIN)) {
            assignedTask = engine.assign(taskId, authToken);
        } else if (hasPermission(DeployitPermissions.TASK_ASSIGN) && task.getOwner().equals(Permissions.getAuthenticatedUserName())) {
            assignedTask = engine.assign(taskId, authToken);
        } else {
            throw PermissionDeniedException.withMessage("Neither ADMIN nor TASK_ASSIGN permissions are granted to you or you are not the owner of the task");
        }
        EventBusHolder.publish(new TaskAssignedEvent(taskId, owner));
        return assignedTask;
    }

    /**
     * The caller needs TASK_TAKEOVER, scoped to the task's environment when known, and must name
     * the current owner. Example: with owner "alice", passing "alice" assigns the task to the
     * caller's own authentication, while passing "bob" is denied.
     */
    protected Task doTakeover(final String taskId, final String owner) {
        final String newOwner = Permissions.getAuthenticatedUserName();
        SerializableTask task = taskRepository.task(taskId).getOrElse(() -> null);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        checkPermission(DeployitPermissions.TASK_TAKEOVER, task);
        if (task.getOwner().equals(owner)) {
            Task takeoveredTask = engine.assign(taskId, Permissions.getAuthentication());
            EventBusHolder.publish(new TaskAssignedEvent(taskId, newOwner));
            return takeoveredTask;
        }
        throw PermissionDeniedException.withMessage(String.format("You have not specified the correct owner for task [%s], not taking over.", owner));
    }

    protected void checkPermission(Permission permission, SerializableTask task) {
        // Checks against the task's environment_id metadata when present, otherwise the permission
        // is checked without an environment.
        if (TaskMetadata.metadataContainsKey(task, "environment_id")) {
            String env = TaskMetadata.getMetadata(task, "environment_id");
            checkPermission(permission, env);
        } else {
            checkPermission(permission);
        }
    }

    /**
     * A null If-Modified-Since always counts as modified. Otherwise the completion date is used,
     * or the last modification date for a TaskStep. Example: a step modified at 12:00:05.700 is
     * truncated to 12:00:05.000, which is not after 12:00:05, so it counts as not modified.
     */
    protected boolean hasBeenModifiedSince(StepState step, DateTime ifModifiedSince) {
        if(ifModifiedSince == null) {
            return true;
        }

        DateTime lastModifiedCal = step.getCompletionDate();
        if (step instanceof TaskStep) {
            lastModifiedCal = ((TaskStep)step).getLastModificationDate();
        }
        // truncate to seconds as HTTP dates do not have millis
        return lastModifiedCal.withMillisOfSecond(0).isAfter(ifModifiedSince);
    }

    /**
     * Thrown to answer with HTTP 304 Not Modified.
     */
    @HttpResponseCodeResult(statusCode = 304)
    protected static class NotModifiedException extends DeployitException {
    }

    /**
     * Turns the ownership check into a boolean. It also returns false for ADMIN callers, and the
     * call can update the owner of a live task.
     */
    protected boolean isNotCalledByOwner(String taskId) {
        try {
            calledByOwner(activeOrArchivedTask(taskId));
            return false;
        } catch (PermissionDeniedException e) {
            return true;
        }
    }

    /**
     * Allows the owner or ADMIN, then passes the task through updateOwner.
     */
    protected SerializableTask calledByOwner(SerializableTask t) {
        String currentUser = Permissions.getAuthenticatedUserName();
        checkForMissingPermission(!currentUser.equals(t.getOwner()) && !hasPermission(PlatformPermissions.ADMIN), "Only owner or ADMIN can access the task.");
        return updateOwner(t);
    }

    /**
     * A live Task whose stored authentication is not authenticated gets the current caller's
     * authentication as owner; archived tasks are returned untouched.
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

    protected void checkForMissingPermission(boolean condition, String message) {
        if (condition) {
            throw PermissionDeniedException.withMessage(message);
        }
    }

    /**
     * The owner, ADMIN or task#view may view; the same object is returned.
     */
    protected <T extends SerializableTask> T viewAbleTask(T t) {
        String currentUser = Permissions.getAuthenticatedUserName();
        checkForMissingPermission(!currentUser.equals(t.getOwner()) && !hasPermission(PlatformPermissions.ADMIN) && !hasPermission(DeployitPermissions.TASK_VIEW), "Only user with task#view permission or owner or ADMIN can access the task");
        return t;
    }

    /**
     * The engine is asked first; only on TaskNotFoundException is the archive read, and loadSteps
     * affects only that archive read.
     */
    protected SerializableTask liveOrArchivedTask(String taskId, boolean loadSteps) {
        try {
            return engine.retrieve(taskId);
        } catch (TaskNotFoundException e) {
            final TaskReader taskReader = taskArchive.getTask(taskId);
            return loadSteps ? taskReader.fully() : taskReader.withoutSteps();
        }
    }

    protected TaskWithBlock pendingOrLiveOrArchivedTask(String taskId, boolean loadSteps) {
        // Cast to TaskWithBlock, so whatever either source returns must implement it.
        return (TaskWithBlock) liveOrArchivedTask(taskId, loadSteps);
    }

    protected SerializableTask getSerializableTask(String taskId) {
        // Returns null when the task is not active; the archive is not consulted.
        return taskRepository.task(taskId).getOrElse(() -> null);
    }

    /** Step logs are kept on the steps, live and archived, so blocks and steps are answered as they are. */
    protected final StepLogRetriever stepLogRetriever = (taskId, block) -> block;

    protected interface StepLogRetriever {
        BlockState retrieveLogs(String taskId, BlockState block);
    }

    /**
     * Returns the step as given; taskId and path do not change the result.
     */
    protected StepState addLogs(String taskId, BlockPath path, StepState step) {
        return step;
    }

    protected SerializableTask activeOrArchivedTask(String taskId) {
        // getOrElse takes a supplier, so the archive is read only when the task is not active, and
        // then without steps.
        return taskRepository.task(taskId).getOrElse(() -> taskArchive.getTask(taskId).withoutSteps());
    }

    protected ArchivedTaskSearchParameters toSearchParameters(LocalDate begin, LocalDate end, boolean hasPaging) {
        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
        // With paging, results are ordered by startDate.
        if (hasPaging) parameters.orderBy("startDate", true);
        // A missing end becomes today; the date range is applied only when begin is given, and
        // both bounds are taken at the start of their day.
        if (end == null) {
            end = new LocalDate();
        }
        if (begin != null) {
            parameters.createdBetween(begin.toDateTimeAtStartOfDay(), end.toDateTimeAtStartOfDay());
        }
        return parameters;
    }

    protected void checkOwnership(final String taskId) {
        // The owner or ADMIN passes; every lifecycle method here uses this check, whatever the
        // message says.
        checkForMissingPermission(isNotCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN), "Only owner or ADMIN can archive the task.");
    }

    public void setTaskArchive(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public void setEngine(IEngine engine) {
        this.engine = engine;
    }

    public void setTaskRepository(ActiveTaskRepository taskRepository) {
        this.taskRepository = taskRepository;
    }

    /**
     * Placeholder block for tasks the caller may not inspect: it keeps the execution state but has
     * no id, an empty description, no phases, no steps and no satellite connection state.
     */
    private static class EmptyPhaseContainer implements PhaseContainerState {
        private final BlockExecutionState state;

        public EmptyPhaseContainer(BlockExecutionState state) {
            this.state = state;
        }

        public String getId() {
            return null;
        }

        public String getDescription() {
            return "";
        }

        @Override public BlockExecutionState getState() {
            return state;
        }

        public Iterable<PhaseState> getBlocks() {
            return Collections.emptyList();
        }

        public Boolean hasSteps() {
            return Boolean.FALSE;
        }

        public SatelliteConnectionState getSatelliteConnectionState() {
            return null;
        }
    }
}
