package com.torrotro.deployit.task;

import java.util.Collection;
import java.util.List;

public interface TaskRegistry {
    /**
     * Gives the task a new id, sets it on the task and returns it.
     */
    String registerTask(Task task);

    Task getTask(String id);

    /**
     * Does nothing unless the task is PENDING or STOPPED.
     */
    void cancelTask(String id);

    void updateTask(String id, Task task);

    /**
     * Returns the tasks of the given user that are in STOPPED or EXECUTING state.
     * @return the user's incomplete tasks
     */
    List<Task> getIncompleteTasksForUser(String username);

    Collection<Task> getAllArchivedTasks();

    Collection<Task> getTasks();

    void destroy();

}
