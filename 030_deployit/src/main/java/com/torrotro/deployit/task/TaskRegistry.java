/*
 * Declares a registry of Task objects: registerTask returns a String, getTask and cancelTask take
 * a String id, and getTaskArchive exposes a TaskArchive.
 */
package com.torrotro.deployit.task;

import java.util.Collection;
import java.util.List;

public interface TaskRegistry {

    String registerTask(Task task);

    Task getTask(String id);

    void cancelTask(String id);

    List<Task> getIncompleteTasksForUser(String userName);

    Collection<Task> getTasks();

    TaskArchive getTaskArchive();

    public void destroy();
}
