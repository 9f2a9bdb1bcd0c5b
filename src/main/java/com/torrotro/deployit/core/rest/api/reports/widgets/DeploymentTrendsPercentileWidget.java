/*
 * Builds a month-by-month report of average deployment duration between two dates. getReport pulls
 * per-period average durations from the task archive, and transformResult groups them by year and
 * then month. It then walks each calendar month from begin through end and emits one report line
 * per month. Each line carries the month, a time-scale label and the duration formatted in that
 * scale. The scale is chosen from the largest monthly average of the same year, so all months of a
 * year share one unit.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.analytics.AverageDeploymentsDurationOverTimeReportLine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class DeploymentTrendsPercentileWidget extends DashboardWidgetBase {
    /**
     * Report value keys, shared by every line so consumers can read the chosen unit and the
     * formatted duration.
     */
    private static final String TIME_SCALE = "timeScale";

    private static final String DEPLOYMENT_TIME = "deploymentTime";

    /**
     * Units a line can be expressed in; the constant's name is written verbatim as the timeScale
     * value.
     */
    private static enum ReportTimeScale {
        SECS, MINS, HRS;
    }

    ;

    public DeploymentTrendsPercentileWidget(TaskArchive taskArchive) {
        super(taskArchive);
    }

    @Override
    public Report getReport(DateTime begin, DateTime end) {
        return transformResult(taskArchive.averageDurationDeploymentsOverTime(begin, end), begin, end);
    }

    private Report transformResult(Collection<AverageDeploymentsDurationOverTimeReportLine> searchResult, DateTime begin, DateTime end) {
        Report report = new Report();
        // An inverted range yields a report with no lines rather than an error.
        if (end.isBefore(begin)) {
            return report;
        }

        // Maps year, then month, to the plain mean of durationMillis over the rows for that month,
        // so rows are not weighted by how many deployments they cover. Inner maps exist only for
        // months that had rows, so they are never empty.
        Map<Integer, Map<Integer, Double>> searchResultGroupedByYearMonth = searchResult.stream()
            .collect(Collectors.groupingBy(AverageDeploymentsDurationOverTimeReportLine::year, 
                Collectors.groupingBy(AverageDeploymentsDurationOverTimeReportLine::monthno, 
                    Collectors.averagingLong(AverageDeploymentsDurationOverTimeReportLine::durationMillis))));
            
        DateTime current = begin;
        // Compares year and month only, so the end's month is included whatever its day: begin in
        // November and end in February of the next year gives Nov, Dec, Jan, Feb.
        while (current.getYear() < end.getYear()
                || (current.getYear() == end.getYear() && current.getMonthOfYear() <= end.getMonthOfYear())) {
            // This is the whole year's month map, null when the archive had no rows for that year;
            // the month is picked out in addReportLine.
            Map<Integer, Double> monthDurationResult = searchResultGroupedByYearMonth.get(current.getYear());
            addReportLine(report, current.getMonthOfYear(), monthDurationResult);
            current = current.plusMonths(1);
        }

        return report;
    }

    /**
     * Find the time scale of the deployments, depending on the max value.
     * The max value is the largest average deployment duration among the months in the given map.
     *
     * @return Enum that indicate what type of time scale should be used
     *         (seconds, minutes, hours)
     */
    private static ReportTimeScale findTimeScale(Map<Integer, Double> averageDurationByMonth) {
        // A null map gives 0 and so SECS. Collections.max is safe because grouped maps are never
        // empty. longValue drops fractional milliseconds.
        Long maxDeploymentTime = averageDurationByMonth == null ? 0L: Collections.max(averageDurationByMonth.values()).longValue();
        // Below 600 seconds (ten minutes) uses seconds, below 600 minutes (ten hours) uses
        // minutes, otherwise hours. For example, 2,400,000 ms is 2400 s, which is too many, but 40
        // min, so MINS.
        if (TimeUnit.MILLISECONDS.toSeconds(maxDeploymentTime) < 600l) {
            return ReportTimeScale.SECS;
        } else if (TimeUnit.MILLISECONDS.toMinutes(maxDeploymentTime) < 600l) {
            return ReportTimeScale.MINS;
        } else {
            return ReportTimeScale.HRS;
        }
    }

    private static void addReportLine(Report report, int month, Map<Integer, Double> monthDurationResult) {

        ReportLine line = report.addLine();

        line.addValue("month", getFormattedMonth(month));

        // A month without data, or a year without data, reports 0; the fractional part of the
        // average is truncated.
        Long averageDuration = monthDurationResult == null || monthDurationResult.get(month) == null ? 0l:  monthDurationResult.get(month).longValue();
        
        // The scale comes from the year's map, not this month's value, so a quiet month is shown
        // in the same unit as the busiest month of its year.
        ReportTimeScale timeScale = findTimeScale(monthDurationResult);
        line.addValue(TIME_SCALE, timeScale.toString());

        switch (timeScale) {
            case SECS:
                line.addValue(DEPLOYMENT_TIME, formatToSecs(averageDuration));
                break;
            case MINS:
                line.addValue(DEPLOYMENT_TIME, formatToMins(averageDuration));
                break;
            default:
                line.addValue(DEPLOYMENT_TIME, formatToHours(averageDuration));
        }
    }
}
