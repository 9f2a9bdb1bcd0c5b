package com.torrotro.deployit.task;

import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Wraps one Step and records its state, log, dates and failure count.
 */
public class TaskStep extends TaskStepInfo {

    private static final Logger logger = LoggerFactory.getLogger(TaskStep.class);
    private static final String MDC_KEY_STEP_DESCRIPTION = "stepDescription";

    public static final String ERROR_PREFIX = "[ERROR]: ";

    private final Step step;

    public TaskStep(Step aStep) {
        this(aStep, StepState.PENDING);
    }

    TaskStep(Step aStep, StepState aState) {
        super(aStep.getDescription());
        this.step = aStep;
        setState(aState);
    }

    /**
     * Has no Step implementation; getImplementation returns null.
     */
    TaskStep(String description, StepState aState) {
        super(description);
        setState(aState);
        this.step = null;
    }

    /**
     * Execute the step implementation and log exceptions and output to this step.
     */
    public void execute(ExecutionContextAttributes ctx) {

        MDC.put(MDC_KEY_STEP_DESCRIPTION, step.getDescription());
        try {
            // Only PENDING or FAILED steps run. DONE and SKIPPED steps are passed over, so a rerun
            // resumes after the completed steps. The early return also leaves the dates untouched.
            if (getState() != StepState.PENDING && getState() != StepState.FAILED) {
                logger.debug("Will not execute: {} with description: {} because it has state: {}", step, step.getDescription(), getState());
                return;
            }

            setStartDate();
            setState(StepState.EXECUTING);
            // The log is cleared on each attempt, so it holds only the latest attempt's output.
            clearLog();
            logger.info("Started {}", this);

            TaskStepDeploymentExecutionContext context = new TaskStepDeploymentExecutionContext(ctx);
            try {
                // Any result other than Success counts as a failure.
                setState(step.execute(context) == Step.Result.Success ? StepState.DONE : StepState.FAILED);
            } catch (Exception e) {
                // General exceptions are logged on the step log
                context.logError("Step failed", e);
                setState(StepState.FAILED);
            } catch (Throwable e) {
                // Other, more fatal exceptions are logged to the step log AND interrupt the current thread
                context.logError("Step failed badly, aborting!", e);
                // Interrupting makes Task.isAborted true, so the task ends STOPPED after this
                // step. Task.run clears the flag afterwards.
                Thread.currentThread().interrupt();
                setState(StepState.FAILED);
            } finally {
                logger.info("{}", getState());
            }
            setCompletionDate();
        } finally {
            MDC.remove(MDC_KEY_STEP_DESCRIPTION);
        }
    }

    protected void transitionExecutingStateToFailedState() {
        if (getState() == StepState.EXECUTING) {
            setState(StepState.FAILED);
        }
    }

    public Step getImplementation() {
        return step;
    }

    @Override
    protected void setState(StepState aState) {
        // Every transition into FAILED increments the failure count, including the one made during
        // crash recovery.
        super.setState(aState);
        if (aState == StepState.FAILED) {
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
        setLog("");
    }


    protected void setLastModificationDate() {
        super.setLastModificationDate(Calendar.getInstance());
    }

    public void skip() {
        setState(StepState.SKIPPED);
    }

    public void unskip() {
        // Returns to PENDING whatever the step's state was before it was skipped.
        setState(StepState.PENDING);
    }

    public boolean isSkipped() {
        return getState() == StepState.SKIPPED;
    }

    /**
     * These are the same states that execute accepts.
     */
    public boolean canSkip() {
        return getState() == StepState.PENDING || getState() == StepState.FAILED;
    }

    @Override
    public String toString() {
        return "[" + getDescription() + "]";
    }


    /**
     * Implementation of the {@link DeploymentExecutionContext} that can be provided to
     * the step implementation.
     */
    class TaskStepDeploymentExecutionContext implements DeploymentExecutionContext {

        private ExecutionContextAttributes taskContext;
        private Logger stepLogger;


        TaskStepDeploymentExecutionContext(ExecutionContextAttributes context) {
            taskContext = context;
            // The logger is named after the implementation class, so step output appears under
            // that class.
            stepLogger = LoggerFactory.getLogger(step.getClass());
        }

        /**
         * Output log from the step implementation.
         */
        public void logOutput(String log) {
            stepLogger.info(log);
            // The log accumulates, and each message ends with a newline.
            setLog(getLog() + log + "\n");
            setLastModificationDate();
        }

        /**
         * Output log from the step implementation to the step log.
         */
        public void logError(String message) {
            stepLogger.error(message);
            appendErrorToLog(message);
            setLastModificationDate();
        }

        /**
         * Output log from the step implementation to the step log.
         */
        private void appendErrorToLog(String message) {
            setLog(getLog() + ERROR_PREFIX + message + "\n");
        }

        /**
         * Output to log from an exception thrown by the step implementation.
         * This logs the exception message as an error and then logs the
         * stacktrace.
         */
        public void logError(String message, Throwable exception) {
            stepLogger.error(message, exception);
            appendErrorToLog(message);

            StringWriter buffer = new StringWriter();
            PrintWriter writer = new PrintWriter(buffer);

            exception.printStackTrace(writer);
            String stacktrace = buffer.toString();

            // Each stack trace line is appended with its own error prefix.
            for (String line : stacktrace.split("\n")) {
                appendErrorToLog(line);
            }

            setLastModificationDate();
        }

        /**
         * Get task context attribute with specified key.
         *
         * @param key
         *            The attribute key.
         */
        public Object getAttribute(String key) {
            Object value = taskContext.getAttribute(key);
            stepLogger.debug("Getting value of attribute {}: {}", key, value);
            return value;
        }

        /**
         * Set task context attribute with specified key to specified value.
         *
         * @param key
         *            The attribute key.
         * @param value
         *            The new value of the attribute.
         */
        public void setAttribute(String key, Object value) {
            stepLogger.debug("Setting value of attribute {}: {}", key, value);
            taskContext.setAttribute(key, value);
        }
    }

    public boolean isFailed() {
        return getState() == StepState.FAILED;
    }
}
