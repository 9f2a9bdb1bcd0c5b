/*
 * Serves the reporting endpoints over archived tasks: deployment and control task listings,
 * per-environment and state-breakdown reports, key indicators, dashboard widgets and environment
 * lists. Every public entry first checks the report-view permission. Listing calls go through
 * buildTaskSearchParameters (and, for deployments, buildFilteredTaskSearchParameters), then query
 * the task archive as column maps and reshape each row into a ReportLine. Each download variant
 * builds the same report, writes it as CSV into the current request's work directory through
 * createDownloadToken, and returns the token that downloadResource hands out for the file.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Strings;
import com.torrotro.deployit.core.api.InternalReportProxy;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.reports.AggregatedDeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsForEnvironmentReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsStateBreakdownReport;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.api.reports.widgets.WidgetRegistry;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.permission.PermissionHandler;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.TaskReader;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedControlTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedDeploymentTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedTasksShared;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.ws.rs.core.Context;

import org.jboss.resteasy.spi.HttpResponse;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;

import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.api.reports.ReportUtils.toCsv;
import static com.torrotro.deployit.security.permission.DeployitPermissions.CONTROLTASK_EXECUTE;
import static com.torrotro.deployit.task.TaskType.CONTROL;
import static com.torrotro.deployit.task.TaskType.INITIAL;
import static com.torrotro.deployit.task.TaskType.ROLLBACK;
import static com.torrotro.deployit.task.TaskType.UNDEPLOY;
import static com.torrotro.deployit.task.TaskType.UPGRADE;
import static java.lang.String.format;
import static java.nio.charset.Charset.defaultCharset;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;

@Controller
public class ReportResource extends AbstractTaskRestrictedResource implements InternalReportProxy {

    private static final Logger log = LoggerFactory.getLogger(ReportResource.class);

    /**
     * Each requested Ordering on the deployment task listing is validated against this set in
     * buildTaskSearchParameters, so only these fields can reach the archive query as sort keys.
     */
    private static final Set<String> DEPLOYMENT_ALLOWED_SORT_FIELDS = new HashSet<>(asList(
            "id",
            "failures",
            "owner",
            "state",
            "startDate",
            "completionDate",
            "application",
            "environment_id",
            "taskType"));

    /**
     * Sort whitelist for control task listings. It shares the generic task columns with the
     * deployment set, but swaps application, environment and task type for the
     * control-task-specific description, target CI and task name.
     */
    private static final Set<String> CONTROL_ALLOWED_SORT_FIELDS = new HashSet<>(asList(
            "id",
            "failures",
            "owner",
            "state",
            "startDate",
            "completionDate",
            "description",
            "controlTaskTargetCI",
            "taskName"));

    /**
     * Injected per request by JAX-RS rather than by Spring.
     */
    @Context
    private HttpResponse response;

    @Autowired
    private DownloadResource downloadResource;

    /**
     * Prints dates into download file names as eight digits, year then month then day. Joda
     * formatters are immutable, so one static instance can serve concurrent requests.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsForEnvironment(String environment, Date date){
        // The Date wrapper and its calendar must both be set before the report can turn them into
        // a DateTime.
        checkPermission(PlatformPermissions.REPORT_VIEW);
        checkNotNull(environment, "environment");
        checkNotNull(date, "date");
        checkNotNull(date.getCalendar(), "date");
        DeploymentsForEnvironmentReport report = new DeploymentsForEnvironmentReport(taskArchive);
        return report.report(environment, date.asDateTime());
    }

    @Override
    @Workdir(clean = Workdir.Clean.ONLY_ON_EXCEPTION, prefix="download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsForEnvironment(String environment, Date date) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        Report report = deploymentsForEnvironment(environment, date);
        // Slashes in the environment path are replaced so the name stays a single file in the work
        // directory; for example, "Environments/Dev" becomes "deployments-Environments_Dev-"
        // followed by the eight-digit date and ".csv".
        String fileName = format("deployments-%s-%s.csv", environment.replaceAll("/", "_"), DATE_FORMAT.print(date.asDateTime()));
        // The report is already computed here; the supplier only defers turning it into CSV lines
        // until the output file is open.
        return createDownloadToken(() -> ReportUtils.toCsv(report), fileName);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public TaskWithSteps getTask(String taskId) {
        // Wraps the fully loaded task, steps included, in the older step-list view.
        return new TaskWithStepsView(retrieveTask(taskId, true));
    }

    public TaskWithBlock getTaskWithBlock(String taskId) {
        return retrieveTask(taskId, false);
    }

    public TaskWithBlock getTaskWithBlockAndSteps(String taskId) {
        return retrieveTask(taskId, true);
    }

    /**
     * loadSteps chooses between reading the whole task tree and reading it without step details.
     * Access to the task is checked on its metadata only after loading, so a caller without access
     * gets the check's failure rather than the task.
     */
    private TaskWithBlock retrieveTask(String taskId, boolean loadSteps) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        @SuppressWarnings("resource") TaskReader taskReader = taskArchive.getTask(taskId);
        TaskWithBlock t = loadSteps ? taskReader.fully() : taskReader.withoutSteps();
        checkAccessTo(t.getMetadata());
        return t;
    }

    public StepBlockState getStepBlock(String taskId, String blockId) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        @SuppressWarnings("resource") TaskReader taskReader = taskArchive.getTask(taskId);
        // Access is checked from the metadata before any block is read, so a caller without access
        // learns nothing about the task's block structure.
        checkAccessTo(taskReader.metadata());
        BlockState block = taskReader.block(blockId);
        if (block instanceof StepBlockState) {
            return (StepBlockState) block;
        }
        // Only leaf step blocks carry steps; asking for a composite block is rejected rather than
        // returning an empty result.
        throw new DeployitException("Block [%s] from task [%s] is a composite block so it has no steps", blockId, taskId);
    }

    public Stream<ReportLine> getTaskReport(
            Date begin, Date end,
            Paging paging, List<Ordering> order,
            String filterType, List<String> users, List<String> states,
            String taskId,
            List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        // The listing runs with the limited paging. Both the requested and the limited paging are
        // handed to addPagingHeaderIfNeeded so it can compare what was asked for with what is
        // served.
        Paging limited = getLimitedPaging(paging);
        ArchivedTaskSearchParameters searchParameters = buildFilteredTaskSearchParameters(begin, end, limited, order, filterType, users, states, taskId, configurationItemIds, DEPLOYMENT_ALLOWED_SORT_FIELDS);
        addPagingHeaderIfNeeded(paging, limited, searchParameters);
        return streamTaskReport(searchParameters);
    }

    @SuppressWarnings({"resource", "unchecked"})
    private Stream<ReportLine> streamTaskReport(ArchivedTaskSearchParameters searchParameters) {
        // The stream is lazy and backed by the archive query, so it must be consumed and closed by
        // the caller. Each raw column map is renamed into deployment report keys before becoming a
        // ReportLine.
        return taskArchive
                .searchForMaps(searchParameters, true)
                .map(ReportResource::asDeploymentTask)
                .map(ReportLine::fromMap);
    }

    private ArchivedTaskSearchParameters buildFilteredTaskSearchParameters(
            Date begin, Date end,
            Paging paging, List<Ordering> order,
            String filterType, List<String> users, List<String> states,
            String taskId,
            List<ConfigurationItemId> configurationItemIds,
            Set<String> allowedSortFields) {
        // begin and end are mandatory here, and users and states must be non-null lists because
        // isEmpty is called on them. An empty list means no restriction on that dimension.
        checkNotNull(begin, "begin");
        checkNotNull(end, "end");
        // The task types are fixed to the four deployment kinds, so control tasks never appear in
        // this listing whatever filters are passed.
        ArchivedTaskSearchParameters searchParameters = buildTaskSearchParameters(paging, order, EnumSet.of(INITIAL, ROLLBACK, UNDEPLOY, UPGRADE), allowedSortFields);
        searchParameters.createdBetween(begin.asDateTime(), end.asDateTime());
        // filterType is parsed case-insensitively by upper-casing it, so "none" and "NONE" both
        // map to NONE. A null value or NONE skips the configuration item filter. Any unknown name
        // makes valueOf throw IllegalArgumentException.
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (!filter.equals(FilterType.NONE)) {
                searchParameters.forFilterType(filter, configurationItemIds);
            }
        }
        if (!users.isEmpty()) {
            // Converting to a set collapses duplicate user names.
            searchParameters.forUsers(newHashSet(users));
        }
        if (!states.isEmpty()) {
            searchParameters.withTaskStates(states);
        }
        if (taskId != null) {
            searchParameters.withUniqueId(taskId);
        }
        return searchParameters;
    }

    private ArchivedTaskSearchParameters buildTaskSearchParameters(Paging paging, List<Ordering> order, EnumSet<TaskType> taskTypes, Set<String> allowedSortFields) {
        // Paging and every ordering are validated before any search parameter is built, so a bad
        // sort field fails the request without touching the archive.
        paging.validate();
        for (Ordering ordering : order) {
            ordering.validate(allowedSortFields);
        }

        ArchivedTaskSearchParameters searchParameters = new ArchivedTaskSearchParameters();
        searchParameters.thatAreOfType(taskTypes);
        // sort tasks by date descending or by user's ordering
        if (order.isEmpty()) {
            // With no requested ordering, tasks come newest first: startDate with ascending set to
            // false.
            searchParameters.orderBy("startDate", false);
        } else {
            // Requested orderings are passed on in list order; the default startDate sort is not
            // added in that case.
            for (Ordering ordering : order) {
                searchParameters.orderBy(ordering.field(), ordering.isAscending());
            }
        }

        searchParameters.showPage(paging.page(), paging.resultsPerPage());
        return searchParameters;
    }

    @Workdir(clean = Workdir.Clean.ONLY_ON_EXCEPTION, prefix="download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadTaskReport(Date begin,
                                     Date end,
                                     String filterType, List<String> users, List<String> states,
                                     String taskId,
                                     List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        //noinspection resource
        Stream<ReportLine> report = streamTaskReport(buildFilteredTaskSearchParameters(begin, end, new Paging(), Collections.emptyList(), filterType, users, states, taskId, configurationItemIds, DEPLOYMENT_ALLOWED_SORT_FIELDS));
        // The file name carries both ends of the range, for example "tasks-" plus the begin and
        // end dates as eight digits each, separated by a dash.
        String fileName = format("tasks-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));
        return createDownloadToken(() -> ReportUtils.toCsv(report), fileName);
    }

    @Override
    public Report deploymentsStateBreakdown(String filterType, Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        // Unlike the key indicator, this report needs a filter type and a CI list. The filter type
        // is parsed by upper-casing, so an unknown name throws from valueOf.
        checkNotNull(filterType, "filterType");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        checkNotNull(configurationItemIds, "configurationItemIds");
        DeploymentsStateBreakdownReport report = new DeploymentsStateBreakdownReport(taskArchive);
        // The date range is set on the report's own search parameters before report runs, so
        // report reads a query already bounded by creation date.
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());

        return report.report(reportFilterType, configurationItemIds);
    }

    @Override
    @Workdir(clean = Workdir.Clean.ONLY_ON_EXCEPTION, prefix = "download")
    public String downloadDeploymentsStateBreakdown(String filterType, Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        Report report = deploymentsStateBreakdown(filterType, begin, end, configurationItemIds);
        String fileName = format("deployments-by-state-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));
        // The breakdown is recomputed through deploymentsStateBreakdown, so the same null checks
        // and filter parsing apply to the download.
        return createDownloadToken(() -> toCsv(report), fileName);
    }

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsKeyIndicator(Date begin, Date end, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        DeploymentsKeyIndicator report = new DeploymentsKeyIndicator(taskArchive);
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        // Here filterType is optional: null or NONE leaves the key indicator over all deployments
        // in the range, and configurationItemIds is only used when a real filter is chosen.
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (!filter.equals(FilterType.NONE)) {
                report.getSearchParameters().forFilterType(filter, configurationItemIds);
            }
        }
        return report.report();
    }

    @Override
    public Stream<ReportLine> getControlTasksReport(Date begin, Date end, Paging paging, List<Ordering> order) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        Paging limited = getLimitedPaging(paging);
        ArchivedTaskSearchParameters searchParameters = buildTaskSearchParameters(limited, order, EnumSet.of(CONTROL), CONTROL_ALLOWED_SORT_FIELDS);
        // Both range bounds may be null. safeDateTime passes null through, leaving that side of
        // the range open to inArchive's handling rather than substituting a default.
        searchParameters.inDateTimeRange(safeDateTime(begin, null), safeDateTime(end, null));
        addPagingHeaderIfNeeded(paging, limited, searchParameters);
        return streamControlTasksReport(searchParameters);
    }

    @SuppressWarnings({"unchecked", "resource"})
    private Stream<ReportLine> streamControlTasksReport(ArchivedTaskSearchParameters searchParameters) {
        // Control task rows are filtered after the archive query. An admin sees every row; anyone
        // else sees a row only if it names a target CI and they hold the control-task-execute
        // permission on it. Because && binds tighter than ||, the target check applies only to
        // non-admins. Rows are dropped after paging has been applied, so a page can hold fewer
        // rows than requested.
        PermissionHandler permissionHandler = CONTROLTASK_EXECUTE.getPermissionHandler();
        return taskArchive
                .searchForMaps(searchParameters, true)
                .filter(line -> {
                    String targetCI = (String) line.get("target_ci");
                    return permissionHandler.isCurrentUserAdmin() ||
                            !Strings.isNullOrEmpty(targetCI) && permissionHandler.hasPermission(targetCI);
                })
                .map(ReportResource::asControlTask)
                .map(ReportLine::fromMap);
    }

    @Override
    @Workdir(clean = Workdir.Clean.ONLY_ON_EXCEPTION, prefix="download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadControlTasksReport(Date begin, Date end) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        ArchivedTaskSearchParameters searchParameters = buildTaskSearchParameters(new Paging(), Collections.emptyList(), EnumSet.of(CONTROL), CONTROL_ALLOWED_SORT_FIELDS);
        searchParameters.inDateTimeRange(safeDateTime(begin, null), safeDateTime(end, null));
        //noinspection resource
        Stream<ReportLine> report = streamControlTasksReport(searchParameters);
        // Defaults here affect only the file name, not the query. A missing begin prints as year
        // one, "00010101", and a missing end prints as the current date.
        DateTime beginDT = safeDateTime(begin, new DateTime(1, 1, 1, 0, 0, 0));
        DateTime endDT = safeDateTime(end, new DateTime());
        String fileName = format("tasks-%s-%s.csv", DATE_FORMAT.print(beginDT), DATE_FORMAT.print(endDT));
        return createDownloadToken(() -> ReportUtils.toCsv(report), fileName);
    }

    /**
     * Returns defaultValue when date is null, otherwise the date converted to a DateTime; callers
     * choose null or a concrete fallback.
     */
    private DateTime safeDateTime(Date date, DateTime defaultValue) {
        return date == null ? defaultValue : date.asDateTime();
    }

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        checkNotNull(filterType, "filterType");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        checkNotNull(configurationItemIds, "configurationItemIds");
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());
        AggregatedDeploymentsKeyIndicator report = new AggregatedDeploymentsKeyIndicator(taskArchive);
        // The range is built straight from the calendars rather than through asDateTime, which is
        // why both calendars were checked non-null above.
        report.getSearchParameters().createdBetween(new DateTime(begin.getCalendar()), new DateTime(end.getCalendar()));
        return report.report(reportFilterType, configurationItemIds);
    }

    @Override
    @Workdir(clean = Workdir.Clean.ONLY_ON_EXCEPTION, prefix = "download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsKeyIndicator(String filterType, Date begin, Date end, List<ConfigurationItemId> cis) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        Report report = deploymentsKeyIndicator(begin, end, filterType, cis);
        String fileName = format("deployments-key-indicator-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));
        return createDownloadToken(() -> ReportUtils.toCsv(report), fileName);
    }

    @Override
    @Workdir(clean = Workdir.Clean.ONLY_ON_EXCEPTION, prefix = "download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        Report report = deploymentsKeyIndicatorAggregatedByFilterType(filterType, begin, end, configurationItemIds);
        // The filter type is embedded as given, so a lowercase request yields a lowercase segment
        // in the file name even though parsing upper-cased it.
        String fileName = format("aggregated-deployments-key-indicator-%s-%s-%s.csv", filterType, DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));
        return createDownloadToken((() -> ReportUtils.toCsv(report)), fileName);
    }

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report getDashboardWidgetReport(String widget, Date begin, Date end) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        checkNotNull(widget, "widget");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        // Equal begin and end pass, since the comparison allows zero; only a begin strictly after
        // end is rejected.
        checkArgument(begin.getCalendar().getTime().compareTo(end.getCalendar().getTime()) <= 0, "begin must be before end");
        // The widget name is upper-cased and looked up as an enum constant, so lookup is
        // case-insensitive and an unknown name throws IllegalArgumentException. The chosen widget
        // queries the same task archive over the range.
        return WidgetRegistry.valueOf(WidgetRegistry.class, widget.toUpperCase())
                .getWidget(taskArchive)
                .getReport(begin.asDateTime(), end.asDateTime());
    }

    @Override
    public List<ConfigurationItemId> listEnvironments() {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        List<String> environments = taskArchive.getAllEnvironments();
        // The list from the archive is sorted in place, so the returned IDs come out in
        // alphabetical order, each typed as an environment CI.
        Collections.sort(environments);
        return environments.stream()
                .map(input -> new ConfigurationItemId(input, Type.valueOf("udm.Environment")))
                .collect(toList());
    }

    /**
     * Writes the supplied lines into fileName inside the current work directory, one per line
     * ending in '\n', using the platform default charset. It then registers the file with
     * downloadResource, together with the work directory and a CSV content type, and returns that
     * call's result. The report stream is obtained and closed inside the open writer, so a lazy
     * archive-backed stream is read while the file is open.
     */
    private String createDownloadToken(Supplier<Stream<String>> report, String fileName) {
        try {
            File to = new File(WorkdirHolder.get().getPath(), fileName);
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(to), defaultCharset()))) {
                try (Stream<String> s = report.get()) {
                    s.forEachOrdered((String line) -> {
                        try {
                            writer.write(line);
                            writer.write('\n');
                        } catch (IOException io) {
                            // Stream lambdas cannot throw checked exceptions, so a write failure
                            // is wrapped to escape forEachOrdered. The outer catch then handles it
                            // like any other failure.
                            throw new RuntimeException(io);
                        }
                    });
                }
            }
            return downloadResource.register(to, WorkdirHolder.get(), "text/csv");
        } catch (Exception re) {
            log.error("Oops!", re);
            // On any failure the work directory is deleted, so no half-written file stays
            // registered or on disk, and the error is rethrown as IllegalStateException.
            WorkdirHolder.get().delete();
            throw new IllegalStateException(re);
        }
    }

    /**
     * Maps archive column names to the keys ReportLine expects for deployments. The task type
     * string is parsed back into a TaskType and shown as a label.
     */
    private static Map<String, Object> asDeploymentTask(Map<String, Object> map) {
        Map<String, Object> values = new HashMap<>();
        values.put("taskId", map.get(ArchivedTasksShared.task_id().name()));
        values.put("startDate", map.get(ArchivedTasksShared.start_date().name()));
        values.put("completionDate", map.get(ArchivedDeploymentTasks.end_date().name()));
        values.put("status", map.get(ArchivedDeploymentTasks.status().name()));
        values.put("type", transformTaskType(TaskType.valueOf((String) map.get(ArchivedDeploymentTasks.task_type().name()))));
        values.put("user", map.get(ArchivedDeploymentTasks.owner().name()));
        String environment = (String) map.get(ArchivedDeploymentTasks.environment().name());
        // For "Environments/Dev/Web", environment is "Web" (after the last slash) and
        // environmentIdWithoutRoot is "Dev/Web" (after the first). With no slash, both indexes are
        // -1, so adding one gives 0 and both keep the whole string.
        values.put("environment", environment.substring(environment.lastIndexOf('/') + 1));
        values.put("environmentId", environment);
        values.put("environmentIdWithoutRoot", environment.substring(environment.indexOf('/') + 1));
        values.put("package", map.get(ArchivedDeploymentTasks.packages().name()));
        return values;
    }

    /**
     * Control rows use different key names from deployment rows, for example started, finished and
     * state instead of startDate, completionDate and status, matching CONTROL_ALLOWED_SORT_FIELDS
     * for taskName and controlTaskTargetCI.
     */
    private static Map<String, Object> asControlTask(Map<String, Object> map) {
        Map<String, Object> values = new HashMap<>();
        values.put("taskId", map.get(ArchivedControlTasks.task_id().name()));
        values.put("started", map.get(ArchivedControlTasks.start_date().name()));
        values.put("finished", map.get(ArchivedControlTasks.end_date().name()));
        values.put("state", map.get(ArchivedControlTasks.status().name()));
        values.put("owner", map.get(ArchivedControlTasks.owner().name()));
        values.put("taskName", map.get(ArchivedControlTasks.control_task_name().name()));
        values.put("controlTaskTargetCI", map.get(ArchivedControlTasks.target_ci().name()));
        values.put("description", map.get(ArchivedControlTasks.description().name()));
        return values;
    }

    @SuppressWarnings("unused")
    public void setTaskArchive(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    @SuppressWarnings("unused")
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @SuppressWarnings("unused")
    public void setDownloadResource(DownloadResource downloadResource) {
        this.downloadResource = downloadResource;
    }

    /**
     * Turns a deployment task type into its display label. UPGRADE shows as "Update", and any type
     * outside the four listed, CONTROL included, shows as "Unknown".
     */
    private static String transformTaskType(TaskType taskType) {
        switch (taskType) {
            case INITIAL:
                return "Initial";
            case UPGRADE:
                return "Update";
            case UNDEPLOY:
                return "Undeployment";
            case ROLLBACK:
                return "Rollback";
            default:
                return "Unknown";
        }
    }
}
