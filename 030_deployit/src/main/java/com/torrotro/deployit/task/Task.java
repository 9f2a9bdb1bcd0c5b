/*
 * A runnable, serializable unit of work that runs its StepList in order and tracks a lifecycle
 * state from PENDING through QUEUED and EXECUTING to DONE, STOPPED or CANCELLED. ExecutionEngine
 * sets a FutureTask wrapper and the QUEUED state before passing the task to an executor. run then
 * needs that wrapper, executes the steps from the current cursor and picks the final state from
 * the outcome. Stop is cooperative through a flag checked after each step, while abort cancels the
 * wrapper with interruption. Every state change goes through setState, which stamps completion
 * dates, runs subclass hooks, publishes a TaskStateChangeEvent and calls destroy after DONE or
 * CANCELLED.
 */
package com.torrotro.deployit.task;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.event.Event;
import com.torrotro.deployit.event.EventBus;
import com.torrotro.deployit.plugin.api.execution.Step;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.security.core.Authentication;

public abstract class Task implements Serializable, Runnable {

    public static enum State {
        PENDING, QUEUED, EXECUTING, DONE, STOPPED, CANCELLED
    }

    /**
     * Carries the task and its previous state; the new state is read from the task.
     */
    public class TaskStateChangeEvent implements Event {
        private final Task task;
        private final Task.State oldState;

        public TaskStateChangeEvent(Task aTask, Task.State anOldState) {
            task = aTask;
            oldState = anOldState;
        }

        public Task getTask() {
            return task;
        }

        public Task.State getOldState() {
            return oldState;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Task.class);
    private static final String MDC_KEY_TASK_ID = "taskId";

    private String id;

    /**
     * Appends the Class's toString, giving a label like "Task #class " followed by the full class
     * name.
     */
    private String label = "Task #" + getClass();

    // used to keep track of the user who triggered this task
    private String owner;
    /**
     * Transient, so credentials are null after recovery until ExecutionEngine fills them from the
     * next caller.
     */
    private transient Authentication ownerCredentials;

    private Calendar startDate;

    private Calendar completionDate;

    /**
     * The steps of this task, together with the number of the current step
     **/
    private final StepList steps;

    /**
     * Boolean that is turned to true when a stop is requested and reset to false when the task is started.
     * It will be set to false at the beginning of this task.
     */
    private volatile boolean stopRequested;

    /**
     * Transient and null after recovery; run refuses to start without it.
     */
    private transient volatile FutureTask<Object> wrappingTask;

    private volatile State state = State.PENDING;

    /**
     * All steps of one run share one attribute context. The result is true only when the cursor
     * reaches the end with no failure, abort or stop.
     */
    protected boolean executeSteps() {
        ExecutionContextAttributes executionContext = new ExecutionContextAttributes();
        try {
            while (steps.hasMoreSteps()) {
                TaskStep step = steps.getNextStep();
                step.execute(executionContext);
                // Rolling back the failed step means the next run retries it, since
                // TaskStep.execute runs PENDING and FAILED steps.
                if (step.isFailed()) {
                    // The step has logged a failure

                    // Rollback the step so that it will be re-executed when the user does executeSteps()
                    steps.rollback();
                    return false;
                }
                // Checked only between steps, so a step that is running always finishes first.
                if (isAborted() || isStopped()) {
                    return false;
                }
            }
            return true;
        } finally {
            // The context is destroyed on every exit, including exceptions, so attribute listeners
            // are always notified.
            executionContext.destroy();
        }
    }

    public void moveStep(int index, int newPosition) {
        // StepList also refuses a move once its cursor has advanced.
        Preconditions.checkState(state == State.PENDING, "Cannot move steps when task is not pending anymore.");
        steps.move(index, newPosition);
    }

    public Task(List<? extends Step<?>> steps) {
        this(new StepList(steps), State.PENDING);
    }

    Task(StepList steps, State state) {
        this.steps = steps;
        this.state = state;
    }

    public void run() {
        // Tags log lines on this thread with the task id until the outer finally removes it.
        MDC.put(MDC_KEY_TASK_ID, getId());

        try {
            Preconditions.checkState(!isExecuting(), "task is already executing");
            Preconditions.checkState(wrappingTask != null, "task should have a wrapper set!");
            // Clears a stop requested during an earlier run, so it does not end this one at once.
            stopRequested = false;

            // PENDING, DONE and CANCELLED tasks return without running.
            if (!isReadyForExecution()) {
                return;
            }

            // A run entered directly from STOPPED keeps its earlier start date.
            if (this.state == State.QUEUED) {
                this.startDate = Calendar.getInstance();
            }

            try {
                setState(State.EXECUTING);
                boolean success = executeSteps();
                logger.debug("Executed all steps of {}", this);
                // Abort gives STOPPED; a failure or stop with steps left gives STOPPED; anything
                // else gives DONE. For example, a stop requested during the last of 3 steps leaves
                // no steps, so the task ends DONE.
                if (!success && isAborted()) {
                    setState(State.STOPPED);
                } else if (!success && steps.hasMoreSteps()) {
                    setState(State.STOPPED);
                } else {
                    setState(State.DONE);
                }
            } finally {
                // Clearing the wrapper lets the engine queue the task again. Thread.interrupted
                // drops an interrupt left by abort or by TaskStep's Throwable handler, so the
                // pooled thread is not left interrupted.
                wrappingTask = null;
                Thread.interrupted();	// reset interrupt status of current thread
            }
        } finally {
            MDC.remove(MDC_KEY_TASK_ID);
        }
    }

    /**
     * TaskStep adds one each time a step enters FAILED, so retries accumulate in this sum.
     */
    public int getFailureCount() {
        int failureCount = 0;
        for (TaskStep ts : steps) {
            failureCount += ts.getFailureCount();
        }
        return failureCount;
    }

    /**
     * Called by setState on DONE; an exception forces STOPPED and is rethrown.
     */
    public void doAfterTaskStateChangedToDone() {
    }

    /**
     * Called by setState on every change to STOPPED.
     */
    public void doAfterTaskStateChangedToAborted() {
    }

    /**
     * ExecutionEngine calls this before queuing the task.
     */
    public void performPreFlightChecks() {
    }

    public void stop() {
        logger.info("Stop requested for {}", this);
        // Only sets the flag; executeSteps notices it after the current step.
        stopRequested = true;
    }

    public void abort() {
        if (isExecuting()) {
            // cancel(true) interrupts the running thread and marks the wrapper cancelled, which
            // isAborted reads.
            wrappingTask.cancel(true);
        } else {
            logger.info("Cannot abort task [{}] which is not currently executing.", this.id);
        }
    }

    public void cancel() {
        // Passes for PENDING, QUEUED or STOPPED; moving to CANCELLED then triggers destroy.
        Checks.checkArgument(isReadyForExecution() || this.state == State.PENDING, "Can only cancel a task that is PENDING or STOPPED");
        setState(State.CANCELLED);
    }

    public void destroy() {
    }

    public boolean isReadyForExecution() {
        return this.state == State.QUEUED || this.state == State.STOPPED;
    }

    public boolean isExecuting() {
        return this.state == State.EXECUTING;
    }

    private boolean isStopped() {
        return stopRequested;
    }

    private boolean isAborted() {
        // Reads the wrapper, which run requires to be non-null while it executes.
        return (wrappingTask.isCancelled() || Thread.currentThread().isInterrupted());
    }

    public List<TaskStep> getSteps() {
        // The list is read-only, but the TaskStep objects in it can still change.
        return Collections.unmodifiableList(steps);
    }

    public void setWrappingTask(FutureTask<Object> aWrappingTask) {
        wrappingTask = aWrappingTask;
    }

    public String getId() {
        return id;
    }

    public void setId(String anId) {
        id = anId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String aLabel) {
        label = aLabel;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Authentication getOwnerCredentials() {
        return ownerCredentials;
    }

    public void setOwnerCredentials(Authentication ownerCredentials) {
        this.ownerCredentials = ownerCredentials;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    void setStartDate(Calendar aStartDate) {
        startDate = aStartDate;
    }

    public Calendar getCompletionDate() {
        return completionDate;
    }

    void setCompletionDate(Calendar aCompletionDate) {
        completionDate = aCompletionDate;
    }

    public int getCurrentStepNr() {
        return steps.getCurrentStepNr();
    }

    public int getNrOfSteps() {
        return steps.getNrOfSteps();
    }

    public TaskStep getStep(int stepNr) {
        return steps.getStep(stepNr);
    }

    public FutureTask<Object> getWrappingTask() {
        return wrappingTask;
    }

    public State getState() {
        return state;
    }

    /**
     * Only the first step found EXECUTING is marked FAILED with a log note, and the cursor is
     * rolled back so the next run retries it. STOPPED then makes the task ready to run.
     */
    public void processAfterRecovery() {
        for (TaskStep step : getSteps()) {
            if (step.getState() == TaskStepInfo.StepState.EXECUTING) {
                step.setLog(step.getLog() + "Step was executing when the server crashed. Try executing it again.\n");
                step.transitionExecutingStateToFailedState();
                steps.rollback();
                break;
            }
        }
        setState(State.STOPPED);
    }

    void setState(Task.State newState) {
        // Setting the same state fires no hooks and publishes no event.
        if (newState == this.state) {
            return;
        }

        boolean needsDestroy = false;
        Task.State oldState = this.state;
        // The state is assigned before the hooks run, so they see the new state.
        this.state = newState;
        switch (this.state) {
            case QUEUED:
                logger.info("{} is now queued.", this);
                break;
            case EXECUTING:
                logger.info("Execution of {} has started", this);
                break;
            case STOPPED:
                logger.error("Execution of {} was stopped", this);
                this.completionDate = Calendar.getInstance();
                try {
                    // If the hook throws, the state stays STOPPED, the exception is rethrown and
                    // no event is published.
                    doAfterTaskStateChangedToAborted();
                } catch (RuntimeException e) {
                    // Operation failed - force state to STOPPED
                    logger.error("Execution of {} has stopped because of an internal error", this, e);
                    this.state = State.STOPPED;
                    throw e;
                }
                break;
            case CANCELLED:
                logger.info("Execution of {} has been cancelled", this);
                this.completionDate = Calendar.getInstance();
                // Destroy waits until after the event is published, so listeners see the task
                // before its resources are released.
                needsDestroy = true;
                break;
            case DONE:
                logger.info("Execution of {} has completed successfully", this);
                this.completionDate = Calendar.getInstance();
                needsDestroy = true;
                try {
                    doAfterTaskStateChangedToDone();
                } catch (RuntimeException e) {
                    // Operation failed - force state to STOPPED
                    logger.error("Execution of {} has stopped because of an internal error", this, e);
                    // The completion date is already set; the rethrow skips both the event and
                    // destroy.
                    this.state = State.STOPPED;
                    throw e;
                }
                break;
            default:
                break;
        }

        try {
            // A publishing failure is rethrown after logging, which also skips destroy.
            EventBus.publish(new TaskStateChangeEvent(this, oldState));
        } catch (RuntimeException e) {
            logger.error("Exception while publishing TaskStateChangeEvent: ", e);
            throw e;
        }

        if (needsDestroy) {
            destroy();
        }

    }

    @Override
    public String toString() {
        return "task [" + this.id + "]";
    }
}
