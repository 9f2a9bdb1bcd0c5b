/*
 * Models a serializable, runnable deployment job built from an ordered StepList, with a lifecycle
 * of PENDING, EXECUTING, then DONE, STOPPED or CANCELLED. run executes steps until one fails (then
 * rolls back), a stop is requested, or the wrapping FutureTask is cancelled or the thread
 * interrupted, and picks the final state from that outcome. Every state change goes through
 * setState, which records the completion time, runs the subclass hooks, publishes a
 * TaskStateChangeEvent on EventBus, and destroys the PojoConverter contexts for DONE and
 * CANCELLED. Credentials, the wrapper and the injected services are transient, so a deserialized
 * task carries none of them.
 */
package com.torrotro.deployit.task;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.event.Event;
import com.torrotro.deployit.event.EventBus;
import com.torrotro.deployit.plugin.PojoConverter;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.UsernameAndPasswordCredentials;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Task implements Serializable, Runnable {
    private String id;
    public static String DEPLOYMENT_PREFIX = "Deployment";
    public static String UNDEPLOYMENT_PREFIX = "Undeployment";
    public static String UPGRADE_PREFIX = "Upgrade";
    public static String DEPLOYMENT_TASK_LABEL_FORMAT = DEPLOYMENT_PREFIX + " of package:%s version:%s to env:%s";
    public static String UPGRADE_TASK_LABEL_FORMAT = UPGRADE_PREFIX + " of package:%s from version:%s to version:%s to env:%s";
    public static String UNDEPLOYMENT_TASK_LABEL_FORMAT = UNDEPLOYMENT_PREFIX + " of package:%s version:%s from env:%s";
    /**
     * getClass() gives the runtime class, so the default reads like "Task #class
     * com.torrotro.deployit.task.Task".
     */
    private String label = "Task #" + getClass();
    private String owner;
    /**
     * Transient, so it is lost through the recovery file and must be set again before archiving.
     */
    private transient UsernameAndPasswordCredentials ownerCredentials;
    private Calendar startDate;
    private Calendar completionDate;
    private final StepList steps;
    /**
     * Volatile because stop() is called from another thread while run reads the flag between
     * steps.
     */
    private volatile boolean stopRequested;
    /**
     * Set by ExecutionEngine before the executor runs the task, and cleared when run ends.
     */
    private transient volatile FutureTask<Object> wrappingTask;
    private volatile State state = State.PENDING;
    protected final transient RepositoryService repositoryService;
    protected final transient PojoConverter pojoConverter;
    /**
     * Destroyed once the task reaches DONE or CANCELLED.
     */
    protected final transient PojoConverter.Context[] pojoConverterContextsToDestroy;


    public enum State {
        PENDING, EXECUTING, DONE, STOPPED, CANCELLED
    }
    
    public Task(List<? extends Step> steps, RepositoryService repositoryService, PojoConverter pojoConverter, PojoConverter.Context ... pojoConverterContextsToDestroy) {
        this.steps = new StepList(steps);
        this.repositoryService = repositoryService;
        this.pojoConverter = pojoConverter;
        this.pojoConverterContextsToDestroy = pojoConverterContextsToDestroy;
    }

    /**
     * Package-private; takes a ready StepList and a starting state instead of the default PENDING.
     */
    Task(StepList stepList, State state, RepositoryService repositoryService, PojoConverter pojoConverter, PojoConverter.Context ... pojoConverterContextsToDestroy) {
        this.steps = stepList;
        this.state = state;
        this.repositoryService = repositoryService;
        this.pojoConverter = pojoConverter;
        this.pojoConverterContextsToDestroy = pojoConverterContextsToDestroy;
    }

    /**
     * Uses {@link StepList} and attempts to delegate to {@link TaskStep}s; also logging.
     *
     * @return <code>true</code> when all steps finished execution.
     */
    protected boolean executeSteps() {

        // The context is destroyed in finally, even when a step throws.
        TaskExecutionContext context = new TaskExecutionContext();
        try {
            while (steps.hasMoreSteps()) {
                TaskStep currentStep = steps.getNextStep();
                currentStep.execute(context);
                logger.info("Executed {}", currentStep);
    
                if (currentStep.isFailed()) {
                    steps.rollback();
                    return false;
                }
    
                // Checked only after a step finishes, so a stop or abort never cuts a step short
                // here except through interruption inside the step itself.
                if (isAborted() || isStopped()) {
                    return false;
                }
            }
            return true;
        } finally {
            context.destroy();
        }
    }

    @Override
    public void run() {
        // run is meant to be invoked through the wrapper that ExecutionEngine.execute sets.
        Preconditions.checkState(!isExecuting(), "task is already executing");
        Preconditions.checkState(wrappingTask != null, "task should have a wrapper set!");

        // Resetting the flag keeps a stop requested during an earlier run from ending this one at
        // once.
        stopRequested = false;
        
        // DONE and CANCELLED tasks return here without any state change or event.
        if (! isReadyForExecution()) {
            return;
        }
        
        // Only the first run sets startDate; resuming a STOPPED task keeps the original start.
        if (state == State.PENDING) {
            startDate = Calendar.getInstance();
        }
        
        try {
            setState(State.EXECUTING);
            boolean result = executeSteps();
            logger.debug("Executed all steps of task {}", id);
    
            // For example, a stop requested after the last step makes executeSteps return false,
            // but with no steps left the task still ends DONE; with steps left it ends STOPPED.
            if (!result && isAborted()) {
                setState(State.STOPPED);
            } else if (!result && steps.hasMoreSteps()) {
                setState(State.STOPPED);
            } else {
                setState(State.DONE);
            }
        } finally {
            // Clearing the wrapper lets ExecutionEngine.execute start the task again, and clearing
            // the interrupt keeps an abort from leaving the executor thread interrupted.
            wrappingTask = null;
            
            //clear interruption flag
            Thread.interrupted();
        }
    }
    
    /**
     * Called from setState; a RuntimeException thrown here forces the state to STOPPED and
     * propagates.
     */
    public void doAfterTaskStateChangedToDone() {
        // nothing
    }
    
    public void doAfterTaskStateChangedToAborted() {
        // nothing
    }
    
    public void stop() {
        logger.info("Stop requested for me ({})", id);
        
        // Only raises the flag; the running step is not interrupted.
        stopRequested = true;
    }
    
    public void abort() {
        FutureTask<Object> current = wrappingTask;
        Checks.checkArgument(current != null, "Can only abort a task that is EXECUTING");
        // cancel(true) interrupts the running thread, which run then sees through isAborted and
        // turns into STOPPED.
        current.cancel(true);
    }

    public void cancel(){
    	// Only PENDING or STOPPED tasks may be cancelled, and setState(CANCELLED) then destroys
    	// the contexts.
    	Checks.checkArgument( isReadyForExecution(), "Can only cancel a task that is PENDING or STOPPED");
    	setState(State.CANCELLED);
	}
    

    
    public void destroy() {
        // Varargs give an empty array when no contexts are passed, so null appears only when null
        // is passed explicitly.
        if (pojoConverterContextsToDestroy == null) {
            return;
        }
        
        for (PojoConverter.Context each : pojoConverterContextsToDestroy) {
            each.destroy();
        }
    }

    // ----- State/Properties ---------------------------------------------------------------------

    public boolean isReadyForExecution() {
        // STOPPED counts as ready, so a stopped task can be run again or cancelled.
        return state == State.PENDING || state == State.STOPPED;
    }
    
    public boolean isExecuting() {
        return state == State.EXECUTING;
    }

    private boolean isStopped() {
        return stopRequested;
    }

    private boolean isAborted() {
        // Reads wrappingTask without a null check, so it relies on being called only while run is
        // active.
        return wrappingTask.isCancelled() || Thread.currentThread().isInterrupted();
    }

    public List<TaskStep> getSteps() {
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

    public UsernameAndPasswordCredentials getOwnerCredentials() {
        return ownerCredentials;
    }

    public void setOwnerCredentials(UsernameAndPasswordCredentials ownerCredentials) {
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
     * Only the first step found EXECUTING is marked FAILED, and its log text is extended before
     * rollback. Setting STOPPED lets the task be run again or cancelled; if the task was already
     * STOPPED, setState returns early and publishes no event.
     */
    public void processAfterRecovery() {
        for (TaskStep eachStep : getSteps()) {
            if (eachStep.getState() == TaskStep.StepState.EXECUTING) {
                eachStep.setLog(eachStep.getLog() + "Step was executing when the server crashed. Try executing it again.\n");
                eachStep.setState(TaskStep.StepState.FAILED);
                steps.rollback();
                break;
            }
        }
        setState(State.STOPPED);
    }

    void setState(State state) {
        // Repeating the current state logs nothing, publishes no event and destroys nothing.
        if (state == this.state) {
            return;
        }
        // The hooks run while this.state still holds the old value. The event is published after
        // the assignment, and destroy runs only after the event has been published.
        boolean shouldDestroy = false;
        switch (state) {
            case EXECUTING: {
                logger.info("Execution of task " + getId() + " has started");
                break;
            }
            case STOPPED: {
                logger.error("Execution of task " + getId()  + " was stopped");
                // A STOPPED task gets a completion date too, which a later DONE or CANCELLED
                // overwrites.
                completionDate = Calendar.getInstance();

                try {
                    doAfterTaskStateChangedToAborted();
                } catch (RuntimeException e) {
                    logger.error("Execution of task " + getId()  + " has stopped because of an internal error", e);
                    // set state to stopped and rethrow so that the rest of the state change isn't executed anymore
                    this.state = State.STOPPED;
                    throw e;
                }
                break;
            }
            case CANCELLED: {
            	logger.info("Execution of task " + getId()  + " has been cancelled");
            	completionDate = Calendar.getInstance();
            	shouldDestroy = true;
            	break;
            }
            case DONE: {
                logger.info("Execution of task " + getId() + " has completed successfully");
                completionDate = Calendar.getInstance();

                shouldDestroy = true;
                
                try {
                    doAfterTaskStateChangedToDone();
                } catch (RuntimeException e) {
                    logger.error("Execution of task " + getId()  + " has stopped because of an internal error", e);
                    // set state to stopped and rethrow so that the rest of the state change isn't executed anymore
                    this.state = State.STOPPED;
                    throw e;
                }
                break;
            }
        }
        // Captured so that listeners can tell which state the task left.
        State oldState = this.state;
        this.state = state;
        
        try {
            EventBus.publish(new TaskStateChangeEvent(this, oldState));
        } catch (RuntimeException e) {
            logger.error("Exception while publishing TaskStateChangeEvent: ", e);
            // Rethrown, so destroy below is not reached when publishing fails.
            throw e;
        }
        if (shouldDestroy) {
            destroy();
        }
    }

    public boolean isDeploymentTask() {
        return true;
    }

    /**
     * An inner class, so each event also holds an implicit reference to the enclosing Task in
     * addition to the task field.
     */
    public class TaskStateChangeEvent implements Event {

        private final Task task;
        private final State oldState;

        public TaskStateChangeEvent(Task task, State oldState) {
            this.task = task;
            this.oldState = oldState;
        }

        public Task getTask() {
            return task;
        }

        public State getOldState() {
            return oldState;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Task.class);

}
