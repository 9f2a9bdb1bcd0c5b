/*
 * REST contract for tasks whose steps are addressed by number under /task. Run control, ownership,
 * skips, pauses and step reads all name the task by its id. Calls that change steps return the
 * task with its steps, and ownership changes return the task state. The current-task and archive
 * listings build full lists, with no paging.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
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
 * Tasks by step number: run control (start, schedule, stop, abort, cancel, archive), ownership,
 * skipping and pausing steps, current tasks and the archive (query, export).
 */
@Path("/task")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
@PublicApi
public interface TaskService {

    @POST
    @Path("{taskid}/start")
    void start(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/schedule")
    void schedule(@PathParam("taskid") String taskId, @QueryParam("time") DateTime time);

    @DELETE
    @Path("{taskid}")
    void cancel(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/archive")
    void archive(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/stop")
    void stop(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/abort")
    void abort(@PathParam("taskid") String taskId);

    // The literal paths current and current/all outrank this {taskid} template when JAX-RS matches
    // a GET.
    @GET
    @Path("{taskid}")
    TaskState getTask(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/assign/{owner}")
    TaskState assign(@PathParam("taskid") String taskId, @PathParam("owner") String owner);

    @POST
    @Path("{taskid}/takeover/{owner}")
    TaskState takeover(@PathParam("taskid") String taskId, @PathParam("owner") String owner);

    /** The body lists the numbers of the steps to skip, in JSON. */
    @POST
    @Path("{taskid}/skip")
    @Consumes("application/json")
    TaskWithSteps skip(@PathParam("taskid") String taskId, List<Integer> steps);

    // Like skip, this narrows Consumes to JSON only, overriding the XML-or-JSON default of the
    // class.
    @POST
    @Path("{taskid}/unskip")
    @Consumes("application/json")
    TaskWithSteps unskip(@PathParam("taskid") String taskId, List<Integer> steps);

    // stepNr is bound as an int, so a non-numeric path segment fails conversion in JAX-RS before
    // this method runs.
    @POST
    @Path("{taskid}/pause/{stepNr}")
    TaskWithSteps addPause(@PathParam("taskid") String taskId, @PathParam("stepNr") int stepNr);

    // The If-Modified-Since header arrives as a DateTime, or null when absent.
    @GET
    @Path("{taskid}/step/{stepNr}")
    StepState getStep(@PathParam("taskid") String taskId, @PathParam("stepNr") int stepNr,
                      @HeaderParam("If-Modified-Since") DateTime ifModifiedSince);

    // Returns every step of the task at once, unlike getStep, which reads one step by number.
    @GET
    @Path("{taskid}/step")
    TaskWithSteps getSteps(@PathParam("taskid") String taskId);

    // Only the caller's active tasks; current/all drops that restriction.
    @GET
    @Path("current")
    List<TaskState> getMyCurrentTasks();

    @GET
    @Path("current/all")
    List<TaskState> getAllCurrentTasks();

    /** Archived tasks that ran between the two dates. */
    @GET
    @Path("query")
    List<TaskState> query(@QueryParam("begindate") LocalDate begin, @QueryParam("enddate") LocalDate end);

    /** As query, with the steps of each task. */
    @GET
    @Path("export")
    List<TaskWithSteps> export(@QueryParam("begindate") LocalDate begin, @QueryParam("enddate") LocalDate end);
}
