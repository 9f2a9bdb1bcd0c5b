/*
 * Turns task specifications into registered runners, launches them on the injected executor, and
 * forwards per-task control calls to the runner looked up by id in the shared registry. The
 * registry and archive are kept in package-visible static references that each construction
 * overwrites, so they can be reached without an Engine instance. At startup it reloads serialized
 * tasks from the recovery directory and marks interrupted work as stopped. At shutdown it asks
 * executing tasks to stop and then blocks until their futures finish. A task must be registered
 * before execute is called with its id.
 */
package com.torrotro.deployit.engine.tasker;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.torrotro.deployit.engine.api.execution.StepExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.plugin.api.flow.Step;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

/**
 * The task engine. Manages the Tasks execution.
 *
 */
@Component
public class Engine {

    /**
     * Static and package-visible, so the registry can be reached without an Engine reference; the
     * most recently constructed Engine decides which instance is held.
     */
    static final AtomicReference<Registry> REGISTRY_REF = new AtomicReference<Registry>();
    static final AtomicReference<Archive> ARCHIVE_REF = new AtomicReference<Archive>();
    /**
     * Runs each task's FutureTask; the threads that execute tasks come from this executor.
     */
    private TaskExecutor engine;
    private File recoveryDir;

    @Autowired
    public Engine(Registry registry, Archive archive, TaskExecutor engine, @Value("#{recoveryDir}") String recoveryDir) {
        REGISTRY_REF.set(registry);
        ARCHIVE_REF.set(archive);
        this.engine = engine;
        // The path is not checked here; recoverTasks creates it or fails through
        // createRecoveryDir.
        this.recoveryDir = new File(recoveryDir);
    }

    /**
     * The archive and recovery listeners are added to the spec's listener list before the Task is
     * built, so the task carries them from construction. Returns the id assigned by the Task,
     * which is what every other method here looks up.
     */
    public String register(TaskSpecification spec) {
        registerDefaultTriggers(spec);
        // Each Step is wrapped in its own TaskStep, keeping the spec's order.
        Task task = new Task(createTaskSteps(spec.getSteps()), spec);
        registerTask(task);
        return task.getId();
    }

    private void registerTask(Task task) {
        // Constructing the TaskRunner binds the task's context to a new event bus, so the
        // context's listeners are registered at this point.
        REGISTRY_REF.get().register(new TaskRunner(task));
    }

    private void registerDefaultTriggers(TaskSpecification spec) {
        spec.getListeners().add(new ArchiveTaskTrigger());
        spec.getListeners().add(new TaskRecoveryTrigger(recoveryDir));
    }

    private ArrayList<TaskStep> createTaskSteps(List<Step> steps) {
        // Lists.transform returns a lazy view; copying it into a new list wraps each Step only
        // once and gives a list that can be changed.
        return Lists.newArrayList(Lists.transform(steps, new Function<Step, TaskStep>() {
            @Override
            public TaskStep apply(Step input) {
                return new TaskStep(input);
            }
        }));
    }

    /**
     * An unknown id yields null here instead of an exception, unlike execute.
     */
    public Task retrieve(String taskid) {
        TaskRunner retrieve = getTaskRunner(taskid);
        return retrieve == null ? null : retrieve.getTask();
    }

    public void execute(String taskid) {
        TaskRunner runner = getTaskRunner(taskid);
        Preconditions.checkState(runner != null, "No task registered with id [%s]", taskid);
        // The task must be QUEUED, and must have its handle, before the executor may start it,
        // because TaskRunner.run checks both before running any step.
        runner.queue();
        // The FutureTask wrapper gives a handle that abort can cancel with an interrupt and
        // shutdown can wait on; its null result is never read.
        FutureTask<Object> future = new FutureTask<Object>(runner, null);
        runner.setThreadHandle(future);
        engine.execute(future);
    }

    public void abort(String taskid) {
        getTaskRunner(taskid).abort();
    }

    public void stop(String taskid) {
        getTaskRunner(taskid).stop();
    }

    public void cancel(String taskid) {
        getTaskRunner(taskid).cancel();
    }

    /**
     * Steps are marked one at a time, so if one is rejected the ones before it in the list stay
     * marked; for example [2, 5] with step 5 unskippable leaves step 2 marked.
     */
    public void skipSteps(String taskid, List<Integer> stepNrs) {
        TaskRunner runner = getTaskRunner(taskid);
        for (Integer stepNr : stepNrs) {
            runner.skip(stepNr);
        }
    }

    public void unskipSteps(String taskid, List<Integer> stepNrs) {
        TaskRunner runner = getTaskRunner(taskid);
        for (Integer stepNr : stepNrs) {
            runner.unskip(stepNr);
        }
    }

    public void moveStep(String taskid, int stepNr, int newPosition) {
        TaskRunner runner = getTaskRunner(taskid);
        runner.moveStep(stepNr, newPosition);
    }

    public void addPauseStep(String taskid, int position) {
        getTaskRunner(taskid).addPause(position);
    }

    /**
     * A task is returned when it is PENDING, QUEUED, STOPPED, EXECUTING or EXECUTED; any other
     * state, such as CANCELLED or DONE, leaves it out.
     */
    public List<Task> getAllIncompleteTasks() {
        logger.debug("Finding all incomplete tasks");
        List<Task> tasks = Lists.newArrayList();
        for (TaskRunner eachRunner : REGISTRY_REF.get().tasks()) {
            // get a snapshot of the task...
            Task eachTask = eachRunner.getTask();
            logger.debug("Considering task {}", eachTask);

            if (EnumSet.of(TaskExecutionState.PENDING, TaskExecutionState.QUEUED, TaskExecutionState.STOPPED, TaskExecutionState.EXECUTING, TaskExecutionState.EXECUTED).contains(eachTask.getState())) {
                logger.debug("Returning task [{}] because it's PENDING, STOPPED or EXECUTING", eachTask);
                tasks.add(eachTask);
            }
        }
        logger.debug("Returning [{}] tasks", tasks.size());
        return tasks;
    }

    public void archive(String taskid) {
        getTaskRunner(taskid).archive();
    }

    private TaskRunner getTaskRunner(String taskid) {
        return REGISTRY_REF.get().retrieve(taskid);
    }

    // Bean initialization method
    @PostConstruct
    public void recoverTasks() {
        // Must run before listing, because listFiles on a missing path returns null;
        // createRecoveryDir either leaves a directory there or throws, so startup fails instead of
        // skipping recovery.
        createRecoveryDir();
        for (File file : recoveryDir.listFiles()) {
            // Only names ending in ".task" are read; every other file in the directory is ignored.
            if (file.getName().endsWith(".task")) {
                logger.info("Recovering task [{}]", file);
                ObjectInputStream is = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    is = new ProxyObjectInputStream(fis);
                    Task t = (Task) is.readObject();
                    // The state is corrected before registration, so the new runner and its
                    // listeners never see the stale state.
                    setRecoveryState(t);
                    registerTask(t);
                } catch (IOException e) {
                    // A file that fails is logged and skipped; the loop goes on with the remaining
                    // files.
                    logger.error(String.format("Could not read recovery file [%s]", file), e);
                } catch (ClassNotFoundException e) {
                    logger.error(String.format("Could not find serialized class in recovery file [%s]", file), e);
                } finally {
                    // closeQuietly accepts null, which covers a failure before either stream was
                    // opened.
                    Closeables.closeQuietly(is);
                    Closeables.closeQuietly(fis);
                }
            }
        }
    }

    /**
     * Any state other than PENDING or EXECUTED becomes STOPPED. A task saved while QUEUED or
     * EXECUTING can therefore be queued again, since queue accepts STOPPED. A step caught in
     * EXECUTING is set to FAILED because executeStep refuses to run a step still in that state.
     */
    private void setRecoveryState(Task t) {
        if (!EnumSet.of(TaskExecutionState.PENDING, TaskExecutionState.EXECUTED).contains(t.getState())) t
                .setState(TaskExecutionState.STOPPED);
        for (TaskStep step : t.getTaskSteps()) {
            if (step.getState() == StepExecutionState.EXECUTING) {
                step.setState(StepExecutionState.FAILED);
            }
        }
    }

    private void createRecoveryDir() {
        // mkdir creates only the last path element, so the parent directory must already exist.
        if (!recoveryDir.exists() && !recoveryDir.mkdir()) {
            throw new IllegalStateException("Could not create the recovery dir: " + recoveryDir);
        }
        // Covers a regular file at this path: exists is true, so mkdir was never tried.
        if (recoveryDir.exists() && !recoveryDir.isDirectory()) {
            throw new IllegalStateException("A file exists with the name of the recovery dir, please delete it (" + recoveryDir + ")");
        }
    }

    // Bean destruction method
    @PreDestroy
    public void shutdownTasks() {
        // Stop is requested on every executing task before waiting on any, so they wind down in
        // parallel rather than one after another.
        requestStopOnTasks();
        waitForTasksToBeStopped();
    }

    private void waitForTasksToBeStopped() {
        for (TaskRunner task : REGISTRY_REF.get().tasks()) {
            if (task.isExecuting()) {
                try {
                    logger.info("Waiting for task {} to stop", task.getTask().getId());
                    FutureTask<Object> wrappingTask = task.getThreadHandle();
                    // Small race condition: task might not have been started yet.
                    if (wrappingTask != null) {
                        // Blocks until the runner's run method returns; stop only takes effect
                        // after the current step ends, so this waits at least that long.
                        wrappingTask.get();
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, so every later get in this loop throws at
                    // once and the remaining tasks are not waited for.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // An ExecutionException carries an exception thrown out of run, such as a
                    // RuntimeException that run logs and rethrows.
                    logger.error("Could not wait for task {} to be stopped...", task.getTask().getId());
                }
            }
        }
    }

    private void requestStopOnTasks() {
        for (TaskRunner task : REGISTRY_REF.get().tasks()) {
            if (task.isExecuting()) {
                // stop only sets a flag and does not interrupt the thread.
                task.stop();
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Engine.class);

}
