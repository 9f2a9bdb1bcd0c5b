/*
 * REST controller that fulfils the TaskProxy contract by passing task ids to the ExecutionEngine
 * and wrapping the results in ResponseFactory responses, with task and step data turned into DTOs
 * by the DtoConverter. Lifecycle calls (start, cancel, stop, abort) act on the engine and reply
 * with a bare status. Read calls fetch the Task from the engine and convert it. Stop and abort
 * turn an IllegalStateException from the engine into 409 Conflict. Step info supports conditional
 * GET through hasBeenModifiedSince.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.TaskProxy;
import com.torrotro.deployit.core.api.dto.Steps;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskStep;

import java.util.Calendar;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TaskResource extends AbstractSecuredResource implements TaskProxy {

    @Autowired
    private DtoConverter dtoConverter;

    @Autowired
    private ExecutionEngine engine;

    @Override
    public Response start(String taskId) {
        engine.execute(taskId);
        // Replies 202 Accepted as soon as engine.execute returns; any exception it throws is not
        // mapped here and propagates.
        return ResponseFactory.accepted().build();
    }

    @Override
    public Response cancel(String taskId) {
        engine.cancel(taskId);
        // Cancel replies 204 No Content, so the response carries no body.
        return ResponseFactory.status(Response.Status.NO_CONTENT).build();
    }

    @Override
    public Response stop(String taskId) {
        try {
            // An IllegalStateException from the engine becomes 409 Conflict with the exception
            // message as the body; any other exception propagates unchanged.
            engine.stopExecution(taskId);
        } catch (IllegalStateException ise) {
            logger.error(String.format("Could not stop task %s", taskId), ise);
            return ResponseFactory.status(Response.Status.CONFLICT).entity(ise.getMessage()).build();
        }

        return ResponseFactory.accepted().build();
    }

    @Override
    public Response abort(String taskId) {
        try {
            // Same mapping as stop: IllegalStateException gives 409 with its message, success
            // gives 202.
            engine.abortExecution(taskId);
        } catch (IllegalStateException ise) {
            logger.error(String.format("Could not abort task %s", taskId), ise);
            return ResponseFactory.status(Response.Status.CONFLICT).entity(ise.getMessage()).build();
        }

        return ResponseFactory.accepted().build();
    }

    @Override
    public Response getTaskInfo(String taskId) {
        return ResponseFactory.ok(dtoConverter.toDto(taskId, engine.getTask(taskId))).build();
    }

    @Override
    public Response toggleSkipSteps(@PathParam("taskid") String taskId, @PathParam("steps") String stepIds) {
        Task task = engine.getTask(taskId);

        // Step ids arrive comma separated, e.g. "2,5" toggles steps 2 and 5; an entry that
        // parseInt rejects, such as " 5" or the single empty entry produced by "", throws
        // NumberFormatException.
        String[] taskStepIds = stepIds.split(",");
        for (String stepId : taskStepIds) {
            int id = Integer.parseInt(stepId);
            TaskStep taskStep = task.getStep(id);
            // canSkip is tested first, so a skippable step is skipped; otherwise a step that is
            // already skipped is unskipped, and a step that is neither is left as it is.
            if (taskStep.canSkip()) {
                logger.info("Skipping step :{}", taskStep.getDescription());
                taskStep.skip();
            } else if (taskStep.isSkipped()) {
                taskStep.unskip();
            }

        }
        // Returns the steps of the whole task after all toggles, not only the ones named in the
        // request.
        return ResponseFactory.ok(dtoConverter.toDto(task)).build();
    }

    @Override
    public Response getStepInfo(String taskId, int stepNr, Date ifModifiedSince) {
        Task task = engine.getTask(taskId);
        TaskStep step = task.getStep(stepNr);

        // Sends the full step with a Last-Modified header when it changed after the client's date;
        // otherwise replies 304 with no body.
        if (hasBeenModifiedSince(step, ifModifiedSince)) {
            return ResponseFactory.ok(dtoConverter.toDto(stepNr, step)).lastModified(step.getLastModificationDate().getTime()).build();
        } else {
            return ResponseFactory.notModified().build();
        }
    }

    protected boolean hasBeenModifiedSince(TaskStep step, Date ifModifiedSince) {
        if (ifModifiedSince == null) {
            // No If-Modified-Since header means the client holds no copy, so the step is always
            // sent.
            return true;
        }
        Calendar lastModifiedCal = step.getLastModificationDate();
        // clear milliseconds before comparing with the whole-second if-modified-since date
        lastModifiedCal.set(Calendar.MILLISECOND, 0);
        // Once milliseconds are cleared, a change at 10:00:05.700 against a header of 10:00:05
        // compares equal and gives 304, while 10:00:06.200 is later and gives 200.
        return ifModifiedSince.getCalendar().before(lastModifiedCal);
    }

    @Override
    public Response getUnfinishedTasks() {
        // The engine limits the list to the current user's tasks that are not complete; the
        // converter turns them into task info DTOs.
        return ResponseFactory.ok(dtoConverter.toTaskInfos(engine.getAllIncompleteTasksForCurrentUser())).build();
    }

    @Override
    public Response getStepsForTask(String taskId) {
        Task task = engine.getTask(taskId);
        Steps steps = dtoConverter.toDto(task);
        // The steps DTO is given the requested task id before it is returned.
        steps.setTaskId(taskId);
        return ResponseFactory.ok(steps).build();
    }

    private static final Logger logger = LoggerFactory.getLogger(TaskResource.class);
}
