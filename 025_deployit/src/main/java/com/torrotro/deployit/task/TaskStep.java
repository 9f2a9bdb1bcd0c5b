/*
 * Wraps one plugin Step with the state, timestamps, failure count and text log inherited from
 * TaskStepInfo. execute runs the step only from PENDING or FAILED, through a
 * TaskStepDeploymentExecutionContext created for that call. That context writes the step's output
 * and errors into this object's log and passes attributes through to the task-wide
 * ExecutionContextAttributes. Every state change counts failures and stamps a modification date,
 * so Task reads the outcome through isFailed after execute returns.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TaskStep extends TaskStepInfo {
    private static final Logger logger = LoggerFactory.getLogger(TaskStep.class);
    private static final String MDC_KEY_STEP_DESCRIPTION = "stepDescription";
    public static final String ERROR_PREFIX = "[ERROR]: ";
    /**
     * Null only for instances built from a description; the inner context's constructor also reads
     * it.
     */
    private final Step step;

    public TaskStep(Step step) {
        this(step, StepState.PENDING);
    }

    TaskStep(Step step, StepState state) {
        super(step.getDescription());
        this.step = step;
        // This goes through the overriding setState, so a step built in FAILED already counts one
        // failure.
        this.setState(state);
    }

    /**
     * execute dereferences step, so it cannot be used on instances built with this constructor.
     */
    TaskStep(String description, StepState state) {
        super(description);
        setState(state);
        step = null;
    }

    public void execute(ExecutionContextAttributes taskContext) {
        MDC.put(MDC_KEY_STEP_DESCRIPTION, step.getDescription());
        try {
            // Any state other than PENDING or FAILED, e.g. DONE or SKIPPED, returns at once
            // without touching dates or the log.
            if (this.getState() != StepState.PENDING && this.getState() != StepState.FAILED) {
                logger.debug("Will not execute: {} with description: {} because it has state: {}", step, step.getDescription(), getState());
                return;
            }
            setStartDate();
            this.setState(StepState.EXECUTING);
            // The log is cleared on each attempt, so a retried step shows only its latest run.
            this.clearLog();
            logger.info("Started {}", this);
            TaskStepDeploymentExecutionContext context = new TaskStepDeploymentExecutionContext(taskContext);
            try {
                Step.Result result = this.step.execute(context);
                // Any result other than Success counts as a failure.
                this.setState(result == Step.Result.Success ? StepState.DONE : StepState.FAILED);
            } catch (Exception exc) {
                // Exceptions are written to the step log with their stack trace and mark the step
                // FAILED without propagating.
                context.logError("Step failed", exc);
                this.setState(StepState.FAILED);
            } catch (Throwable t) {
                context.logError("Step failed badly, aborting!", t);
                // The interrupt flag makes Task.run treat the outcome as aborted and finish as
                // STOPPED; run clears the flag when it ends.
                Thread.currentThread().interrupt();
                this.setState(StepState.FAILED);
            } finally {
                logger.info("{}", getState());
            }
            setCompletionDate();
        } finally {
            MDC.remove(MDC_KEY_STEP_DESCRIPTION);
        }
    }

    /**
     * Used during recovery for a step left EXECUTING; any other state is left unchanged.
     */
    protected void transitionExecutingStateToFailedState() {
        if(this.getState() == StepState.EXECUTING) {
            this.setState(StepState.FAILED);
        }
    }
    
    public Step getImplementation() {
        return this.step;
    }

    @Override
    protected void setState(StepState state) {
        super.setState(state);
        // Every entry into FAILED adds one, including FAILED to FAILED.
        if (state == StepState.FAILED) {
            setFailureCount(getFailureCount() + 1);
        }
        setLastModificationDate();
    }

    protected void setStartDate() {
        super.setStartDate(Calendar.getInstance());
        setLastModificationDate();
    }

    protected void setCompletionDate() {
        super.setCompletionDate(Calendar.getInstance());
        setLastModificationDate();
    }

    public void clearLog() {
        this.setLog("");
    }

    protected void setLastModificationDate() {
        super.setLastModificationDate(Calendar.getInstance());
    }

    /**
     * skip and unskip apply without checking the current state; canSkip is the separate test for
     * whether skipping fits.
     */
    public void skip() {
        this.setState(StepState.SKIPPED);
    }

    public void unskip() {
        this.setState(StepState.PENDING);
    }
    
    public boolean isSkipped() {
        return this.getState() == StepState.SKIPPED;
    }

    public boolean canSkip() {
        return this.getState() == StepState.PENDING || this.getState() == StepState.FAILED;
    }

    @Override
    public String toString() {
        return "[" + getDescription() + "]";
    }

    /**
     * Non-static, so it writes into the enclosing TaskStep's log; a new one is built for each
     * execute call.
     */
    class TaskStepDeploymentExecutionContext implements DeploymentExecutionContext {

        private ExecutionContextAttributes taskContext;
        private Logger stepLogger;

        TaskStepDeploymentExecutionContext(ExecutionContextAttributes taskContext) {
            this.taskContext = taskContext;
            stepLogger = LoggerFactory.getLogger(step.getClass());
        }

        /**
         * Synchronized so that output from several threads of one step does not lose text in the
         * read-append-write of the log string.
         */
        @Override
        public synchronized void logOutput(String output) {
            stepLogger.info(output);
            TaskStep.this.setLog(TaskStep.this.getLog() + output + "\n");
            TaskStep.this.setLastModificationDate();
        }

        public synchronized void logError(String error) {
            stepLogger.error(error);
            appendErrorToLog(error);
            TaskStep.this.setLastModificationDate();
        }

        /**
         * The stack trace is split into lines and each line gets the ERROR_PREFIX, so "Step
         * failed" is followed by one prefixed line per frame.
         */
        public synchronized void logError(String error, Throwable t) {
            stepLogger.error(error, t);
            appendErrorToLog(error);
            StringWriter stringWriter = new StringWriter();
            t.printStackTrace(new PrintWriter(stringWriter));
            for (String stackTraceLine : stringWriter.toString().split("\n")) {
                appendErrorToLog(stackTraceLine);
            }
            TaskStep.this.setLastModificationDate();
        }

        private void appendErrorToLog(String error) {
            TaskStep.this.setLog(TaskStep.this.getLog() + ERROR_PREFIX + error + "\n");
        }

        /**
         * Attributes live in the context that Task creates once per executeSteps call, so a value
         * set by one step is visible to later steps of the same run.
         */
        public Object getAttribute(String name) {
            final Object object = this.taskContext.getAttribute(name);
            this.stepLogger.debug("Getting value of attribute {}: {}", name, object);
            return object;
        }

        public void setAttribute(String name, Object object) {
            this.stepLogger.debug("Setting value of attribute {}: {}", name, object);
            this.taskContext.setAttribute(name, object);
        }
    }

    public boolean isFailed() {
        return this.getState() == StepState.FAILED;
    }
}
