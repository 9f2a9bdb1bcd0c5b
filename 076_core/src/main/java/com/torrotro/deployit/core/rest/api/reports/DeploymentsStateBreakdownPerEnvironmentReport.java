/*
 * Counts successful and cancelled deployment tasks per environment over a creation-date range.
 * report sets the range on the shared search parameters, then clones them once per requested
 * environment, so each search carries both the range and one environment filter. Every matching
 * task goes to addTask, which tallies it into a map keyed by the task's environment metadata.
 * Environments with no tallied task then get zero counts, and generateReport turns each map entry
 * into one report line.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;
import com.torrotro.deployit.task.archive.TaskCallback;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DeploymentsStateBreakdownPerEnvironmentReport extends TaskArchiveReport {

    public DeploymentsStateBreakdownPerEnvironmentReport(JcrTaskArchive taskArchive) {
        super(taskArchive);
    }

    public Report report(List<String> environments, DateTime startDate, DateTime endDate) {
        // Set before the loop so that each clone made below inherits the date range.
        getSearchParameters().createdBetween(startDate, endDate);
        final Map<String, TaskStateData> tasks = Maps.newHashMap();
        for (String env : environments) {
            final ArchivedTaskSearchParameters searchTasks = cloneSearchParameters().forEnvironment(env);
            taskArchive.searchTaskWithOnlyMetadata(searchTasks, new TaskCallback() {
                @Override
                public void doWithTask(ArchivedTask task) {
                    addTask(tasks, task);
                }
            });
        }
        // Ensures every requested environment yields a line; e.g. for environments [dev, prod]
        // where only dev had a DONE task, prod is added with 0 successful and 0 failed.
        for (String env : environments) {
            if (!tasks.containsKey(env)) {
                tasks.put(env, new TaskStateData());
            }
        }
        return generateReport(tasks);
    }

    private static Report generateReport(Map<String, TaskStateData> tasks) {
        final Report report = new Report();
        // Lines come out in HashMap iteration order, not in the order of the requested
        // environments.
        for (Map.Entry<String, TaskStateData> entry : tasks.entrySet()) {
            Report.ReportLine line = report.addLine();
            line.addValue("environmentName", entry.getKey());
            line.addValue("noOfSuccessfulDeployments", entry.getValue().getNoOfSuccessfulDeployments().toString());
            line.addValue("noOfFailedDeployments", entry.getValue().getNoOfFailedDeployments().toString());
        }
        return report;
    }

    private static void addTask(Map<String, TaskStateData> tasks, TaskState task) {
        String targetEntityId = TaskMetadata.getMetadata(task, "environment");
        // Only DONE counts as success and only CANCELLED as failure; tasks in any other state are
        // not counted at all.
        if (task.getState().equals(TaskExecutionState.DONE)) {
            if (!tasks.containsKey(targetEntityId)) {
                TaskStateData taskStateData = new TaskStateData();
                taskStateData.getNoOfSuccessfulDeployments().incrementAndGet();
                tasks.put(targetEntityId, taskStateData);
            } else {
                tasks.get(targetEntityId).getNoOfSuccessfulDeployments().incrementAndGet();
            }
        } else if (task.getState().equals(TaskExecutionState.CANCELLED)) {
            if (!tasks.containsKey(targetEntityId)) {
                TaskStateData taskStateData = new TaskStateData();
                taskStateData.getNoOfFailedDeployments().incrementAndGet();
                tasks.put(targetEntityId, taskStateData);
            } else {
                tasks.get(targetEntityId).getNoOfFailedDeployments().incrementAndGet();
            }
        }
    }
}
