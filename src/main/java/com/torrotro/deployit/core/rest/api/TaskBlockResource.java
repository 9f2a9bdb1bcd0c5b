/*
 * Serves the task REST operations: listing incomplete tasks, reading tasks, blocks and steps,
 * changing steps (skip, unskip, pause), changing ownership, and paged searches of archived tasks.
 * Listings come from the engine's incomplete tasks and are narrowed by owner, satellite id, or,
 * for callers without ADMIN, by TaskPermissionFilter. Reads go through pendingOrLiveOrArchivedTask
 * and viewAbleTask, then resolve a BlockPath against the task's top block. Archive searches cap
 * the requested paging and write the paging headers through the injected HTTP response.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.api.support.TaskPermissionFilter;
import ai.digital.deploy.sql.http.enricher.PaginationService;
import com.torrotro.deployit.engine.api.TaskBlockService;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.engine.api.execution.SerializableTask;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.task.TaskBlockServiceDefaults;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import com.torrotro.deployit.engine.tasker.StepBlock;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.archive.ArchivedTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Context;

import org.jboss.resteasy.spi.HttpResponse;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.stereotype.Controller;

import scala.Option;

/**
 * REST API to get/update the Task (and its Blocks)
 */
@Controller
public class TaskBlockResource extends AbstractTaskResource implements TaskBlockService, TaskBlockServiceDefaults {

    /**
     * Identity mapping that only widens the archive search stream from ArchivedTask to
     * TaskWithBlock.
     */
    private static final Function<ArchivedTask, TaskWithBlock> castToTaskWithBlock = (input) -> {
        return input;
    };


    /**
     * Injected per request by the JAX-RS runtime; the archive searches use it to write paging
     * headers.
     */
    @Context
    private HttpResponse response;

    @Override
    public List<TaskWithBlock> getMyCurrentTasks(FetchMode fetchMode) {
        final String principal = Permissions.getAuthenticatedUserName();
        // Only tasks whose owner equals the authenticated user name are returned, regardless of
        // any permissions the caller holds.
        return getAllTasks(fetchMode).filter(input -> input.getOwner().equals(principal)).collect(Collectors.toList());
    }

    @Override
    public List<TaskWithBlock> getAllCurrentTasks(FetchMode fetchMode) {
        Stream<TaskWithBlock> tasks = getAllTasks(fetchMode);
        if (hasPermission(PlatformPermissions.ADMIN)) {
            logger.debug("getAllCurrentTasks returning full list as ADMIN");
            return tasks.collect(Collectors.toList());
        } else {
            // Callers without ADMIN get only the tasks that pass TaskPermissionFilter.
            return tasks.filter(new TaskPermissionFilter()).collect(Collectors.toList());
        }
    }

    private Stream<TaskWithBlock> getAllTasks(FetchMode fetchMode) {
        List<TaskWithBlock> allTasks = engine.getAllIncompleteTasks(fetchMode);
        return allTasks.stream();
    }

    /**
     * The "satellite_ids" metadata is a comma-separated list that is not trimmed. For example,
     * "s1,s2" matches "s2", but "s1, s2" holds " s2" and does not match "s2". A task without that
     * metadata never matches.
     */
    private boolean filterBySatelliteId(TaskWithBlock task, String satelliteId) {
        String idsAsString = task.getMetadata().get("satellite_ids");
        if (idsAsString != null) {
            Set<String> satelliteIds = new HashSet<String>(Arrays.asList(idsAsString.split(",")));
            return satelliteIds.contains(satelliteId);
        }
        return false;
    }

    @Override
    public List<TaskWithBlock> getMySatelliteTasks(String satelliteId, FetchMode fetchMode) {
        final String principal = Permissions.getAuthenticatedUserName();
        return engine.getAllIncompleteTasks(fetchMode).stream()
                .filter(input -> filterBySatelliteId(input, satelliteId))
                .filter(input -> input.getOwner().equals(principal))
                .collect(Collectors.toList());
    }

    @Override
    public List<TaskWithBlock> getCurrentSatelliteTasks(String satelliteId, FetchMode fetchMode) {
        // Filtering by satellite happens before the permission check, so non-ADMIN callers get the
        // intersection of both filters.
        List<TaskWithBlock> tasks = engine.getAllIncompleteTasks(fetchMode).stream().filter(input -> filterBySatelliteId(input, satelliteId)).collect(Collectors.toList());

        if (hasPermission(PlatformPermissions.ADMIN)) {
            logger.debug("getAllCurrentTasks returning full list as ADMIN");
            return new ArrayList<TaskWithBlock>(tasks);
        } else {
            return tasks.stream().filter(new TaskPermissionFilter()).collect(Collectors.toList());
        }
    }

    @Override
    public TaskWithBlock getTask(String taskId) {
        return viewAbleTask(pendingOrLiveOrArchivedTask(taskId, false));
    }

    @Override
    public BlockState getBlock(String taskId, String blockId) {
        TaskWithBlock task = viewAbleTask(pendingOrLiveOrArchivedTask(taskId, false));
        // The tail() of the parsed block id is resolved against the task's top block; if no block
        // is found, the method returns null instead of logs.
        Option<Block> foundBlock = ((Block) task.getBlock()).getBlock(BlockPath.apply(blockId).tail());
        return foundBlock.map(b -> stepLogRetriever.retrieveLogs(taskId, b)).getOrElse(() -> null);
    }

    /**
     * Returns the steps for a block in a task.
     */
    @Override
    public StepBlockState getSteps(String taskId, String blockId) {
        // Unlike getBlock, this passes true to pendingOrLiveOrArchivedTask.
        TaskWithBlock task = viewAbleTask(pendingOrLiveOrArchivedTask(taskId, true));
        Option<Block> blockOption = ((Block) task.getBlock()).getBlock(BlockPath.apply(blockId).tail());
        // A missing block becomes null, which fails the instanceof test, so an unknown block id
        // also ends in the composite-block exception.
        Block stepBlock = blockOption.getOrElse(() -> null);
        if (stepBlock instanceof StepBlockState) {
            return new StepBlockStateView((StepBlockState) stepBlock);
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
        // The pause is added first and the task is then retrieved again, so the returned block
        // already shows the new pause step. The block looked up is the one at init() of the step
        // path and is cast to StepBlock.
        pause(taskId, stepPath);
        Task task = engine.retrieve(taskId);
        Option<Block> block = task.getBlock(BlockPath.apply(stepPath).init());
        return new StepBlockStateView((StepBlock) block.getOrElse(() -> null));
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
    public Stream<TaskWithBlock> query(final LocalDate begin, final LocalDate end, Paging paging) {

        // The requested paging is capped by the pagination service, and the page shown comes from
        // the capped values.
        Paging limitedPaging = paginationService.getLimitedPaging(paging);

        ArchivedTaskSearchParameters searchParameters = toSearchParameters(begin, end, true);
        searchParameters.showPage(limitedPaging.page(), limitedPaging.resultsPerPage());

        // The total count is passed as a supplier, so the archive is counted only if the
        // pagination service needs it for the header.
        paginationService.addPagingHeaderIfNeeded(paging, limitedPaging, paginationService.toSetHeader(response), () -> taskArchive.countTotalResults(searchParameters));

        return search(searchParameters, false).map(castToTaskWithBlock);
    }

    @Override
    public Stream<TaskWithBlock> export(final LocalDate begin, final LocalDate end, Paging paging) {
        // Same flow as query, except that the search is run with its second argument set to true.
        Paging limitedPaging = paginationService.getLimitedPaging(paging);

        ArchivedTaskSearchParameters searchParameters = toSearchParameters(begin, end, true);
        searchParameters.showPage(limitedPaging.page(), limitedPaging.resultsPerPage());

        paginationService.addPagingHeaderIfNeeded(paging, limitedPaging, paginationService.toSetHeader(response), () -> taskArchive.countTotalResults(searchParameters));

        return search(searchParameters, true).map(castToTaskWithBlock);
    }

    protected Task skip(String taskId, List<String> stepsPaths, boolean allow) {
        SerializableTask task = getSerializableTask(taskId);
        List<BlockPath> paths = stepsPaths.stream().map(BlockPath::apply).collect(Collectors.toList());
        // The step paths are parsed before the null check, so a malformed path fails before a
        // missing task is reported.
        Checks.checkArgument(task != null, "Could not find active task %s", taskId);
        checkPermission(DeployitPermissions.TASK_SKIPSTEP, task);
        if (allow) {
            engine.skipStepPaths(taskId, paths);
        } else {
            engine.unskipStepPaths(taskId, paths);
        }
        // The task is retrieved again after the change so the caller sees the updated skip state.
        return engine.retrieve(taskId);
    }

    protected void pause(String taskId, String stepPath) {
        // The denying condition is "not called by the owner and not ADMIN", so either the owner or
        // an ADMIN may add a pause.
        checkForMissingPermission(isNotCalledByOwner(taskId) && !hasPermission(PlatformPermissions.ADMIN), "Only owner or ADMIN can add pause to the task.");
        engine.addPauseStep(taskId, BlockPath.apply(stepPath));
    }

    @Override
    public StepState getStep(String taskId, String stepPath, DateTime ifModifiedSince) {
        TaskWithBlock task = viewAbleTask(pendingOrLiveOrArchivedTask(taskId, true));
        StepState step = ((Block) task.getBlock()).getStep(BlockPath.apply(stepPath).tail());
        // Logs are added before the modification check, and a step not modified since
        // ifModifiedSince ends in NotModifiedException instead of a returned value.
        step = addLogs(taskId, BlockPath.apply(stepPath), step);
        if (hasBeenModifiedSince(step, ifModifiedSince)) {
            return step;
        }
        throw new NotModifiedException();
    }

    @Override
    public void setPaginationService(PaginationService paginationService) {
        this.paginationService = paginationService;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }
}
