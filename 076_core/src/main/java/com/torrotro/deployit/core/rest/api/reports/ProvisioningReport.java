/*
 * Lists archived control tasks as report lines, one per task, in the order the archive search
 * delivers them. The constructor restricts the inherited search parameters to control-type tasks.
 * report streams the matching tasks' metadata through a callback that writes the owner, state,
 * formatted start and completion dates, a type label and three cloud metadata values. getTaskType
 * turns the task's taskType metadata into that label.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;
import com.torrotro.deployit.task.archive.TaskCallback;

import java.util.EnumSet;

/**
 * Shows a list of provisioning tasks.
 */
public class ProvisioningReport extends TaskArchiveReport {
    public ProvisioningReport(JcrTaskArchive taskArchive) {
        super(taskArchive);
        this.getSearchParameters().thatAreOfType(EnumSet.of(TaskType.CONTROL));
    }

    public Report report() {
        final Report report = new Report();
        taskArchive.searchTaskWithOnlyMetadata(getSearchParameters(), new TaskCallback() {
            @Override
            public void doWithTask(ArchivedTask task) {
                Report.ReportLine line = report.addLine();
                line.addValue("taskId", task.getId());
                line.addValue("user", task.getOwner());
                line.addValue("status", task.getState().name());
                line.addValue("startDate", ReportUtils.FORMATTER.print(task.getStartDate()));
                line.addValue("completionDate", ReportUtils.FORMATTER.print(task.getCompletionDate()));
                line.addValue("type", getTaskType(task));
                line.addValue("cloudOperation", TaskMetadata.getMetadata(task, "cloudOperation"));
                line.addValue("cloudEnvironmentId", TaskMetadata.getMetadata(task, "cloudEnvironmentId"));
                line.addValue("cloudEnvironmentTemplateId", TaskMetadata.getMetadata(task, "cloudEnvironmentTemplateId"));
            }
        });
        return report;
    }

    private static String getTaskType(ArchivedTask task) {
        String taskType = "Unknown";
        // Enum.valueOf throws IllegalArgumentException when the metadata value is not a TaskType
        // name and NullPointerException when it is null; the default branch rejects every other
        // type, so CONTROL is the only value that yields a label.
        TaskType type = TaskType.valueOf(TaskMetadata.getMetadata(task, "taskType"));
        switch (type) {
            case CONTROL:
                taskType = "Control";
                break;
            default:
                throw new IllegalArgumentException(String.format("Unexpected taskType in ProvisioningReport '%s'", type.name()));
        }
        return taskType;
    }
}
