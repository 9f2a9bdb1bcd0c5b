/*
 * Keeps the live tasks in a concurrent map keyed by random UUID strings, and moves tasks out of
 * that map into the injected TaskArchive once they finish. At startup afterPropertiesSet restores
 * the map from a serialized recovery file, then subscribes to task state-change events so that
 * tasks reaching DONE are archived, then starts a daemon timer that rewrites the recovery file at
 * a fixed interval. Lookups fall back to the archive when an id is not in the map. destroy stops
 * the timer, writes the file one last time and unsubscribes from the events.
 */
package com.torrotro.deployit.task;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.torrotro.deployit.event.EventBus;
import com.torrotro.deployit.event.EventCallback;
import com.torrotro.deployit.plugin.PojoConverter;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.SecurityCallback;
import com.torrotro.deployit.security.SecurityTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

/**
 * {@link TaskRegistry} implementation that knows how to move completed tasks
 * from the current list of all active tasks to a {@link TaskArchive}.
 */
public class ArchivingTaskRegistry implements TaskRegistry {

    /**
     * Receives tasks leaving the map, and answers lookups for ids that are no longer in it.
     */
    @Autowired
    private TaskArchive taskArchive;
    /**
     * This and pojoConverter are written into recovered tasks, because Task holds them as
     * transient fields that deserialization leaves null.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private PojoConverter pojoConverter;

    /**
     * When null, both loading and writing the recovery file are skipped.
     */
    private File recoveryFile;
    /**
     * Used as both the initial delay and the period of the timer; for example, 60000 writes the
     * file after one minute and then every minute.
     */
    private int recoveryFileWritingIntervalMillis;
    /**
     * Not final because loading the recovery file replaces the whole map with the deserialized
     * one.
     */
    private ConcurrentMap<String, Task> registry = new ConcurrentHashMap<String, Task>();
    /**
     * Kept so that the same callback instance can be handed to EventBus again when deregistering.
     */
    private EventCallback<Task.TaskStateChangeEvent> taskArchivingCallback;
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
        // putIfAbsent returns non-null only on a UUID collision, which checkState turns into an
        // IllegalStateException. The id is put on the task after the task is already visible in
        // the map.
        String uuid = UUID.randomUUID().toString();
        Preconditions.checkState(registry.putIfAbsent(uuid, task) == null);
        task.setId(uuid);
        return uuid;
    }

    @Override
    public Task getTask(String id) {
        // Live tasks win over archived ones, and the archive is asked only when the map has no
        // entry.
        Task task = registry.get(id);
        if (task == null) {
            logger.info("Retrieving task {} from archive.", id);
            task = taskArchive.getTask(id);
        }
        return task;
    }

    @Override
    public void cancelTask(String id) {
        Task task = getTask(id);

        // Only PENDING or STOPPED tasks are acted on; a request for an EXECUTING, DONE or
        // CANCELLED task does nothing. A STOPPED task is archived first, which needs owner
        // credentials, and then marked CANCELLED.
        if (task.isReadyForExecution()) {
            if (task.getState().equals(Task.State.STOPPED)) {
                moveTaskFromRegistryToArchive(task);
            }
            task.cancel();

            // If it was a PENDING task. Just remove it.
            registry.remove(id);
        }
    }

    @Override
    public Collection<Task> getTasks() {
        // Returns a view backed by the current map, so later registrations and removals show up in
        // it.
        return registry.values();
    }

    @Override
    public Collection<Task> getAllArchivedTasks() {
        return taskArchive.getAllTasks();
    }

    @Override
    public List<Task> getIncompleteTasksForUser(String username) {
        List<Task> myTasks = Lists.newArrayList();
        for (Task eachTask : registry.values()) {
            // Keeps only STOPPED or EXECUTING tasks, so PENDING tasks never appear here even
            // though they have not run yet.
            if (!eachTask.getState().equals(Task.State.STOPPED) && !eachTask.getState().equals(Task.State.EXECUTING)) {
                continue;
            }
            if (eachTask.getOwner().equals(username)) {
                myTasks.add(eachTask);
            }
        }
        return myTasks;
    }

    @Override
    public void updateTask(String id, Task task) {
        // put returns the previous value, which is null for an unknown id, so only replacing an
        // existing entry passes checkState.
        Preconditions.checkState(registry.put(id, task) != null);
    }

    @PostConstruct
    public void afterPropertiesSet() {
        // The file is read before the timer starts, so a scheduled write cannot replace the
        // recovery file with the empty map first.
        loadTasksFromRecoveryFile();
        registerTaskArchivingCallback();
        startRecoveryFileWritingTimer();
    }

    @SuppressWarnings("unchecked")
    private void loadTasksFromRecoveryFile() {
        // A missing file means a fresh start. Any exception while reading is logged and the map as
        // it stood is kept, and a stored object that is not a Map is ignored.
        if (recoveryFile != null && recoveryFile.exists()) {
            try {
                FileInputStream recoveryFileIn = new FileInputStream(recoveryFile);
                try {
                    ObjectInputStream recoveryIn = new ObjectInputStream(recoveryFileIn);
                    Object recoveryObject = recoveryIn.readObject();
                    if (recoveryObject instanceof Map) {
                        registry = (ConcurrentMap<String, Task>) recoveryObject;
                        postprocessTaskRegistryAfterRecovery();
                    }
                } finally {
                    // Closing the file stream releases the file; the ObjectInputStream wrapped
                    // around it is not closed on its own.
                    recoveryFileIn.close();
                }
            } catch (Exception exc) {
                logger.error("Cannot load tasks from recovery file " + recoveryFile, exc);
            }
        }
    }

    /**
     * Sorts the recovered tasks by state: PENDING tasks are dropped through the iterator, DONE and
     * CANCELLED tasks go to the archive, and EXECUTING or STOPPED tasks get their services back
     * and are set to STOPPED by processAfterRecovery.
     */
    private void postprocessTaskRegistryAfterRecovery() {
        Iterator<Task> tasksIterator = registry.values().iterator();
        // The recovery log lines appear only when the file held at least one task.
        if(tasksIterator.hasNext()){
            logger.info("Recovering tasks after server crash");
            while (tasksIterator.hasNext()) {
                Task nextTask = tasksIterator.next();
                Task.State taskState = nextTask.getState();
                if (taskState == Task.State.PENDING) {
                    logger.info("Removing {} task {}", taskState, nextTask.getId());
                    tasksIterator.remove();
                } else if (taskState == Task.State.DONE || taskState == Task.State.CANCELLED) {
                    logger.info("Moving {} task {} to task archive", taskState, nextTask.getId());
                    moveTaskFromRegistryToArchive(nextTask);
                } else {
                    logger.info("Recovering {} task {}", taskState, nextTask.getId());
                    setDepedenciesInTask(nextTask);
                    nextTask.processAfterRecovery();
                }
            }
            logger.info("Recovered tasks after server crash");
        }
    }

    private void setDepedenciesInTask(Task eachTask) {
        // The caller passes only tasks that are not PENDING, because those were removed first, so
        // this check always holds on that path.
        if (!eachTask.getState().equals(Task.State.PENDING)) {
            // Sets the fields by name through reflection, since Task has no setters for these
            // services.
            DirectFieldAccessor directFieldAccessor = new DirectFieldAccessor(eachTask);
            directFieldAccessor.setPropertyValue("repositoryService", repositoryService);
            directFieldAccessor.setPropertyValue("pojoConverter", pojoConverter);
        }
    }

    @Override
    public void destroy() {
        // The timer is cancelled first so that no scheduled write competes with the final one;
        // writeRecoveryFile is also synchronized.
        stopRecoveryFileWritingTimer();
        writeRecoveryFile();
        deregisterTaskArchivingCallback();
    }

    private void registerTaskArchivingCallback() {
        taskArchivingCallback = new EventCallback<Task.TaskStateChangeEvent>() {
            @Override
			public void receive(Task.TaskStateChangeEvent event) {
                Task task = event.getTask();
                // Only DONE triggers archiving here; STOPPED and CANCELLED tasks are left to
                // cancelTask or to recovery.
                if (task.getState().equals(Task.State.DONE)) {
                    moveTaskFromRegistryToArchive(task);
                }
            }
        };
        EventBus.registerForEvent(Task.TaskStateChangeEvent.class, taskArchivingCallback);
    }

    private void deregisterTaskArchivingCallback() {
        EventBus.deregisterForEvent(Task.TaskStateChangeEvent.class, taskArchivingCallback);
    }

    private void startRecoveryFileWritingTimer() {
        // The second argument makes the timer thread a daemon, so it does not keep the JVM alive;
        // the name identifies the thread.
        recoveryFileWritingTimer = new Timer(ArchivingTaskRegistry.class.getName() + "#recoveryFileWritingTimer", true);
        recoveryFileWritingTimer.schedule(new TimerTask() {
            @Override
			public void run() {
                writeRecoveryFile();
            }
        }, recoveryFileWritingIntervalMillis, recoveryFileWritingIntervalMillis);
    }

    private void stopRecoveryFileWritingTimer() {
        // Timer.cancel discards future runs, but a write that is already running still finishes.
        recoveryFileWritingTimer.cancel();
    }

    /**
     * Writes a file that allows for the recovery of the tasks in the registry. This method is synchronized so
     * concurrent writers don't overwrite each other.
     */
    private synchronized void writeRecoveryFile() {
        // FileOutputStream truncates the file, so each run replaces the whole snapshot with the
        // current map. NotSerializableException is an IOException, so a task with a field that
        // cannot be serialized is only logged.
        if (recoveryFile != null) {
            try {
                ObjectOutputStream recoveryOut = new ObjectOutputStream(new FileOutputStream(recoveryFile));
                try {
                    recoveryOut.writeObject(registry);
                } finally {
                    recoveryOut.close();
                }
            } catch (IOException exc) {
                logger.error("Cannot write task registry recovery file", exc);
            }
        }
    }

    private void moveTaskFromRegistryToArchive(final Task task) {
        // Owner credentials are transient and are set by ExecutionEngine only when the owner acts
        // on the task. A task without them fails here with a NullPointerException carrying this
        // message.
        Preconditions.checkNotNull(task.getOwnerCredentials(), "Cannot archive task " + task.getId() + " because it has no owner");
        // The archive call runs as the task's owner, and removal comes after it, so if archiveTask
        // throws, the task stays in the map.
        SecurityTemplate.executeAs(task.getOwnerCredentials(), new SecurityCallback<Object>() {
            @Override
            public Object doAs() {
                taskArchive.archiveTask(task);
                registry.remove(task.getId());
                return null;
            }
        });
    }

    private static final Logger logger = LoggerFactory.getLogger(ArchivingTaskRegistry.class);
}
