/*
 * Contract behind ExecutionEngine for registering tasks (returning their id), looking them up,
 * cancelling them, listing incomplete ones per user or overall, and reassigning them.
 */
package com.torrotro.deployit.task;

import java.util.Collection;
import java.util.List;

public interface TaskRegistry {
    String registerTask(Task task);

    Task getTask(String id);

    void cancelTask(String taskId);

    List<Task> getIncompleteTasksForUser(String userName);

    List<Task> getAllIncompleteTasks();

    Collection<Task> getTasks();

    TaskArchive getTaskArchive();

    void destroy();

    void assignTask(String taskId, String userName);

    void assignMyTask(String taskId, String userName);
}
