/*
 * Runnable that drives one Task through its steps on an executor thread, changing task and step
 * states and publishing an event through the task's context for each change. Engine calls queue,
 * sets the FutureTask handle and then submits the future; run rejects the task unless both were
 * done. Control calls from other threads act through volatile fields: the stop flag ends the step
 * loop after the current step, and abort also cancels the future to interrupt the thread. A
 * failed, paused, stopped or aborted run leaves the task STOPPED, pointing at its current step;
 * running through all steps ends it EXECUTED.
 */
package com.torrotro.deployit.engine.tasker;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.tasker.step.PauseStep;
import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.flow.StepExitCode;

import java.util.List;
import java.util.concurrent.FutureTask;

import nl.javadude.t2bus.BusException;
import nl.javadude.t2bus.event.strategy.ThrowingEventHandlerStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TaskRunner implements Runnable {

    private static final String MDC_KEY_TASK_ID = "taskId";

    private static final String MDC_KEY_STEP_DESCRIPTION = "stepDescription";

    private static final String MDC_KEY_USERNAME = "username";

    /**
     * Volatile because control calls read and write these from other threads while run is on the
     * executor thread.
     */
    private volatile Task task;

    private volatile boolean stopRequested;

    /**
     * Set by Engine.execute before submission and cleared when run ends.
     */
    private volatile FutureTask<Object> threadHandle;

    private TaskExecutionContext context;

    /**
     * Context of the current step; replaced whenever the runner moves on to another step.
     */
    private ExecutionContext executionContext;

    public TaskRunner(Task task) {
        this.task = task;
        this.context = task.getContext();
        // Each runner gets a new bus, which the context's stored values, including the spec's
        // listeners, are registered on.
        this.context.initWithBus(new EventBusAdapter());
    }

    @Override
    public void run() {
        MDC.put(MDC_KEY_TASK_ID, task.getId());
        MDC.put(MDC_KEY_USERNAME, task.getOwner());
        task.recordStart();
        try {
            // Clears a stop request left from an earlier run, so a task queued again does not stop
            // straight away.
            stopRequested = false;
            Preconditions.checkState(task.getState() == TaskExecutionState.QUEUED, "Task should be queued");
            Preconditions.checkState(threadHandle != null, "task should have a wrapper set!");

            try {
                // A task that has not started advances to its first step; a resumed task continues
                // at the step where it halted, with a context rebuilt for that step.
                if (task.getCurrentStep() == null) this.nextStep();
                else this.executionContext = task.getCurrentStep().getContext(this.context);
                setTaskState(TaskExecutionState.EXECUTING);
                boolean result = executeSteps();
                // abort also sets stopRequested, so the aborted case must be checked first. All
                // three failure branches end STOPPED and differ only in their log line.
                if (!result && isAborted()) {
                    logger.debug("Task aborted.");
                    task.recordFailure();
                    setTaskState(TaskExecutionState.STOPPED);
                } else if (!result && stopRequested) {
                    logger.debug("Stopped the task.");
                    task.recordFailure();
                    setTaskState(TaskExecutionState.STOPPED);
                } else if (!result) {
                    logger.debug("Step failed: {}", task.getCurrentStep());
                    task.recordFailure();
                    setTaskState(TaskExecutionState.STOPPED);
                } else {
                    logger.debug("Executed all steps of {}",task);
                    task.recordCompletion();
                    setTaskState(TaskExecutionState.EXECUTED);
                }
            } catch (RuntimeException re) {
                // make sure we do not lose the exception, log it.
                executionContext.logError("Task failed.", re);
                // The rethrown exception is stored by the wrapping FutureTask and appears as an
                // ExecutionException from get.
                throw re;
            } finally {
                threadHandle = null;
                // Clears an interrupt left by abort or by a step throwing a Throwable, so the
                // executor thread does not carry it into its next task.
                Thread.interrupted();
            }
        } finally {
            MDC.remove(MDC_KEY_TASK_ID);
            MDC.remove(MDC_KEY_USERNAME);
        }
    }

    public void queue() {
        // A task that is QUEUED or EXECUTING fails this check, so it cannot be submitted a second
        // time while queued or running.
        Preconditions.checkState(canBeQueued(), "Can only queue a task that is PENDING, state is now [%s]", task.getState());
        setTaskState(TaskExecutionState.QUEUED);
    }

    public void abort() {
        if (isExecuting()) {
            // cancel(true) interrupts the runner thread, which isAborted sees, and the stop flag
            // ends the loop after the running step. A step that ignores interrupts runs until it
            // returns.
            stopRequested = true;
            threadHandle.cancel(true);
        } else {
            logger.info("Cannot abort task [{}] which is not currently executing.", task.getId());
        }
    }

    public void cancel() {
        // PENDING, STOPPED or QUEUED tasks can be cancelled. A QUEUED task cancelled before its
        // future starts then fails run's QUEUED check.
        Preconditions.checkArgument(canBeQueued() || isReadyForExecution(), "Can only cancel a task that is PENDING, QUEUED or STOPPED; state is now [%s]", task.getState());
        task.recordCompletion();
        setTaskState(TaskExecutionState.CANCELLED);
    }

    /**
     * Only sets the flag: the step loop sees it after the current step returns, and a blocking
     * step is not interrupted.
     */
    public void stop() {
        stopRequested = true;
    }

    public void archive() {
        Preconditions.checkState(task.getState() == TaskExecutionState.EXECUTED, "Task can only be archived if it has been executed.");
        setTaskState(TaskExecutionState.DONE);
    }

    public void skip(int stepNr) {
        Preconditions.checkState(canBeQueued(), "Task [%s] should be PENDING or STOPPED, [%s]", task.getId(), task.getState());
        TaskStep step = task.getStep(stepNr);
        Preconditions.checkArgument(step.canSkip(), "Step [%s] cannot be skipped.", stepNr);
        // SKIP is only a mark; executeStep turns it into SKIPPED when the step is reached.
        setStepState(step ,StepExecutionState.SKIP);
    }

    public void unskip(Integer stepNr) {
        Preconditions.checkState(canBeQueued(), "Task [%s] should be PENDING or STOPPED, [%s]", task.getId(), task.getState());
        TaskStep step = task.getStep(stepNr);
        Preconditions.checkArgument(step.isMarkedForSkip(), "Step [%s] cannot be un-skipped", stepNr);
        setStepState(step ,StepExecutionState.PENDING);
    }

    public void moveStep(int stepNr, int newPosition) {
        // Steps can only be moved before any has run, that is, while the task is PENDING with
        // current step number 0.
        Preconditions.checkState(task.getState() == TaskExecutionState.PENDING && task.getCurrentStepNr() == 0, "Task should not have run when moving steps, [%s]", task.getId());

        List<TaskStep> taskSteps = task.getTaskSteps();

        int index = task.stepNrToIndex(stepNr);
        int index1 = task.stepNrToIndex(newPosition);
        // The target index is computed before removal and applied to the shortened list; for
        // example, moving index 1 to index 3 in [A, B, C, D] gives [A, C, D] and then [A, C, D,
        // B].
        TaskStep moved = taskSteps.remove(index);
        taskSteps.add(index1, moved);
    }

    public void addPause(int position) {
        Preconditions.checkState(canBeQueued(), "Task [%s] should be PENDING or STOPPED, [%s]", task.getId(), task.getState());
        Preconditions.checkState(task.getCurrentStepNr() < position, "Can only add pause steps after the current execution position (currently: [%s], requested: [%s])", task.getCurrentStepNr(), position);
        // position must be beyond the current step number; the pause goes in at that position's
        // index, shifting the step there and every later one back by one.
        task.getTaskSteps().add(task.stepNrToIndex(position), new TaskStep(new PauseStep()));
    }

    void setThreadHandle(FutureTask<Object> future) {
        this.threadHandle = future;
    }

    public Task getTask() {
        return task;
    }

    private boolean executeSteps() {
        while (hasMoreSteps()) {
            TaskStep step = task.getCurrentStep();
            executeStep(step, task.getContext());
            // A failed or paused step ends the run without advancing, so the task's current step
            // stays on it.
            if (step.getState() == StepExecutionState.FAILED
                    || step.getState() == StepExecutionState.PAUSED) {
                return false;
            }
            if (!nextStep()) {
                break;
            }
            // Checked after advancing, so a stopped task points at the next step that has not run
            // rather than the one just finished.
            if (stopRequested) {
                return false;
            }
        }
        return true;
    }

    private boolean nextStep() {
        boolean hasNextStep = task.recordNextStep();
        // The step context is rebuilt only when there is a next step; at the end the last step's
        // context is kept.
        if (hasNextStep) this.executionContext = task.getCurrentStep().getContext(this.context);
        return hasNextStep;
    }

    private void executeStep(TaskStep step, TaskExecutionContext taskContext) {
        Step implementation = step.getImplementation();
        Preconditions.checkState(step.getState() != StepExecutionState.EXECUTING, "The step [%s] is still executing, cannot run again.", step);
        MDC.put(MDC_KEY_STEP_DESCRIPTION, implementation.getDescription());
        try {
            // A step already in a final state is passed over without events, so a resumed task
            // does not repeat finished work.
            if (step.getState().isFinal()) {
                logger.debug("Will not execute: {} with description: {} because it has state: {}",
                        implementation, implementation.getDescription(), step.getState());
                return;
            }

            step.recordStart();
            // A step marked SKIP is recorded as started and completed and set to SKIPPED, but is
            // never executed.
            if (step.isMarkedForSkip()) {
                setStepState(step, StepExecutionState.SKIPPED);
                step.recordCompletion();
                return;
            }

            setStepState(step, StepExecutionState.EXECUTING);
            step.clearLog();
            logger.info("Started {}", this);

            try {
                // If execute returns null, the switch throws a NullPointerException, which the
                // catch below turns into FAILED.
                StepExitCode result = implementation.execute(executionContext);
                switch (result) {
                    case SUCCESS:
                        setStepState(step, StepExecutionState.DONE);
                        break;
                    case FAIL:
                        setStepState(step, StepExecutionState.FAILED);
                        break;
                    case PAUSE:
                        setStepState(step, StepExecutionState.PAUSED);
                }
            } catch (Exception exc) {
                executionContext.logError("Step failed", exc);
                setStepState(step, StepExecutionState.FAILED);
            } catch (Throwable t) {
                executionContext.logError("Step failed badly, aborting!", t);
                // Setting the interrupt makes isAborted report the task as aborted once the loop
                // stops on this FAILED step; run's finally clears the flag.
                Thread.currentThread().interrupt();
                setStepState(step, StepExecutionState.FAILED);
            } finally {
                TaskStep.logger.info(step.getState().name());
            }
            step.recordCompletion();
        } finally {
            MDC.remove(MDC_KEY_STEP_DESCRIPTION);
        }
    }

    private void setTaskState(TaskExecutionState newState) {
        TaskEvent e = TaskEvent.taskEvent(task, newState);
        task.setState(newState);
        try {
            context.publish(e, new ThrowingEventHandlerStrategy());
        } catch (BusException be) {
            // A listener failure forces the task to STOPPED once. The nested setTaskState runs
            // with stopRequested already true, so if its publish also fails it only rethrows.
            // Either way the original exception is rethrown.
            if (!stopRequested) {
                stop();
                setTaskState(TaskExecutionState.STOPPED);
            }
            throw be;
        }
    }

    private void setStepState(TaskStep step, StepExecutionState newState) {
        // The old state is read into the event before setState replaces it.
        StepEvent e = new StepEvent(step.getState(), newState, task, step);
        step.setState(newState);
        try {
            context.publish(e, new ThrowingEventHandlerStrategy());
        } catch (BusException be) {
            if (!stopRequested) {
                stop();
                setTaskState(TaskExecutionState.STOPPED);
            }
            throw be;
        }
    }

    private boolean hasMoreSteps() {
        // With 3 steps the loop still runs when the current number is 3 and ends once it reaches
        // 4.
        return task.getNrSteps() >= task.getCurrentStepNr();
    }

    private boolean isAborted() {
        // A cancelled future or an interrupted thread counts as aborted, including the interrupt
        // set when a step throws a Throwable.
        return this.threadHandle.isCancelled() || Thread.currentThread().isInterrupted();
    }

    private boolean isReadyForExecution() {
        return task.getState() == TaskExecutionState.QUEUED;
    }

    boolean isExecuting() {
        return task.getState() == TaskExecutionState.EXECUTING;
    }

    private boolean canBeQueued() {
        return task.getState() == TaskExecutionState.PENDING || task.getState() == TaskExecutionState.STOPPED;
    }

    FutureTask<Object> getThreadHandle() {
        return this.threadHandle;
    }

    @Override
    public String toString() {
        return task.toString();
    }

    private static final Logger logger = LoggerFactory.getLogger(TaskRunner.class);

}
