/*
 * REST contract for tasks whose steps sit in a tree of blocks and are addressed by path strings
 * under /tasks/v2. Every call names the task by its id. Run-control calls return nothing. Skip,
 * pause and ownership changes return the updated task or block, so a client need not fetch it
 * again. Current-task listings take a fetch mode, and the two archive calls stream their results
 * page by page through Paging.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import java.util.stream.Stream;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Tasks as blocks of steps (steps are addressed by path): run control, current tasks (also
 * those on a satellite), blocks and steps, skipping and pausing, ownership, and the archive.
 */
@Path("/tasks/v2")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
@PublicApi
public interface TaskBlockService {

    @POST
    @Path("{taskid}/start")
    void start(@PathParam("taskid") String taskId);

    // time is read from the query string as a Joda DateTime; with no time parameter JAX-RS passes
    // null.
    @POST
    @Path("{taskid}/schedule")
    void schedule(@PathParam("taskid") String taskId, @QueryParam("time") DateTime time);

    @DELETE
    @Path("{taskid}")
    void cancel(@PathParam("taskid") String taskId);

    // A DELETE on the task itself maps to cancel, and the same verb on the force sub-path maps
    // here, so the two cancels are separate resources.
    @DELETE
    @Path("{taskid}/force")
    void forceCancel(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/archive")
    void archive(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/stop")
    void stop(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/abort")
    void abort(@PathParam("taskid") String taskId);

    // current and current/all are literal paths, so JAX-RS matches them ahead of the {taskid}
    // template of getTask, and no task id can be read as "current".
    @GET
    @Path("current")
    List<TaskWithBlock> getMyCurrentTasks(@QueryParam("fetchMode") FetchMode fetchMode);

    @GET
    @Path("current/all")
    List<TaskWithBlock> getAllCurrentTasks(@QueryParam("fetchMode") FetchMode fetchMode);

    // The .* pattern lets the satellite id contain slashes and even be empty, unlike the plain
    // templates of the block and step calls.
    @GET
    @Path("current/satellite/{satelliteId:.*}")
    List<TaskWithBlock> getMySatelliteTasks(@PathParam("satelliteId") String satelliteId, @QueryParam("fetchMode") FetchMode fetchMode);

    @GET
    @Path("current/all/satellite/{satelliteId:.*}")
    List<TaskWithBlock> getCurrentSatelliteTasks(@PathParam("satelliteId") String satelliteId, @QueryParam("fetchMode") FetchMode fetchMode);

    @GET
    @Path("{taskid}")
    TaskWithBlock getTask(@PathParam("taskid") String taskId);

    // blockPath has no pattern, so it matches a single path segment; the value is bound to
    // blockId.
    @GET
    @Path("{taskid}/block/{blockPath}")
    BlockState getBlock(@PathParam("taskid") String taskId, @PathParam("blockPath") String blockId);

    @GET
    @Path("{taskid}/block/{blockPath}/step")
    StepBlockState getSteps(@PathParam("taskid") String taskId, @PathParam("blockPath") String blockId);

    // The If-Modified-Since header is parsed into a DateTime and is null when the client sends
    // none.
    @GET
    @Path("{taskid}/step/{stepPath}")
    StepState getStep(@PathParam("taskid") String taskId, @PathParam("stepPath") String stepPath,
                      @HeaderParam("If-Modified-Since") DateTime ifModifiedSince);

    /** The body lists the paths of the steps to skip. */
    @POST
    @Path("{taskid}/skip")
    TaskWithBlock skip(@PathParam("taskid") String taskId, List<String> stepPaths);

    // Takes the same body as skip, a list of step paths, in XML or JSON as the class-level
    // Consumes allows.
    @POST
    @Path("{taskid}/unskip")
    TaskWithBlock unskip(@PathParam("taskid") String taskId, List<String> stepPaths);

    // Returns the state of the step's block after the pause is added, not the whole task.
    @POST
    @Path("{taskid}/step/{stepPath}/pause")
    StepBlockState addPause(@PathParam("taskid") String taskId, @PathParam("stepPath") String stepPath);

    // owner comes from the path; the whole task comes back so the client sees the new owner.
    @POST
    @Path("{taskid}/assign/{owner}")
    TaskWithBlock assign(@PathParam("taskid") String taskId, @PathParam("owner") String owner);

    @POST
    @Path("{taskid}/takeover/{owner}")
    TaskWithBlock takeover(@PathParam("taskid") String taskId, @PathParam("owner") String owner);

    // Dates are Joda LocalDate values from the query string; Paging fills page and resultsPerPage,
    // and the result is a Stream rather than a built list.
    @GET
    @Path("query")
    Stream<TaskWithBlock> query(@QueryParam("begindate") LocalDate begin, @QueryParam("enddate") LocalDate end, @BeanParam Paging paging);

    @GET
    @Path("export")
    Stream<TaskWithBlock> export(@QueryParam("begindate") LocalDate begin, @QueryParam("enddate") LocalDate end, @BeanParam Paging paging);
}
