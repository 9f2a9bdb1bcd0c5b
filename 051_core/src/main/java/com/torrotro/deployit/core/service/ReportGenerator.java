/*
 * Spring service behind the task and audit reports. It turns request filters into
 * ArchivedTaskSearchParameters: paging, each ordering and the task-type filter are validated, and
 * for non-admin users the read-permission restrictions are added. The report methods check the
 * report-view permission, then lazily map the archive rows, which arrive as column-name maps, into
 * deployment or control task report lines. Control-task rows are first narrowed to targets the
 * user may execute control tasks on. Audit reports read global and per-folder rows from the audit
 * repository and pass them to ReportUtils, which builds the workbook and registers the download.
 * The service also lists archived environments and applications and builds CSV file names.
 */
package com.torrotro.deployit.core.service;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.TypeConversions;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.DownloadResource;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.core.util.TaskFilterUtils;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ControlTaskReportLine;
import com.torrotro.deployit.engine.api.dto.DeploymentTaskReportLine;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.FetchMode;
import com.torrotro.deployit.report.audit.AuditPermissionRoleRow;
import com.torrotro.deployit.report.audit.AuditPreviewReport;
import com.torrotro.deployit.report.audit.AuditReportRepository;
import com.torrotro.deployit.report.audit.RolePrincipalPermissionRow;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PermissionHandler;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.TaskArchive;
import com.torrotro.deployit.task.archive.TaskReader;
import com.torrotro.deployit.task.archive.sql.CachingTaskReader;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedControlTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedDeploymentTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedTasks;
import com.torrotro.deployit.task.archive.sql.schema.ArchivedTasksShared;

import java.io.StringReader;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportGenerator extends AbstractSecuredResource {

    private TaskArchive taskArchive;
    private AuditReportRepository sqlAuditReportRepository;

    @Autowired
    public ReportGenerator(TaskArchive taskArchive,
                           AuditReportRepository sqlAuditReportRepository) {
        this.taskArchive = taskArchive;
        this.sqlAuditReportRepository = sqlAuditReportRepository;
    }

    /**
     * Whitelist of fields a deployment report may sort on. Callers pass it as allowedSortFields,
     * and each Ordering is validated against it.
     */
    public static final Set<String> DEPLOYMENT_ALLOWED_SORT_FIELDS = new HashSet<>(Arrays.asList(
        "id", "failures", "owner", "state", "startDate", "completionDate", "application", "environment_id", "taskType", "worker_name"
    ));

    /**
     * Whitelist of sort fields for control-task reports. It shares the generic fields with the
     * deployment list but adds description, target CI and task name.
     */
    public static final Set<String> CONTROL_ALLOWED_SORT_FIELDS = new HashSet<>(Arrays.asList(
        "id", "failures", "owner", "state", "startDate", "completionDate", "description", "controlTaskTargetCI", "taskName", "worker_name"
    ));

    /**
     * Task types accepted in a type filter. validateTaskTypesFilter checks the requested set
     * against this one.
     */
    public static final EnumSet<TaskType> ALLOWED_TASK_TYPE_FILTER_VALUES = EnumSet.of(TaskType.INITIAL,
                                                                                       TaskType.UPGRADE,
                                                                                       TaskType.UNDEPLOY,
                                                                                       TaskType.ROLLBACK,
                                                                                       TaskType.INSPECTION,
                                                                                       TaskType.CONTROL);

    /**
     * begin and end must be non-null, and filterUsers and taskStates must be non-null lists
     * because isEmpty is called on them. An empty list means no filter on that field. taskId and
     * workerName are passed on as given.
     */
    public ArchivedTaskSearchParameters buildFilteredTaskSearchParameters(Date begin, Date end, Paging paging,
                                                                          List<Ordering> ordering,
                                                                          String filterType,
                                                                          List<String> filterUsers,
                                                                          List<String> taskStates,
                                                                          List<String> taskTypes,
                                                                          FetchMode fetchMode,
                                                                          String taskId,
                                                                          List<ConfigurationItemId> filterEnvironmentIds,
                                                                          Set<String> allowedSortFields,
                                                                          boolean successfulDeploymentsOnly, String workerName) {

        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(end, "end");

        final EnumSet<TaskType> taskTypeSetFilter = EnumSet.noneOf(TaskType.class);
        // Copying into an EnumSet gives a typed set that can be checked against
        // ALLOWED_TASK_TYPE_FILTER_VALUES.
        taskTypeSetFilter.addAll(TaskFilterUtils.buildTaskTypesFilter(taskTypes, successfulDeploymentsOnly));

        // Validate parameters
        TaskFilterUtils.validateTaskTypesFilter(taskTypeSetFilter, ALLOWED_TASK_TYPE_FILTER_VALUES);

        // Build filter parameters
        ArchivedTaskSearchParameters searchParameters = buildTaskSearchParameters(paging, ordering, taskTypeSetFilter, allowedSortFields);

        // The creation window comes from the two required dates; the other scalar filters are set
        // as received.
        searchParameters.createdBetween(begin.asDateTime(), end.asDateTime());
        searchParameters.forSuccessfulOnly(successfulDeploymentsOnly);
        searchParameters.withFetchMode(fetchMode);
        searchParameters.withUniqueId(taskId);
        searchParameters.withWorkerName(workerName);


        if (filterType != null) {
            // The filter name is matched case-insensitively, so "none" maps to NONE. A name that
            // is not a FilterType constant makes valueOf throw IllegalArgumentException. NONE and
            // null both leave the environment filter off.
            final FilterType valueOfFilterType = FilterType.valueOf(filterType.toUpperCase());
            if (valueOfFilterType != FilterType.NONE) {
                searchParameters.forFilterType(valueOfFilterType, filterEnvironmentIds);
            }
        }

        if (!filterUsers.isEmpty()) {
            searchParameters.forUsers(Sets.newHashSet(filterUsers));
        }
        if (!taskStates.isEmpty()) {
            searchParameters.withTaskStates(taskStates);
        }
        if (!PermissionHelper.isCurrentUserAdmin()) {
            searchParameters.applySecurityParameters(PlatformPermissions.READ.getPermissionHandler().getRolesPermissionsPair());
        }
        return searchParameters;
    }

    /**
     * Paging and every ordering are validated before anything is built, so a sort field outside
     * allowedSortFields fails the request early. Orderings are applied in the order given. Without
     * any, results are ordered on startDate with false as the ascending flag, and the page window
     * is set last.
     */
    public ArchivedTaskSearchParameters buildTaskSearchParameters(Paging paging, List<Ordering> ordering, EnumSet<TaskType> taskTypesFilter, Set<String> allowedSortFields) {
        // Validate parameters
        paging.validate();
        for (Ordering order : ordering) {
            order.validate(allowedSortFields);
        }

        // Build filter parameters
        ArchivedTaskSearchParameters searchParameters = new ArchivedTaskSearchParameters();
        searchParameters.thatAreOfType(taskTypesFilter);
        if (ordering.isEmpty()) {
            searchParameters.orderBy("startDate", false);
        } else {
            for (Ordering order : ordering) {
                searchParameters.orderBy(order.field(), order.isAscending());
            }
        }

        if (!PermissionHelper.isCurrentUserAdmin()) {
            searchParameters.applySecurityParameters(PlatformPermissions.READ.getPermissionHandler().getRolesPermissionsPair());
        }

        searchParameters.showPage(paging.page(), paging.resultsPerPage());

        return searchParameters;
    }

    /**
     * Admins see every control-task row. Other users see a row only when its target_ci value is
     * non-empty and they hold CONTROLTASK_EXECUTE on that CI, so rows without a target are hidden
     * from them.
     */
    private Boolean controlTaskFilter(Map<String, Object> line) {
        PermissionHandler permissionHandler = DeployitPermissions.CONTROLTASK_EXECUTE.getPermissionHandler();
        String targetCI = (String) line.get("target_ci");
        return PermissionHelper.isCurrentUserAdmin() || (!Strings.isNullOrEmpty(targetCI) && permissionHandler.hasPermission(targetCI));
    }

    /**
     * The permission check runs when this method is called, before the stream is consumed. Rows
     * are converted lazily as the caller reads them.
     */
    public Stream<DeploymentTaskReportLine> streamTaskReport(ArchivedTaskSearchParameters searchParameters) {
        checkPermission(DeployitPermissions.REPORT_VIEW);
        return taskArchive
            .searchForMaps(searchParameters, true)
            .map(this::asDeploymentTaskReportLine);
    }

    /**
     * Rows are filtered before conversion, so task details of hidden rows are never parsed.
     */
    public Stream<ControlTaskReportLine> streamControlTasksReport(ArchivedTaskSearchParameters searchParameters) {
        checkPermission(PlatformPermissions.REPORT_VIEW);
        return taskArchive
            .searchForMaps(searchParameters, true)
            .filter(this::controlTaskFilter)
            .map(this::asControlTaskReportLine);
    }

    public Map<Integer, List<String>> getEnvironments() {
        checkPermission(DeployitPermissions.REPORT_VIEW);
        return taskArchive.getAllArchivedEnvironmentsWithIds();
    }

    public Map<Integer, List<String>> getApplications() {
        checkPermission(DeployitPermissions.REPORT_VIEW);
        return taskArchive.getAllArchivedApplicationsWithIds();
    }

    /**
     * Map keys are the column names from the archive schema definitions. The task_type value must
     * be a TaskType constant name, otherwise valueOf throws.
     */
    private DeploymentTaskReportLine asDeploymentTaskReportLine(Map<String, Object> m) {
        DeploymentTaskReportLine reportLine = new DeploymentTaskReportLine();
        reportLine.setTaskId((String) m.get(ArchivedTasksShared.task_id().name()));
        reportLine.setStartDate((DateTime) m.get(ArchivedTasksShared.start_date().name()));
        reportLine.setCompletionDate((DateTime) m.get(ArchivedDeploymentTasks.end_date().name()));
        reportLine.setStatus((String) m.get(ArchivedDeploymentTasks.status().name()));
        reportLine.setTaskType(transformTaskType(TaskType.valueOf((String) m.get(ArchivedDeploymentTasks.task_type().name()))));
        reportLine.setUser((String) m.get(ArchivedDeploymentTasks.owner().name()));


        // The environment value must be non-null. For Environments/Dev/Test the name is Test, the
        // id is the full path, and the id without root is Dev/Test. With no slash, both substrings
        // return the whole value because the indexes are -1.
        String environment = (String) m.get(ArchivedDeploymentTasks.environment().name());
        reportLine.setEnvironment(environment.substring(environment.lastIndexOf('/') + 1));
        reportLine.setEnvironmentId(environment);
        reportLine.setEnvironmentIdWithoutRoot(environment.substring(environment.indexOf('/') + 1));
        reportLine.setDeploymentPackage((String) m.get(ArchivedDeploymentTasks.packages().name()));
        reportLine.setRolledBack(TypeConversions.enforceBoolean(m.get(ArchivedDeploymentTasks.rolled_back().name())));

        // Task details are parsed only when the query returned them. Steps are skipped and only
        // the block tree is kept.
        if (m.containsKey(ArchivedTasks.task_details().name())) {
            TaskReader reader = new CachingTaskReader(new StringReader((String) m.get(ArchivedTasks.task_details().name())));
            reportLine.setBlock(reader.withoutSteps().getBlock());
        }
        reportLine.setWorkerName((String) m.get(ArchivedTasks.worker_name().name()));
        return reportLine;
    }

    /**
     * Same mapping as for deployment lines, but it uses the control-task columns and has no
     * task-type or environment translation.
     */
    private ControlTaskReportLine asControlTaskReportLine(Map<String, Object> m) {
        ControlTaskReportLine reportLine = new ControlTaskReportLine();
        reportLine.setTaskId((String) m.get(ArchivedControlTasks.task_id().name()));
        reportLine.setStarted((DateTime) m.get(ArchivedControlTasks.start_date().name()));
        reportLine.setFinished((DateTime) m.get(ArchivedControlTasks.end_date().name()));
        reportLine.setState((String) m.get(ArchivedControlTasks.status().name()));
        reportLine.setOwner((String) m.get(ArchivedControlTasks.owner().name()));
        reportLine.setTaskName((String) m.get(ArchivedControlTasks.control_task_name().name()));
        reportLine.setControlTaskTargetCI((String) m.get(ArchivedControlTasks.target_ci().name()));
        reportLine.setDescription((String) m.get(ArchivedControlTasks.description().name()));
        if (m.containsKey(ArchivedTasks.task_details().name())) {
            TaskReader reader = new CachingTaskReader(new StringReader((String) m.get(ArchivedTasks.task_details().name())));
            reportLine.setBlock(reader.withoutSteps().getBlock());
        }
        reportLine.setWorkerName((String) m.get(ArchivedTasks.worker_name().name()));
        return reportLine;
    }

    public DateTime safeDateTime(Date date, DateTime defaultValue) {
        return date == null ? defaultValue : date.asDateTime();
    }

    /**
     * A missing begin falls back to year 1 and a missing end to the current time. Both are printed
     * with the compact day pattern into tasks-<begin>-<end>.csv.
     */
    public String buildControlTaskReportFileName(Date begin, Date end) {
        DateTime theBeginningOfTime = new DateTime(1, 1, 1, 0, 0, 0);
        DateTime beginDT = safeDateTime(begin, theBeginningOfTime);
        DateTime endDT = safeDateTime(end, new DateTime());
        return String.format("tasks-%s-%s.csv", ReportUtils.DATE_FORMAT.print(beginDT), ReportUtils.DATE_FORMAT.print(endDT));
    }

    /**
     * Only the four deployment types get labels. INSPECTION and CONTROL, although allowed in the
     * filter, are shown as Unknown.
     */
    private String transformTaskType(TaskType taskType) {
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

    /**
     * Global rows are always fetched whatever folders are named; folder rows cover only
     * folderNames. The result is the value ReportUtils returns after registering the workbook.
     */
    public String generateAuditReport(List<String> folderNames, DownloadResource downloadResource) {
        checkPermission(DeployitPermissions.REPORT_VIEW);
        List<RolePrincipalPermissionRow> globalRows = sqlAuditReportRepository.getGlobalAuditReport();
        List<AuditPermissionRoleRow> folderRows = sqlAuditReportRepository.getAuditReport(folderNames);
        return ReportUtils.createAuditReport(downloadResource, globalRows, folderRows);
    }

    /**
     * Ordering and paging go straight to the repository without local validation, and no file is
     * produced.
     */
    public AuditPreviewReport previewAuditReport(List<String> folderNames, List<Ordering> order, Paging paging) {
        checkPermission(DeployitPermissions.REPORT_VIEW);
        return sqlAuditReportRepository.previewAuditReport(folderNames, order, paging);
    }
}
