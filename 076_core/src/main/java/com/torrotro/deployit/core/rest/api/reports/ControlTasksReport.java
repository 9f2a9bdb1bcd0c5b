/*
 * Builds a report of archived control tasks within a date range that the current user may see. The
 * constructor fixes the search to control-type tasks between the two dates. createReport then
 * streams each matching task's metadata through a callback, which filters it by cloud-operation
 * marker and permission. Each task that passes becomes one line in a shared Report, which is
 * returned once the search completes.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.security.permission.PermissionHandler;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;
import com.torrotro.deployit.task.archive.TaskCallback;

import java.util.EnumSet;

import org.joda.time.DateTime;

public class ControlTasksReport extends TaskArchiveReport {
    private final PermissionHandler permissionHandler;

    public ControlTasksReport(JcrTaskArchive taskArchive, DateTime startDate, DateTime endDate, PermissionHandler permissionHandler) {
        super(taskArchive);
        Preconditions.checkNotNull(permissionHandler, "Argument [permissionHandler] must be set");
        this.permissionHandler = permissionHandler;
        // Both filters go onto the inherited search parameters, so every later createReport call
        // reuses the same range and type.
        getSearchParameters().inDateTimeRange(startDate, endDate);
        getSearchParameters().thatAreOfType(EnumSet.of(TaskType.CONTROL));
    }

    public Report createReport() {
        final Report report = new Report();
        taskArchive.searchTaskWithOnlyMetadata(getSearchParameters(), new TaskCallback() {
            @Override
            public void doWithTask(ArchivedTask t) {
                // Tasks with any non-empty cloudOperation metadata are dropped before the
                // permission checks run.
                if(!Strings.isNullOrEmpty(t.getMetadata().get("cloudOperation"))) {
                    return;
                }

                String targetCI = t.getMetadata().get("controlTaskTargetCI");
                // A task without a target CI is kept only for admins; for a non-admin it is
                // dropped here without consulting hasPermission.
                if (Strings.isNullOrEmpty(targetCI) && !permissionHandler.isCurrentUserAdmin()) {
                    return;
                }

                if (!permissionHandler.hasPermission(targetCI)) {
                    return;
                }

                Report.ReportLine line  = report.addLine();
                line.addValue("taskId", t.getId());
                line.addValue("started", t.getStartDate().toString());
                line.addValue("finished", t.getCompletionDate().toString());
                line.addValue("description", t.getDescription());
                line.addValue("owner", t.getOwner());
                line.addValue("state", t.getState().name());
                // After the six fixed columns, every metadata entry of the task is copied onto the
                // line under its own key.
                for (String key : t.getMetadata().keySet()) {
                    line.addValue(key, t.getMetadata().get(key));
                }
            }
        });
        return report;
    }
}
