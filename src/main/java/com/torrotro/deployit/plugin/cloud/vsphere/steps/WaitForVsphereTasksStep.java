/*
 * Waits for every task id in STARTED_TASKS to reach success, handling the tasks one after another
 * in list order, each with a Retrier bounded by the template's boot timeout and retry delay. On
 * every poll it logs the progress of all listed tasks, not only the one being waited on. Success
 * ends polling with true, while cancellation or an error state ends it with false. Any other state
 * throws, so the task is polled again. Once all tasks succeed, the attribute is set to null; a
 * FAIL return leaves it in place.
 */
package com.torrotro.deployit.plugin.cloud.vsphere.steps;

import com.google.common.base.Preconditions;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Task;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;
import com.torrotro.deployit.plugin.cloud.util.Retrier;
import com.torrotro.deployit.plugin.cloud.vsphere.access.VsphereAdapter;
import com.torrotro.deployit.plugin.cloud.vsphere.ci.HostTemplate;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.Callable;

import static com.vmware.vim25.TaskInfoState.success;
import static com.torrotro.deployit.plugin.api.flow.StepExitCode.FAIL;
import static com.torrotro.deployit.plugin.api.flow.StepExitCode.SUCCESS;
import static com.torrotro.deployit.plugin.cloud.step.ContextAttribute.STARTED_TASKS;

public class WaitForVsphereTasksStep implements Step {
	private VsphereAdapter adapter;
	private HostTemplate template;

	public WaitForVsphereTasksStep(HostTemplate template, VsphereAdapter adapter) {
		this.adapter = adapter;
		this.template = template;
	}

	@Override
	public int getOrder() {
		return 50;
	}

	@Override
	public String getDescription() {
		return "Wait for vSphere tasks to complete";
	}

	@Override
	public StepExitCode execute(final ExecutionContext ctx) throws Exception {
		// A missing STARTED_TASKS attribute throws NullPointerException here.
		final List<String> startedTasks = Preconditions.checkNotNull((List<String>) ctx.getAttribute(STARTED_TASKS.name()));

		ctx.logOutput(startedTasks.size() + " vSphere task(s) were started earlier.");

		if (startedTasks.isEmpty()) {
			return SUCCESS;
		}

		for (String t : startedTasks) {
			final Task task = adapter.getTask(t);
			Boolean ok = new Retrier<Boolean>(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					printTasksStatus(ctx, startedTasks);
					// Cancellation is checked before the error state, so a cancelled task logs the
					// cancellation message instead of the generic error message.
					if (task.getTaskInfo().getState() == TaskInfoState.success) {
						return true;
					} else if (task.getTaskInfo().isCancelled()) {
						ctx.logError("The task has been cancelled");
						return false;
					} else if (task.getTaskInfo().getState() == TaskInfoState.error) {
						// The error detail is the localized message of the fault stored in the
						// task info.
						ctx.logError("There was and error during the task execution : " + task.getTaskInfo().getError().getLocalizedMessage());
						return false;
					} else {
						// Queued and running tasks reach this branch, and the exception makes the
						// Retrier poll again.
						throw new IllegalStateException("Task is in state " + task.getTaskInfo().getState() + ". Waiting.");
					}
				}
			}).retryFor(template.getBootTimeout(), template.getRetryDelay());

			// A failed or cancelled task stops the step at once, and the remaining tasks in the
			// list are left unchecked.
			if (!ok) {
				return FAIL;
			}
		}

		// delete attribute
		ctx.setAttribute(STARTED_TASKS.name(), null);

		return SUCCESS;
	}

	/**
	 * Looks up each task again by id, so each poll shows current values. A successful task is
	 * reported as 100% because its progress can be unset, and any other task with no progress
	 * value is reported as 0%. For example, a running task at progress 40 is logged as 40%.
	 */
	private void printTasksStatus(ExecutionContext ctx, List<String> tasks) throws RemoteException {
		for (String taskId : tasks) {
			TaskInfo taskInfo = adapter.getTask(taskId).getTaskInfo();
			int p;
			TaskInfoState state = taskInfo.getState();
			if (state == success) {
				p = 100;
			} else {
				if (taskInfo.getProgress() == null) {
					p = 0;
				} else {
					p = taskInfo.getProgress();
				}
			}
			ctx.logOutput("Task progress of " + taskId + ": " + p + "%");
		}
	}
}
