/*
 * Serves the task service operations on top of the task engine and the task archive, checking the
 * caller's rights before each one. Lifecycle actions (start, schedule, cancel, archive, stop,
 * abort) first require the caller to own the task or hold ADMIN. They then call the engine and
 * publish a matching event only after the engine call returns. Single-task reads look the task up
 * in the engine first and fall back to the archive. Step edits work only on tasks the engine still
 * holds. List and report queries either read the engine's incomplete tasks or search the archive.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.api.support.TaskPermissionFilter;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.TaskService;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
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
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.PathParam;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TaskResource extends AbstractSecuredResource implements TaskService {
    private static final Logger logger = LoggerFactory.getLogger(TaskResource.class);

    /**
     * Holds the live tasks; every lifecycle and step operation goes through it.
     */
    @Autowired
    private IEngine engine;
    /**
     * Holds archived tasks; used as the fallback for single-task reads and as the only source for
     * query and export.
     */
    @Autowired
    private JcrTaskArchive taskArchive;

    /**
     * The owner check also passes for ADMIN, so the explicit ADMIN test is a second route to the
     * same result.
     */
    public void start(String taskId) {
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can start the task.");
        }

        engine.execute(taskId);
        EventBusHolder.publish(new TaskStartedEvent(taskId));
    }

    public void schedule(String taskId, DateTime time) {
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can schedule the task.");
        }

        Checks.checkNotNull(time, "No time specified for scheduling");
        // The time is converted to UTC, and both the engine and the event get this converted
        // value, not the caller's zone.
        DateTime utcTime = time.withZone(DateTimeZone.UTC);
        // The event is published only after the engine schedules the task, so it is not sent if
        // engine.schedule throws.
        engine.schedule(taskId, utcTime);
        EventBusHolder.publish(new TaskScheduledEvent(taskId, utcTime));
    }

    public void cancel(String taskId) {
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can cancel the task.");
        }

        engine.cancel(taskId);
        EventBusHolder.publish(new TaskCancelledEvent(taskId));
    }

    public void archive(String taskId) {
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can archive the task.");
        }

        engine.archive(taskId);
        EventBusHolder.publish(new TaskArchivedEvent(taskId));
    }

    /**
     * TaskStoppedEvent is published only if engine.stop returns normally. An IllegalStateException
     * is logged with the task id and rethrown unchanged, so the caller still sees it.
     */
    public void stop(String taskId) {
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can stop the task.");
        }

        try {
            engine.stop(taskId);
            EventBusHolder.publish(new TaskStoppedEvent(taskId));
        } catch (IllegalStateException ise) {
            logger.error(String.format("Could not stop task %s", taskId), ise);
            throw ise;
        }
    }

    /**
     * Follows the same pattern as stop: the event is published only on success, and an
     * IllegalStateException is logged and rethrown.
     */
    public void abort(String taskId) {
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can abort the task.");
        }

        try {
            engine.abort(taskId);
            EventBusHolder.publish(new TaskAbortedEvent(taskId));
        } catch (IllegalStateException ise) {
            logger.error(String.format("Could not abort task %s", taskId), ise);
            throw ise;
        }
    }

    /**
     * Checks ownership twice, once inside liveOrArchivedTask and once here; both checks accept the
     * owner or ADMIN.
     */
    public TaskState getTask(String taskId) {
        return calledByOwner(liveOrArchivedTask(taskId));
    }

    /**
     * Only live tasks can be reassigned. ADMIN may set any owner. Otherwise the caller needs
     * TASK_ASSIGN and must be the current owner. The assigned event is published after setOwner
     * succeeds.
     */
    public TaskState assign(String taskId, String owner) {
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        if (hasPermission(PlatformPermissions.ADMIN)) {
            task.setOwner(owner);
        } else {
            if (hasPermission(DeployitPermissions.TASK_ASSIGN)
                    && task.getOwner().equals(Permissions.getAuthenticatedUserName())) {
                task.setOwner(owner);
            } else {
                throw PermissionDeniedException.withMessage("Neither ADMIN nor TASK_ASSIGN permissions are granted " +
                        "to you or you are not the owner of the task");
            }
        }

        EventBusHolder.publish(new TaskAssignedEvent(taskId, owner));
        return new TaskStateView(task);
    }

    /**
     * Lets the caller become the owner, but only if the owner argument matches the task's current
     * owner. For example, a task owned by "bob" taken over with owner "alice" is refused. The
     * permission check uses the task's environment when one is recorded.
     */
    public TaskState takeover(@PathParam("taskid") String taskId, @PathParam("owner") String owner) {
        String newOwner = Permissions.getAuthenticatedUserName();
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        checkPermission(DeployitPermissions.TASK_TAKEOVER, task);
        if (task.getOwner().equals(owner)) {
            task.setOwner(newOwner);
            EventBusHolder.publish(new TaskAssignedEvent(taskId, newOwner));
            return new TaskStateView(task);
        }
        throw PermissionDeniedException.withMessage(String.format("You have not specified the correct owner for task [%s], not taking over.", owner));
    }

    @Override
    public TaskWithSteps skip(String taskId, List<Integer> stepIds) {
        return skip(taskId, stepIds, true);
    }

    @Override
    public TaskWithSteps unskip(String taskId, List<Integer> stepIds) {
        return skip(taskId, stepIds, false);
    }

    /**
     * Shared body of skip and unskip; the flag chooses the engine method. Returns the task object
     * that was retrieved before the engine call.
     */
    private TaskWithSteps skip(String taskId, List<Integer> stepIds, boolean skip) {
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        checkPermission(DeployitPermissions.TASK_SKIPSTEP, task);
        if (skip) {
            engine.skipSteps(taskId, stepIds);
        } else {
            engine.unskipSteps(taskId, stepIds);
        }
        return task;
    }

    /**
     * Tasks whose metadata has an "environment_id" are checked against that environment. Tasks
     * without it are checked against the permission globally.
     */
    private void checkPermission(Permission permission, Task task){
        if (TaskMetadata.metadataContainsKey(task, "environment_id")){
            String env = TaskMetadata.getMetadata(task, "environment_id");
            checkPermission(permission, env);
        } else {
            checkPermission(permission);
        }
    }

    @Override
    public TaskWithSteps moveStep(String taskId, int stepNr, int newPosition) {
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        checkPermission(DeployitPermissions.TASK_MOVESTEP, task);
        engine.moveStep(taskId, stepNr, newPosition);
        return task;
    }

    
    /**
     * Re-reads the task from the engine after adding the pause, so the result comes from a lookup
     * made after the change.
     */
    public TaskWithSteps addPause(String taskId, int stepNr) {
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can add pause to the task.");
        }

        engine.addPauseStep(taskId, stepNr);
        return engine.retrieve(taskId);
    }

    /**
     * Throws NotModifiedException, mapped to status 304, when the step has not changed since the
     * given time. Archived tasks are readable too, because lookup falls back to the archive.
     */
    public StepState getStep(String taskId, int stepNr, DateTime ifModifiedSince) {
        StepState step = calledByOwner(liveOrArchivedTask(taskId)).getStep(stepNr);
        if (hasBeenModifiedSince(step, ifModifiedSince)) {
            return step;
        }
        throw new NotModifiedException();
    }

    /**
     * A null time means the request carried no condition, so the step is always returned. Live
     * TaskStep objects use their last modification date; other steps use their completion date.
     */
    protected boolean hasBeenModifiedSince(StepState step, DateTime ifModifiedSince) {
        if (ifModifiedSince == null) {
            return true;
        }
        DateTime lastModifiedCal = step.getCompletionDate();
        if(step instanceof TaskStep) {
            lastModifiedCal = ((TaskStep) step).getLastModificationDate();
        }

        // Compare at second precision, as the If-Modified-Since header carries no milliseconds
        return lastModifiedCal.withMillisOfSecond(0).isAfter(ifModifiedSince);
    }

    /**
     * Keeps only the incomplete engine tasks whose owner equals the authenticated user name,
     * compared exactly.
     */
    public List<TaskState> getMyCurrentTasks() {
        final String principal = Permissions.getAuthenticatedUserName();
        return Lists.newArrayList(getAllTasks().filter(new Predicate<TaskState>() {
            @Override
            public boolean apply(TaskState input) {
                return input.getOwner().equals(principal);
            }
        }));
    }

    /**
     * Wraps each incomplete engine task in a TaskStateView; the FluentIterable is lazy, so it is
     * read when the callers copy it into a list.
     */
    private FluentIterable<TaskStateView> getAllTasks() {
        return FluentIterable.from(engine.getAllIncompleteTasks()).transform(new Function<Task, TaskStateView>() {
            public TaskStateView apply(Task input) {
                return new TaskStateView(input);
            }
        });
    }

    /**
     * ADMIN gets every incomplete task; other users get only those passing TaskPermissionFilter.
     */
    public List<TaskState> getAllCurrentTasks() {
        FluentIterable<TaskStateView> tasks = getAllTasks();
        if (hasPermission(PlatformPermissions.ADMIN)) {
            logger.debug("getAllCurrentTasks returning full list as ADMIN");
            return Lists.newArrayList(tasks);
        }
        return Lists.newArrayList(tasks.filter(new TaskPermissionFilter()));
    }

    public TaskWithSteps getSteps(String taskId) {
        return calledByOwner(liveOrArchivedTask(taskId));
    }

    /**
     * Returns state-only views of the archived tasks, while export returns the archived tasks
     * themselves with their steps.
     */
    public List<TaskState> query(LocalDate begin, LocalDate end) {
        return Lists.newArrayList(FluentIterable.from(search(begin, end)).transform(new Function<TaskWithSteps, TaskState>() {
            public TaskState apply(TaskWithSteps input) {
                return new TaskStateView(input);
            }
        }));
    }

    public List<TaskWithSteps> export(LocalDate begin, LocalDate end) {
        return Lists.newArrayList(search(begin, end));
    }

    /**
     * Requires ADMIN or REPORT_VIEW. A missing end defaults to today. Without a begin date no date
     * range is set, so the end date has no effect and the search runs with empty parameters.
     */
    private Collection<ArchivedTask> search(LocalDate begin, LocalDate end) {
        if (!hasPermission(PlatformPermissions.ADMIN) && !hasPermission(DeployitPermissions.REPORT_VIEW)) {
            throw PermissionDeniedException.withMessage("Only user with report#view permission or ADMIN can search the task archive.");
        }

        ArchivedTaskSearchParameters parameters = new ArchivedTaskSearchParameters();
        if (end == null) {
            end = new LocalDate();
        }

        if (begin != null) {
            // Both bounds are converted to the start of their day, so tasks created during the end
            // day itself fall after the upper bound.
            parameters.createdBetween(begin.toDateTimeAtStartOfDay(), end.toDateTimeAtStartOfDay());
        }

        return taskArchive.searchTasks(parameters);
    }

    /**
     * Returns true for the owner and also for ADMIN, because calledByOwner accepts both. Only
     * PermissionDeniedException becomes false; any other failure from the lookup propagates.
     */
    private boolean isCalledByOwner(String taskId) {
        try {
            calledByOwner(liveOrArchivedTask(taskId));
            return true;
        }
        catch (PermissionDeniedException e) {
            return false;
        }
    }

    /**
     * Returns the task unchanged when the caller is its owner or has ADMIN; otherwise throws
     * PermissionDeniedException.
     */
    private TaskWithSteps calledByOwner(TaskWithSteps t) {
        String currentUser = Permissions.getAuthenticatedUserName();
        if (currentUser.equals(t.getOwner()) || hasPermission(PlatformPermissions.ADMIN)) return t;
        else {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can access the task.");
        }
    }

    /**
     * Only TaskNotFoundException from the engine triggers the archive lookup; the result is then
     * checked for owner or ADMIN.
     */
    private TaskWithSteps liveOrArchivedTask(String taskId) {
        TaskWithSteps t;
        try {
            t = engine.retrieve(taskId);
        } catch (TaskNotFoundException e) {
            t = taskArchive.getTask(taskId);
        }
        return calledByOwner(t);
    }

    public void setTaskArchive(JcrTaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public void setEngine(IEngine engine) {
        this.engine = engine;
    }

    /**
     * Carries no message or data; the annotation sets status code 304 for the "not modified" case
     * of getStep.
     */
    @HttpResponseCodeResult(statusCode = 304)
    private static class NotModifiedException extends DeployitException {
    }
}
