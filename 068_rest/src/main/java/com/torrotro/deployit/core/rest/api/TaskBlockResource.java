package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.api.support.TaskPermissionFilter;
import com.torrotro.deployit.engine.api.TaskBlockService;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import com.torrotro.deployit.engine.tasker.StepBlock;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.archive.ArchivedTask;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.stereotype.Controller;

import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Lists.newArrayList;

/**
 * REST controller exposing tasks as block trees: blocks and steps are addressed by path strings
 * parsed with BlockPath.
 */
@Controller
public class TaskBlockResource extends AbstractTaskResource implements TaskBlockService {

    /**
     * Identity mapping, since a Task is already a TaskWithBlock; it only widens the element type
     * so the filtered iterable yields TaskWithBlock.
     */
    private Function<Task, TaskWithBlock> transformToTaskWithBlock = new Function<Task, TaskWithBlock>() {
        @Override
        public TaskWithBlock apply(Task input) {
            return input;
        }
    };

    /**
     * Same widening for archived tasks returned by search.
     */
    private Function<ArchivedTask, TaskWithBlock> transformToTaskWithBlockArchived = new Function<ArchivedTask, TaskWithBlock>() {
        @Override
        public TaskWithBlock apply(ArchivedTask input) {
            return input;
        }
    };

    @Override
    public List<TaskWithBlock> getMyCurrentTasks() {
        final String principal = Permissions.getAuthenticatedUserName();
        // Only incomplete tasks whose owner equals the authenticated user name are returned.
        return newArrayList(from(engine.getAllIncompleteTasks()).filter(new Predicate<Task>() {
            @Override
            public boolean apply(Task input) {
                return input.getOwner().equals(principal);
            }
        }).transform(transformToTaskWithBlock));
    }

    @Override
    public List<TaskWithBlock> getAllCurrentTasks() {
        List<Task> tasks = engine.getAllIncompleteTasks();
        // ADMIN gets every incomplete task; everyone else only the tasks TaskPermissionFilter lets
        // through.
        if (hasPermission(PlatformPermissions.ADMIN)) {
            logger.debug("getAllCurrentTasks returning full list as ADMIN");
            return Lists.<TaskWithBlock>newArrayList(tasks);
        } else {
            return newArrayList(from(tasks).filter(new TaskPermissionFilter()));
        }
    }

    @Override
    public TaskWithBlock getTask(String taskId) {
        TaskWithBlock taskWithBlock = (TaskWithBlock) calledByOwner(liveOrArchivedTask(taskId, false));
        return taskWithBlock;
    }

    @Override
    public BlockState getBlock(String taskId, String blockId) {
        TaskWithBlock taskWithBlock = (TaskWithBlock) calledByOwner(liveOrArchivedTask(taskId, false));
        // tail() drops the path's first segment because the lookup starts at the task's root
        // block; no match gives null rather than an error.
        return ((Block) taskWithBlock.getBlock()).getBlock(BlockPath.apply(blockId).tail()).getOrElse(null);
    }

    @Override
    public StepBlockState getSteps(String taskId, String blockId) {
        TaskWithBlock task = (TaskWithBlock) calledByOwner(liveOrArchivedTask(taskId, true));
        BlockState block = ((Block) task.getBlock()).getBlock(BlockPath.apply(blockId).tail()).getOrElse(null);
        // A path that matches no block also lands in the else branch, because instanceof is false
        // for null.
        if (block instanceof StepBlockState) {
            return new StepBlockStateView((StepBlockState) block);
        } else {
            throw new DeployitException("Block is a composite block so it has no steps");
        }
    }

    @Override
    public TaskWithBlock skip(String taskId, List<String> stepPaths) {
        return skip(taskId, stepPaths, true);
    }

    @Override
    public TaskWithBlock unskip(String taskId, List<String> stepPaths) {
        return skip(taskId, stepPaths, false);
    }

    @Override
    public StepBlockState addPause(String taskId, String stepPath) {
        Task task = engine.retrieve(taskId);
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        // init() drops the last segment, so the step path resolves to the block that holds the
        // step; the path is looked up on the task itself, without tail().
        BlockState block = task.getBlock(BlockPath.apply(stepPath).init()).getOrElse(null);
        if (block instanceof StepBlock) {
            // The owner-or-ADMIN check runs inside pause, so a denied caller gets an exception
            // before any view is built.
            pause(taskId, stepPath);
            return new StepBlockStateView((StepBlock) block);
        } else {
            throw new DeployitException("Block is a composite block so it has no steps to skip");
        }
    }

    @Override
    public TaskWithBlock assign(String taskId, String owner) {
        return doAssign(taskId, owner);
    }

    @Override
    public TaskWithBlock takeover(String taskId, String owner) {
        return doTakeover(taskId, owner);
    }

    @Override
    public List<TaskWithBlock> query(LocalDate begin, LocalDate end) {
        return newArrayList(from(search(toSearchParameters(begin, end), false)).transform(transformToTaskWithBlockArchived));
    }

    @Override
    public List<TaskWithBlock> export(LocalDate begin, LocalDate end) {
        return newArrayList(from(search(toSearchParameters(begin, end), true)).transform(transformToTaskWithBlockArchived));
    }

    /**
     * Shared by skip and unskip; the flag picks the engine call, and both require TASK_SKIPSTEP on
     * the task.
     */
    protected Task skip(String taskId, List<String> stepPaths, boolean skip) {
        Task task = engine.retrieve(taskId);
        // Lists.transform is a lazy view: BlockPath.apply runs each time an element is read, so a
        // malformed path only fails inside the engine call, after the checks below.
        final List<BlockPath> paths = Lists.transform(stepPaths, new Function<String, BlockPath>() {
            @Override
            public BlockPath apply(String input) {
                return BlockPath.apply(input);
            }
        });

        // Existence and permission are checked before the engine changes anything; only live tasks
        // are found here.
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        checkPermission(DeployitPermissions.TASK_SKIPSTEP, task);
        if (skip) {
            engine.skipStepPaths(taskId, paths);
        } else {
            engine.unskipStepPaths(taskId, paths);
        }
        // Returns the task fetched before the skip or unskip was applied.
        return task;
    }


    protected void pause(String taskId, String stepPath) {
        // Adding a pause is limited to the task owner or ADMIN, unlike skipping, which uses a task
        // permission.
        if (!isCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN)) {
            throw PermissionDeniedException.withMessage("Only owner or ADMIN can add pause to the task.");
        }
        engine.addPauseStep(taskId, BlockPath.apply(stepPath));
    }

    @Override
    public StepState getStep(String taskId, String stepPath, DateTime ifModifiedSince) {
        TaskWithBlock taskWithBlock = (TaskWithBlock) calledByOwner(liveOrArchivedTask(taskId, false));
        // As in getBlock, the first path segment is dropped before resolving the step from the
        // root block.
        StepState step = ((Block) taskWithBlock.getBlock()).getStep(BlockPath.apply(stepPath).tail());
        if (hasBeenModifiedSince(step, ifModifiedSince)) {
            return step;
        }
        // Thrown instead of returning the step when it has not changed since ifModifiedSince.
        throw new NotModifiedException();
    }
}
