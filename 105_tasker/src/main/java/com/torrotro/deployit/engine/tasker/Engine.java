package com.torrotro.deployit.engine.tasker;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.spi.services.RepositoryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javassist.util.proxy.ProxyObjectInputStream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;

/**
 * Main class for controlling Tasks.
 */
public class Engine {

    /**
     * Static, so constructing an Engine replaces the registry and archive for all code in this
     * package. The last engine constructed wins.
     */
    static final AtomicReference<Registry> REGISTRY_REF = new AtomicReference<Registry>();
    static final AtomicReference<Archive> ARCHIVE_REF = new AtomicReference<Archive>();

    private TaskExecutor taskExecutor;

    private File recoveryDir;

    private RepositoryFactory repository;

    /**
     * Construct an engine.
     *
     * @param registry     Registry where TaskRunners will be added
     * @param archive      callback for when tasks are archived
     * @param taskExecutor executor that runs the tasks
     * @param recoveryDir  directory holding the recovery files of tasks
     * @param repository   factory for the repository handed to each task
     */
    public Engine(Registry registry, Archive archive, TaskExecutor taskExecutor, String recoveryDir, RepositoryFactory repository) {
        REGISTRY_REF.set(registry);
        ARCHIVE_REF.set(archive);
        this.taskExecutor = taskExecutor;
        this.recoveryDir = new File(recoveryDir);
        this.repository = repository;
    }

    /**
     * Register a task and place it in the PENDING state.
     * <p/>
     * To start running the task, see <code>execute(taskid)</code>
     *
     * @param spec Task to run.
     * @return the id of the registered task
     */
    public String register(TaskSpecification spec) {
        // This adds to the spec's own listener list, so registering the same spec twice adds the
        // default triggers twice.
        registerDefaultTriggers(spec);
        Task task = new Task(spec.getSteps(), spec);
        registerTask(task);
        // The runner must be in the registry before pending() runs. pending() requires
        // UNREGISTERED and publishes the PENDING event on the runner's bus.
        getTaskRunner(task.getId()).pending();
        return task.getId();
    }

    private void registerTask(Task task) {
        REGISTRY_REF.get().register(new TaskRunner(task, repository));
    }

    private void registerDefaultTriggers(TaskSpecification spec) {
        spec.getListeners().add(new ArchiveTaskTrigger());
        if (spec.isRecoverable()) {
            spec.getListeners().add(new TaskRecoveryTrigger(recoveryDir));
        }
        spec.getListeners().add(new OldExecutionContextListenerCleanupTrigger());
    }

    /**
     * Retrieve a previously registered task.
     *
     * @param taskid id of the task
     * @return the task, or null if no task is registered with that id
     */
    public Task retrieve(String taskid) {
        TaskRunner retrieve = getTaskRunner(taskid);
        return retrieve == null ? null : retrieve.getTask();
    }

    /**
     * Start the execution for a previously registered task.
     *
     * @param taskid id of the task
     */
    public void execute(String taskid) {
        TaskRunner runner = getTaskRunner(taskid);
        // An unknown id fails here with IllegalStateException before anything is queued.
        Preconditions.checkState(runner != null, "No task registered with id [%s]", taskid);
        // Queue before handing off, because run() rejects any task that is not QUEUED.
        runner.queue();
        FutureTask<Object> future = new FutureTask<Object>(runner, null);
        // Set the handle before execute(). run() checks that it is set, and abort() and shutdown
        // cancel or wait on it.
        runner.setThreadHandle(future);
        taskExecutor.execute(future);
    }

    /**
     * Abort a previously started task
     *
     * @param taskid task to abort
     */
    public void abort(String taskid) {
        getTaskRunner(taskid).abort();
    }

    /**
     * Stop a task
     *
     * @param taskid id of the task
     */
    public void stop(String taskid) {
        getTaskRunner(taskid).stop();
    }

    /**
     * Cancel a pending, queued or stopped task
     *
     * @param taskid id of the task
     */
    public void cancel(String taskid) {
        getTaskRunner(taskid).cancel();
    }

    /**
     * Mark a sequence of steps in a task to skip
     *
     * @param taskid  id of the task
     * @param stepNrs step numbers.
     */
    public void skipSteps(String taskid, List<Integer> stepNrs) {
        TaskRunner runner = getTaskRunner(taskid);
        for (Integer stepNr : stepNrs) {
            runner.skip(stepNr);
        }
    }

    /**
     * Unmark a series of steps in a task marked for skip.
     *
     * @param taskid  id of task
     * @param stepNrs step numbers.
     */
    public void unskipSteps(String taskid, List<Integer> stepNrs){
        TaskRunner runner = getTaskRunner(taskid);
        for (Integer stepNr : stepNrs) {
            runner.unskip(stepNr);
        }
    }


    /**
     * Move a step in a task from its current position to a new position
     *
     * @param taskid      task to modify
     * @param stepNr      current step number
     * @param newPosition new step number.
     */
    public void moveStep(String taskid, int stepNr, int newPosition) {
        TaskRunner runner = getTaskRunner(taskid);
        runner.moveStep(stepNr, newPosition);
    }

    /**
     * Insert a PAUSE step at the specified position in the task.
     *
     * @param taskid   id of the task.
     * @param position step number at which the pause should be inserted.
     */
    public void addPauseStep(String taskid, int position) {
        getTaskRunner(taskid).addPause(position);
    }

    /**
     * Return all Tasks in the engine context which are PENDING, QUEUED, STOPPED, EXECUTING or EXECUTED.
     *
     * @return list of the incomplete tasks
     */
    public List<Task> getAllIncompleteTasks() {
        logger.debug("Finding all incomplete tasks");
        List<Task> tasks = Lists.newArrayList();
        for (TaskRunner taskRunner : REGISTRY_REF.get().tasks()) {
            Task task = taskRunner.getTask();
            logger.debug("Considering task {}", task);
            // EXECUTED still counts as incomplete until it is archived to DONE.
            if (EnumSet.of(TaskExecutionState.PENDING, TaskExecutionState.QUEUED, TaskExecutionState.STOPPED, TaskExecutionState.EXECUTING, TaskExecutionState.EXECUTED).contains(task.getState())) {
                logger.debug("Returning task [{}] because it's PENDING, STOPPED or EXECUTING", task);
                tasks.add(task);
            }
        }
        logger.debug("Returning [{}] tasks", tasks.size());
        return tasks;
    }

    /**
     * Archive a previously executed task.
     *
     * @param taskid id of task to archive
     */
    public void archive(String taskid) {
        getTaskRunner(taskid).archive();
    }

    /**
     * Retrieve a TaskRunner from the registry
     *
     * @param taskid id of the task
     * @return the runner, or null if none is registered
     */
    private TaskRunner getTaskRunner(String taskid) {
        return REGISTRY_REF.get().retrieve(taskid);
    }

    @PostConstruct
    public void recoverTasks() {
        createRecoveryDir();
        for (File file : recoveryDir.listFiles()) {
            if (file.getName().endsWith(".task")) {
                logger.info("Recovering task [{}]", file);
                ObjectInputStream is = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    is = new ProxyObjectInputStream(fis);
                    Task t = (Task) is.readObject();
                    // Fix up the states before registering, so the new runner never sees a task
                    // left EXECUTING.
                    setRecoveryState(t);
                    registerTask(t);
                } catch (ClassNotFoundException e) {
                    logger.error(String.format("Could not find serialized class in recovery file [%s]", file), e);
                } catch (IOException e) {
                    logger.error(String.format("Could not read recovery file [%s]", file), e);
                } catch (RuntimeException e) {
                    logger.error(String.format("Could not read recovery file [%s]", file), e);
                } finally {
                    Closeables.closeQuietly(is);
                    Closeables.closeQuietly(fis);
                }
            }
        }
    }

    private void setRecoveryState(Task t) {
        // Any state other than PENDING or EXECUTED comes back as STOPPED, which canBeQueued()
        // accepts. A task caught QUEUED or EXECUTING at shutdown can then be executed again.
        if (!EnumSet.of(TaskExecutionState.PENDING, TaskExecutionState.EXECUTED).contains(t.getState())) {
            t.setState(TaskExecutionState.STOPPED);
        }
        for (TaskStep step : t.getTaskSteps()) {
            // A step cut off mid-run is marked FAILED, because executeStep() refuses to run a step
            // that is still EXECUTING.
            if (step.getState() == StepExecutionState.EXECUTING) {
                step.setState(StepExecutionState.FAILED);
            }
        }
    }

    private void createRecoveryDir() {
        if (!recoveryDir.exists()) {
            // mkdir() creates only the last path element, so a missing parent directory makes this
            // throw.
            if (!recoveryDir.mkdir()) {
                throw new IllegalStateException("Could not create the recovery dir: " + recoveryDir);
            }
        }
        // This catches a plain file occupying the recovery path. Without this check, listFiles()
        // would return null.
        if (recoveryDir.exists() && !recoveryDir.isDirectory()) {
            throw new IllegalStateException("A file exists with the name of the recovery dir, please delete it (" + recoveryDir + ")");
        }
    }

    @PreDestroy
    public void shutdownTasks() {
        // Ask every task to stop before waiting on any of them, so they wind down together rather
        // than one after another.
        requestStopOnTasks();
        waitForTasksToBeStopped();
    }

    private void waitForTasksToBeStopped() {
        for (TaskRunner task : REGISTRY_REF.get().tasks()) {
            if (task.isExecuting()) {
                try {
                    logger.info("Waiting for task {} to stop", task.getTask().getId());
                    FutureTask<Object> wrappingTask = task.getThreadHandle();
                    // The handle is null once run() has finished, because its finally block clears
                    // it.
                    if (wrappingTask != null) {
                        // This blocks until the current step returns, since stop is only checked
                        // between steps.
                        wrappingTask.get();
                    }
                } catch (InterruptedException e) {
                    // With the flag restored, get() on any later task throws at once, so the
                    // remaining tasks are not waited for.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    logger.error("Could not wait for task {} to be stopped...", task.getTask().getId());
                    // continue
                }
            }
        }
    }

    private void requestStopOnTasks() {
        for (TaskRunner task : REGISTRY_REF.get().tasks()) {
            if (task.isExecuting()) {
                task.stop();
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Engine.class);
}
