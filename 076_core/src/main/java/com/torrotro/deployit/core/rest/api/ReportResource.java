/*
 * Serves the reporting REST endpoints over archived tasks: environment deployment lists, state
 * breakdowns, key indicators, dashboard widgets, task and control-task line reports, single task,
 * block and step lookups, and CSV or log downloads. Report methods build a report object or search
 * parameters over taskArchive, and each download method either calls the matching report method or
 * streams through reportGenerator before handing the rows to ReportUtils to register a download
 * with downloadResource and return its token. Paged line reports run the query with the limited
 * paging from paginationService and write a total-count header to the injected response. Task
 * lookups check the report-view permission and then call checkAccessTo on the task metadata before
 * returning anything.
 */
package com.torrotro.deployit.core.rest.api;

import ai.digital.deploy.sql.model.Report;
import ai.digital.deploy.sql.model.ReportLine;
import ai.digital.deploy.tasker.common.TaskType;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.InternalReportProxy;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.converters.ControlTaskReportLineConverter;
import com.torrotro.deployit.core.converters.DeploymentReportLineField;
import com.torrotro.deployit.core.converters.DeploymentTaskReportLineConverter;
import com.torrotro.deployit.core.rest.api.reports.AggregatedDeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsForEnvironmentReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsStateBreakdownReport;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.api.reports.widgets.WidgetRegistry;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.TaskReader;

import jakarta.ws.rs.core.Context;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jboss.resteasy.spi.HttpResponse;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service implementing InternalReportProxy; it reads taskArchive, reportGenerator and
 * paginationService, which it uses without declaring them here, and holds no state of its own
 * beyond the injected response and downloadResource.
 */
@Service
public class ReportResource extends AbstractTaskRestrictedResource implements InternalReportProxy {

    /**
     * Injected through the JAX-RS Context annotation; it is only used as the target for paging
     * headers in the two paged line-report methods.
     */
    @Context
    private HttpResponse response;

    /**
     * Registers generated files and hands back the token string that every download method
     * returns.
     */
    @Autowired
    private DownloadResource downloadResource;

    private static final Logger log = LoggerFactory.getLogger(ReportResource.class);

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsForEnvironment(String environment, Date date) {
        // Permission is checked before validation, so an unauthorised caller is refused even when
        // the arguments are incomplete.
        checkPermission(PlatformPermissions.REPORT_VIEW);

        Checks.checkNotNull(environment, "environment");
        Checks.checkNotNull(date, "date");
        // Date is a wrapper, so both the wrapper and its calendar must be present before
        // asDateTime can be called.
        Checks.checkNotNull(date.getCalendar(), "date");

        DeploymentsForEnvironmentReport report = new DeploymentsForEnvironmentReport(taskArchive);
        return report.report(environment, date.asDateTime());
    }

    @Override
    @Workdir(prefix = "download", clean = Workdir.Clean.ALWAYS)
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsForEnvironment(String environment, Date date) {
        // The nested deploymentsForEnvironment call repeats this same permission check.
        checkPermission(PlatformPermissions.REPORT_VIEW);

        Report report = deploymentsForEnvironment(environment, date);
        // Slashes in the environment id are replaced so it fits in one file name, e.g.
        // "Environments/Dev" gives "deployments-Environments_Dev-<date>.csv" with the date printed
        // by ReportUtils.DATE_FORMAT.
        String fileName = String.format("deployments-%s-%s.csv", environment.replaceAll("/", "_"), ReportUtils.DATE_FORMAT.print(date.asDateTime()));
        return ReportUtils.createDownloadToken(downloadResource, report, fileName);
    }

    @Override
    @Deprecated
    public TaskWithSteps getTask(String taskId) {
        // Always loads the steps as well and wraps the result in TaskWithStepsView, the older
        // step-based shape.
        return new TaskWithStepsView(retrieveTask(taskId, true));
    }

    @Override
    public TaskWithBlock getTaskWithBlock(String taskId) {
        return retrieveTask(taskId, false);
    }

    @Override
    public TaskWithBlock getTaskWithBlockAndSteps(String taskId) {
        return retrieveTask(taskId, true);
    }

    /**
     * Shared by the three task lookups; loadSteps decides between TaskReader.fully and
     * TaskReader.withoutSteps.
     */
    private TaskWithBlock retrieveTask(String taskId, boolean loadSteps) {
        checkPermission(PlatformPermissions.REPORT_VIEW);

        TaskReader taskReader = taskArchive.getTask(taskId);
        TaskWithBlock t = loadSteps ? taskReader.fully() : taskReader.withoutSteps();
        // Access is checked against the loaded task's metadata, so the task is read before the
        // caller is known to be allowed to see it, but it is never returned unless the check
        // passes.
        checkAccessTo(t.getMetadata());
        return t;
    }

    @Override
    public StepBlockState getStepBlock(String taskId, String blockId) {
        checkPermission(PlatformPermissions.REPORT_VIEW);

        TaskReader taskReader = taskArchive.getTask(taskId);
        // Unlike retrieveTask, this checks access from taskReader.metadata() before any block is
        // read.
        checkAccessTo(taskReader.metadata());

        BlockState block = taskReader.block(blockId);
        // Only step blocks carry steps; any other BlockState, which the message calls composite,
        // becomes a DeployitException instead of a cast failure.
        if (block instanceof StepBlockState) {
            return (StepBlockState) block;
        } else {
            throw new DeployitException("Block [%s] from task [%s] is a composite block so it has no steps", blockId, taskId);
        }

    }

    @Override
    public Stream<ReportLine> getTaskReport(
            Date begin,
            Date end,
            Paging paging,
            List<Ordering> order,
            String filterType,
            List<String> users,
            List<String> states,
            String taskId,
            boolean onlySuccessful,
            String workerName,
            List<ConfigurationItemId> configurationItemIds) {
        // The query uses the limited paging, while the original paging is still passed to the
        // header helper further down.
        Paging limited = paginationService.getLimitedPaging(paging);
        // The two null arguments are left unset for this deployment report;
        // DEPLOYMENT_ALLOWED_SORT_FIELDS limits which orderings are accepted.
        ArchivedTaskSearchParameters searchParameters = reportGenerator.buildFilteredTaskSearchParameters(begin,
                end,
                limited,
                order,
                filterType,
                users,
                states,
                null,
                null,
                taskId,
                configurationItemIds,
                ReportGenerator.DEPLOYMENT_ALLOWED_SORT_FIELDS,
                onlySuccessful,
                workerName);
        // The total is passed as a supplier, so the count query on taskArchive runs only if
        // paginationService calls it; searchParameters is captured by the lambda and is not
        // reassigned afterwards.
        paginationService.addPagingHeaderIfNeeded(
                paginationService.toSetHeader(response),
                () -> taskArchive.countTotalResults(searchParameters),
                paging);
        // Rows are converted lazily, one per archived task, as the caller consumes the stream.
        return reportGenerator.streamTaskReport(searchParameters).map(DeploymentTaskReportLineConverter::toReportLine);
    }

    @Override
    @Workdir(prefix = "download", clean = Workdir.Clean.ALWAYS)
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadTaskReport(Date begin,
            Date end,
            String filterType,
            List<String> users,
            List<String> states,
            String taskId,
            boolean onlySuccessful,
            String workerName,
            List<ConfigurationItemId> configurationItemIds) {
        // A fresh Paging and an empty ordering are passed so the download is not cut to one page;
        // the other filters match getTaskReport.
        ArchivedTaskSearchParameters parameters = reportGenerator.buildFilteredTaskSearchParameters(begin,
                end,
                new Paging(),
                Collections.emptyList(),
                filterType,
                users,
                states,
                null,
                null,
                taskId,
                configurationItemIds,
                ReportGenerator.DEPLOYMENT_ALLOWED_SORT_FIELDS,
                onlySuccessful,
                workerName);
        Stream<ReportLine> report = reportGenerator.streamTaskReport(parameters).map(DeploymentTaskReportLineConverter::toReportLine);

        // Name built from both bounds, e.g. "tasks-<begin>-<end>.csv"; begin and end are
        // dereferenced here without an explicit null check.
        String fileName = String.format("tasks-%s-%s.csv",
                ReportUtils.DATE_FORMAT.print(begin.asDateTime()),
                ReportUtils.DATE_FORMAT.print(end.asDateTime()));
        // The null report argument is paired with explicit column headers from
        // DeploymentReportLineField and the row stream.
        return ReportUtils.createDownloadToken(downloadResource, null, DeploymentReportLineField.getHeadersWithDescAsJava(), report, fileName);

    }

    @Override
    @Workdir(prefix = "download", clean = Workdir.Clean.ALWAYS)
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadStepLogs(String taskId, String blockId,
            String blockPath) {
        // Access is checked on the task metadata before the block is looked up.
        TaskReader taskReader = taskArchive.getTask(taskId);
        checkAccessTo(taskReader.metadata());

        BlockState block = taskReader.block(blockId);
        if (block instanceof StepBlockState stepBlock) {
            // A step matches when its "blockPath" metadata equals the requested blockPath; steps
            // without that key give null and never match.
            List<StepState> filteredSteps = stepBlock.getSteps().stream()
                    .filter(step -> blockPath.equals(step.getMetadata().get("blockPath")))
                    .toList();

            // An empty match is reported as a DeployitException naming blockPath, block and task,
            // rather than letting get(0) fail.
            if (filteredSteps.isEmpty()) {
                throw new DeployitException("No steps found for blockPath [%s] in block [%s] of task [%s]", blockPath, blockId, taskId);
            }

            // Only the first matching step is used when several share the same blockPath.
            List<String> previousAttemptsLogs = filteredSteps.get(0).getPreviousAttemptsLogs();
            String currentLog = filteredSteps.get(0).getLog();

            log.info("Downloading logs for task [{}], block [{}], blockPath [{}]", taskId, blockId, blockPath);

            // Each log line is written at debug level only; the file content comes from the
            // previous-attempt logs and the current log read above.
            filteredSteps.get(0).getLogs().forEach(logLine -> log.debug("Download Logs -  line: {}", logLine));

            // Generate the download token using the custom logic for step logs
            try {
                // Every character outside letters, digits, '-' and '_' becomes '_', e.g. blockPath
                // "0/1 a.b" gives "0_1_a_b" in the file name; taskId and blockId are used as
                // given.
                String fileName = String.format("step-logs-%s-%s-%s.log", taskId, blockId, blockPath.replaceAll("[^a-zA-Z0-9\\-_]", "_"));
                return ReportUtils.createStepLogs(fileName, downloadResource, previousAttemptsLogs, currentLog);
            } catch (Exception e) {
                log.error("Error while creating log file for task [{}], block [{}], blockPath [{}]: {}", taskId, blockId, blockPath, e.getMessage(), e);
                throw new DeployitException("Error while creating log file for task [%s], block [%s], blockPath [%s]: %s", taskId, blockId, blockPath, e.getMessage());
            }
        } else {
            throw new DeployitException("Block [%s] from task [%s] is a composite block so it has no steps", blockId, taskId);
        }
    }

    @Override
    public Report deploymentsStateBreakdown(String filterType, Date begin, Date end,
            List<ConfigurationItemId> configurationItemIds) {
        // All inputs, including configurationItemIds, are required here; an empty list passes this
        // check.
        Checks.checkNotNull(filterType, "filterType");
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        Checks.checkNotNull(configurationItemIds, "configurationItemIds");
        DeploymentsStateBreakdownReport report = new DeploymentsStateBreakdownReport(taskArchive);
        // The date range is set on the report's own search parameters before report() runs.
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());

        // The filter name is matched case-insensitively against FilterType constants; an unknown
        // name makes Enum.valueOf throw IllegalArgumentException.
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());
        return report.report(reportFilterType, configurationItemIds);
    }

    @Override
    @Workdir(prefix = "download", clean = Workdir.Clean.ALWAYS)
    public String downloadDeploymentsStateBreakdown(String filterType, Date begin, Date end,
            List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);

        // Validation happens inside deploymentsStateBreakdown, so begin and end are already known
        // non-null when the file name is built.
        Report report = deploymentsStateBreakdown(filterType, begin, end, configurationItemIds);
        String fileName = String.format("deployments-by-state-%s-%s.csv", ReportUtils.DATE_FORMAT.print(begin.asDateTime()),
                ReportUtils.DATE_FORMAT.print(end.asDateTime()));
        return ReportUtils.createDownloadToken(downloadResource, report, fileName);
    }

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsKeyIndicator(Date begin, Date end, String filterType,
            List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);

        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");

        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");

        DeploymentsKeyIndicator report = new DeploymentsKeyIndicator(taskArchive);

        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        // filterType is optional here: null or "none" leaves the search unfiltered, and
        // configurationItemIds is then ignored.
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (filter != FilterType.NONE) {
                report.getSearchParameters().forFilterType(filter, configurationItemIds);
            }
        }

        return report.report();
    }

    @Override
    public Stream<ReportLine> getControlTasksReport(Date begin, Date end, Paging paging,
            List<Ordering> order) {
        // Same paging and header flow as getTaskReport, but limited to CONTROL tasks and
        // CONTROL_ALLOWED_SORT_FIELDS.
        Paging limited = paginationService.getLimitedPaging(paging);
        ArchivedTaskSearchParameters searchParameters = reportGenerator.buildTaskSearchParameters(limited, order, EnumSet.of(TaskType.CONTROL), ReportGenerator.CONTROL_ALLOWED_SORT_FIELDS);
        // Both bounds go through reportGenerator.safeDateTime with a null second argument before
        // setting the range.
        searchParameters.inDateTimeRange(reportGenerator.safeDateTime(begin, null), reportGenerator.safeDateTime(end, null));
        paginationService.addPagingHeaderIfNeeded(
                paginationService.toSetHeader(response),
                () -> taskArchive.countTotalResults(searchParameters),
                paging);
        return reportGenerator.streamControlTasksReport(searchParameters).map(ControlTaskReportLineConverter::toReportLine);
    }

    @Override
    @Workdir(prefix = "download", clean = Workdir.Clean.ALWAYS)
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadControlTasksReport(Date begin, Date end) {

        // Unpaged and unordered, so every matching control task is streamed into the file.
        ArchivedTaskSearchParameters searchParameters = reportGenerator.buildTaskSearchParameters(new Paging(), Collections.emptyList(), EnumSet.of(TaskType.CONTROL), ReportGenerator.CONTROL_ALLOWED_SORT_FIELDS);
        searchParameters.inDateTimeRange(reportGenerator.safeDateTime(begin, null), reportGenerator.safeDateTime(end, null));

        Stream<ReportLine> report = reportGenerator.streamControlTasksReport(searchParameters).map(ControlTaskReportLineConverter::toReportLine);
        // The file name comes from reportGenerator rather than being formatted here.
        return ReportUtils.createDownloadToken(downloadResource, report, reportGenerator.buildControlTaskReportFileName(begin, end));
    }

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsKeyIndicatorAggregatedByFilterType(String filterType,
            Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);

        Checks.checkNotNull(filterType, "filterType");
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        Checks.checkNotNull(configurationItemIds, "configurationItemIds");
        // Parsed before the report is built, so an unknown filter name fails before any query
        // runs.
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());

        AggregatedDeploymentsKeyIndicator report = new AggregatedDeploymentsKeyIndicator(taskArchive);
        // Joda DateTime objects are built straight from the calendars here instead of through
        // asDateTime as in the other methods.
        report.getSearchParameters().createdBetween(new DateTime(begin.getCalendar()), new DateTime(end.getCalendar()));
        return report.report(reportFilterType, configurationItemIds);
    }

    @Override
    @Workdir(prefix = "download", clean = Workdir.Clean.ALWAYS)
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsKeyIndicator(String filterType, Date begin, Date end,
            List<ConfigurationItemId> cis) {
        checkPermission(PlatformPermissions.REPORT_VIEW);

        // Argument order differs from this method's own parameters: begin and end come before
        // filterType.
        Report report = deploymentsKeyIndicator(begin, end, filterType, cis);
        String fileName = String.format("deployments-key-indicator-%s-%s.csv", ReportUtils.DATE_FORMAT.print(begin.asDateTime()),
                ReportUtils.DATE_FORMAT.print(end.asDateTime()));
        return ReportUtils.createDownloadToken(downloadResource, report, fileName);
    }

    @Override
    @Workdir(prefix = "download", clean = Workdir.Clean.ALWAYS)
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date begin,
            Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);

        Report report = deploymentsKeyIndicatorAggregatedByFilterType(filterType, begin, end, configurationItemIds);
        // The raw filterType string is placed in the file name as given, e.g.
        // "aggregated-deployments-key-indicator-<filterType>-<begin>-<end>.csv".
        String fileName = String.format("aggregated-deployments-key-indicator-%s-%s-%s.csv", filterType, ReportUtils.DATE_FORMAT.print(begin.asDateTime()),
                ReportUtils.DATE_FORMAT.print(end.asDateTime()));
        return ReportUtils.createDownloadToken(downloadResource, report, fileName);
    }

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report getDashboardWidgetReport(String widget, Date begin, Date end) {
        checkPermission(PlatformPermissions.REPORT_VIEW);

        Checks.checkNotNull(widget, "widget");
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        // Equal instants are accepted; only begin strictly after end is rejected.
        Checks.checkArgument(begin.getCalendar().getTime().compareTo(end.getCalendar().getTime()) <= 0, "begin must be before end");

        // The widget name is upper-cased and looked up as a WidgetRegistry constant; an unknown
        // name throws IllegalArgumentException from Enum.valueOf.
        return WidgetRegistry.valueOf(WidgetRegistry.class, widget.toUpperCase())
                .getWidget(taskArchive)
                .getReport(begin.asDateTime(), end.asDateTime());
    }

    /**
     * @param begin start date
     * @param end end date
     */
    @Override
    @Workdir(prefix = "download", clean = Workdir.Clean.ALWAYS)
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String generateDeploymentsDashboardReport(Date begin, Date end) {
        // All work, including registering the file with downloadResource, is done by
        // reportGenerator.
        return reportGenerator.generateDeploymentsDashboardReport(begin, end, downloadResource);
    }

    @Override
    public List<ConfigurationItemId> listEnvironments() {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        List<String> environments = taskArchive.getAllArchivedEnvironments();
        // Sorted in place in natural String order before being mapped.
        Collections.sort(environments);
        // Each environment id string becomes a ConfigurationItemId typed as udm.Environment.
        return environments.stream().map(input -> new ConfigurationItemId(input, Type.valueOf("udm.Environment")))
                .collect(Collectors.toList());
    }

    /**
     * Setters let the collaborators be assigned directly instead of through Spring or JAX-RS
     * injection.
     */
    public void setTaskArchive(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public void setDownloadResource(DownloadResource downloadResource) {
        this.downloadResource = downloadResource;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }
}
