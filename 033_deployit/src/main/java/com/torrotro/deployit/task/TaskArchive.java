package com.torrotro.deployit.task;

import java.util.List;

/**
 * Archive to store completed {@link Task}s.
 */
public interface TaskArchive {
    /**
     * Adds a Task object to the archive.
     * 
     * @param task
     *            the task to archive
     */
    void archiveTask(Task task);

    /**
     * Finds and returns the archived Task with the specified ID.
     * 
     * @param taskId
     *            the ID of the task to find
     */
    Task getTask(String taskId);

    /**
     * Returns a list of all archived tasks.
     * 
     * @return a list of all archived tasks
     */
    List<Task> getAllTasks();
}
