/*
 * Declares the JAX-RS resource under /internal/reports that serves reporting and task data as XML
 * or JSON, returning report, task and block objects directly. Most report queries come in pairs:
 * one endpoint returns a Report or a Stream of ReportLine, and a matching download/ endpoint takes
 * the same filters, without paging or ordering, and returns a String. Filters are query parameters
 * bound by name, while POST endpoints also take a list of ConfigurationItemId as the request body,
 * since that parameter carries no JAX-RS annotation.
 */
package com.torrotro.deployit.core.api;

import ai.digital.deploy.sql.model.Report;
import ai.digital.deploy.sql.model.ReportLine;

import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;
import java.util.stream.Stream;

/**
 * Internal reporting service that returns the data without wrapping it
 */
@Path("/internal/reports")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
public interface InternalReportProxy {
    /**
     * Query deployments of applications.
     */
    @GET
    @Path("deployments")
    public Report deploymentsForEnvironment(@QueryParam("parent") String parent,
                                            @QueryParam("date") Date date);

    // Takes the same parent and date filters as deploymentsForEnvironment but returns a single
    // String instead of a Report.
    @GET
    @Path("download/deployments")
    public String downloadDeploymentsForEnvironment(@QueryParam("parent") String parent,
                                                    @QueryParam("date") Date date);

    // Marked deprecated; the taskblock paths below take the same task id and return TaskWithBlock
    // instead of TaskWithSteps.
    @Deprecated
    @GET
    @Path("task/{taskid}")
    public TaskWithSteps getTask(@PathParam("taskid") String taskId);

    // Shares its prefix with getStepBlock and downloadStepLogs; templates match by segment count,
    // so taskblock/42 reaches this method and taskblock/42/block/7 reaches getStepBlock.
    @GET
    @Path("taskblock/{taskid}")
    public TaskWithBlock getTaskWithBlock(@PathParam("taskid") String taskId);

    @GET
    @Path("taskblocksteps/{taskid}")
    public TaskWithBlock getTaskWithBlockAndSteps(@PathParam("taskid") String taskId);

    @GET
    @Path("taskblock/{taskid}/block/{blockid}")
    public StepBlockState getStepBlock(@PathParam("taskid") String taskId, @PathParam("blockid") String blockId);

    // blockPath is one path segment, so a value containing a slash must be percent-encoded or the
    // request will not match this template.
    @GET
    @Path("taskblock/{taskid}/block/{blockid}/blockpath/{blockpath}")
    public String downloadStepLogs(@PathParam("taskid") String taskId, @PathParam("blockid") String blockId, @PathParam("blockpath") String blockPath);

    // POST lets the ConfigurationItemId list travel as the body. Omitted list parameters such as
    // users or states arrive as empty lists, and onlySuccessful is false when omitted.
    // XmlElementWrapper wraps the streamed lines in a report element.
    @POST
    @Path("tasks")
    @XmlElementWrapper(name = "report")
    public Stream<ReportLine> getTaskReport(@QueryParam("begin") Date begin,
                                            @QueryParam("end") Date end,
                                            @BeanParam Paging paging,
                                            @QueryParam("order") List<Ordering> order,
                                            @QueryParam("filterType") String filterType,
                                            @QueryParam("users") List<String> users,
                                            @QueryParam("states") List<String> states,
                                            @QueryParam("taskId") String taskId,
                                            @QueryParam("onlySuccessful") boolean onlySuccessful,
                                            @QueryParam("worker") String worker,
                                            List<ConfigurationItemId> configurationItemIds);

    // Same filters as getTaskReport, but with no paging or ordering parameters.
    @POST
    @Path("download/tasks")
    public String downloadTaskReport(@QueryParam("begin") Date begin,
                                     @QueryParam("end") Date end,
                                     @QueryParam("filterType") String filterType,
                                     @QueryParam("users") List<String> users,
                                     @QueryParam("states") List<String> states,
                                     @QueryParam("taskId") String taskId,
                                     @QueryParam("onlySuccessful") boolean onlySuccessful,
                                     @QueryParam("worker") String worker,
                                     List<ConfigurationItemId> configurationItemIds);

    // filterType, begin and end come from the query string; the configuration item list is the
    // body.
    @POST
    @Path("deploymentsstatebreakdown")
    public Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                            @QueryParam("begin") Date begin,
                                            @QueryParam("end") Date end,
                                            List<ConfigurationItemId> configurationItemIds);

    @POST
    @Path("download/deploymentsstatebreakdown")
    public String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                                    @QueryParam("begin") Date begin,
                                                    @QueryParam("end") Date end,
                                                    List<ConfigurationItemId> configurationItemIds);

    // The order here is begin, end, filterType, while the download variant puts filterType first;
    // HTTP callers are unaffected because query parameters bind by name, but Java callers must
    // order arguments differently.
    @POST
    @Path("deploymentskeyindicator")
    public Report deploymentsKeyIndicator(@QueryParam("begin") Date begin,
                                          @QueryParam("end") Date end,
                                          @QueryParam("filterType") String filterType,
                                          List<ConfigurationItemId> configurationItemIds);

    @POST
    @Path("download/deploymentskeyindicator")
    public String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String filterType,
                                                  @QueryParam("begin") Date begin,
                                                  @QueryParam("end") Date end,
                                                  List<ConfigurationItemId> configurationItemIds);

    // A GET with no body, so unlike getTaskReport only the date range, paging and ordering can
    // narrow it.
    @GET
    @Path("controltasks")
    @XmlElementWrapper(name = "report")
    public Stream<ReportLine> getControlTasksReport(@QueryParam("begin") Date begin,
                                                    @QueryParam("end") Date end,
                                                    @BeanParam Paging paging,
                                                    @QueryParam("order") List<Ordering> order);

    // Download counterpart of getControlTasksReport, limited to the date range.
    @GET
    @Path("download/controltasks")
    public String downloadControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end);

    @POST
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    public Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                                @QueryParam("begin") Date begin,
                                                                @QueryParam("end") Date end,
                                                                List<ConfigurationItemId> configurationItemIds);

    @POST
    @Path("download/deploymentskeyindicatoraggregatedbyfiltertype")
    public String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                                        @QueryParam("begin") Date begin,
                                                                        @QueryParam("end") Date end,
                                                                        List<ConfigurationItemId> configurationItemIds);

    // widgetType is a free-form String; this signature does not restrict its values.
    @GET
    @Path("widgetdata")
    public Report getDashboardWidgetReport(@QueryParam("widgetType") String widgetType,
                                           @QueryParam("begin") Date begin,
                                           @QueryParam("end") Date end);

    // Having no public modifier changes nothing, since interface methods are implicitly public.
    @GET
    @Path("environments")
    List<ConfigurationItemId> listEnvironments();

    // Takes only a date range, with no filter type or configuration items.
    @GET
    @Path("download/deploymentsDashboard")
    public String generateDeploymentsDashboardReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end);
}
