package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.api.support.TaskPermissionFilter;
import com.torrotro.deployit.engine.api.TaskService;
import com.torrotro.deployit.engine.api.execution.SerializableTask;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.List;

import javax.ws.rs.PathParam;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.stereotype.Controller;

import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Lists.newArrayList;

/**
 * Same task operations as TaskBlockResource, but steps are addressed by number in a flat list and
 * results are wrapped in view objects.
 */
@Controller
public class TaskResource extends AbstractTaskResource implements TaskService {

    @Override
    public TaskState getTask(String taskId) {
        return new TaskStateView(calledByOwner(liveOrArchivedTask(taskId, false)));
    }

    @Override
    public TaskState assign(String taskId, String owner) {
        return new TaskStateView(doAssign(taskId, owner));
    }

    @Override
    public TaskState takeover(@PathParam("taskid") String taskId, @PathParam("owner") String owner) {
        return new TaskStateView(doTakeover(taskId, owner));
    }

    @Override
    public TaskWithSteps skip(String taskId, List<Integer> steps) {
        return new TaskWithStepsView(skip(taskId, steps, true));
    }

    @Override
    public TaskWithSteps unskip(String taskId, List<Integer> steps) {
        return new TaskWithStepsView(skip(taskId, steps, false));
    }

    @Override
    public TaskWithSteps addPause(String taskId, int stepNr) {
        // Pause first, then retrieve, so the returned view already contains the added pause step.
        pause(taskId, stepNr);
        return new TaskWithStepsView(engine.retrieve(taskId));
    }

    @Override
    public List<TaskState> getMyCurrentTasks() {
        final String principal = Permissions.getAuthenticatedUserName();
        // Keeps only the views whose owner equals the authenticated user name.
        return newArrayList(getAllTasks().filter(new Predicate<TaskState>() {
            @Override
            public boolean apply(TaskState input) {
                return input.getOwner().equals(principal);
            }
        }));
    }

    /**
     * The engine list is fetched once per call, but the transform is lazy: a new TaskStateView is
     * built for each task on every iteration.
     */
    private FluentIterable<TaskStateView> getAllTasks() {
        return from(engine.getAllIncompleteTasks(com.torrotro.deployit.engine.api.execution.FetchMode.SUMMARY)).transform(new Function<com.torrotro.deployit.engine.api.execution.TaskWithBlock, TaskStateView>() {
            @Override
            public TaskStateView apply(com.torrotro.deployit.engine.api.execution.TaskWithBlock input) {
                return new TaskStateView(input);
            }
        });
    }

    @Override
    public List<TaskState> getAllCurrentTasks() {
        FluentIterable<TaskStateView> tasks = getAllTasks();
        // ADMIN receives all incomplete tasks unfiltered; other callers get only those passing
        // TaskPermissionFilter.
        if (hasPermission(PlatformPermissions.ADMIN)) {
            logger.debug("getAllCurrentTasks returning full list as ADMIN");
            return Lists.<TaskState>newArrayList(tasks);
        } else {
            return newArrayList(tasks.filter(new TaskPermissionFilter()::test));
        }
    }

    @Override
    public TaskWithSteps getSteps(String taskId) {
        // The true flag, as getStep passes, differs from getTask, which passes false.
        TaskWithSteps task = (TaskWithSteps) calledByOwner(liveOrArchivedTask(taskId, true));
        return new TaskWithStepsView(task);
    }

    @Override
    public List<TaskState> query(LocalDate begin, LocalDate end) {
        return newArrayList(from(search(toSearchParameters(begin, end, false), false)::iterator).transform(new Function<TaskWithSteps, TaskState>() {
            @Override
            public TaskState apply(TaskWithSteps input) {
                return new TaskStateView(input);
            }
        }));
    }

    @Override
    public List<TaskWithSteps> export(LocalDate begin, LocalDate end) {
        return newArrayList(from(search(toSearchParameters(begin, end, false), true)::iterator).transform(new Function<SerializableTask, TaskWithSteps>() {
            @Override
            public TaskWithSteps apply(SerializableTask input) {
                return new TaskWithStepsView(input);
            }
        }));
    }

    /**
     * Shared by skip and unskip; an unknown task fails the argument check before the TASK_SKIPSTEP
     * permission check, and nothing is changed until both pass.
     */
    protected Task skip(String taskId, List<Integer> steps, boolean skip) {
        Task task = engine.retrieve(taskId);

        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        checkPermission(DeployitPermissions.TASK_SKIPSTEP, task);
        if (skip) {
            engine.skipSteps(taskId, steps);
        } else {
            engine.unskipSteps(taskId, steps);
        }
        // Returns the task retrieved before the engine applied the change.
        return task;
    }


    protected void pause(String taskId, int stepNr) {
        // Only the task owner or ADMIN may add a pause.
        if (isNotCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can add pause to the task.");
        }
        engine.addPauseStep(taskId, stepNr);
    }

    @Override
    public StepState getStep(String taskId, int stepNr, DateTime ifModifiedSince) {
        TaskWithSteps taskWithSteps = (TaskWithSteps) calledByOwner(liveOrArchivedTask(taskId, true));
        StepState step = taskWithSteps.getStep(stepNr);
        if (hasBeenModifiedSince(step, ifModifiedSince)) {
            return step;
        }
        // Signals that the step is unchanged since ifModifiedSince instead of returning it.
        throw new NotModifiedException();
    }
}
