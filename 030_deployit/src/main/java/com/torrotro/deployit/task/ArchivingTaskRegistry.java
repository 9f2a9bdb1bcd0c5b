/*
 * Keeps live tasks in memory, archives finished deployment tasks, and saves in-progress tasks to a
 * recovery file so they survive a restart. After the Spring setters run, afterPropertiesSet
 * reloads the file, subscribes to task state changes and starts a background timer. From then on
 * the event callback, the timer thread and API callers all work on the same registry. The callback
 * moves a task out once it reaches DONE, and destroy stops the timer, writes a last snapshot and
 * unsubscribes.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.event.EventBus;
import com.torrotro.deployit.event.EventCallback;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.SecurityCallback;
import com.torrotro.deployit.task.Task.TaskStateChangeEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javassist.util.proxy.ProxyObjectInputStream;
import javassist.util.proxy.ProxyObjectOutputStream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.security.PermissionDeniedException.withMessage;
import static com.torrotro.deployit.security.SecurityTemplate.executeAs;
import static com.torrotro.deployit.task.Task.State.DONE;
import static com.torrotro.deployit.task.Task.State.EXECUTING;
import static com.torrotro.deployit.task.Task.State.PENDING;
import static com.torrotro.deployit.task.Task.State.QUEUED;
import static com.torrotro.deployit.task.Task.State.STOPPED;

/**
 * Task registry that archives finished deployment tasks in the {@link TaskArchive}.
 * <p>
 * The task registry maintains a recovery file and will recover tasks from this file when it starts up.
 * </p>
 *
 */
public class ArchivingTaskRegistry implements TaskRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ArchivingTaskRegistry.class);

    @Autowired
    private TaskArchive taskArchive;

    @Autowired
    private RepositoryService repositoryService;

    /**
     * Both settings are required; the interval serves as the timer's initial delay and period, and
     * java.util.Timer rejects a period of zero or less.
     */
    private File recoveryFile;
    private int recoveryFileWritingIntervalMillis;
    private Registry registry = new Registry();
    private EventCallback<TaskStateChangeEvent> taskArchivingCallback;
    private Timer recoveryFileWritingTimer;


    @Required
    public void setRecoveryFile(File recoveryFile) {
        this.recoveryFile = recoveryFile;
    }

    @Required
    public void setRecoveryFileWritingIntervalMillis(int recoveryFileWritingIntervalMillis) {
        this.recoveryFileWritingIntervalMillis = recoveryFileWritingIntervalMillis;
    }

    @Override
    public String registerTask(Task task) {
        // Each registered task gets a fresh random UUID as its id, set on the task before it is
        // stored so lookups by that id succeed right away.
        String id = UUID.randomUUID().toString();
        task.setId(id);
        registry.register(task);
        return id;
    }

    @Override
    public Task getTask(String taskId) {
        return registry.retrieve(taskId);
    }

    @Override
    public void cancelTask(String taskId) {
        Task task = getTask(taskId);
        // Only tasks ready to run or still PENDING can be cancelled; for any other state the call
        // does nothing.
        if (task.isReadyForExecution() || task.getState() == PENDING) {
            boolean stopped = false;
            // The state is read before cancel() so the archive decision depends on the state the
            // task had when the cancel was requested.
            if (task.getState().equals(STOPPED)) {
                stopped = true;
            }
            task.cancel();

            // A task that was stopped is archived right after cancelling it
            if (stopped) {
                moveTaskFromRegistryToArchive(task);
            }
            registry.remove(taskId);
        }
    }

    @Override
    public Collection<Task> getTasks() {
        return registry.tasks();
    }

    @Override
    public List<Task> getIncompleteTasksForUser(String username) {
        logger.debug("Finding incomplete tasks for user [{}]", username);
        List<Task> tasks = newArrayList();
        for (Task task : getAllIncompleteTasks()) {
            // Matching is an exact, case-sensitive comparison of the owner name with username.
            if (task.getOwner().equals(username)) {
                tasks.add(task);
            }
        }
        logger.debug("Returning [{}] tasks", tasks.size());
        return tasks;
    }

    @Override
    public List<Task> getAllIncompleteTasks() {
        logger.debug("Finding all incomplete tasks");
        List<Task> tasks = newArrayList();
        for (Task task : registry.tasks()) {
            logger.debug("Considering task {}", task);
            // QUEUED tasks count as incomplete too; DONE and any other state are left out.
            if (task.getState().equals(PENDING) || task.getState().equals(QUEUED) || task.getState().equals(STOPPED) || task.getState().equals(EXECUTING)) {
                logger.debug("Returning task [{}] because it's PENDING, STOPPED or EXECUTING", task);
                tasks.add(task);
            }
        }
        logger.debug("Returning [{}] tasks", tasks.size());
        return tasks;
    }

    @Override
    public void assignTask(String taskId, String username) {
        logger.debug("Assigning task [{}] to owner [{}]", taskId, username);
        getTask(taskId).setOwner(username);
    }

    @Override
    public void assignMyTask(String taskId, String username) {
        Task task = getTask(taskId);
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Only the authenticated user who currently owns the task may hand it over; anyone else
        // gets the permission-denied exception built by withMessage.
        if (task.getOwner().equals(authentication.getName())) {
            assignTask(taskId, username);
        } else {
            throw withMessage("You are not the current owner of task " + taskId);
        }
    }

    @PostConstruct
    public void afterPropertiesSet() {
        // Loading comes first because a timer write against an empty registry would find no
        // in-progress tasks and delete the recovery file before it was read.
        loadTasksFromRecoveryFile();
        registerTaskArchivingCallback();
        startRecoveryFileWritingTimer();
    }

    /**
     * Loads the tasks from the recovery file, if it exists.
     */
    private void loadTasksFromRecoveryFile() {
        if (recoveryFile != null && recoveryFile.exists()) {
            try {
                // ProxyObjectInputStream is the javassist stream for reading proxy instances,
                // matching the ProxyObjectOutputStream used when the file is written.
                ObjectInputStream ois = new ProxyObjectInputStream(new FileInputStream(recoveryFile));
                try {
                    registry.recover(ois);
                    postprocessTaskRegistryAfterRecovery();
                } finally {
                    ois.close();
                }
            } catch (ClassNotFoundException cnfe) {
                logger.error("Cannot load tasks from recovery file " + recoveryFile, cnfe);
            } catch (IOException ioe) {
                logger.error("Cannot load tasks from recovery file " + recoveryFile, ioe);
            }
        }
    }

    /**
     * Handles executing and pending tasks after server crash
     */
    private void postprocessTaskRegistryAfterRecovery() {
        Iterator<Task> iterator = registry.tasks().iterator();
        if (iterator.hasNext()) {
            logger.info("Recovering tasks after server crash");
            while (iterator.hasNext()) {
                Task task = iterator.next();
                Task.State taskState = task.getState();
                // PENDING tasks are dropped through the iterator; every other recovered task gets
                // its repositoryService set again and then runs its own post-recovery handling.
                if (taskState == PENDING) {
                    logger.info("Removing {} task {}", taskState, task.getId());
                    iterator.remove();
                } else {
                    logger.info("Recovering {} task {}", taskState, task.getId());
                    setDepedenciesInTask(task);
                    task.processAfterRecovery();
                }
            }
            logger.info("Recovered tasks after server crash");
        }
    }

    private void setDepedenciesInTask(Task task) {
        if (!task.getState().equals(PENDING)) {
            // The repositoryService field is written directly, bypassing setters, and only if the
            // task class has a writable field of that name; tasks without one are left as they
            // are.
            DirectFieldAccessor accessor = new DirectFieldAccessor(task);
            if (accessor.isWritableProperty("repositoryService")) {
                accessor.setPropertyValue("repositoryService", repositoryService);
            }
        }
    }

    @Override
    public void destroy() {
        // The timer is stopped first so no scheduled write can run after the final snapshot taken
        // on the next line.
        stopRecoveryFileWritingTimer();
        writeRecoveryFile();
        deregisterTaskArchivingCallback();
    }

    /**
     * Registers an callback that listens for task state changes of executing tasks and moves them to the task archive.
     */
    private void registerTaskArchivingCallback() {
        taskArchivingCallback = new EventCallback<TaskStateChangeEvent>() {
            @Override
            public void receive(TaskStateChangeEvent event) {
                Task task = event.getTask();
                // Only the DONE state triggers archiving; other state changes leave the task in
                // the registry.
                if (task.getState().equals(DONE)) {
                    moveTaskFromRegistryToArchive(task);
                }
            }
        };
        EventBus.registerForEvent(TaskStateChangeEvent.class, taskArchivingCallback);
    }

    private void deregisterTaskArchivingCallback() {
        EventBus.deregisterForEvent(TaskStateChangeEvent.class, taskArchivingCallback);
    }


    /**
     * Starts a timer that writes the recovery file at a configured interval.
     */
    private void startRecoveryFileWritingTimer() {
        // The true flag makes the timer thread a daemon, so it does not keep the JVM alive; the
        // first write happens one interval after start, not immediately.
        recoveryFileWritingTimer = new Timer(ArchivingTaskRegistry.class.getName() + "#recoveryFileWritingTimer", true);

        recoveryFileWritingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                writeRecoveryFile();
            }
        }, recoveryFileWritingIntervalMillis, recoveryFileWritingIntervalMillis);
    }

    private void stopRecoveryFileWritingTimer() {
        recoveryFileWritingTimer.cancel();
    }

    /**
     * Writes the recovery file.
     */
    synchronized void writeRecoveryFile() {
        // The method is synchronized so the timer thread and destroy cannot interleave writes to
        // the temporary and recovery files.
        if (recoveryFile != null) {
            try {
                // With no in-progress tasks the old file is removed instead, so a restart recovers
                // nothing.
                if (registry.hasInProgressTasks()) {
                    logger.debug("Writing task recovery file.");
                    // The snapshot goes to recovery.tmp beside the recovery file first; if
                    // serializing fails, the IOException skips the delete and move below and the
                    // previous recovery file stays intact.
                    File tempRecoveryFile = new File(recoveryFile.getParentFile(), "recovery.tmp");
                    ObjectOutputStream oos = new ProxyObjectOutputStream(new FileOutputStream(tempRecoveryFile));
                    try {
                        registry.writeRecovery(oos);
                    } finally {
                        oos.close();
                    }
                    deleteRecoveryFile();
                    com.google.common.io.Files.move(tempRecoveryFile, recoveryFile);
                } else {
                    deleteRecoveryFile();
                }
            } catch (IOException e) {
                logger.error("Cannot write task registry recovery file", e);
            }
        }
    }

    /**
     * Deletes the recovery file if it exists.
     */
    protected void deleteRecoveryFile() {
        // Failures are logged rather than thrown, so a file that cannot be deleted does not abort
        // the caller.
        if (recoveryFile.exists()) {
            try {
                com.google.common.io.Files.deleteRecursively(recoveryFile);
            } catch (IOException e) {
                logger.error("Could not delete {}", recoveryFile, e);
            }
        }
    }

    private void moveTaskFromRegistryToArchive(final Task task) {
        // Guava's checkNotNull throws NullPointerException when there are no owner credentials,
        // before anything is archived or removed.
        checkNotNull(task.getOwnerCredentials(), "Cannot archive task " + task.getId() + " because it has no owner");
        // Archiving and removal both run under the task owner's credentials.
        executeAs(task.getOwnerCredentials(), new SecurityCallback<Object>() {
            @Override
            public Object doAs() {
                // only deployment tasks are archived, all other tasks are removed from registry only
                if (task instanceof DeploymentTask) {
                    taskArchive.archiveTask((DeploymentTask) task);
                }
                registry.remove(task.getId());
                return null;
            }
        });

    }

    @Override
    public TaskArchive getTaskArchive() {
        return taskArchive;
    }
}
