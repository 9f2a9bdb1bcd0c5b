/*
 * Drives one task through its lifecycle. Calls that change the task state (pending, queue, cancel,
 * archive) first check the current TaskExecutionState. Calls that edit steps (skip, unskip,
 * moveStep, addPause) are allowed only while the task is not running. run() executes steps in
 * order from the current step, checks the stop flag between steps, and ends the task as EXECUTED
 * or STOPPED. Every task and step state change is published through the shared
 * TaskExecutionContext; if a listener fails while an event is published, the failure becomes a
 * stop request and a STOPPED task, and then the error is rethrown.
 */
package com.torrotro.deployit.engine.tasker;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.services.RepositoryFactory;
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

/**
 * Manages the execution of a single {@link com.torrotro.deployit.engine.tasker.Task}. A task is
 * set up by calling {@link #pending()}, then {@link #queue()}, after which this runner is wrapped in a
 * {@link java.util.concurrent.FutureTask} and run by a SpringFramework task executor.
 *
 * @see com.torrotro.deployit.engine.tasker.Task
 */
public class TaskRunner implements Runnable {

    /**
     * These three fields are volatile because they are written and read both by callers such as
     * Engine and by the executor thread running run().
     */
    private volatile Task task;

    private volatile boolean stopRequested;

    /**
     * Set through setThreadHandle() before the runner is submitted, and cleared when run() ends.
     */
    private volatile FutureTask<Object> threadHandle;

    private TaskExecutionContext context;

    private static final String MDC_KEY_TASK_ID = "taskId";
    private static final String MDC_KEY_STEP_DESCRIPTION = "stepDescription";
    private static final String MDC_KEY_USERNAME  = "username";

    /**
     * Context for the current step, rebuilt whenever the current step changes; it is the value
     * each step's execute() receives.
     */
    private ExecutionContext executionContext;

    public TaskRunner(Task task, RepositoryFactory repository) {
        this.task = task;
        this.context = task.getContext();
        // Each runner gets a new event bus and a repository built for the task's temp work dir,
        // and init() registers the stored listeners on that bus.
        context.init(new EventBusAdapter(), repository.create(task.getTempWorkDir()));
    }

    @Override
    public void run() {
        MDC.put(MDC_KEY_TASK_ID, task.getId());
        MDC.put(MDC_KEY_USERNAME, task.getOwner());

        task.recordStart();

        try {
            // Clears a stop left over from an earlier run, so a resumed task does not halt after
            // its first step.
            stopRequested = false;
            Preconditions.checkState(task.getState() == TaskExecutionState.QUEUED, "Task should be queued");
            // Engine.execute() calls queue() and setThreadHandle() before submitting the future,
            // which satisfies both checks.
            Preconditions.checkState(threadHandle != null, "task should have a wrapper set!");
            try {
                // A new task has no current step and advances to the first one; a resumed task
                // rebuilds the context for the step where it stopped.
                if (task.getCurrentStep() == null) {
                    nextStep();
                } else {
                    executionContext = task.getCurrentStep().getContext(context);
                }
                setTaskState(TaskExecutionState.EXECUTING);

                boolean result = executeSteps();

                // All three failure paths record a failure and end in STOPPED, differing only in
                // their log line. The abort case is tested first because abort() also sets the
                // stop flag.
                if (!result && isAborted()) {
                    // Interrupted external
                    logger.debug("Task aborted.");
                    task.recordFailure();
                    setTaskState(TaskExecutionState.STOPPED);
                } else if (!result && stopRequested) {
                    // stopped
                    logger.debug("Stopped the task.");
                    task.recordFailure();
                    setTaskState(TaskExecutionState.STOPPED);
                } else if (!result) {
                    // Failed step
                    logger.debug("Step failed: {}", task.getCurrentStep());
                    task.recordFailure();
                    setTaskState(TaskExecutionState.STOPPED);
                } else {
                    // Success
                    logger.debug("Executed all steps of {}", task);
                    task.recordCompletion();
                    setTaskState(TaskExecutionState.EXECUTED);
                }

            } catch (RuntimeException re) {
                executionContext.logError("Task failed.", re);
                throw re;
            } finally {
                // Clearing the handle marks the run as over; Engine's shutdown wait skips runners
                // whose handle is null.
                threadHandle = null;
                // The executor thread may run other jobs later, so an interrupt from abort() or
                // from a fatal step error must not carry over.
                Thread.interrupted(); // clear any pending interrupted flag
            }
        } finally {
            MDC.remove(MDC_KEY_TASK_ID);
            MDC.remove(MDC_KEY_USERNAME);
        }
    }

    public void pending() {
        Preconditions.checkState(task.getState() == TaskExecutionState.UNREGISTERED, "Can only put a task in PENDING state if it is UNREGISTERED, state is now [%s]", task.getState());
        setTaskState(TaskExecutionState.PENDING);
    }

    /**
     * Accepts STOPPED as well as PENDING, which is how a stopped task is queued again to resume.
     */
    public void queue() {
        Preconditions.checkState(canBeQueued(), "Can only queue a task that is PENDING, state is now [%s]", task.getState());
        setTaskState(TaskExecutionState.QUEUED);
    }

    public void abort() {
        if (isExecuting()) {
            // cancel(true) interrupts the executor thread, and the stop flag ends the loop after
            // the running step. isAborted() sees the cancel once the loop exits.
            stopRequested = true;
            threadHandle.cancel(true);
        } else {
            logger.info("Cannot abort task [{}] which is not currently executing.", task.getId());
        }
    }

    public void cancel() {
        // Uses checkArgument, so a wrong state surfaces as IllegalArgumentException rather than
        // IllegalStateException.
        Preconditions.checkArgument(canBeQueued() || isReadyForExecution(), "Can only cancel a task that is PENDING, QUEUED or STOPPED; state is now [%s]", task.getState());
        task.recordCompletion();
        setTaskState(TaskExecutionState.CANCELLED);
    }

    /**
     * Sets the flag that is checked between the steps of the running task.
     * Does not signal on the thread.
     * <p/>
     * Callers can wait for the task to stop using the {@link java.util.concurrent.FutureTask}
     * returned by {@link #getThreadHandle()}.
     */
    public void stop() {
        stopRequested = true;
    }

    public void archive() {
        Preconditions.checkState(task.getState() == TaskExecutionState.EXECUTED, "Task can only be archived if it has been executed.");
        setTaskState(TaskExecutionState.DONE);
    }

    public void skip(int stepNr) {
        // Steps can be skipped only while the task is PENDING or STOPPED, and only if the step
        // reports canSkip().
        Preconditions.checkState(canBeQueued(),"Task [%s] should be PENDING or STOPPED, [%s]",task.getId(), task.getState());
        TaskStep step = task.getStep(stepNr);
        Preconditions.checkArgument(step.canSkip(), "Step [%s] cannot be skipped.", stepNr);
        setStepState(step, StepExecutionState.SKIP);
    }

    public void unskip(Integer stepNr) {
        Preconditions.checkState(canBeQueued(),"Task [%s] should be PENDING or STOPPED, [%s]",task.getId(), task.getState());
        TaskStep step = task.getStep(stepNr);
        Preconditions.checkArgument(step.isMarkedForSkip(), "Step [%s] cannot be un-skipped", stepNr);
        setStepState(step, StepExecutionState.PENDING);
    }

    public void moveStep(int stepNr, int newPosition) {
        // Requires PENDING together with a current step number of 0; a task that is STOPPED or has
        // advanced is refused.
        Preconditions.checkState(task.getState() == TaskExecutionState.PENDING && task.getCurrentStepNr() == 0, "Task should not have run when moving steps, [%s]", task.getId());
        List<TaskStep> taskSteps = task.getTaskSteps();
        int index = task.stepNrToIndex(stepNr);
        int index1 = task.stepNrToIndex(newPosition);
        // The target index is applied after the removal: with [A,B,C,D], moving index 0 to index 2
        // gives [B,C,D], then [B,C,A,D].
        TaskStep moved = taskSteps.remove(index);
        taskSteps.add(index1, moved);
    }

    public void addPause(int position) {
        Preconditions.checkState(canBeQueued(),"Task [%s] should be PENDING or STOPPED, [%s]",task.getId(), task.getState());
        // The pause must land after the current step: with current step 3, position 4 is accepted
        // and 3 is rejected. Steps at and after the insert index move back one place.
        Preconditions.checkState(task.getCurrentStepNr() < position, "Can only add pause steps after the current execution position (currently: [%s], requested: [%s])", task.getCurrentStepNr(), position);
        task.getTaskSteps().add(task.stepNrToIndex(position), new TaskStep(new PauseStep()));
    }

    void setThreadHandle(FutureTask<Object> future) {
        this.threadHandle = future;
    }

    public Task getTask() {
        return task;
    }

    /**
     * Returns true only when the last step ended without failing or pausing; false tells run() to
     * put the task on hold.
     */
    private boolean executeSteps() {
        while (hasMoreSteps()) {
            TaskStep step = task.getCurrentStep();
            executeStep(step, task.getContext());
            // A failed or paused step stays the current step, because nextStep() is not reached.
            if (step.getState() == StepExecutionState.FAILED || step.getState() == StepExecutionState.PAUSED) {
                // Must put the Task on hold
                return false;
            }
            boolean more = nextStep();
            if (!more) {
                // No more steps available, done executing
                break;
            }
            // The flag is checked only after advancing, so a stop leaves the next unrun step
            // current, and resuming starts there.
            if (stopRequested) {
                return false;
            }
        }
        return true;
    }

    private boolean nextStep() {
        // With no next step the execution context is left as it was.
        boolean hasNextStep = task.recordNextStep();
        if(hasNextStep) {
            executionContext = task.getCurrentStep().getContext(context);
        }
        return hasNextStep;
    }

    private void executeStep(TaskStep step, TaskExecutionContext taskContext) {

        Step implementation = step.getImplementation();

        // Guards against running a step that is still in EXECUTING; Engine recovery turns such
        // steps into FAILED before re-registering.
        Preconditions.checkState(step.getState() != StepExecutionState.EXECUTING, "The step [%s] is still executing, cannot run again.", step);
        
        MDC.put(MDC_KEY_STEP_DESCRIPTION, implementation.getDescription());

        try {
            // Steps whose state reports isFinal() are passed over without recording a start or
            // publishing an event.
            if (step.getState().isFinal()) {
                logger.debug("Will not execute: {} with description: {} because it has state: {}", new Object[]{implementation, implementation.getDescription(), step.getState()});
                return;
            }

            step.recordStart();

            // A step marked for skip is recorded as started and completed and moved to SKIPPED
            // without calling its implementation.
            if (step.isMarkedForSkip()) {
                setStepState(step, StepExecutionState.SKIPPED);
                step.recordCompletion();
                return;
            }

            setStepState(step, StepExecutionState.EXECUTING);
            // Clears the step's earlier log, so the log holds only this attempt.
            step.clearLog();
            logger.info("Started {}", this);
    
            try {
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
                        break;
                }
            } catch (Exception exc) {
                executionContext.logError("Step failed", exc);
                setStepState(step, StepExecutionState.FAILED);
            } catch (Throwable t) {
                // An Error or other Throwable also sets the interrupt flag. This makes isAborted()
                // true in run(), so the task takes the abort path.
                executionContext.logError("Step failed badly, aborting!", t);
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
        // The new state is stored before publishing, so it stays in place even when the publish
        // throws.
        TaskEvent e = TaskEvent.taskEvent(task, newState);
        task.setState(newState);
        try {
            context.publish(e,new ThrowingEventHandlerStrategy());
        } catch (BusException be) {
            // stop() sets the flag before the nested STOPPED publish. If that publish fails too,
            // the guard skips this branch, so recursion ends after one level, and each level
            // rethrows its exception.
            if (!stopRequested) {
                stop();
                setTaskState(TaskExecutionState.STOPPED);
            }
            throw be;
        }
    }

    private void setStepState(TaskStep step, StepExecutionState newState) {
        // The event carries both states: the old one is read before setState overwrites it, and
        // the new one is passed in.
        StepEvent e = new StepEvent(step.getState(), newState, task, step);
        step.setState(newState);
        try {
            context.publish(e,new ThrowingEventHandlerStrategy());
        } catch (BusException be) {
            if (!stopRequested) {
                stop();
                setTaskState(TaskExecutionState.STOPPED);
            }
            throw be;
        }
    }

    private boolean hasMoreSteps() {
        // Step numbers are compared inclusively: with 3 steps, current step 3 still runs, and
        // current step 4 ends the loop.
        return task.getNrSteps() >= task.getCurrentStepNr();
    }

    private boolean isAborted() {
        // True after abort() cancelled the future, or after a fatal step error set the interrupt
        // flag on this thread.
        return threadHandle.isCancelled() || Thread.currentThread().isInterrupted();
    }

    private boolean isReadyForExecution() {
        return task.getState() == TaskExecutionState.QUEUED;
    }


    boolean isExecuting() {
        return task.getState() == TaskExecutionState.EXECUTING;
    }

    private boolean canBeQueued() {
        // PENDING or STOPPED; the same pair gates queueing, cancelling and step editing.
        return task.getState() == TaskExecutionState.PENDING || task.getState() == TaskExecutionState.STOPPED;
    }

    FutureTask<Object> getThreadHandle() {
        return threadHandle;
    }

    @Override
    public String toString() {
        return task.toString();
    }

    private static final Logger logger = LoggerFactory.getLogger(TaskRunner.class);

}
