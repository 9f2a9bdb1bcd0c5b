/*
 * Builds a histogram of completed deployment durations, bucketed by distance from the mean in
 * standard deviations. getReport fetches the tasks created in the range. generateReport computes
 * the mean and the sample standard deviation in whole milliseconds and derives up to five
 * ascending limits from them. It then counts tasks into the gaps between those limits and writes
 * one line per bucket with its interval, percentage and count.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.TaskArchive;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class DeploymentsDurationFrequencyWidget extends DashboardWidgetBase {

    private static final String INTERVAL = "interval";

    private static final String DEPLOYMENT_PERCENT = "deploymentPercent";
    private static final String NUM_OF_DEPLOYMENT = "numOfDeployment";

    /**
     * Uses at most two decimals and a '.' separator whatever the default locale is. It also
     * formats the integer counts, which print without decimals.
     */
    private final DecimalFormat format = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));


    public DeploymentsDurationFrequencyWidget(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive taskArchive) {
        return new DeploymentsDurationFrequencyWidget(taskArchive);
    }

    @Override
    public Report getReport(Date begin, Date end) {
        ArchivedTaskSearchParameters sp = new ArchivedTaskSearchParameters().createdBetween(begin.getCalendar(), end.getCalendar()).thatCompleted();
        Collection<DeploymentTaskInfo> foundTasks = taskArchive.searchTasksWithoutLoadingSteps(sp);
        // Returning here keeps mean from dividing by zero.
        if (foundTasks.size() == 0) {
           return new Report();
        }
        return generateReport(foundTasks);
    }

    private Report generateReport(Collection<DeploymentTaskInfo> foundTasks) {
        long mean = mean(foundTasks);
        long standardDeviation = standardDeviation(mean, foundTasks);
        List<Long> clusterLimits = clusterLimits(mean, standardDeviation);
        return createDetails(foundTasks, clusterLimits);
    }

    private long mean(Collection<DeploymentTaskInfo> tasks) {
        long total = 0;
        for (DeploymentTaskInfo taskState : tasks) {
            total += taskState.getDurationInMillis();
        }
        // Integer division truncates; for example, 1000, 2000 and 2500 ms give 5500 / 3 = 1833.
        return total / tasks.size();
    }

    /**
     * Sample standard deviation with an n - 1 divisor; a single task gives 0. For 1000, 2000 and
     * 3000 ms with mean 2000, the squared distances sum to 2,000,000; divided by 2 and rooted,
     * that gives 1000. The long division happens before the square root, so any fraction is
     * dropped.
     */
    private long standardDeviation(long mean, Collection<DeploymentTaskInfo> tasks) {
        if (tasks.size() > 1) {
            long total = 0;
            for (DeploymentTaskInfo taskState : tasks) {
                long distance = taskState.getDurationInMillis() - mean;
                total += (distance * distance);
            }
            return (long)Math.sqrt(total / (tasks.size() - 1));
        }
        return 0;
    }

    /**
     * Limits ascend from mean - 2sd through mean + 2sd. The lower two are kept only when positive,
     * and with sd 0 only the mean remains. Mean 2000 and sd 1000 give [1000, 2000, 3000, 4000],
     * because mean - 2sd is 0.
     */
    private List<Long> clusterLimits(long mean, long standardDeviation) {
        List<Long> clusterLimits = Lists.newArrayList();
        if (standardDeviation > 0 && mean - standardDeviation - standardDeviation > 0) {
            clusterLimits.add(mean - standardDeviation - standardDeviation);
        }
        if (standardDeviation > 0 && mean - standardDeviation > 0) {
            clusterLimits.add(mean - standardDeviation);
        }
        clusterLimits.add(mean);
        if (standardDeviation > 0) {
        clusterLimits.add(mean + standardDeviation);
        clusterLimits.add(mean + standardDeviation +  standardDeviation);
        }
        return clusterLimits;
    }

    private Report createDetails(Collection<DeploymentTaskInfo> tasks, List<Long> clusterLimits) {
        Report report = new Report();
        int[] clusters = cluster(tasks, clusterLimits);
        int totalDeployments = tasks.size();

        // With a single task, sd is 0, the only limit is the mean and the task's duration equals
        // it. That task lands in the last bucket, and the empty '<' line is left out.
        if (totalDeployments > 1) {
            Report.ReportLine firstLine = report.addLine();
            firstLine.addValue(INTERVAL, "<" + formatToMinsAndSecs(clusterLimits.get(0)));
            firstLine.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(clusters[0], totalDeployments)));
            firstLine.addValue(NUM_OF_DEPLOYMENT, format.format(clusters[0]));
        }
        // Line i covers durations from limit i-1 up to, but not including, limit i, matching
        // bucket i from cluster.
        for (int i = 1; i < clusterLimits.size(); i++) {
            Report.ReportLine line = report.addLine();
            line.addValue(INTERVAL, formatToMinsAndSecs(clusterLimits.get(i - 1)) + " - " + formatToMinsAndSecs(clusterLimits.get(i)));
            line.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(clusters[i], totalDeployments)));
            line.addValue(NUM_OF_DEPLOYMENT, format.format(clusters[i]));
        }
        Report.ReportLine lastLine = report.addLine();
        lastLine.addValue(INTERVAL, ">" + formatToMinsAndSecs(clusterLimits.get(clusterLimits.size() - 1)));
        lastLine.addValue(DEPLOYMENT_PERCENT, format.format(getPercentage(clusters[clusters.length - 1], totalDeployments)));
        lastLine.addValue(NUM_OF_DEPLOYMENT, format.format(clusters[clusters.length - 1]));
        return report;
    }

    /**
     * Bucket i counts tasks shorter than limit i but not shorter than any earlier limit; the extra
     * last bucket holds tasks at or above the largest limit. With limits [1000, 2000, 3000, 4000],
     * durations 1000, 2000 and 3000 give [0, 1, 1, 1, 0], because a duration equal to a limit
     * falls into the next bucket.
     */
    private int[] cluster(Collection<DeploymentTaskInfo> tasks, List<Long> clusterLimits) {
        int[] cluster = new int[clusterLimits.size()+1];
        for (DeploymentTaskInfo taskState : tasks) {
            boolean aboveMaxLimit = true;
            for (int i = 0; i < clusterLimits.size(); i++) {
                Long limit = clusterLimits.get(i);
                if (taskState.getDurationInMillis() < limit) {
                    cluster[i]++;
                    aboveMaxLimit = false;
                    break;
                }
            }
            if (aboveMaxLimit) {
                cluster[clusterLimits.size()]++;
            }
        }
        return cluster;
    }

}
