package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.TaskArchive;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A report over the deployments of the task archive that match its search parameters. */
public abstract class TaskArchiveReport {

    static final EnumSet<TaskType> DEPLOYMENTS = EnumSet.of(TaskType.INITIAL, TaskType.UPGRADE, TaskType.UNDEPLOY, TaskType.ROLLBACK);

    protected final TaskArchive taskArchive;
    private final ArchivedTaskSearchParameters searchParameters = new ArchivedTaskSearchParameters().thatAreOfType(DEPLOYMENTS);

    protected TaskArchiveReport(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public ArchivedTaskSearchParameters getSearchParameters() {
        return searchParameters;
    }

    /** The deployment rows matching the parameters, restricted to the given CI when filterType is not NONE. */
    List<Map<String, Object>> rows(FilterType filterType, ConfigurationItemId ci) {
        ArchivedTaskSearchParameters p = new ArchivedTaskSearchParameters(searchParameters);
        if (ci != null) {
            p.forFilterType(filterType, ci);
        }
        return taskArchive.searchForMaps(p, false).collect(Collectors.toList());
    }

    static boolean is(Map<String, Object> row, String status) {
        return status.equals(row.get("status"));
    }

    /** One line per CI (or a single one when there are none) of the given filter type. */
    Report perCi(FilterType filterType, List<ConfigurationItemId> cis, String key, java.util.function.BiConsumer<Report.ReportLine, List<Map<String, Object>>> fill) {
        Report report = new Report();
        if (cis.isEmpty()) {
            fill.accept(report.addLine(), rows(filterType, null));
        }
        for (ConfigurationItemId ci : cis) {
            Report.ReportLine line = report.addLine();
            line.addValue(key, ci.getId());
            fill.accept(line, rows(filterType, ci));
        }
        return report;
    }
}
