/*
 * Declares an archive that takes DeploymentTask objects in and hands them back as
 * DeploymentTaskInfo, looked up by id or by ArchivedTaskSearchParameters; getAllTaskIds returns
 * only the ids.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface TaskArchive {

    void archiveTask(final DeploymentTask task);

    DeploymentTaskInfo getTask(final String taskId);

    Collection<DeploymentTaskInfo> searchTasks(final ArchivedTaskSearchParameters searchParameters);

    Collection<DeploymentTaskInfo> searchTasksWithoutLoadingSteps(final ArchivedTaskSearchParameters searchParameters);

    /**
     * Callback forms take the same search parameters as the collection forms but deliver results
     * through a JcrTaskArchive.TaskCallback rather than as a return value.
     */
    void searchTasks(ArchivedTaskSearchParameters searchParameters, JcrTaskArchive.TaskCallback callback);

    void searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters searchParameters, JcrTaskArchive.TaskCallback callback);

    Collection<Map<String, Object>> searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters searchParameters, GroupBy groupBy);

    List<String> getAllTaskIds();
}
