/*
 * Client interface for the /task resource, which exchanges XML. Every call returns a raw Response.
 * Most calls address one task by its id path segment. Start, stop and abort are POST sub-paths,
 * while cancel is a DELETE on the task itself.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.resteasy.Date;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * The 3.x task API: run control, task and step information, assigning, skipping and moving steps.
 */
@Path("/task")
@Consumes({"application/xml"})
@Produces({"application/xml"})
public interface TaskProxy {

    // Sends a POST with no body, so the task id is the only input.
    @POST
    @Path("{taskid}/start")
    Response start(@PathParam("taskid") String taskId);

    @DELETE
    @Path("{taskid}")
    Response cancel(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/stop")
    Response stop(@PathParam("taskid") String taskId);

    @POST
    @Path("{taskid}/abort")
    Response abort(@PathParam("taskid") String taskId);

    @GET
    @Path("{taskid}")
    Response getTaskInfo(@PathParam("taskid") String taskId);

    // The new owner is a path segment after 'assign'.
    @POST
    @Path("{taskid}/assign/{owner}")
    Response assignTask(@PathParam("taskid") String taskId, @PathParam("owner") String owner);

    /** Steps is a comma-separated list of step numbers whose skip flag is toggled. */
    @POST
    @Path("{taskid}/skip/{steps}")
    Response toggleSkipSteps(@PathParam("taskid") String taskId, @PathParam("steps") String stepIds);

    // Both the step number and its target position travel as int path segments.
    @POST
    @Path("{taskid}/move/{stepNr}/{position}")
    Response moveStep(@PathParam("taskid") String taskId, @PathParam("stepNr") int stepNr, @PathParam("position") int newPosition);

    // The If-Modified-Since header uses the Date type from core.api.resteasy. Under HTTP, a server
    // may answer 304 Not Modified when the step has not changed since that time.
    @GET
    @Path("{taskid}/step/{stepNr}")
    Response getStepInfo(@PathParam("taskid") String taskId, @PathParam("stepNr") int stepNr,
                         @HeaderParam("If-Modified-Since") Date ifModifiedSince);

    // Both unfinished-task listings take no parameters and differ only by path: 'current' here and
    // 'current/all' below.
    @GET
    @Path("current")
    Response getUnfinishedTasks();

    @GET
    @Path("current/all")
    Response getAllUnfinishedTasks();

    // Requests the steps at the task's '/step' path without a step number, beside the per-step
    // path above.
    @GET
    @Path("{taskid}/step")
    Response getStepsForTask(@PathParam("taskid") String taskId);
}
