/*
 * Builds a report of the five application and environment pairs whose completed tasks, created in
 * a given date range, took longest on average. getReport searches the task archive, grouping tasks
 * by application name and environment and gathering each group's durations into a list.
 * generateDurationReport then writes each group's average back into the same result map under
 * DURATION, sorts the groups longest first and turns up to five of them into report lines. The
 * duration is formatted with formatToMinsAndSecs.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.jcr.grouping.Duration;
import com.torrotro.deployit.jcr.grouping.Function;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskArchive;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Top5LongestRunningDeployments extends DashboardWidgetBase {

    private static final String DURATIONLIST = "durationList";

    private static final String DURATION = "duration";

    private static final String ENVIRONMENT = "environment";

    private static final String APPLICATION_NAME = "applicationName";

    private Top5LongestRunningDeployments(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public static final Widget getInstance(TaskArchive taskArchive) {
        return new Top5LongestRunningDeployments(taskArchive);
    }

    @Override
    public Report getReport(Date beginDate, Date endDate) {
        final ArchivedTaskSearchParameters sp = new ArchivedTaskSearchParameters();
        // Only tasks created between the two calendar values and marked as completed are searched.
        sp.createdBetween(beginDate.getCalendar(), endDate.getCalendar()).thatCompleted();
        // Each returned map holds one group's application name and environment, plus the list of
        // durations collected under DURATIONLIST by the Duration function.
        Collection<Map<String, Object>> searchResult = taskArchive.searchTasksWithoutLoadingSteps(sp,
                        new GroupBy(Lists.newArrayList(APPLICATION_NAME, ENVIRONMENT), new Function[] { new Duration(DURATIONLIST) }));
        return generateDurationReport(searchResult);
    }

    Report generateDurationReport(Collection<Map<String, Object>> resultList) {
        // This has to run before sorting, because the comparator reads DURATION, and only this
        // step puts it into each map; without it the unboxing in compare would fail on null.
        calculateAverageDurations(resultList);

        final List<Map<String, Object>> list = Lists.newArrayList(resultList);

        Collections.sort(list, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> valueMap1, Map<String, Object> valueMap2) {
                Long duration1 = (Long) valueMap1.get(DURATION);
                Long duration2 = (Long) valueMap2.get(DURATION);

                // Negating the comparison gives descending order, so an average of 300 sorts ahead
                // of 120.
                return -duration1.compareTo(duration2);
            }
        });

        final Report report = new Report();
        
        // The limit is five lines, or fewer when there are fewer groups; three groups give three
        // lines.
        for (Map<String, Object> line : list.subList(0, Math.min(5, resultList.size()))) {
            final Report.ReportLine reportLine = report.addLine();
            reportLine.addValue(APPLICATION_NAME, line.get(APPLICATION_NAME));
            // The output key is environmentName, while the search result uses ENVIRONMENT.
            reportLine.addValue("environmentName", line.get(ENVIRONMENT));
            reportLine.addValue(DURATION, formatToMinsAndSecs((Long) line.get(DURATION)));
        }

        return report;
    }

    private void calculateAverageDurations(Collection<Map<String, Object>> resultList) {
        for (Map<String, Object> line : resultList) {
            @SuppressWarnings("unchecked")
            List<Long> durationList = (List<Long>) line.get(DURATIONLIST);
            long totalDuration = 0;
            for (Long duration : durationList) {
                totalDuration += duration;
            }
            // Integer division truncates the average, so durations 100 and 105 give 102.
            line.put(DURATION, (totalDuration / durationList.size()));
        }
    }
}
