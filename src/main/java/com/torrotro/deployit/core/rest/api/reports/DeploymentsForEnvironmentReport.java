/*
 * Lists the archived tasks of one calendar day whose environment is the given one or lies below
 * it, one line per task with its id, package, type, status, owner and dates.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.task.archive.TaskArchive;

import java.util.Map;

import org.joda.time.DateTime;

/** The deployments of the day of the given date to the given environment or to environments under it. */
public class DeploymentsForEnvironmentReport extends TaskArchiveReport {

    public DeploymentsForEnvironmentReport(TaskArchive taskArchive) {
        super(taskArchive);
    }

    public Report report(String parent, DateTime date) {
        // The window runs from midnight to one millisecond before the next midnight in the date's
        // zone; a date at 10:30, for example, gives 00:00:00.000 to 23:59:59.999.
        DateTime day = date.withTimeAtStartOfDay();
        getSearchParameters().createdBetween(day, day.plusDays(1).minusMillis(1)).orderBy("startDate", true);
        Report report = new Report();
        for (Map<String, Object> row : rows(null, null)) {
            String environment = (String) row.get("environment");
            // The match needs the "/" so that Environments/Dev matches Environments/Dev/App but
            // not Environments/DevOps.
            if (environment.equals(parent) || environment.startsWith(parent + "/")) {
                Report.ReportLine line = report.addLine();
                // Archive column names are renamed on the line, for example owner becomes user and
                // end_date becomes completionDate.
                line.addValue("taskId", row.get("task_id"));
                line.addValue("environment", environment);
                line.addValue("package", row.get("packages"));
                line.addValue("type", row.get("task_type"));
                line.addValue("status", row.get("status"));
                line.addValue("user", row.get("owner"));
                line.addValue("startDate", row.get("start_date"));
                line.addValue("completionDate", row.get("end_date"));
            }
        }
        return report;
    }
}
