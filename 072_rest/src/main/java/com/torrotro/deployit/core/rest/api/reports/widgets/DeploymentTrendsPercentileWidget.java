/*
 * Builds a report of the 80th-percentile duration of completed deployments for each month in a
 * date range. getReport first files archived tasks by the month of their completion date into
 * lists keyed by initializeMap. It then turns each list into a percentile through a lazy view.
 * Finally it chooses one time scale from the largest percentile, so every month's line is written
 * in the same unit.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;
import com.torrotro.deployit.task.jcrarchive.JcrTaskArchive;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DeploymentTrendsPercentileWidget extends DashboardWidgetBase {

    /**
     * Unit used for every deploymentTime value in one report; its name is also written to each
     * line as timeScale.
     */
    private enum ReportTimeScale {
        SECS, MINS, HRS
    }

    private static final int EIGHTIETH_PERCENTILE = 80;

    private DeploymentTrendsPercentileWidget(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive taskArchive) {
        return new DeploymentTrendsPercentileWidget(taskArchive);
    }

    @Override
    public Report getReport(Date begin, Date end) {
        Map<String, List<DeploymentTaskInfo>> groupedTasks = groupSuccesfulTasksByMonth(begin, end);
        Map<String, Long> monthPercentileMap = calculatePercentiles(groupedTasks);
        return generateReportData(monthPercentileMap);
    }

    /**
     * An empty list is created up front for every month key. A task whose completion month has no
     * key is then skipped by the null check instead of starting a new group. Tasks are selected by
     * creation date but filed by completion date.
     */
    private Map<String, List<DeploymentTaskInfo>> groupSuccesfulTasksByMonth(Date begin, Date end) {
        ArchivedTaskSearchParameters params = new ArchivedTaskSearchParameters()
                .createdBetween(begin.getCalendar(), end.getCalendar()).thatCompleted();

        final Map<String, List<DeploymentTaskInfo>> groupedTasks = initializeMap(begin, end,
                new Function<String, List<DeploymentTaskInfo>>() {
                    @Override
                    public List<DeploymentTaskInfo> apply(String input) {
                        return Lists.newArrayList();
                    }
                });
        taskArchive.searchTasksWithoutLoadingSteps(params, new JcrTaskArchive.TaskCallback() {

            @Override
            public void doWithTask(DeploymentTaskInfo task) {
                // add task to group. will be ignored in month not between begin and end
                String month = monthFormat.format(task.getCompletionDate().getTime());
                List<DeploymentTaskInfo> dataPerMonth = groupedTasks.get(month);
                if (dataPerMonth != null) {
                    dataPerMonth.add(task);
                }
            }
        });
        return groupedTasks;
    }

    private Map<String, Long> calculatePercentiles(Map<String, List<DeploymentTaskInfo>> groupedTasks) {
        // Maps.transformValues returns a live view, so getPercentile runs again on every value
        // read. Both findTimeScale and generateReportData read the values, and each read sorts the
        // same list again.
        return Maps.transformValues(groupedTasks, new Function<List<DeploymentTaskInfo>, Long>() {
            @Override
            public Long apply(List<DeploymentTaskInfo> input) {
                return getPercentile(input, EIGHTIETH_PERCENTILE);
            }
        });
    }

    /**
     * Sorts the month's list in place by ascending duration and returns the duration at a
     * rank-based index. A month with no tasks yields 0.
     */
    private long getPercentile(List<DeploymentTaskInfo> tasks, int percentileRatio) {
        if (tasks.size() == 0) {
            return 0;
        }
        Collections.sort(tasks, new Comparator<DeploymentTaskInfo>() {
            @Override
            public int compare(DeploymentTaskInfo o1, DeploymentTaskInfo o2) {
                return Long.valueOf(o1.getDurationInMillis()).compareTo(o2.getDurationInMillis());
            }
        });
        // The rank is round(p*n/100 + 0.5), made zero-based by the decrement. For 10 tasks at 80,
        // 8.0 + 0.5 = 8.5 rounds to 9, giving index 8, the ninth shortest. For 1 task, 1.3 rounds
        // to 1, giving index 0.
        Long indexOfPercentile = Long.valueOf(Math.round((((double) percentileRatio * tasks.size()) / 100.0) + 0.5));
        if (indexOfPercentile > 0)
            indexOfPercentile--;
        DeploymentTaskInfo task = tasks.get(indexOfPercentile.intValue());
        return task.getDurationInMillis();
    }

    private Report generateReportData(Map<String, Long> monthPercentileMap) {
        Report report = new Report();
        // One scale, chosen from the largest percentile, is applied to every line so that months
        // stay comparable.
        ReportTimeScale timeScale = findTimeScale(monthPercentileMap);

        for (String month : monthPercentileMap.keySet()) {
            Report.ReportLine line = report.addLine();
            line.addValue("month", month);
            line.addValue("timeScale", timeScale.toString());
            switch (timeScale) {
                case SECS:
                    line.addValue("deploymentTime", formatToSecs(monthPercentileMap.get(month)));
                    break;
                case MINS:
                    line.addValue("deploymentTime", formatToMins(monthPercentileMap.get(month)));
                    break;
                default:
                    line.addValue("deploymentTime", formatToHours(monthPercentileMap.get(month)));
                    break;
            }

        }
        return report;
    }

    private ReportTimeScale findTimeScale(Map<String, Long> monthPercentileMap) {
        // Collections.max throws on an empty collection, so at least one month key is needed.
        Long maxDeploymentTime = Collections.max(monthPercentileMap.values());
        // Under 600 seconds uses seconds, under 600 minutes uses minutes, and anything longer uses
        // hours. For example, 450,000 ms is 450 s, so SECS; 3,600,000 ms is 3,600 s but only 60
        // min, so MINS.
        if (TimeUnit.MILLISECONDS.toSeconds(maxDeploymentTime) < 600) {
            return ReportTimeScale.SECS;
        }
        if (TimeUnit.MILLISECONDS.toMinutes(maxDeploymentTime) < 600) {
            return ReportTimeScale.MINS;
        }
        return ReportTimeScale.HRS;
    }

}
