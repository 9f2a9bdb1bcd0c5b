/*
 * Base class for a runnable, serializable unit of work built from an ordered StepList, with a
 * state of PENDING, QUEUED, EXECUTING, DONE, STOPPED or CANCELLED. run must be reached through a
 * FutureTask wrapper set by the caller. It executes steps until one fails, the wrapper is
 * cancelled, the thread is interrupted or a stop is requested, and then sets the final state. Each
 * state change goes through setState, which stamps completion dates, calls subclass hooks,
 * publishes a TaskStateChangeEvent and calls destroy for DONE and CANCELLED. TaskStep does not
 * re-run steps that are already DONE.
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
    private static final Logger logger = LoggerFactory.getLogger(Task.class);
    private static final String MDC_KEY_TASK_ID = "taskId";

    private String id;
    /**
     * getClass() prints as "class" plus the full name, so the default reads like "Task #class
     * com.torrotro.deployit.task.DeploymentTask".
     */
    private String label = "Task #" + getClass();
    private String owner;

    /**
     * Transient, so credentials are not serialized and a recovered task holds none until they are
     * set again.
     */
    private transient Authentication ownerCredentials;

    private Calendar startDate;
    private Calendar completionDate;

    private final StepList steps;

    /**
     * Set by stop from any thread and read after each step; run resets it at the start of every
     * run.
     */
    private volatile boolean stopRequested;
    /**
     * Transient and null outside a run: it is set before submission, cleared when run ends, and
     * isAborted reads its cancelled flag.
     */
    private transient volatile FutureTask<Object> wrappingTask;

    private volatile State state = State.PENDING;

    public enum State {
        PENDING, QUEUED, EXECUTING, DONE, STOPPED, CANCELLED
    }

    public Task(List<? extends Step<?>> steps) {
        this(new StepList(steps), State.PENDING);
    }

    Task(StepList stepList, State state) {
        this.steps = stepList;
        this.state = state;
    }

    /**
     * Steps run in StepList order. A failed step triggers steps.rollback and returns false. Abort
     * and stop are checked only after a step has finished. The shared context is destroyed on
     * every exit, including exceptions.
     */
    protected boolean executeSteps() {
        ExecutionContextAttributes context = new ExecutionContextAttributes();
        try {
            while (steps.hasMoreSteps()) {
                TaskStep currentStep = steps.getNextStep();

                currentStep.execute(context);
                if (currentStep.isFailed()) {
                    steps.rollback();
                    return false;
                }
                if (isAborted() || isStopped()) {
                    return false;
                }
            }
            return true;
        } finally {
            context.destroy();
        }
    }

    public void moveStep(int stepNr, int newPosition) {
        // Reordering is allowed only in PENDING; any other state throws IllegalStateException.
        Preconditions.checkState(this.state == State.PENDING, "Cannot move steps when task is not pending anymore.");
        steps.move(stepNr, newPosition);
    }

    @Override
    public void run() {
        // The task id sits in the logging MDC for the whole run, so log lines written by steps
        // carry it; the outer finally removes it.
        MDC.put(MDC_KEY_TASK_ID, this.getId());
        try {
            Preconditions.checkState(!isExecuting(), "task is already executing");
            Preconditions.checkState(wrappingTask != null, "task should have a wrapper set!");
            this.stopRequested = false;

            // A task that is in neither QUEUED nor STOPPED returns quietly without changing state,
            // e.g. a CANCELLED task whose wrapper had already been submitted.
            if (!isReadyForExecution()) {
                return;
            }
            // Only a QUEUED task gets a new start date; one run straight from STOPPED keeps its
            // earlier date.
            if (this.state == State.QUEUED) {
                this.startDate = Calendar.getInstance();
            }

            try {
                setState(State.EXECUTING);
                boolean result = executeSteps();
                logger.debug("Executed all steps of {}", this);
                // Cancelled or interrupted gives STOPPED, and false with steps still left gives
                // STOPPED. Any other result gives DONE, including false once no steps remain.
                if (!result && this.isAborted()) {
                    setState(State.STOPPED);
                } else if (!result && steps.hasMoreSteps()) {
                    setState(State.STOPPED);
                } else {
                    setState(State.DONE);
                }
            } finally {
                // Clearing the wrapper lets ExecutionEngine.execute start this task again, and
                // clearing the interrupt flag keeps an abort from leaking into the thread's next
                // job.
                wrappingTask = null;
                // Clear the interrupt flag so the pooled thread can be reused
                //noinspection ResultOfMethodCallIgnored
                Thread.interrupted();
            }
        } finally {
            MDC.remove(MDC_KEY_TASK_ID);
        }
    }

    /**
     * Sums the failure counts of the steps. TaskStep adds one on every move to FAILED, so a step
     * that failed twice counts 2.
     */
    public int getFailureCount() {
        int failureCount = 0;
        for (TaskStep step : steps) {
            failureCount += step.getFailureCount();
        }
        return failureCount;
    }

    /**
     * Hook called from setState on the move to DONE; if it throws a RuntimeException, the state is
     * forced to STOPPED and the exception is rethrown.
     */
    public void doAfterTaskStateChangedToDone() {
    }

    /**
     * Hook called from setState on every move to STOPPED; if it throws a RuntimeException, the
     * exception is rethrown after logging.
     */
    public void doAfterTaskStateChangedToAborted() {
    }

    /**
     * Called by ExecutionEngine.execute before queueing; an exception thrown here prevents the
     * start.
     */
    public void performPreFlightChecks() {
    }

    public void stop() {
        logger.info("Stop requested for {}", this);
        this.stopRequested = true;
    }

    public void abort() {
        if (this.isExecuting()) {
            // cancel(true) marks the wrapper cancelled, which isAborted sees, and interrupts the
            // running thread; run clears that interrupt when it ends.
            this.wrappingTask.cancel(true);
        } else {
            logger.info("Cannot abort task [{}] which is not currently executing.", this.id);
        }
    }

    public void cancel() {
        // Allowed from PENDING, QUEUED or STOPPED; any other state makes Checks.checkArgument
        // fail.
        Checks.checkArgument(this.isReadyForExecution() || this.state == State.PENDING, "Can only cancel a task that is PENDING or STOPPED");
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
        return this.stopRequested;
    }

    private boolean isAborted() {
        // True when the wrapper was cancelled or the current thread is interrupted, e.g. by a
        // TaskStep that caught an Error.
        return this.wrappingTask.isCancelled() || Thread.currentThread().isInterrupted();
    }

    public List<TaskStep> getSteps() {
        // The list is read-only, but the TaskStep objects in it are the live ones.
        return Collections.unmodifiableList(steps);
    }

    public void setWrappingTask(FutureTask<Object> wrappingTask) {
        this.wrappingTask = wrappingTask;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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

    void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getCompletionDate() {
        return completionDate;
    }

    void setCompletionDate(Calendar completionDate) {
        this.completionDate = completionDate;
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
     * Marks the first EXECUTING step FAILED, adds a note to its log and rolls the list back, then
     * sets STOPPED so the task can be run again.
     */
    public void processAfterRecovery() {
        for (TaskStep eachStep : getSteps()) {
            if (eachStep.getState() == TaskStepInfo.StepState.EXECUTING) {
                eachStep.setLog(eachStep.getLog() + "Step was executing when the server crashed. Try executing it again.\n");
                eachStep.transitionExecutingStateToFailedState();
                steps.rollback();
                break;
            }
        }
        setState(Task.State.STOPPED);
    }

    void setState(State state) {
        // Setting the current state again does nothing: no hook, no date and no event.
        if (state == this.state) {
            return;
        }
        boolean shouldDestroy = false;
        State previousState = this.state;
        // The new state is stored before the hooks and the event run. If a hook throws, the state
        // is forced to STOPPED and the exception leaves without any event being published. PENDING
        // has no case and only publishes the event.
        this.state = state;

        switch (state) {
            case QUEUED:
                logger.info("{} is now queued.", this);
                break;
            case EXECUTING:
                logger.info("Execution of {} has started", this);
                break;
            case STOPPED:
                logger.error("Execution of {} was stopped", this);
                completionDate = Calendar.getInstance();
                try {
                    doAfterTaskStateChangedToAborted();
                } catch (RuntimeException e) {
                    logger.error("Execution of {} has stopped because of an internal error", this, e);
                    this.state = State.STOPPED;
                    throw e;
                }
                break;
            case CANCELLED:
                logger.info("Execution of {} has been cancelled", this);
                completionDate = Calendar.getInstance();
                shouldDestroy = true;
                break;
            case DONE:
                logger.info("Execution of {} has completed successfully", this);
                completionDate = Calendar.getInstance();
                shouldDestroy = true;
                try {
                    doAfterTaskStateChangedToDone();
                } catch (RuntimeException e) {
                    logger.error("Execution of {} has stopped because of an internal error", this, e);
                    this.state = State.STOPPED;
                    throw e;
                }
                break;
        }
        try {
            // The event is built with the state just left, and that is what getOldState
            // returns.
            EventBus.publish(new TaskStateChangeEvent(this, previousState));
        } catch (RuntimeException e) {
            logger.error("Exception while publishing TaskStateChangeEvent: ", e);
            throw e;
        }
        // destroy runs only after the event has been published, and only for DONE and CANCELLED.
        if (shouldDestroy) {
            this.destroy();
        }
    }

    @Override
    public String toString() {
        return "task [" + id + "]";
    }

    /**
     * Non-static inner class, so each event also keeps a hidden reference to the Task that created
     * it.
     */
    public class TaskStateChangeEvent implements Event {
        private final Task task;
        private final State oldState;

        public TaskStateChangeEvent(Task eventTask, State oldState) {
            this.task = eventTask;
            this.oldState = oldState;
        }

        public Task getTask() {
            return task;
        }

        public State getOldState() {
            return oldState;
        }
    }

}
