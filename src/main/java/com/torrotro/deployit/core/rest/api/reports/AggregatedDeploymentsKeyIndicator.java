/*
 * Computes DeploymentsKeyIndicator's indicators once for each given application or environment,
 * through TaskArchiveReport.perCi.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.archive.TaskArchive;

import java.util.List;

/** The key indicators of DeploymentsKeyIndicator, one line per application or environment. */
public class AggregatedDeploymentsKeyIndicator extends TaskArchiveReport {

    public AggregatedDeploymentsKeyIndicator(TaskArchive taskArchive) {
        super(taskArchive);
    }

    public Report report(FilterType filterType, List<ConfigurationItemId> cis) {
        // Hands perCi the filter type, the CIs, the "entityId" key and indicators as the function
        // that fills each line from its rows.
        return perCi(filterType, cis, "entityId", DeploymentsKeyIndicator::indicators);
    }
}
