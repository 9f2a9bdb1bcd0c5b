/*
 * Serves archived-task reports over REST. Each public method first requires REPORT_VIEW, then
 * checks its dates and builds either a report helper over the TaskArchive or an
 * ArchivedTaskSearchParameters query, returning a Report or a lazy stream of ReportLine rows. The
 * download variants run under a "download" work directory: they call the matching display method,
 * write its CSV lines to a file in that directory, register the file with DownloadResource and
 * return the token. Single-task lookups add a per-task access check, picked from the task's
 * archived metadata. Paged listings clamp the requested paging and may add a paging header.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.deployit.core.api.InternalReportProxy;
import com.torrotro.deployit.core.api.Ordering;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.reports.AggregatedDeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsForEnvironmentReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsStateBreakdownReport;
import com.torrotro.deployit.core.rest.api.reports.widgets.WidgetRegistry;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.PermissionHandler;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.sql.TaskReader;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedControlTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedDeploymentTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedTasksShared;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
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

import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.api.reports.ReportUtils.toCsv;
import static com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.cleanOnException;
import static com.torrotro.deployit.security.permission.DeployitPermissions.CONTROLTASK_EXECUTE;
import static com.torrotro.deployit.security.permission.PlatformPermissions.READ;
import static com.torrotro.deployit.security.permission.PlatformPermissions.REPORT_VIEW;
import static com.torrotro.deployit.task.TaskType.CONTROL;
import static com.torrotro.deployit.task.TaskType.INITIAL;
import static com.torrotro.deployit.task.TaskType.ROLLBACK;
import static com.torrotro.deployit.task.TaskType.UNDEPLOY;
import static com.torrotro.deployit.task.TaskType.UPGRADE;

/**
 * Report generation workhorse.
 * <p/>
 * Varieties: some reports are run as-is with some parameters and just displayed,
 * some reports are run, saved and a token is returned so they can be downloaded later,
 * some reports are run on-demand at download time.
 */

@Controller
public class ReportResource extends AbstractPagingResource implements InternalReportProxy {

    /**
     * Used only by createDownloadToken, to log a failed export before the work directory is
     * deleted.
     */
    private static final Logger log = LoggerFactory.getLogger(ReportResource.class);

    /**
     * Whitelist of sort fields for deployment task listings; buildTaskSearchParameters validates
     * each requested Ordering against it before any ordering reaches the query.
     */
    private static final Set<String> DEPLOYMENT_ALLOWED_SORT_FIELDS = new HashSet<>(Arrays.asList("id", "failures",
            "owner", "state", "startDate", "completionDate", "application", "environment_id", "taskType"));

    /**
     * Control task counterpart of the deployment whitelist: it shares id, failures, owner, state
     * and both dates, but swaps application, environment_id and taskType for description,
     * controlTaskTargetCI and taskName.
     */
    private static final Set<String> CONTROL_ALLOWED_SORT_FIELDS = new HashSet<>(Arrays.asList("id", "failures",
            "owner", "state", "startDate", "completionDate", "description", "controlTaskTargetCI", "taskName"));

    @Context
    private HttpResponse response;

    /**
     * The single source for every report and task lookup here; a new report helper is built over
     * it on each call.
     */
    @Autowired
    private TaskArchive taskArchive;

    /**
     * Takes a written CSV file plus its work directory and returns the token that clients later
     * use to fetch it.
     */
    @Autowired
    private DownloadResource downloadResource;

    /**
     * Used only to resolve an archived application name to its CI id during the deployment task
     * access check.
     */
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Builds file-name stamps of eight digits, year then month then day, with no separators.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsForEnvironment(String environment, Date date) {
        checkPermission(REPORT_VIEW);

        checkNotNull(environment, "environment");
        checkNotNull(date, "date");
        // The Date wrapper and its calendar must both be present; a null in either fails here,
        // before any report is built.
        checkNotNull(date.getCalendar(), "date");
        DeploymentsForEnvironmentReport report = new DeploymentsForEnvironmentReport(taskArchive);

        return report.report(environment, date.asDateTime());
    }

    @Override
    @Workdir(prefix = "download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsForEnvironment(String environment, Date date) {
        // Checked again even though deploymentsForEnvironment checks it too, so the download fails
        // before the work directory is used.
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {
            // The report is built first, so argument and permission failures surface before any
            // file exists.
            Report report = deploymentsForEnvironment(environment, date);

            // Slashes in the environment id become underscores so the id stays a single file name,
            // e.g. "Environments/dev" gives "deployments-Environments_dev-" plus the eight-digit
            // stamp plus ".csv".
            String fileName = String.format("deployments-%s-%s.csv",
                    environment.replaceAll("/", "_"),
                    DATE_FORMAT.print(date.asDateTime()));

            // The supplier defers CSV conversion until createDownloadToken has the target file
            // open.
            return createDownloadToken(() -> toCsv(report), fileName);
        });
    }

    @Override
    @Deprecated
    public TaskWithSteps getTask(String taskId) {
        // Loads the task with its steps and wraps it in the step-based view; getTaskWithBlock is
        // the lighter variant.
        return new TaskWithStepsView(retrieveTask(taskId, true));
    }

    @Override
    public TaskWithBlock getTaskWithBlock(String taskId) {
        return retrieveTask(taskId, false);
    }

    /**
     * Loads the task before checking access, because which permissions are required depends on the
     * task's own metadata.
     */
    private TaskWithBlock retrieveTask(String taskId, boolean loadSteps) {
        checkPermission(REPORT_VIEW);

        TaskReader taskReader = taskArchive.getTask(taskId);

        TaskWithBlock t = loadSteps ? taskReader.fully() : taskReader.withoutSteps();

        // Must run before the task is returned; it throws PermissionDeniedException instead of
        // returning a flag.
        checkAccessTo(t.getMetadata());

        return t;
    }

    @Override
    public StepBlockState getStepBlock(String taskId, String blockId) {
        checkPermission(REPORT_VIEW);

        TaskReader taskReader = taskArchive.getTask(taskId);

        // Access is checked from the metadata alone, so no block is loaded for a caller who may
        // not see the task.
        checkAccessTo(taskReader.metadata());

        BlockState block = taskReader.block(blockId);

        // Only leaf step blocks carry steps; a composite block is rejected with DeployitException
        // rather than returned empty.
        if (block instanceof StepBlockState) {
            return (StepBlockState) block;
        } else {
            throw new DeployitException("Block [%s] from task [%s] is a composite block so it has no steps", blockId, taskId);
        }
    }

    /**
     * Cloud takes precedence: a task with a cloudOperation entry gets the cloud check even when
     * its taskType is CONTROL. Anything else, including a missing taskType, falls through to the
     * deployment check.
     */
    private void checkAccessTo(Map<String, String> taskMetadata) {
        boolean isControlTask = TaskType.CONTROL.name().equals(taskMetadata.get("taskType"));
        boolean isCloudTask = taskMetadata.get("cloudOperation") != null;

        if (isCloudTask) {
            doCloudTaskPermissionCheck(taskMetadata);
        } else if (isControlTask) {
            doControlTaskPermissionCheck(taskMetadata);
        } else {
            doDeploymentTaskPermissionCheck(taskMetadata);
        }
    }

    private void doDeploymentTaskPermissionCheck(Map<String, String> taskMetadata) {
        String envId = taskMetadata.get("environment_id");
        String appName = taskMetadata.get("application");

        // Looks up Application CIs by the archived application name, since the metadata holds only
        // the name and the permission check needs an id.
        List<ConfigurationItemData> applications = this.repositoryService.list(new SearchParameters()
                .setType(Type.valueOf(Application.class))
                .setName(appName));

        // Zero matches, or more than one with the same name, stop the report rather than picking
        // one.
        if (applications.size() != 1) {
            throw new DeployitException("Unable to locate application for report");
        }
        String appId = applications.get(0).getId();

        // READ is required on both ids; either one missing denies access.
        if (!(hasPermission(READ, envId) && hasPermission(READ, appId))) {
            throw PermissionDeniedException.withMessage("You need read permissions for both the environment and application to view the archived task.");
        }
    }

    private void doControlTaskPermissionCheck(Map<String, String> taskMetadata) {
        String ciID = taskMetadata.get("controlTaskTargetCI");

        // A control task archived without a target CI is visible only to admins. Non-admins are
        // refused here before the execute check.
        if (Strings.isNullOrEmpty(ciID) && !PermissionHelper.isCurrentUserAdmin()) {
            throw PermissionDeniedException.withMessage("Control tasks that don't have their target CI archived can only " +
                    "be viewed by admin.");
        }
        // Every caller not refused above must hold CONTROLTASK_EXECUTE on the archived target CI
        // id.
        if (!hasPermission(CONTROLTASK_EXECUTE, ciID)) {
            throw PermissionDeniedException.withMessage("You need controltask#execute permission on an archived control task's target CI to view it.");
        }
    }

    private void doCloudTaskPermissionCheck(Map<String, String> taskMetadata) {
        String cloudEnvId = taskMetadata.get("cloudEnvironmentId");
        String cloudTemplId = taskMetadata.get("cloudEnvironmentTemplateId");

        // Both the cloud environment and its template need READ, mirroring the
        // environment-plus-application rule for deployment tasks.
        if (!(hasPermission(READ, cloudEnvId) && hasPermission(READ, cloudTemplId))) {
            throw PermissionDeniedException.withMessage("You need read permissions for both the environment and " +
                "the environment template to view the archived cloud task.");
        }
    }

    @Override
    public Stream<ReportLine> getTaskReport(Date begin, Date end, Paging paging, List<Ordering> order,
                                            String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);

        // The requested paging is clamped by the base class. Both the original and the clamped
        // paging go to addPagingHeaderIfNeeded, which compares them with the query.
        Paging limited = getLimitedPaging(paging);
        ArchivedTaskSearchParameters searchParameters = buildFilteredTaskSearchParameters(begin, end, limited, order,
                filterType, configurationItemIds, DEPLOYMENT_ALLOWED_SORT_FIELDS);    // the fields that are allowed to be sorted on

        addPagingHeaderIfNeeded(paging, limited, searchParameters);

        return streamTaskReport(searchParameters);
    }

    private Stream<ReportLine> streamTaskReport(ArchivedTaskSearchParameters searchParameters) {
        // Each raw archive row is first renamed to the deployment report keys, then turned into a
        // ReportLine; the mapping runs lazily as the stream is consumed.
        return taskArchive.searchForMaps(searchParameters, true)
                .map(ReportResource::asDeploymentTask)
                .map(ReportLine::fromMap);
    }

    private ArchivedTaskSearchParameters buildFilteredTaskSearchParameters(Date begin, Date end, Paging paging,
                                                                           List<Ordering> order, String filterType,
                                                                           List<ConfigurationItemId> configurationItemIds,
                                                                           Set<String> allowedSortFields) {
        // Both bounds and their calendars are required here, unlike the control task listing,
        // which accepts open bounds.
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        // Only the four deployment task types are searched, so CONTROL tasks never appear in this
        // listing or its CSV.
        ArchivedTaskSearchParameters searchParameters = buildTaskSearchParameters(paging, order,
                EnumSet.of(INITIAL, ROLLBACK, UNDEPLOY, UPGRADE), allowedSortFields);
        searchParameters.createdBetween(begin.asDateTime(), end.asDateTime());

        // A null filterType means no filter. Otherwise the name is upper-cased and parsed as a
        // FilterType, so matching ignores case, and an unknown name makes valueOf throw
        // IllegalArgumentException. NONE also adds no filter.
        if (filterType != null) {
            FilterType type = FilterType.valueOf(filterType.toUpperCase());
            if (type != FilterType.NONE) {
                searchParameters.forFilterType(type, configurationItemIds);
            }
        }

        return searchParameters;
    }

    private ArchivedTaskSearchParameters buildTaskSearchParameters(Paging paging, List<Ordering> order,
                                                                   EnumSet<TaskType> taskTypes, Set<String> allowedSortFields) {
        // Paging and every ordering are validated before the query is built, so a field outside
        // the whitelist never reaches orderBy.
        paging.validate();
        for (Ordering o : order) {
            o.validate(allowedSortFields);
        }

        ArchivedTaskSearchParameters searchParameters = new ArchivedTaskSearchParameters();
        searchParameters.thatAreOfType(taskTypes);

        // With no ordering given, results come newest first by startDate (ascending flag false).
        if (order.isEmpty()) {
            searchParameters.orderBy("startDate", false);
        } else {
            // Orderings are added in list order, so the first entry is the primary sort key;
            // ascending is true only for Direction.ASC.
            for (Ordering o : order) {
                searchParameters.orderBy(o.getField(), (o.getDirection() == Ordering.Direction.ASC));
            }
        }

        searchParameters.showPage(paging.getPage(), paging.getResultsPerPage());

        return searchParameters;
    }

    @Override
    @Workdir(prefix = "download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadTaskReport(Date begin, Date end, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);
        return cleanOnException(workDir -> {
            // The export asks for Paging.ALL with no ordering, so it skips clamping and uses the
            // default newest-first order.
            Stream<ReportLine> report = streamTaskReport(buildFilteredTaskSearchParameters(begin, end, Paging.ALL,
                    Collections.emptyList(), filterType, configurationItemIds, DEPLOYMENT_ALLOWED_SORT_FIELDS));

            String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()),
                    DATE_FORMAT.print(end.asDateTime()));

            return createDownloadToken(() -> toCsv(report), fileName);
        });
    }

    @Override
    public Report deploymentsStateBreakdown(String filterType, Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);
        // Unlike the key indicator, filterType and the CI list are mandatory here, and NONE is
        // passed on to the report rather than skipped.
        checkNotNull(filterType, "filterType");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        checkNotNull(configurationItemIds, "configurationItemIds");

        DeploymentsStateBreakdownReport report = new DeploymentsStateBreakdownReport(taskArchive);
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        // Upper-cased before parsing; an unknown name throws IllegalArgumentException from
        // valueOf.
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());
        return report.report(reportFilterType, configurationItemIds);
    }

    @Override
    @Workdir(prefix = "download")
    public String downloadDeploymentsStateBreakdown(String filterType, Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {

            Report report = deploymentsStateBreakdown(filterType, begin, end, configurationItemIds);
            String fileName = String.format("deployments-by-state-%s-%s.csv",
                    DATE_FORMAT.print(begin.asDateTime()),
                    DATE_FORMAT.print(end.asDateTime()));

            return createDownloadToken(() -> toCsv(report), fileName);
        });
    }

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsKeyIndicator(Date begin, Date end, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");

        DeploymentsKeyIndicator report = new DeploymentsKeyIndicator(taskArchive);
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());

        // Here filterType is optional: null or NONE leaves the search unfiltered by CI.
        if (filterType != null) {
            FilterType type = FilterType.valueOf(filterType.toUpperCase());
            if (type != FilterType.NONE) {
                report.getSearchParameters().forFilterType(type, configurationItemIds);
            }
        }

        return report.report();
    }

    @Override
    public Stream<ReportLine> getControlTasksReport(Date begin, Date end, Paging paging, List<Ordering> order) {
        checkPermission(REPORT_VIEW);

        Paging newPaging = getLimitedPaging(paging);
        ArchivedTaskSearchParameters searchParameters = buildTaskSearchParameters(newPaging, order,
                EnumSet.of(CONTROL), CONTROL_ALLOWED_SORT_FIELDS);
        // Either bound may be absent; a null Date is passed on as a null DateTime rather than
        // rejected.
        searchParameters.inDateTimeRange(safeDateTime(begin, null), safeDateTime(end, null));

        addPagingHeaderIfNeeded(paging, newPaging, searchParameters);

        return streamControlTasksReport(searchParameters);
    }

    private Stream<ReportLine> streamControlTasksReport(ArchivedTaskSearchParameters searchParameters) {
        // Rows are filtered after the query has applied paging, so a page can hold fewer rows than
        // resultsPerPage for a non-admin.
        PermissionHandler permissionHandler = CONTROLTASK_EXECUTE.getPermissionHandler();
        return taskArchive.searchForMaps(searchParameters, true)
                .filter(line -> {
                    // Admins see every row. Other users see a row only when it has a target CI and
                    // they hold execute permission on that CI.
                    String targetCI = line.get("target_ci");
                    return permissionHandler.isCurrentUserAdmin() ||
                            (!Strings.isNullOrEmpty(targetCI) && permissionHandler.hasPermission(targetCI));
                })
                .map(ReportResource::asControlTask)
                .map(ReportLine::fromMap);
    }

    @Workdir(prefix = "download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadControlTasksReport(Date begin, Date end) {
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {
            ArchivedTaskSearchParameters searchParameters = buildTaskSearchParameters(Paging.ALL,
                    Collections.emptyList(), EnumSet.of(CONTROL), CONTROL_ALLOWED_SORT_FIELDS);
            searchParameters.inDateTimeRange(safeDateTime(begin, null), safeDateTime(end, null));

            Stream<ReportLine> report = streamControlTasksReport(searchParameters);

            // The file name needs concrete dates even when the query has open bounds. A missing
            // begin prints as year one, "00010101", because yyyy pads to four digits; a missing
            // end prints as the current date.
            DateTime beginDT = safeDateTime(begin, new DateTime(1, 1, 1, 0, 0, 0));
            DateTime endDT = safeDateTime(end, new DateTime());
            String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(beginDT), DATE_FORMAT.print(endDT));

            return createDownloadToken(() -> toCsv(report), fileName);
        });
    }

    private DateTime safeDateTime(Date date, DateTime defaultValue) {
        // The fallback is returned as given, so callers choose between an open bound (null) and a
        // concrete default.
        return date == null ? defaultValue : date.asDateTime();
    }

    @Override
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report deploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);
        checkNotNull(filterType, "filterType");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        checkNotNull(configurationItemIds, "configurationItemIds");

        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());

        AggregatedDeploymentsKeyIndicator report = new AggregatedDeploymentsKeyIndicator(taskArchive);
        // Builds the bounds straight from the calendars instead of via asDateTime as the other
        // reports do.
        report.getSearchParameters().createdBetween(new DateTime(begin.getCalendar()), new DateTime(end.getCalendar()));

        return report.report(reportFilterType, configurationItemIds);
    }

    @Workdir(prefix = "download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsKeyIndicator(String filterType, Date begin, Date end, List<ConfigurationItemId> cis) {
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {
            // The key indicator call validates the dates, so null dates fail before the file-name
            // formatting below.
            Report report = deploymentsKeyIndicator(begin, end, filterType, cis);

            String fileName = String.format("deployments-key-indicator-%s-%s.csv",
                    DATE_FORMAT.print(begin.asDateTime()),
                    DATE_FORMAT.print(end.asDateTime()));

            return createDownloadToken(() -> toCsv(report), fileName);
        });
    }

    @Workdir(prefix = "download")
    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public String downloadDeploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date begin, Date end, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {
            Report report = deploymentsKeyIndicatorAggregatedByFilterType(filterType, begin, end, configurationItemIds);

            // The filter type goes into the name exactly as the caller spelled it, not
            // upper-cased.
            String fileName = String.format("aggregated-deployments-key-indicator-%s-%s-%s.csv",
                    filterType,
                    DATE_FORMAT.print(begin.asDateTime()),
                    DATE_FORMAT.print(end.asDateTime()));

            return createDownloadToken(() -> toCsv(report), fileName);
        });
    }

    @Transactional(value = "reportingTransactionManager", readOnly = true)
    public Report getDashboardWidgetReport(String widget, Date begin, Date end) {
        checkPermission(REPORT_VIEW);
        checkNotNull(widget, "widget");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");

        // begin must not be after end; equal instants are allowed. A reversed range throws
        // IllegalArgumentException.
        Preconditions.checkArgument(begin.getCalendar().getTime().compareTo(end.getCalendar().getTime()) <= 0);

        // The widget name is upper-cased and resolved as a WidgetRegistry constant; an unknown
        // name makes valueOf throw IllegalArgumentException.
        WidgetRegistry widgetRegistry = WidgetRegistry.valueOf(WidgetRegistry.class, widget.toUpperCase());
        return widgetRegistry.getWidget(taskArchive).getReport(begin.asDateTime(), end.asDateTime());
    }

    @Override
    public List<ConfigurationItemId> listEnvironments() {
        checkPermission(REPORT_VIEW);

        List<String> environments = taskArchive.getAllEnvironments();
        // Sorted by id in natural String order, then each id is wrapped with the udm.Environment
        // type.
        Collections.sort(environments);
        return environments.stream()
                .map(input -> new ConfigurationItemId(input, Type.valueOf("udm.Environment")))
                .collect(Collectors.toList());
    }

    /**
     * Writes the supplied lines into the current work directory under fileName, each followed by
     * '\n', in the platform default charset. It registers the file only after the writer has
     * closed, so the token never points at a partial file.
     */
    private String createDownloadToken(Supplier<Stream<String>> report, String fileName) {
        final String token;
        try {
            File to = new File(WorkdirHolder.get().getPath(), fileName);
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(to), Charset.defaultCharset()))) {
                // The supplier is called only once the writer is open, and the resulting stream is
                // closed by its own try block before the writer.
                try (Stream<String> lines = report.get()) {
                    lines.forEachOrdered(line -> {
                        try {
                            writer.write(line);
                            writer.write('\n');
                        } catch (IOException io) {
                            // forEachOrdered cannot throw checked exceptions, so the IOException
                            // is wrapped to escape the loop and reach the outer catch.
                            throw new RuntimeException(io);
                        }
                    });
                }
            }
            token = downloadResource.register(to, WorkdirHolder.get(), "text/csv");
        } catch (Exception re) {
            log.error("Oops!", re);
            WorkdirHolder.get().delete();
            throw new IllegalStateException(re);
        }
        return token;
    }

    /**
     * Renames archive columns to the keys the task report expects and derives three forms of the
     * environment id.
     */
    private static Map<String, Object> asDeploymentTask(Map<String, Object> map) {
        Map<String, Object> values = new HashMap<>();
        values.put("taskId", map.get(ArchivedTasksShared.task_id().name()));
        values.put("startDate", map.get(ArchivedTasksShared.start_date().name()));
        values.put("completionDate", map.get(ArchivedDeploymentTasks.end_date().name()));
        values.put("status", map.get(ArchivedDeploymentTasks.status().name()));
        // The stored type name must match a TaskType constant, or valueOf throws; the constant is
        // then turned into a display label.
        values.put("type", transformTaskType(TaskType.valueOf((String) map.get(ArchivedDeploymentTasks.task_type().name()))));
        values.put("user", map.get(ArchivedDeploymentTasks.owner().name()));
        String environment = (String) map.get(ArchivedDeploymentTasks.environment().name());
        // Everything after the last slash, e.g. "Environments/dev/web" gives "web"; an id with no
        // slash is kept whole because lastIndexOf returns -1.
        values.put("environment", environment.substring(environment.lastIndexOf('/') + 1));
        values.put("environmentId", environment);
        // Drops everything up to the first slash, e.g. "Environments/dev/web" gives "dev/web"; an
        // id with no slash is kept whole.
        values.put("environmentIdWithoutRoot", environment.substring(environment.indexOf('/') + 1));
        values.put("package", map.get(ArchivedDeploymentTasks.packages().name()));
        return values;
    }

    /**
     * Renames control task columns to the keys the control report expects; values are copied as
     * stored, with no derivation.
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

    public void setTaskArchive(TaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Gives display labels for the four deployment types; UPGRADE shows as "Update", and any other
     * type, such as CONTROL, shows as "Unknown".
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
