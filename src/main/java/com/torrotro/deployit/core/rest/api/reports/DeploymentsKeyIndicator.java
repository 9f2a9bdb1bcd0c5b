/*
 * Counts archived tasks by status and type and averages the duration of DONE tasks, writing each
 * result as a string value on a report line. report fills a single line from all rows, while
 * indicators is static so that the per-CI report can reuse it.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.task.archive.TaskArchive;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/** Key indicators of the matching deployments: successful, retried, failed, rolled back, average duration (hh:mm:ss). */
public class DeploymentsKeyIndicator extends TaskArchiveReport {

    /**
     * Prints hours, minutes and seconds with at least two digits each, zeros included; 3725000 ms,
     * for example, prints as 01:02:05.
     */
    private static final PeriodFormatter HH_MM_SS = new PeriodFormatterBuilder().minimumPrintedDigits(2).printZeroAlways()
            .appendHours().appendSeparator(":").appendMinutes().appendSeparator(":").appendSeconds().toFormatter();

    public DeploymentsKeyIndicator(TaskArchive taskArchive) {
        super(taskArchive);
    }

    public Report report() {
        Report report = new Report();
        indicators(report.addLine(), rows(null, null));
        return report;
    }

    static void indicators(Report.ReportLine line, List<Map<String, Object>> rows) {
        long done = rows.stream().filter(r -> is(r, "DONE")).count();
        line.addValue("noOfSuccessfulDeployments", String.valueOf(done));
        // A retried deployment is a DONE task with a failure_count above 0, so it is counted as
        // successful as well.
        line.addValue("noOfRetriedDeployments", String.valueOf(rows.stream().filter(r -> is(r, "DONE") && ((Number) r.get("failure_count")).intValue() > 0).count()));
        line.addValue("noOfFailedDeployments", String.valueOf(rows.stream().filter(r -> is(r, "CANCELLED")).count()));
        line.addValue("noOfRollbacks", String.valueOf(rows.stream().filter(r -> "ROLLBACK".equals(r.get("task_type"))).count()));
        // Durations are summed over DONE rows only, skipping null ones; two DONE rows of 60000 and
        // 120000 ms average 90000 ms, printed 00:01:30.
        long total = rows.stream().filter(r -> is(r, "DONE") && r.get("duration") != null).mapToLong(r -> ((Number) r.get("duration")).longValue()).sum();
        // With no DONE rows the average is 0, printed 00:00:00, so there is no division by zero.
        line.addValue("averageDuration", HH_MM_SS.print(new Duration(done == 0 ? 0 : total / done).toPeriod()));
    }
}
