/*
 * Describes the internal reports endpoints under /internal/reports as a JAX-RS interface that
 * RESTEasy can turn into a client proxy. Most report kinds come in pairs: one call returns
 * structured data, either a Report or a stream of ReportLine, and a twin under the matching
 * download/ path returns a String instead. Time ranges travel as begin and end query parameters.
 * Filtered reports are POSTs whose unannotated List<ConfigurationItemId> parameter becomes the
 * request body, with filterType sent as a query parameter. Bodies and replies use XML or JSON.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;
import java.util.stream.Stream;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * RESTEasy Proxy Client for Report Service
 */

@Path("/internal/reports")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
public interface InternalReportProxy {

    // environmentId is sent as the parent query parameter, and this report takes a single date
    // rather than a begin/end range.
    @GET
    @Path("deployments")
    Report deploymentsForEnvironment(@QueryParam("parent") String environmentId,
                                     @QueryParam("date") Date date);

    @GET
    @Path("download/deployments")
    String downloadDeploymentsForEnvironment(@QueryParam("parent") String environmentId,
                                             @QueryParam("date") Date date);

    // Returns the task with its steps, while taskblock/{taskid} returns the block-structured
    // TaskWithBlock for the same task id.
    @Deprecated
    @GET
    @Path("task/{taskid}")
    TaskWithSteps getTask(@PathParam("taskid") String taskId);

    @GET
    @Path("taskblock/{taskid}")
    TaskWithBlock getTaskWithBlock(@PathParam("taskid") String taskId);

    @GET
    @Path("taskblock/{taskid}/block/{blockid}")
    StepBlockState getStepBlock(@PathParam("taskid") String taskId,
                                @PathParam("blockid") String blockId);

    // Paging fields are bound by @BeanParam, and ordering sends one order query parameter per
    // entry. The unannotated filter list is the POST body, and @XmlElementWrapper names the
    // element that wraps the streamed lines report.
    @POST
    @Path("tasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getTaskReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                     @BeanParam Paging paging, @QueryParam("order") List<Ordering> ordering,
                                     @QueryParam("filterType") String optionalFilterType,
                                     List<ConfigurationItemId> optionalFilterList);

    // Takes the same range and filter as getTaskReport but has no paging or ordering parameters.
    @POST
    @Path("download/tasks")
    String downloadTaskReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end,
                              @QueryParam("filterType") String optionalFilterType,
                              List<ConfigurationItemId> optionalFilterList);

    // filterType comes first here but after the dates in deploymentsKeyIndicator. Java callers
    // must follow each method's own order, though on the wire every value is named by its query
    // parameter.
    @POST
    @Path("deploymentsstatebreakdown")
    Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                     @QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                     List<ConfigurationItemId> filterList);

    @POST
    @Path("download/deploymentsstatebreakdown")
    String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                             List<ConfigurationItemId> optionalFilterList);


    @POST
    @Path("deploymentskeyindicator")
    Report deploymentsKeyIndicator(@QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                   @QueryParam("filterType") String filterType,
                                   List<ConfigurationItemId> optionalFilterList);

    @POST
    @Path("download/deploymentskeyindicator")
    String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String optionalFilterType,
                                           @QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                           List<ConfigurationItemId> optionalFilterList);

    // A GET with paging and ordering but no filter type or body, so only the time range narrows
    // the result.
    @GET
    @Path("controltasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                             @BeanParam Paging paging, @QueryParam("order") List<Ordering> ordering);

    @GET
    @Path("download/controltasks")
    String downloadControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end);

    // Takes the same inputs as deploymentsKeyIndicator, with filterType moved ahead of the dates.
    @POST
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                         @QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                                         List<ConfigurationItemId> optionalFilterList);

    @POST
    @Path("download/deploymentskeyindicatoraggregatedbyfiltertype")
    String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                                 @QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                                                 List<ConfigurationItemId> optionalFilterList);

    // widgetType is a free string query parameter next to the begin/end range, and nothing in the
    // signature restricts its values.
    @GET
    @Path("widgetdata")
    Report getDashboardWidgetReport(@QueryParam("widgetType") String widgetType,
                                    @QueryParam("begin") Date begin, @QueryParam("end") Date end);

    // Takes no parameters and returns configuration item ids as XML or JSON, following the
    // class-level @Produces.
    @GET
    @Path("environments")
    List<ConfigurationItemId> listEnvironments();
}
