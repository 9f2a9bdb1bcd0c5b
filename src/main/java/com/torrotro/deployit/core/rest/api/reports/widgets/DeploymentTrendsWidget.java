/*
 * Builds a monthly deployment-outcome report between two dates. getReport fetches throughput rows
 * from the task archive, and transformResult sums their amounts by year, month and execution
 * state. It then steps a month at a time from begin and writes one line per visited month. A
 * visited month with no data gets a zero-filled line, so consecutive months are never skipped.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.deployit.task.archive.DeploymentResult;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.analytics.ThroughputReportLine;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class DeploymentTrendsWidget extends DashboardWidgetBase {
    private static final String PERCENTAGE_SUCCESSFUL_DEPLOYMENTS = "percentageSuccessfulDeployments";

    public DeploymentTrendsWidget(TaskArchive taskArchive) {
        super(taskArchive);
    }

    @Override
    public final Report getReport(DateTime begin, DateTime end) {
        Collection<ThroughputReportLine> searchResult = taskArchive.throughput(begin, end);
        return transformResult(searchResult, begin, end);
    }

    private Report transformResult(Collection<ThroughputReportLine> searchResult, DateTime begin, DateTime end) {
        Report report = new Report();
        if (end.isBefore(begin)) {
            return report;
        }

        // Year to month to execution-state name to summed amount; state keys are strings, hence
        // the lookups by DeploymentResult names below.
        Map<Integer, Map<Integer, Map<String, Integer>>> searchResultGroupedByYearMonthDeployResult = searchResult.stream()
            .collect(Collectors.groupingBy(ThroughputReportLine::year, 
                Collectors.groupingBy(ThroughputReportLine::monthno, 
                    Collectors.groupingBy(ThroughputReportLine::executionState, 
                        Collectors.summingInt(ThroughputReportLine::amount)))));
        
        DateTime current = begin;
        // Steps by whole months keeping begin's day, and stops once current is not before end. The
        // isEqual(begin) test holds only on the first pass, so begin equal to end still yields one
        // line. For example, begin on the 15th of January and end on the 10th of March gives lines
        // for January and February only.
        while (current.isBefore(end) || current.isEqual(begin)) {
            // Null when the archive returned nothing for this year; handled by the zero line
            // below.
            Map<Integer, Map<String, Integer>> monthDeployResultCount = searchResultGroupedByYearMonthDeployResult.get(current.getYear());
            int currentMonth = current.monthOfYear()
                .get();
            if (monthDeployResultCount == null) {
                addReportLine(report, currentMonth);
            } else {
                Map<String, Integer> monthAmounts = monthDeployResultCount.get(currentMonth);
                    if (monthAmounts == null) {
                        addReportLine(report, currentMonth);
                    } else {
                        // States missing from the month's map count as 0.
                        addReportLine(report, currentMonth, 
                            monthAmounts.getOrDefault(DeploymentResult.ROLLBACK.name(), 0),
                            monthAmounts.getOrDefault(DeploymentResult.SUCCESS.name(), 0),
                            monthAmounts.getOrDefault(DeploymentResult.ABORTED.name(), 0),
                            monthAmounts.getOrDefault(DeploymentResult.FAILED.name(), 0),
                            monthAmounts.getOrDefault(DeploymentResult.TOTAL.name(), 0)
                    );
                }
            }
            current = current.plusMonths(1);
        }

        return report;
    }

    /**
     * Zero-filled line, keeping the column set identical to lines that have data.
     */
    private static void addReportLine(Report report, Integer month) {
        addReportLine(report, month, 0, 0, 0, 0, 0);
    }

    private static void addReportLine(Report report, Integer month, int rollbackDeployments, int successDeployments, int abortedDeployments,
        int failedDeployments, int totalDeployments) {
        ReportLine line = report.addLine();

        line.addValue("month", getFormattedMonth(month));
        line.addValue("noOfRollbacks", String.valueOf(rollbackDeployments));
        line.addValue("noOfSuccessfulDeployments", String.valueOf(successDeployments));
        line.addValue("noOfAbortedDeployments", String.valueOf(abortedDeployments));
        line.addValue("noOfFailedDeployments", String.valueOf(failedDeployments));
        // Only the success and total counts feed the percentage; the rollback, aborted and failed
        // counts are reported but not used here.
        line.addValue(PERCENTAGE_SUCCESSFUL_DEPLOYMENTS, getFormattedPercentage(successDeployments, totalDeployments));
    }
}
