/*
 * Builds a report with one line per application or environment, counting its DONE archived tasks
 * as successful and its CANCELLED ones as failed.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.archive.TaskArchive;

import java.util.List;

/** Per application or environment: how many of its deployments ended DONE and how many were CANCELLED. */
public class DeploymentsStateBreakdownReport extends TaskArchiveReport {

    public DeploymentsStateBreakdownReport(TaskArchive taskArchive) {
        super(taskArchive);
    }

    public Report report(FilterType filterType, List<ConfigurationItemId> cis) {
        // The counts match DeploymentsKeyIndicator's successful and failed values, without
        // retries, rollbacks or durations.
        return perCi(filterType, cis, "entityId", (line, rows) -> {
            line.addValue("noOfSuccessfulDeployments", String.valueOf(rows.stream().filter(r -> is(r, "DONE")).count()));
            line.addValue("noOfFailedDeployments", String.valueOf(rows.stream().filter(r -> is(r, "CANCELLED")).count()));
        });
    }
}
