/*
 * Contract for storing deployment tasks and querying them back as DeploymentTaskInfo. Results come
 * either as returned collections or through a JcrTaskArchive.TaskCallback, with variants that skip
 * loading steps and one that returns grouped rows as maps. It also lists every archived task id
 * and environment.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface TaskArchive {
    void archiveTask(DeploymentTask deploymentTask);

    DeploymentTaskInfo getTask(String taskId);

    Collection<DeploymentTaskInfo> searchTasks(ArchivedTaskSearchParameters parameters);

    Collection<DeploymentTaskInfo> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters parameters);

    void searchTasks(ArchivedTaskSearchParameters parameters, JcrTaskArchive.TaskCallback taskCallback);

    void searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters parameters, JcrTaskArchive.TaskCallback taskCallback);

    Collection<Map<String, Object>> searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters searchParameters, GroupBy groupBy);

    List<String> getAllTaskIds();

    List<String> getAllEnvironments();

}
