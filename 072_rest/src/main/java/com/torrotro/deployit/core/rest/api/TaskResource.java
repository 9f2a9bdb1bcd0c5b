/*
 * Exposes task control and inspection over REST. Start, cancel, stop and abort go straight to the
 * ExecutionEngine. Assigning, skipping and moving steps work only on tasks still held in the
 * TaskRegistry. Read calls look a task up in the registry first and fall back to the TaskArchive
 * when the registry returns null. Step edits check permission against the environment of a
 * DeploymentTask, and any other task type is rejected as an incorrect argument.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.checks.Checks.checkArgument;

import com.google.common.base.Splitter;
import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;
import com.torrotro.deployit.core.api.TaskProxy;
import com.torrotro.deployit.core.api.dto.FullTaskInfo;
import com.torrotro.deployit.core.api.dto.TaskInfo;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.task.DeploymentTask;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.TaskRegistry;
import com.torrotro.deployit.task.TaskStep;
import com.torrotro.deployit.task.TaskStepInfo;

import java.util.Calendar;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TaskResource extends AbstractSecuredResource implements TaskProxy {

	private static final Logger logger = LoggerFactory.getLogger(TaskResource.class);
	
	@Autowired
	private DtoWriter dtoConverter;
	@Autowired
	private ExecutionEngine engine;
	@Autowired
	private TaskRegistry taskRegistry;
	@Autowired
	private TaskArchive taskArchive;

	@Override
	public Response start(String taskId) {
		// The response is 202 Accepted as soon as the engine has the task. No permission is
		// checked in this method.
		engine.execute(taskId);
		return ResponseFactory.accepted().build();
	}

	@Override
	public Response cancel(String taskId) {
		engine.cancel(taskId);
		return ResponseFactory.status(Response.Status.NO_CONTENT).build();
	}

	@Override
	public Response stop(String taskId) {
		try {
			// If the engine throws IllegalStateException, the error is logged and the client gets
			// 409 Conflict with the exception message instead of 202.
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
            // This is handled the same way as stop: an IllegalStateException becomes a logged 409
            // carrying its message.
            engine.abortExecution(taskId);
        } catch (IllegalStateException ise) {
            logger.error(String.format("Could not abort task %s", taskId), ise);
            return ResponseFactory.status(Response.Status.CONFLICT).entity(ise.getMessage()).build();
        }
        return ResponseFactory.accepted().build();
    }

	@Override
	public Response getTaskInfo(String taskId) {
		// A null from the registry means the task is no longer active, so the archived copy is
		// converted instead.
		Task runningTask = taskRegistry.getTask(taskId);
		TaskInfo taskInfoDto;
		if (runningTask != null) {
			taskInfoDto = dtoConverter.taskToDto(runningTask);
		} else {
			taskInfoDto = dtoConverter.archivedTaskToDto(taskArchive.getTask(taskId));
		}
		return ResponseFactory.ok(taskInfoDto).build();
	}

	@Override
	public Response assignTask(@PathParam("taskid") String taskId, @PathParam("owner") String owner) {
		Task task = taskRegistry.getTask(taskId);
		checkArgument(task != null, "Could not find active task %s", taskId);
		
		// ADMIN is tested first, so a caller holding both permissions goes through assignTask.
		// TASK_ASSIGN alone goes through assignMyTask. With neither permission,
		// PermissionDeniedException is thrown.
		if (hasPermission(Permission.ADMIN)) {
			taskRegistry.assignTask(taskId, owner);
		} else if (hasPermission(Permission.TASK_ASSIGN)){ 
			taskRegistry.assignMyTask(taskId, owner);
		} else {
			throw PermissionDeniedException.withMessage("Neither ADMIN nor TASK_ASSIGN permissions are granted to you or you are not the owner of the task");
		}
		return ResponseFactory.ok().build();
	}

	@Override
	public Response toggleSkipSteps(@PathParam("taskid") String taskId, @PathParam("steps") String stepIds) {
		Task task = taskRegistry.getTask(taskId);
		checkArgument(task != null, "Could not find active task %s", taskId);
		// The helper returns false only for tasks that are not DeploymentTasks, and those become
		// an argument error. For a deployment task it checks TASK_SKIPSTEP on that task's
		// environment.
		if (!checkPermission(Permission.TASK_SKIPSTEP, task)) {
			throw new IncorrectArgumentException("Can only skip steps on a deployment task");
		}
		// stepIds is a comma-separated list such as "2,5". Splitter does not trim, so an entry
		// like " 5" or a non-numeric entry makes parseInt throw NumberFormatException.
		Iterable<String> taskStepIds = Splitter.on(",").split(stepIds);
		for (String stepId : taskStepIds) {
			int id = Integer.parseInt(stepId);
			TaskStep taskStep = task.getStep(id);
			// Each listed step is toggled. A skippable step is skipped, an already skipped step is
			// unskipped, and any other step is left unchanged.
			if (taskStep.canSkip()) {
				logger.info("Skipping step :{}", taskStep.getDescription());
				taskStep.skip();
			} else if (taskStep.isSkipped()) {
				taskStep.unskip();
			}
		}
		return ResponseFactory.ok(dtoConverter.fullTaskToDto(task)).build();
	}

	/**
	 * Returns true after checking the permission against the task's environment. Returns false,
	 * with no check at all, when the task is not a DeploymentTask.
	 */
	private boolean checkPermission(Permission permission, Task task) {
		if (task instanceof DeploymentTask) {
			String env = ((DeploymentTask) task).getEnvironment();
			checkPermission(permission, env);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Response moveStep(@PathParam("taskid") String taskId, @PathParam("stepNr") int stepNr, @PathParam("position") int newPosition) {
		Task task = taskRegistry.getTask(taskId);
		checkArgument(task != null, "Could not find active task %s", taskId);
		if (!checkPermission(Permission.TASK_MOVESTEP, task)) {
			throw new IncorrectArgumentException("Can only move steps on a deployment task");
		}
		// The step number and new position are passed to the task exactly as they arrive in the
		// path.
		task.moveStep(stepNr, newPosition);
		return ResponseFactory.ok(dtoConverter.fullTaskToDto(task)).build();
	}

	@Override
	public Response getStepInfo(String taskId, int stepNr, com.torrotro.deployit.core.api.resteasy.Date ifModifiedSince) {
		Task runningTask = taskRegistry.getTask(taskId);
		TaskStepInfo step;
		if (runningTask != null) {
			// An active task serves the step from the registry. Otherwise the step comes from the
			// archived copy.
			step = runningTask.getStep(stepNr);
		} else {
			DeploymentTaskInfo archivedTask = taskArchive.getTask(taskId);
			step = archivedTask.getStep(stepNr);
		}

		// A step changed after the If-Modified-Since time is returned with its modification time
		// as Last-Modified. Otherwise the response is 304 Not Modified with no body.
		if (hasBeenModifiedSince(step, ifModifiedSince)) {
			return ResponseFactory.ok(dtoConverter.taskStepInfoToDto(stepNr, step)).lastModified(step.getLastModificationDate().getTime()).build();
		} else {
			return ResponseFactory.notModified().build();
		}

	}

	protected boolean hasBeenModifiedSince(TaskStepInfo step, Date ifModifiedSince) {
		// Without the header the client has no cached copy, so the step is always sent.
		if (ifModifiedSince == null) {
			return true;
		}
		// drop the milliseconds before comparing
		Calendar lastModifiedCal = step.getLastModificationDate();
		// HTTP dates carry whole seconds. A step modified at 10:00:00.500 would otherwise look
		// newer than an If-Modified-Since of 10:00:00 and be sent again.
		lastModifiedCal.set(Calendar.MILLISECOND, 0);
		// The comparison is strict, so equal times count as not modified.
		return ifModifiedSince.getCalendar().before(lastModifiedCal);
	}

	@Override
	public Response getUnfinishedTasks() {
		// Only incomplete tasks the engine links to the current user are returned. Seeing every
		// user's tasks needs ADMIN through getAllUnfinishedTasks.
		return ResponseFactory.ok(dtoConverter.tasksToDto(engine.getAllIncompleteTasksForCurrentUser())).build();
	}

	@Override
	public Response getAllUnfinishedTasks() {
		checkPermission(Permission.ADMIN);
		return ResponseFactory.ok(dtoConverter.tasksToDto(engine.getAllIncompleteTasks())).build();
	}

	@Override
	public Response getStepsForTask(String taskId) {
		Task runningTask = taskRegistry.getTask(taskId);
		FullTaskInfo steps;
		if (runningTask != null) {
			// Active tasks and archived tasks are converted by separate dtoConverter methods, but
			// both produce the same FullTaskInfo shape.
			steps = dtoConverter.fullTaskToDto(runningTask);
		} else {
			steps = dtoConverter.fullArchivedTaskToDto(taskArchive.getTask(taskId));
		}

		return ResponseFactory.ok(steps).build();
	}
}
