/*
 * Builds a dashboard widget listing the five application-environment combinations with the most
 * deployments in a given state category between two dates. getReport searches initial, undeploy
 * and upgrade tasks created in the range and feeds each one into a GroupBy that counts tasks per
 * application, environment, state and failure count. getTop5 then sums those counts per
 * application-environment pair and keeps only the grouped rows the subclass's accept admits. It
 * sorts them with Top5Comparator and writes the first five with their count, pair total and
 * formatted percentage.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.jcr.grouping.Count;
import com.torrotro.deployit.jcr.grouping.Function;
import com.torrotro.deployit.jcr.grouping.GroupBy;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;
import com.torrotro.deployit.task.archive.TaskCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class Top5DeploymentsByState extends DashboardWidgetBase {

    /**
     * Keys shared by the GroupBy columns, the grouped result rows and the report line fields.
     */
    static final String FAILURE_COUNT = "failureCount";
    final static String STATE = "state";
    final static String COUNT = "count";
    final static String APPLICATION_NAME = "application";
    final static String ENVIRONMENT = "environment";

    /**
     * Decides which grouped rows take part in the ranking; totals are computed from all rows
     * regardless of this filter.
     */
    abstract boolean accept(Map<String, Object> line);

    public Top5DeploymentsByState(JcrTaskArchive taskArchive) {
        super(taskArchive);
    }

    @Override
    public Report getReport(DateTime begin, DateTime end) {
        final ArchivedTaskSearchParameters sp = getSearchParameters()
                .thatAreOfType(EnumSet.of(TaskType.INITIAL, TaskType.UNDEPLOY, TaskType.UPGRADE));
        sp.createdBetween(begin, end);

        // Each distinct combination of the four grouping keys becomes one result row whose COUNT
        // entry holds how many tasks had it.
        final GroupBy groupBy = new GroupBy(Lists.newArrayList(APPLICATION_NAME, ENVIRONMENT, STATE, FAILURE_COUNT), new Function[]{new Count(COUNT)});

        taskArchive.searchTaskWithOnlyMetadata(sp, new TaskCallback() {
            public void doWithTask(ArchivedTask t) {
                groupBy.process(t);
            }
        });
        final Collection<Map<String, Object>> searchResult = groupBy.getResult();

        return getTop5(searchResult);
    }

    private Report getTop5(Collection<Map<String,Object>> searchResult) {
        // Totals are taken before filtering, so a total spans all states; e.g. if app A on env dev
        // has a DONE row of 3 and a CANCELLED row of 1, its total is 4 whichever rows accept
        // keeps.
        Map<String, Integer> totalsMap = calculateTotalsPerApplicationPerEnvironment(searchResult);
        List<Map<String, Object>> list = filterByState(searchResult);

        Collections.sort(list, new Top5Comparator(totalsMap));
        // Formats with at most two fraction digits and a dot separator regardless of the default
        // locale, e.g. 33.3333 becomes 33.33 and 50.0 becomes 50.
        final DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));


        final Report report = new Report();
        // Fewer than five accepted rows simply yield a shorter report.
        for (Map<String, Object> line: list.subList(0, Math.min(list.size(), 5))) {
            Report.ReportLine reportLine = report.addLine();

            String applicationOnEnvrionment = (String) line.get(APPLICATION_NAME) + "-" + (String) line.get(ENVIRONMENT);
            reportLine.addValue(APPLICATION_NAME, line.get(APPLICATION_NAME));
            reportLine.addValue(ENVIRONMENT, line.get(ENVIRONMENT));
            reportLine.addValue("numOfDeployments", line.get(COUNT).toString());
            reportLine.addValue("totalDeployments", totalsMap.get(applicationOnEnvrionment).toString());
            reportLine.addValue("percentage", df.format(getPercentage((Integer) line.get(COUNT), totalsMap.get(applicationOnEnvrionment))));
        }

        return report;
    }

    private static Map<String, Integer> calculateTotalsPerApplicationPerEnvironment(Collection<Map<String, Object>> resultList) {
        Map<String, Integer> totals = Maps.newHashMap();
        for (Map<String, Object> line: resultList) {
            String applicationOnEnvrionment = (String) line.get(APPLICATION_NAME) + "-" + (String) line.get(ENVIRONMENT);
            Integer total  = totals.get(applicationOnEnvrionment);
            if (total == null) {
                total = (Integer) line.get(COUNT);
            } else {
                total = total + (Integer) line.get(COUNT);
            }
            totals.put(applicationOnEnvrionment, total);
        }
        return totals;
    }

    private List<Map<String, Object>> filterByState(Collection<Map<String, Object>> searchResult) {
        List<Map<String,Object>> list = Lists.newArrayList();
        for (Map<String,Object> line: searchResult) {
            if (accept(line)) {
                list.add(line);
            }
        }
        return list;
    }

    private static final class Top5Comparator implements Comparator<Map<String, Object>> {
        private final Map<String, Integer> totalsMap;

        private Top5Comparator(Map<String, Integer> totalsMap) {
            this.totalsMap = totalsMap;
        }

        /**
         * Orders by descending count. On equal counts the pair with the smaller total comes first,
         * since the two negations cancel in that branch. E.g. two rows with count 3 and totals 4
         * and 10 rank the total-4 row first, while a count-5 row precedes both.
         */
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            int comparisonResult = ((Integer) o1.get(COUNT)).compareTo((Integer) o2.get(COUNT));
            if (comparisonResult == 0) {
                Integer total1 = totalsMap.get((String) o1.get(APPLICATION_NAME) + "-" + (String) o1.get(ENVIRONMENT));
                Integer total2 = totalsMap.get((String) o2.get(APPLICATION_NAME) + "-" + (String) o2.get(ENVIRONMENT));
                comparisonResult = -total1.compareTo(total2);
            }
            return -comparisonResult;
        }
    }
}
