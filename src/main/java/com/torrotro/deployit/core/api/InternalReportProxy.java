/*
 * Declares the REST contract for internal reporting under /internal/reports, accepting and
 * producing XML or JSON. Most reports come in pairs: one endpoint returns a Report or a stream of
 * ReportLine objects, and a matching download/ endpoint takes the same filters but returns a
 * String. Filter ranges use the custom Date query type. POST endpoints carry their related CI ids
 * as the request body, while every other input travels as query parameters.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.dto.ReportLine;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.Ordering;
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
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElementWrapper;

@Path("/internal/reports")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface InternalReportProxy {

    // The parent query parameter is bound to id, and the same parent and date pair drives the
    // download variant below.
    @GET
    @Path("deployments")
    Report deploymentsForEnvironment(@QueryParam("parent") String id, @QueryParam("date") Date date);

    @GET
    @Path("download/deployments")
    String downloadDeploymentsForEnvironment(@QueryParam("parent") String id, @QueryParam("date") Date date);

    /**
     * @deprecated This end point returns a {@link TaskWithSteps}. Use the {@link #getTaskWithBlock(String)}
     */
    @Deprecated
    @GET
    @Path("task/{taskid}")
    TaskWithSteps getTask(@PathParam("taskid") String id);

    // Shares the taskid path segment with the deprecated getTask but returns a TaskWithBlock
    // rather than a TaskWithSteps.
    @GET
    @Path("taskblock/{taskid}")
    TaskWithBlock getTaskWithBlock(@PathParam("taskid") String id);

    // Uses a separate taskblocksteps path and the same TaskWithBlock return type as
    // getTaskWithBlock.
    @GET
    @Path("taskblocksteps/{taskid}")
    TaskWithBlock getTaskWithBlockAndSteps(@PathParam("taskid") String id);

    // Both the task id and the step block id come from the path, so a block can only be fetched
    // within its owning task.
    @GET
    @Path("taskblock/{taskid}/block/{blockid}")
    StepBlockState getStepBlock(@PathParam("taskid") String taskId, @PathParam("blockid") String stepBlockId);

    // The unannotated relatedCIIds list is read from the request body. Paging is assembled from
    // request fields through @BeanParam, and order can repeat in the query string to give several
    // Ordering entries. The @XmlElementWrapper names the enclosing element report for the streamed
    // lines.
    @POST
    @Path("tasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getTaskReport(@QueryParam("begin") Date begin,
                               @QueryParam("end") Date end,
                               @BeanParam Paging paging,
                               @QueryParam("order") List<Ordering> ordering,
                               @QueryParam("filterType") String filterType,
                               @QueryParam("users") List<String> users,
                               @QueryParam("states") List<String> states,
                               @QueryParam("taskId") String taskId,
                               List<ConfigurationItemId> relatedCIIds);

    // Takes the same filters and body as getTaskReport but has no paging or ordering parameters.
    @POST
    @Path("download/tasks")
    String downloadTaskReport(@QueryParam("begin") Date begin,
                              @QueryParam("end") Date end,
                              @QueryParam("filterType") String filterType,
                              @QueryParam("users") List<String> users,
                              @QueryParam("states") List<String> states,
                              @QueryParam("taskId") String taskId,
                              List<ConfigurationItemId> relatedCIIds);

    // Parameters run filterType, begin, end, with the related CI ids read from the body.
    @POST
    @Path("deploymentsstatebreakdown")
    Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                              @QueryParam("begin") Date begin,
                                              @QueryParam("end") Date end,
                                              List<ConfigurationItemId> relatedCIIds);

    // Keeps the same parameter order and body as deploymentsStateBreakdown.
    @POST
    @Path("download/deploymentsstatebreakdown")
    String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType,
                                             @QueryParam("begin") Date begin,
                                             @QueryParam("end") Date end,
                                             List<ConfigurationItemId> relatedCIIds);

    // Parameters are ordered begin, end, filterType here, but filterType, begin, end in the
    // download variant. HTTP binding goes by query name, so requests are unaffected, but Java
    // callers must match each method's own order.
    @POST
    @Path("deploymentskeyindicator")
    Report deploymentsKeyIndicator(@QueryParam("begin") Date begin,
                                           @QueryParam("end") Date end,
                                           @QueryParam("filterType") String filterType,
                                           List<ConfigurationItemId> relatedCIIds);

    @POST
    @Path("download/deploymentskeyindicator")
    String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String filterType,
                                           @QueryParam("begin") Date begin,
                                           @QueryParam("end") Date end,
                                           List<ConfigurationItemId> relatedCIIds);

    // As a GET it has no body and so no related CI filter; paging and ordering work as in
    // getTaskReport.
    @GET
    @Path("controltasks")
    @XmlElementWrapper(name = "report")
    Stream<ReportLine> getControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                             @BeanParam Paging paging, @QueryParam("order") List<Ordering> ordering);

    // Covers the same date range as getControlTasksReport but has no paging or ordering.
    @GET
    @Path("download/controltasks")
   String downloadControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end);

    // Takes the same inputs as deploymentsStateBreakdown, in the same order.
    @POST
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                           @QueryParam("begin") Date begin,
                                                           @QueryParam("end") Date end,
                                                           List<ConfigurationItemId> relatedCIIds);

    // Keeps the same parameter order and body as the endpoint above.
    @POST
    @Path("download/deploymentskeyindicatoraggregatedbyfiltertype")
    String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType,
                                                                 @QueryParam("begin") Date begin,
                                                                 @QueryParam("end") Date end,
                                                                 List<ConfigurationItemId> relatedCIIds);

    // The widgetType query parameter is bound to the widgetName argument.
    @GET
    @Path("widgetdata")
    Report getDashboardWidgetReport(
        @QueryParam("widgetType") String widgetName,
        @QueryParam("begin") Date begin,
        @QueryParam("end") Date end);

    // Takes no input and returns the environment ids as a list, not as a Report.
    @GET
    @Path("environments")
    List<ConfigurationItemId> listEnvironments();
}
