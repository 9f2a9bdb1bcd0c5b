/*
 * Reports the five application and environment groups that have the most archived deployments
 * passing the subclass's accept test in a date range. getReport has the archive group the tasks by
 * application, environment, state and failure count, and count each group. getTop5 then totals
 * every group per application and environment and keeps the accepted groups. It sorts them and
 * writes the first five with their count, the pair's total and the share as a percentage.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.jcr.grouping.Count;
import com.torrotro.deployit.jcr.grouping.Function;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class Top5DeploymentsByState extends DashboardWidgetBase {

    /**
     * These keys name the grouping fields in each result map. Subclasses in this package can read
     * them inside accept.
     */
    static final String FAILURE_COUNT = "failureCount";
    static final String STATE = "state";
    static final String COUNT = "count";
    static final String APPLICATION_NAME = "applicationName";
    static final String ENVIRONMENT = "environment";

    /**
     * Chooses which grouped rows compete for the top five; rejected rows still count toward the
     * per-pair totals.
     */
    abstract boolean accept(Map<String, Object> line);

    @Override
    public Report getReport(Date begin, Date end) {
        ArchivedTaskSearchParameters sp = new ArchivedTaskSearchParameters();
        sp.createdBetween(begin.getCalendar(), end.getCalendar());

        // No completion filter is set, so groups for every state feed the totals. Each result map
        // holds the four grouping values plus the group size under COUNT, which is later cast to
        // Integer.
        Collection<Map<String, Object>> searchResult = taskArchive.searchTasksWithoutLoadingSteps(sp, new GroupBy(Lists.newArrayList(
                APPLICATION_NAME, ENVIRONMENT, STATE, FAILURE_COUNT), (Function) new Count(COUNT)));
        return getTop5(searchResult);
    }

    private Report getTop5(Collection<Map<String, Object>> searchResult) {
        // Totals are taken before filtering, so the percentage is a share of all of the pair's
        // deployments in the range.
        Map<String, Integer> totalsMap = calculateTotalsPerApplicationPerEnvironment(searchResult);
        List<Map<String, Object>> list = filterByState(searchResult);
        Collections.sort(list, new Top5Comparator(totalsMap));

        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        Report report = new Report();
        // subList keeps at most five rows and also works when there are fewer.
        for (Map<String, Object> line : list.subList(0, Math.min(list.size(), 5))) {
            Report.ReportLine reportLine = report.addLine();
            String applicationOnEnvrionment = (String) line.get(APPLICATION_NAME) + "-" + (String) line.get(ENVIRONMENT);
            reportLine.addValue(APPLICATION_NAME, (String) line.get(APPLICATION_NAME));
            reportLine.addValue("environmentName", (String) line.get(ENVIRONMENT));
            reportLine.addValue("numOfDeployments", line.get(COUNT).toString());
            reportLine.addValue("totalDeployments", totalsMap.get(applicationOnEnvrionment).toString());
            reportLine.addValue("percentage", df.format(getPercentage((Integer) line.get(COUNT),
                    totalsMap.get(applicationOnEnvrionment))));
        }
        return report;
    }

    private Map<String, Integer> calculateTotalsPerApplicationPerEnvironment(Collection<Map<String, Object>> resultList) {
        Map<String, Integer> totals = Maps.newHashMap();
        for (Map<String, Object> line : resultList) {
            // The key joins application and environment with '-'. getTop5 and the comparator
            // rebuild it in the same form, and it must stay identical for their lookups to match.
            String applicationOnEnvrionment = (String) line.get(APPLICATION_NAME) + "-" + (String) line.get(ENVIRONMENT);
            Integer total = totals.get(applicationOnEnvrionment);
            if (total == null) {
                total = (Integer) line.get(COUNT);
            } else {
                total += (Integer) line.get(COUNT);
            }
            totals.put(applicationOnEnvrionment, total);
        }
        return totals;
    }

    private List<Map<String, Object>> filterByState(Collection<Map<String, Object>> searchResult) {
        List<Map<String, Object>> list = Lists.newArrayList();
        for (Map<String, Object> line : searchResult) {
            if (accept(line)) {
                list.add(line);
            }
        }
        return list;
    }

    /**
     * Sorts by count, descending. On equal counts, the pair with the smaller total, and so the
     * higher percentage, comes first: 3 of 4 ranks above 3 of 10.
     */
    private final static class Top5Comparator implements Comparator<Map<String, Object>> {

        private final Map<String, Integer> totalsMap;


        private Top5Comparator(Map<String, Integer> totalsMap) {
            this.totalsMap = totalsMap;
        }

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            int comparisonResult = ((Integer) o1.get(COUNT)).compareTo((Integer) o2.get(COUNT));
            if (comparisonResult == 0) {
                Integer total1 = totalsMap.get((String) o1.get(APPLICATION_NAME) + "-" + (String) o1.get(ENVIRONMENT));
                Integer total2 = totalsMap.get((String) o2.get(APPLICATION_NAME) + "-" + (String) o2.get(ENVIRONMENT));
                // This tie-break result is negated here and again on return, so totals end up
                // ascending while counts end up descending.
                comparisonResult = -total1.compareTo(total2);
            }
            return -comparisonResult;
        }
    }
}
