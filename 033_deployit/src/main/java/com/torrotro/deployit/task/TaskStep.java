package com.torrotro.deployit.task;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * IMPLEMENTATION NOTE:
 * Do not add a pointer to its containing task, from the TaskStep itself or any if it's subclasses,
 * this will make the serialisation process pull in the task data as well.
 */


/**
 * Represents a step in a task. A step has one of the following states:
 * <ul>
 * <li>{@link StepState#PENDING} - The step has not been executed.</li>
 * <li>{@link StepState#EXECUTING} - The step is currently being executed.</li>
 * <li>{@link StepState#DONE} - The step has been executed successfully.</li>
 * <li>{@link StepState#FAILED} - The step has been executed but it failed.</li>
 * <li>{@link StepState#SKIPPED} - The step has been skipped.</li>
 * </ul>
 */
public class TaskStep implements Serializable {

    private final Step implementation;
    private final String description;
    private StepState state;
    private Calendar startDate;
    private Calendar completionDate;
    /**
     * Starts empty rather than null, so the first append in the context does not begin with
     * "null".
     */
    private String log  = "";
    /**
     * Stamped by every state change, start or completion stamp and log append. It is not stamped
     * by clearLog or the package-private setters.
     */
    private Calendar lastModificationDate;
    private static final Logger logger = LoggerFactory.getLogger(TaskStep.class);

    /**
     * Creates a new task step from a step implementation.
     * 
     * @param step the step implementation
     */
    public TaskStep(final Step step) {
        implementation = step;
        description = step.getDescription();
        // A new step has a modification date but no start or completion date until it is executed.
        setState(StepState.PENDING);
    }

    /**
     * Creates a new task step decoupled from an implementation. For internal use only.
     *
     * @param description the step description
     * @param state the step state
     */
    TaskStep(final String description, final StepState state) {
        this.description = description;
        setState(state);
        // Steps built this way have no implementation, so execute must not be called on them while
        // they are PENDING or FAILED.
        implementation = null;
    }

    /**
     * Executes the step using the provided context. First the start date property is set, then the state gets set to
     * {@link StepState#EXECUTING} and the log is cleared, finally the step implementation is executed. If the execution
     * of the step implementation fails, the state is set to {@link StepState#FAILED} otherwise the state
     * {@link StepState#DONE} is set. In any case the completion date is set when the execution has finished.
     * 
     * @param taskContext the execution context
     */
    public void execute(final TaskExecutionContext taskContext) { // NOPMD
        // Only PENDING and FAILED steps run, so a failed step can be retried. DONE, SKIPPED and
        // EXECUTING steps are left untouched, matching canSkip.
        if (state == StepState.PENDING || state == StepState.FAILED) {
            setStartDate();
            setState(StepState.EXECUTING);
            // Clearing after the state change means a retried step's log holds only the latest
            // attempt.
            clearLog();
            logger.info("Executing: {} with description: {}", implementation, implementation.getDescription());
            // A fresh context per run. It appends to this step's log and passes attributes through
            // to the shared task context.
            final TaskStepExecutionContext context = new TaskStepExecutionContext(taskContext);
            try {
                final boolean result = implementation.execute(context);
                // A false result counts as a failure even though no exception was thrown and
                // nothing is added to the log here.
                setState(result ? StepState.DONE : StepState.FAILED);
            }
            catch (Exception exc) { // NOPMD
                context.logError("Step failed", exc);
                setState(StepState.FAILED);
            }
            catch (Throwable t) {
                context.logError("Step failed badly, aborting!", t);
                Thread.currentThread().interrupt();
                setState(StepState.FAILED);
            }
            // Every catch branch falls through to here, so the completion date is set for DONE and
            // FAILED alike.
            setCompletionDate();
        }
        else {
            logger.debug("Will not execute: {} with description: {} because it has state: {}", implementation, description,
                state);
        }
    }

    /**
     * Returns the implementation of this step.
     * 
     * @return the step implementation
     */
    public Step getImplementation() {
        return implementation;
    }

    /**
     * Returns the description of the step.
     * 
     * @return the step description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the state of the step. When the step has never been executed it returns {@link StepState#PENDING}.
     * 
     * @return the current state
     */
    public StepState getState() {
        return state;
    }

    /**
     * Every state change also moves the last modification date.
     */
    void setState(final StepState state) {
        this.state = state;
        setLastModificationDate();
    }

    /**
     * Returns the date when the execution of the step started.
     * 
     * @return the start date, or {@code null} when the step has never been executed
     */
    public Calendar getStartDate() {
        return startDate;
    }

    /**
     * Sets the start date of a step to the current date.
     */
    private void setStartDate() {
        startDate = Calendar.getInstance();
        setLastModificationDate();
    }

    /**
     * Returns the date when the execution of the step ended.
     * 
     * @return the completion date, or {@code null} when the step has never finished an execution
     */
    public Calendar getCompletionDate() {
        return completionDate;
    }

    /**
     * Sets the completion date of a step to the current date.
     */
    private void setCompletionDate() {
        completionDate = Calendar.getInstance();
        setLastModificationDate();
    }

    /**
     * Returns the execution log.
     * 
     * @return the log
     */
    public String getLog() {
        return log;
    }

    /**
     * Clears the execution log.
     */
    public void clearLog() {
        // Does not touch the modification date. Inside execute, the preceding setState has already
        // moved it.
        log = "";
    }


    /**
     * Returns the date when the step was updated the last time.
     */
    public Calendar getLastModificationDate() {
        return lastModificationDate;
    }

    protected void setLastModificationDate() {
        lastModificationDate = Calendar.getInstance();
    }

    /**
     * Sets SKIPPED whatever the current state is; callers check canSkip first.
     */
    public void skip() {
        setState(StepState.SKIPPED);
    }

    /**
     * Always returns to PENDING, even if the step was FAILED before it was skipped.
     */
    public void unskip() {
        setState(StepState.PENDING);
    }

    public boolean isSkipped() {
        return state == StepState.SKIPPED;
    }

    /**
     * Returns true if the step is in a consistent state so that it can be skipped.
     * Steps that are DONE or EXECUTING can not be skipped.
     */
    public boolean canSkip() {
        return state == StepState.PENDING || state == StepState.FAILED;
    }

    public boolean isFailed() {
        return state == StepState.FAILED;
    }

    /**
     * Restores a stored value without moving the modification date.
     */
    void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    void setCompletionDate(Calendar completionDate) {
        this.completionDate = completionDate;
    }

    /**
     * INTERNAL USE ONLY
     */
    void setLog(String log) {
        this.log = log;
    }

    /**
     * Contains possible states of a step.
     */
    public enum StepState {

        /** The step has not been executed. */
        PENDING,

        /** The step is currently executing. */
        EXECUTING,

        /** The step has been executed and execution completed successfully. */
        DONE,

        /** The step has been executed but execution failed. */
        FAILED,

        /** The step has not been executed, it was skipped. */
        SKIPPED
    }

    /**
     * The implementation of a step execution context.
     */
    class TaskStepExecutionContext implements StepExecutionContext {

        private TaskExecutionContext taskContext;

        TaskStepExecutionContext(final TaskExecutionContext taskContext) {
            this.taskContext = taskContext;
        }

        @Override
        public void logOutput(final String output) {
            log += output + "\n";
            setLastModificationDate();
        }

        @Override
        public void logError(final String error) {
            log += error + "\n";
            setLastModificationDate();
        }

        @Override
        public void logError(final String error, final Throwable t) {
            log += error + "\n";
            final StringWriter stringWriter = new StringWriter();
            // The full stack trace follows the message line in the log.
            t.printStackTrace(new PrintWriter(stringWriter));
            log += stringWriter.toString() + "\n";
            setLastModificationDate();
        }

        @Override
        public Object getAttribute(final String name) {
            return taskContext.getAttribute(name);
        }

        @Override
        public void setAttribute(final String name, final Object object) {
            taskContext.setAttribute(name, object);
        }
    }
}
