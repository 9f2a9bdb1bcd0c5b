/*
 * Serves reports built from the task archive over REST. Each report method checks its date and
 * filter arguments, creates a report object on the shared task archive, narrows that report's
 * search parameters and returns the result. Each download variant calls the matching report method
 * inside WorkDirTemplate.cleanOnException, writes the result as CSV into the current work
 * directory and returns the token from registering that file. A single-task lookup first needs
 * report view permission, then passes a further check chosen from the task's archived metadata.
 * The environment and cloud template listings turn archive strings into CI IDs of a fixed type.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.InternalReportProxy;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.reports.AggregatedDeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.ControlTasksReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsForEnvironmentReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsStateBreakdownReport;
import com.torrotro.deployit.core.rest.api.reports.ProvisioningReport;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.api.reports.TaskReport;
import com.torrotro.deployit.core.rest.api.reports.widgets.WidgetRegistry;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.xld.Distribution;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.TaskMetadata;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Spring controller that also implements InternalReportProxy; every report object it creates reads
 * from the same injected task archive.
 */
@Controller
public class ReportResource extends AbstractSecuredResource implements InternalReportProxy {

    /**
     * Archive that every report, task lookup and listing here reads from; setTaskArchive can
     * replace it.
     */
    @Autowired
    private JcrTaskArchive taskArchive;

    /**
     * Receives each written CSV file and returns the token that the download methods hand back to
     * the caller.
     */
    @Autowired
    private DownloadResource downloadResource;

    /**
     * Used only to turn an archived application name into its Distribution CI during the
     * deployment-task permission check.
     */
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Day-precision stamp for download file names, so each date in a name appears as an
     * eight-digit yyyyMMdd part; Joda formatters are immutable and can be shared across requests.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

    /**
     * The date and its calendar must both be non-null because asDateTime is derived from them. The
     * search keeps the environment's tasks created on or before that date, and acceptedContentType
     * is ignored here.
     */
    @Override
    public Report deploymentsForEnvironment(String environment, Date date, String acceptedContentType) {
        Checks.checkNotNull(environment, "environment");
        Checks.checkNotNull(date, "date");
        Checks.checkNotNull(date.getCalendar(), "date");

        DeploymentsForEnvironmentReport report = new DeploymentsForEnvironmentReport(taskArchive);
        report.getSearchParameters().forEnvironment(environment).createdOnOrBefore(date.asDateTime());
        return report.report();
    }

    @Override
    @Workdir(prefix = "download")
    public String downloadDeploymentsForEnvironment(String environment, Date date,
                                                    @HeaderParam("Accept") String acceptedContentType) {
        // The lambda's workDir argument goes unused; createDownloadToken reads the work directory
        // from WorkdirHolder instead.
        return (String) WorkDirTemplate.cleanOnException(workDir -> {
            Report report = deploymentsForEnvironment(environment, date, acceptedContentType);
            // Slashes in the environment ID become underscores, so the value stays a single file
            // name; for example, Environments/Dev gives
            // deployments-Environments_Dev-<yyyyMMdd>.csv.
            String fileName = String.format("deployments-%s-%s.csv", environment.replaceAll("/", "_"), DATE_FORMAT.print(
                    date.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    /**
     * Runs the same lookup and permission checks as getTaskWithBlock, then wraps the result in
     * TaskWithStepsView.
     */
    @Override
    @Deprecated
    public TaskWithSteps getTask(@PathParam("taskid") String taskId) {
        return new TaskWithStepsView(retrieveTask(taskId));
    }

    @Override
    public TaskWithBlock getTaskWithBlock(String taskId) {
        return retrieveTask(taskId);
    }

    /**
     * The global report view permission is checked before the task is loaded. The task is returned
     * only if the per-type check below also passes; otherwise PermissionDeniedException propagates
     * to the caller.
     */
    private TaskWithBlock retrieveTask(String taskId) {
        if (hasPermission(PlatformPermissions.REPORT_VIEW) == false) {
            throw PermissionDeniedException.withMessage("You need report#view permission to view reports");
        }
        TaskWithBlock t = taskArchive.getTask(taskId, true);

        // The cloud test wins, so a task with cloudOperation metadata is checked as a cloud task
        // even when its taskType is CONTROL. Any task that is neither cloud nor control is checked
        // as a deployment.
        boolean isControlTask = TaskType.CONTROL.name().equals(TaskMetadata.getMetadata(t, "taskType"));
        boolean isCloudTask = TaskMetadata.getMetadata(t, "cloudOperation") != null;

        if (isCloudTask) {
            doCloudTaskPermissionCheck(t);
        } else if (isControlTask) {
            doControlTaskPermissionCheck(t);
        } else {
            doDeploymentTaskPermissionCheck(t);
        }
        return t;
    }

    /**
     * The archive stores only the application name, so it is resolved to a Distribution CI to get
     * an ID for the READ check beside the environment ID.
     */
    private void doDeploymentTaskPermissionCheck(TaskWithBlock t) {
        String envId = TaskMetadata.getMetadata(t, "environment_id");
        String appName = TaskMetadata.getMetadata(t, "application");

        List<ConfigurationItemData> applications = repositoryService.list(new SearchParameters().setType(Type
                .valueOf(Distribution.class)).setName(appName));

        // Zero matches fail here, and so do several distributions sharing the name, because no
        // single CI ID could be chosen.
        if (applications.size() != 1) {
            throw new DeployitException("Unable to locate application for report");
        }
        String appId = applications.get(0).getId();

        // Both READ permissions are required; lacking either one denies access.
        if (hasPermission(PlatformPermissions.READ, envId) && hasPermission(PlatformPermissions.READ, appId)) {
            return;
        } else {
            throw PermissionDeniedException
                    .withMessage("You need read permissions for both the environment and application to view the archived task.");
        }
    }

    /**
     * Viewing an archived control task needs controltask#execute on its target CI. When no target
     * CI was archived, only an admin gets past the first check.
     */
    private void doControlTaskPermissionCheck(TaskWithBlock t) {
        String ciID = TaskMetadata.getMetadata(t, "controlTaskTargetCI");

        if (Strings.isNullOrEmpty(ciID) && !PermissionHelper.isCurrentUserAdmin()) {
            // target CI not archived with the task - require admin
            throw PermissionDeniedException
                    .withMessage("Control tasks that don't have their target CI archived can only be viewed by admin.");
        }

        if (hasPermission(DeployitPermissions.CONTROLTASK_EXECUTE, ciID) == false) {
            throw PermissionDeniedException
                    .withMessage("You need controltask#execute permission on an archived control task's target CI to view it.");
        }
    }

    /**
     * Cloud tasks need READ on both the cloud environment ID and the template ID taken from the
     * task metadata.
     */
    private void doCloudTaskPermissionCheck(TaskWithBlock t) {
        String cloudEnvId = TaskMetadata.getMetadata(t, "cloudEnvironmentId");
        String cloudTemplId = TaskMetadata.getMetadata(t, "cloudEnvironmentTemplateId");

        if (hasPermission(PlatformPermissions.READ, cloudEnvId) && hasPermission(PlatformPermissions.READ, cloudTemplId)) {
            return;
        } else {
            throw PermissionDeniedException
                    .withMessage("You need read permissions for both the environment and the environment template to view the archived cloud task.");
        }
    }

    /**
     * Both bounds and their calendars are required. A null or NONE filter leaves the date range as
     * the only criterion. Any other name is upper-cased before the FilterType.valueOf lookup, so
     * its case does not matter, and the filter is applied together with the given CI IDs.
     */
    public Report getTaskReport(Date begin, Date end,
                                String acceptedContentType, String filterType, List<ConfigurationItemId> configurationItemIds) {
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");

        TaskReport report = new TaskReport(taskArchive);
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (filter != FilterType.NONE) {
                report.getSearchParameters().forFilterType(filter, configurationItemIds);
            }
        }
        return report.report();
    }

    @Override
    @Workdir(prefix = "download")
    public String downloadTaskReport(Date begin, Date end,
                                     String acceptedContentType, String filterType, List<ConfigurationItemId> configurationItemIds) {
        return (String) WorkDirTemplate.cleanOnException(workDir -> {
            Report report = getTaskReport(begin, end, acceptedContentType, filterType, configurationItemIds);
            // Uses the same tasks-<begin>-<end>.csv pattern as the cloud and control task
            // downloads, so those three can produce identical file names.
            String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()),
                    DATE_FORMAT.print(end.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    /**
     * Unlike getTaskReport, a null or NONE filter does not mean unfiltered here: it limits the
     * search to all cloud environment templates.
     */
    @Override
    public Report getCloudTasksReport(Date begin, Date end,
                                      String acceptedContentType, String filterType, List<ConfigurationItemId> configurationItemIds) {
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");

        ProvisioningReport report = new ProvisioningReport(taskArchive);
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        FilterType filter = filterType == null ? FilterType.NONE : FilterType.valueOf(filterType.toUpperCase());
        if (filter == FilterType.NONE) {
            report.getSearchParameters().forAllCloudEnvironmentTemplates();
        } else {
            report.getSearchParameters().forFilterType(filter, configurationItemIds);
        }
        return report.report();
    }

    @Override
    @Workdir(prefix = "download")
    public String downloadCloudTasksReport(Date begin, Date end,
                                           String acceptedContentType, String filterType, List<ConfigurationItemId> configurationItemIds) {
        return (String) WorkDirTemplate.cleanOnException(workDir -> {
            Report report = getCloudTasksReport(begin, end, acceptedContentType, filterType, configurationItemIds);
            String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()),
                    DATE_FORMAT.print(end.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    /**
     * Each template string from the archive becomes a ConfigurationItemId of type
     * cloud.EnvironmentTemplate. Lists.newArrayList copies Guava's lazy transformed view into a
     * standalone list.
     */
    @GET
    @Path("cloudenvironmenttemplates")
    @Produces("application/xml")
    @Override
    public List<ConfigurationItemId> listCloudEnvironmentTemplates() {
        List<String> templateList = taskArchive.getCloudEnvironmentTemplates();
        return Lists.newArrayList(Lists.transform(templateList, toConfigurationItemId("cloud.EnvironmentTemplate")));
    }

    /**
     * filterType and the CI ID list are mandatory here. The parsed filter goes to report(...)
     * instead of the search parameters, and a name with no matching constant is rejected by
     * FilterType.valueOf.
     */
    public Report deploymentsStateBreakdown(String filterType,
                                            Date begin, Date end, String acceptedContentType, List<ConfigurationItemId> configurationItemIds) {
        Checks.checkNotNull(filterType, "filterType");
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        Checks.checkNotNull(configurationItemIds, "configurationItemIds");

        DeploymentsStateBreakdownReport report = new DeploymentsStateBreakdownReport(taskArchive);
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());
        return report.report(reportFilterType, configurationItemIds);
    }

    @Override
    @Workdir(prefix = "download")
    public String downloadDeploymentsStateBreakdown(String filterType,
                                                    Date begin, Date end, @HeaderParam("Accept") String acceptedContentType, List<ConfigurationItemId> configurationItemIds) {
        return (String) WorkDirTemplate.cleanOnException(workDir -> {
            Report report = deploymentsStateBreakdown(filterType, begin, end, acceptedContentType, configurationItemIds);
            String fileName = String.format("deployments-by-state-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()),
                    DATE_FORMAT.print(end.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    /**
     * Handles its arguments as getTaskReport does: a null or NONE filter means the date range
     * alone selects the tasks.
     */
    public Report deploymentsKeyIndicator(Date begin, Date end, String acceptedContentType, String filterType, List<ConfigurationItemId> configurationItemIds) {
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");

        DeploymentsKeyIndicator report = new DeploymentsKeyIndicator(taskArchive);
        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (filter != FilterType.NONE) {
                report.getSearchParameters().forFilterType(filter, configurationItemIds);
            }
        }
        return report.report();
    }

    /**
     * Either bound may be omitted, but a bound that is given must carry a calendar. A missing
     * bound reaches ControlTasksReport as a null DateTime, and the report also receives the
     * controltask#execute permission handler.
     */
    @Override
    public Report getControlTasksReport(Date begin, Date end) {
        Checks.checkTrue(begin == null || begin.getCalendar() != null, "If begin date is specified, its calendar must be filled");
        Checks.checkTrue(end == null || end.getCalendar() != null, "If end date is specified, its calendar must be filled");

        final DateTime startDate = begin == null ? null : begin.asDateTime();
        final DateTime endDate = end == null ? null : end.asDateTime();

        return new ControlTasksReport(this.taskArchive, startDate, endDate,
                DeployitPermissions.CONTROLTASK_EXECUTE.getPermissionHandler()).createReport();
    }

    @Override
    @Workdir(prefix = "download")
    public String downloadControlTasksReport(Date begin, Date end) {
        return (String) WorkDirTemplate.cleanOnException(workDir -> {
            Report report = getControlTasksReport(begin, end);
            // The file name always needs two stamps, so a missing begin prints as the start of
            // year 1 (00010101) and a missing end as the current moment.
            DateTime beginDT = begin != null ? begin.asDateTime() : new DateTime(1, 1, 1, 0, 0, 0);
            DateTime endDT = end != null ? end.asDateTime() : new DateTime();
            final String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(beginDT),
                    DATE_FORMAT.print(endDT));
            return createDownloadToken(report, fileName);
        });
    }

    /**
     * Every argument except acceptedContentType must be non-null. The range is built straight from
     * the two calendars, and the parsed filter is passed to report(...) with the CI IDs.
     */
    @Override
    public Report deploymentsKeyIndicatorAggregatedByFilterType(
            String filterType, Date begin, Date end,
            String acceptedContentType, List<ConfigurationItemId> configurationItemIds) {
        Checks.checkNotNull(filterType, "filterType");
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        Checks.checkNotNull(configurationItemIds, "configurationItemIds");

        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());
        AggregatedDeploymentsKeyIndicator report = new AggregatedDeploymentsKeyIndicator(taskArchive);
        report.getSearchParameters().createdBetween(new DateTime(begin.getCalendar()), new DateTime(end.getCalendar()));
        return report.report(reportFilterType, configurationItemIds);
    }

    @Override
    @Workdir(prefix = "download")
    public String downloadDeploymentsKeyIndicator(String filterType, Date begin, Date end,
                                                  String acceptedContentType, List<ConfigurationItemId> cis) {
        return (String) WorkDirTemplate.cleanOnException(workDir -> {
            // Delegates to the non-aggregated key indicator, reordering the arguments to fit its
            // signature, so a null filterType is accepted here.
            Report report = deploymentsKeyIndicator(begin, end, acceptedContentType, filterType, cis);
            String fileName = String
                    .format("deployments-key-indicator-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()),
                            DATE_FORMAT.print(end.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    @Override
    @Workdir(prefix = "download")
    public String downloadDeploymentsKeyIndicatorAggregatedByFilterType
            (String filterType, Date begin, Date end, @HeaderParam("Accept") String acceptedContentType,
             List<ConfigurationItemId> configurationItemIds) {
        return (String) WorkDirTemplate.cleanOnException(workDir -> {
            Report report = deploymentsKeyIndicatorAggregatedByFilterType(filterType, begin,
                    end, acceptedContentType, configurationItemIds);
            // The raw filterType string goes into the name, not the parsed constant, so it keeps
            // whatever case the caller sent.
            String fileName = String.format("aggregated-deployments-key-indicator-%s-%s-%s.csv", filterType,
                    DATE_FORMAT.print(begin.asDateTime()),
                    DATE_FORMAT.print(end.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    /**
     * begin must not be later than end (equal is allowed); otherwise Guava's checkArgument throws
     * IllegalArgumentException. The widget name is upper-cased and resolved through Enum.valueOf
     * on WidgetRegistry, so an unknown name fails there. The widget's report becomes the entity of
     * a 200 response.
     */
    @Override
    public Response getDashboardWidgetReport(String widget, Date begin, Date end) {
        Checks.checkNotNull(widget, "widget");
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        Preconditions.checkArgument(begin.getCalendar().getTime().compareTo(end.getCalendar().getTime()) <= 0);

        return Response
                .ok(WidgetRegistry.valueOf(WidgetRegistry.class, widget.toUpperCase()).getWidget(taskArchive)
                        .getReport(begin.asDateTime(), end.asDateTime())).build();
    }

    /**
     * Sorts the list returned by the archive in place, in natural string order, then maps each
     * name to a udm.Environment ID.
     */
    public List<ConfigurationItemId> listEnvironments() {
        List<String> environments = taskArchive.getAllEnvironments();
        Collections.sort(environments);
        return Lists.newArrayList(Lists.transform(environments,
                toConfigurationItemId("udm.Environment")));
    }

    /**
     * Returns a Guava Function so it can feed Lists.transform; Type.valueOf resolves the type name
     * each time the function is applied.
     */
    private static Function<String, ConfigurationItemId> toConfigurationItemId(String type) {
        return input -> new ConfigurationItemId(input, Type.valueOf(type));
    }

    /**
     * Writes the CSV in the platform default charset into the work directory held by
     * WorkdirHolder, so it must run while one is set. Any failure, including in registration, is
     * logged, deletes the whole work directory and is rethrown as IllegalStateException.
     */
    private String createDownloadToken(Report report, String fileName) {
        try {
            File to = new File(WorkdirHolder.get().getPath(), fileName);
            Files.write(ReportUtils.toCsv(report), to, Charset.defaultCharset());
            return downloadResource.register(to, WorkdirHolder.get(), "text/csv");
        } catch (Exception re) {
            LoggerFactory.getLogger(getClass()).error("Oops!", re);
            WorkdirHolder.get().delete();
            throw new IllegalStateException(re);
        }
    }

    /**
     * Replaces the autowired archive; together with setRepositoryService it allows wiring by hand,
     * while downloadResource has no setter.
     */
    public void setTaskArchive(JcrTaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }
}
