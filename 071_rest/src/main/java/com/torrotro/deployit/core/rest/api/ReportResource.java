/*
 * Builds deployment, task, cloud-provisioning and dashboard reports from the task archive, and
 * offers each report as a downloadable CSV file. Each report method checks its inputs and creates
 * a report object bound to the injected task archive. It then narrows that object's search
 * parameters by a creation-date range and, optionally, by a filter type and configuration item IDs
 * before returning the result. Each download method calls its matching report method inside a
 * callback passed to cleanOnException, builds a file name from the inputs using DATE_FORMAT, and
 * hands both to createDownloadToken. That method writes the CSV into the directory returned by
 * WorkdirHolder.get(), so a work directory must be in place for the current call. The listing
 * methods return sorted names from the archive as ConfigurationItemIds.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.io.Files;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.InternalReportProxy;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.reports.AggregatedDeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsForEnvironmentReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsStateBreakdownReport;
import com.torrotro.deployit.core.rest.api.reports.ProvisioningReport;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.api.reports.TaskReport;
import com.torrotro.deployit.core.rest.api.reports.widgets.WidgetRegistry;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.Callback;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.cleanOnException;
import static org.slf4j.LoggerFactory.getLogger;

/**
 * Provides endpoints for providing reports.
 *
 */
@Controller
public class ReportResource implements InternalReportProxy {

    /**
     * Source of every report and listing; each report object is built on this archive.
     */
    @Autowired
    private JcrTaskArchive taskArchive;

    /**
     * Registers each written CSV file and returns the token that the download methods hand back.
     */
    @Autowired
    private DownloadResource downloadResource;

    /**
     * Prints a four-digit year, two-digit month and two-digit day with no separators, used only to
     * build file names.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

    /**
     * {@inheritDoc}
     */
    @Override
    public Report deploymentsForEnvironment(String environment, Date date, String acceptedContentType) {
        // Both the Date wrapper and its calendar are checked, because a non-null wrapper can still
        // carry a null calendar.
        checkNotNull(environment, "environment");
        checkNotNull(date, "date");
        checkNotNull(date.getCalendar(), "date");
        DeploymentsForEnvironmentReport report = new DeploymentsForEnvironmentReport(taskArchive);

        // Filters on one environment with only an upper bound: every task created on or before the
        // given moment is included.
        report.getSearchParameters().forEnvironment(environment).createdOnOrBefore(date.asDateTime());

        return report.report();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Workdir
    public String downloadDeploymentsForEnvironment(
            final String environment,
            final Date date,
            @HeaderParam(HttpHeaders.ACCEPT) final String acceptedContentType) {
        // The callback's WorkDir argument is not used; createDownloadToken finds the directory
        // through WorkdirHolder instead.
        return cleanOnException(new Callback<String>() {

            @Override
            public String doWithWorkdir(WorkDir workDir) {
                Report report = deploymentsForEnvironment(environment, date, acceptedContentType);
                // Slashes in the environment ID become underscores so that new File does not read
                // them as subdirectories; an ID "Environments/Dev" yields
                // "deployments-Environments_Dev-" plus the formatted date and ".csv".
                String fileName = String.format("deployments-%s-%s.csv", environment.replaceAll("/", "_"), DATE_FORMAT.print(date.asDateTime()));

                return createDownloadToken(report, fileName);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Report getTaskReport(Date begin, Date end, String acceptedContentType, String filterType, List<ConfigurationItemId> configurationItemIds) {
        Checks.checkNotNull(begin, "begin");
        Checks.checkNotNull(begin.getCalendar(), "begin");
        Checks.checkNotNull(end, "end");
        Checks.checkNotNull(end.getCalendar(), "end");
        TaskReport report = new TaskReport(taskArchive);

        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());

        // A null filterType leaves the report unfiltered. Otherwise the name is uppercased and
        // matched to a FilterType constant, so "none" maps to NONE and also adds no filter. An
        // unknown name makes valueOf throw IllegalArgumentException.
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (filter != FilterType.NONE) {
                report.getSearchParameters().forFilterType(filter, configurationItemIds);
            }
        }
        return report.report();
    }

    @Override
    @Workdir
    public String downloadTaskReport(final Date begin,
                                     final Date end,
                                     final String acceptedContentType,
                                     final String filterType,
                                     final List<ConfigurationItemId> configurationItemIds) {
        return cleanOnException(new Callback<String>() {
            @Override
            public String doWithWorkdir(WorkDir workDir) {
                Report report = getTaskReport(begin, end, acceptedContentType, filterType, configurationItemIds);
                // The name carries both ends of the range, each formatted with DATE_FORMAT.
                String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));

                return createDownloadToken(report, fileName);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Report getCloudTasksReport(Date begin, Date end, String acceptedContentType, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        final ProvisioningReport report = new ProvisioningReport(taskArchive);

        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        // Unlike the task report, a null or NONE filter does not leave this report unfiltered; it
        // limits the report to all cloud environment templates.
        FilterType filter = filterType == null ? FilterType.NONE : FilterType.valueOf(filterType.toUpperCase());
        if (filter == FilterType.NONE) {
            report.getSearchParameters().forAllCloudEnvironmentTemplates();
        } else {
            report.getSearchParameters().forFilterType(filter, configurationItemIds);
        }

        return report.report();
    }

    @Override
    @Workdir
    public String downloadCloudTasksReport(final Date begin,
                                     final Date end,
                                     final String acceptedContentType,
                                     final String filterType,
                                     final List<ConfigurationItemId> configurationItemIds) {
        return cleanOnException(new Callback<String>() {
            @Override
            public String doWithWorkdir(WorkDir workDir) {
                Report report = getCloudTasksReport(begin, end, acceptedContentType, filterType, configurationItemIds);
                String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));

                return createDownloadToken(report, fileName);
            }
        });
    }

    /**
     * GET endpoint returning XML. Names from the archive are sorted alphabetically and mapped to
     * IDs of type cloud.EnvironmentTemplate. newArrayList copies the lazy view that Guava's
     * transform returns, so the mapping runs once per element here rather than on each later
     * access.
     */
    @GET
    @Path("cloudenvironmenttemplates")
    @Produces(MediaType.APPLICATION_XML)
    public List<ConfigurationItemId> listCloudEnvironmentTemplates() {
        List<String> templateList = taskArchive.getCloudEnvironmentTemplates();
        // Sorts the list object that the archive returned.
        Collections.sort(templateList);
        return newArrayList(transform(templateList, toConfigurationItemId("cloud.EnvironmentTemplate")));
    }

    @Override
    public Report deploymentsStateBreakdown(String filterType, Date begin, Date end, String acceptedContentType, List<ConfigurationItemId> configurationItemIds){
        // Here filterType and configurationItemIds are required, unlike the task and key-indicator
        // reports, where both may be absent.
        checkNotNull(filterType, "filterType");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        checkNotNull(configurationItemIds, "configurationItemIds");
        DeploymentsStateBreakdownReport report = new DeploymentsStateBreakdownReport(taskArchive);

        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        // There is no null or NONE branch here; the parsed filter and the IDs go straight to
        // report() rather than into the search parameters.
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());

        return report.report(reportFilterType, configurationItemIds);
    }

    @Override
    @Workdir
    public String downloadDeploymentsStateBreakdown(final String filterType, final Date begin, final Date end, @HeaderParam(HttpHeaders.ACCEPT) final String acceptedContentType, final List<ConfigurationItemId> configurationItemIds) {
        // Follows the same build, name and register sequence as the other download methods, with a
        // "deployments-by-state-" file name prefix.
        return cleanOnException(new Callback<String>() {
            @Override
            public String doWithWorkdir(WorkDir workDir) {
                Report report = deploymentsStateBreakdown(filterType, begin, end, acceptedContentType, configurationItemIds);
                String fileName = String.format("deployments-by-state-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));
                return createDownloadToken(report, fileName);
            }
        });
    }

    @Override
    public Report deploymentsKeyIndicator(Date begin, Date end, String acceptedContentType, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        DeploymentsKeyIndicator report = new DeploymentsKeyIndicator(taskArchive);

        report.getSearchParameters().createdBetween(begin.asDateTime(), end.asDateTime());
        // Same optional filter rule as getTaskReport: null or NONE adds no filter.
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (filter != FilterType.NONE) {
                report.getSearchParameters().forFilterType(filter, configurationItemIds);
            }
        }

        return report.report();
    }

    @Override
    public Report deploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date begin, Date end, String acceptedContentType, List<ConfigurationItemId> configurationItemIds) {
        checkNotNull(filterType, "filterType");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        checkNotNull(configurationItemIds, "configurationItemIds");
        // Parsed before the report object is created, so an unknown name fails before any work is
        // done.
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());
        AggregatedDeploymentsKeyIndicator report = new AggregatedDeploymentsKeyIndicator(taskArchive);

        // Builds the DateTime values straight from the calendars instead of through asDateTime.
        report.getSearchParameters().createdBetween(new DateTime(begin.getCalendar()), new DateTime(end.getCalendar()));

        return report.report(reportFilterType, configurationItemIds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Workdir
    public String downloadDeploymentsKeyIndicator(final String filterType, final Date begin, final Date end, final String acceptedContentType, final List<ConfigurationItemId> cis) {
        return cleanOnException(new Callback<String>() {
            @Override
            public String doWithWorkdir(WorkDir workDir) {
                Report report = deploymentsKeyIndicator(begin, end, acceptedContentType, filterType, cis);
                String fileName = String.format("deployments-key-indicator-%s-%s.csv", DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));
                return createDownloadToken(report, fileName);
            }
        });
    }

    @Override
    @Workdir
    public String downloadDeploymentsKeyIndicatorAggregatedByFilterType(final String filterType, final Date begin, final Date end, @HeaderParam(HttpHeaders.ACCEPT) final String acceptedContentType, final List<ConfigurationItemId> configurationItemIds) {
        return cleanOnException(new Callback<String>() {
            @Override
            public String doWithWorkdir(WorkDir workDir) {
                Report report = deploymentsKeyIndicatorAggregatedByFilterType(filterType, begin, end, acceptedContentType, configurationItemIds);
                // The raw filterType string goes into the file name as given, without uppercasing,
                // ahead of the two formatted dates.
                String fileName = String.format("aggregated-deployments-key-indicator-%s-%s-%s.csv", filterType, DATE_FORMAT.print(begin.asDateTime()), DATE_FORMAT.print(end.asDateTime()));
                return createDownloadToken(report, fileName);
            }
        });
    }

    @Override
    public Response getDashboardWidgetReport(String widget, Date begin, Date end) {
        checkNotNull(widget, "widget");
        checkNotNull(begin, "begin");
        checkNotNull(begin.getCalendar(), "begin");
        checkNotNull(end, "end");
        checkNotNull(end.getCalendar(), "end");
        // begin must not be later than end; equal times pass, and a reversed range throws
        // IllegalArgumentException.
        checkArgument(begin.getCalendar().getTime().compareTo(end.getCalendar().getTime()) <= 0);
        // The widget name is uppercased and looked up as a WidgetRegistry constant, so an unknown
        // name throws IllegalArgumentException. The chosen widget builds its report over the
        // range, and the result is wrapped in a 200 OK response.
        return Response.ok(WidgetRegistry.valueOf(WidgetRegistry.class, widget.toUpperCase())
                                         .getWidget(taskArchive)
                                         .getReport(begin.asDateTime(), end.asDateTime()))
                       .build();
    }

    /**
     * @see InternalReportProxy#listEnvironments()
     */
    @Override
    public List<ConfigurationItemId> listEnvironments() {
        // Same sort-then-map steps as listCloudEnvironmentTemplates, with type udm.Environment.
        List<String> environments = taskArchive.getAllEnvironments();
        Collections.sort(environments);
        return newArrayList(transform(environments, toConfigurationItemId("udm.Environment")));
    }

    /** Local util function to iteratively transform a {@link String} into a {@link ConfigurationItemId} with the specified type */
    private static Function<String, ConfigurationItemId> toConfigurationItemId(final String type) {
        // Type.valueOf(type) runs once for each element the function is applied to.
        return new Function<String, ConfigurationItemId>() {
            @Override
            public ConfigurationItemId apply(String input) {
                return new ConfigurationItemId(input, Type.valueOf(type));
            }
        };
    }

    /**
     * Writes the report as CSV into the current work directory and registers the file for
     * download, returning the token from downloadResource.
     */
    private String createDownloadToken(Report report, String fileName) {
        try {
            // WorkdirHolder.get() is called again below, so the same work directory must stay
            // bound for the whole method.
            File to = new File(WorkdirHolder.get().getPath(), fileName);
            // Encoding uses the JVM default charset, so the bytes written depend on the platform.
            Files.write(ReportUtils.toCsv(report), to, Charset.defaultCharset());

            // The work directory is registered together with the file, under the text/csv content
            // type.
            return downloadResource.register(to, WorkdirHolder.get(), "text/csv");
        } catch (Exception e) {
            getLogger(getClass()).error("Oops!", e);
            WorkdirHolder.get().delete();
            throw new IllegalStateException(e);
        }

    }
}
