/*
 * Declares a JAX-RS interface for the internal report endpoints. Most report queries come in
 * pairs: one path returns a Report DTO, and a download/ twin takes the same inputs but returns a
 * String. Endpoints that need a list of configuration item ids use POST so the list travels in the
 * request body, as XML or JSON per the class-level media types. The others use GET. Date query
 * parameters use the project's resteasy Date type rather than java.util.Date.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Interface defining the Rest API on /internal/reports.
 */
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Path("/internal/reports")
public interface InternalReportProxy {

    // Both the parent and the date arrive as query parameters, and the result is a Report.
    @GET
    @Path("deployments")
    Report deploymentsForEnvironment(@QueryParam("parent") String parent, @QueryParam("date") Date date);

    // Runs the same query as deploymentsForEnvironment but returns a String for download.
    @GET
    @Path("download/deployments")
    String downloadDeploymentsForEnvironment(@QueryParam("parent") String parent, @QueryParam("date") Date date);

    // Marked deprecated. It returns the flat TaskWithSteps view, while the taskblock paths return
    // block-structured types.
    @GET
    @Path("task/{taskid}")
    @Deprecated
    TaskWithSteps getTask(@PathParam("taskid") String id);

    @GET
    @Path("taskblock/{taskid}")
    TaskWithBlock getTaskWithBlock(@PathParam("taskid") String id);

    // Takes two path segments and returns the state of one step block, addressed by task id and
    // block id.
    @GET
    @Path("taskblock/{taskid}/block/{blockid}")
    StepBlockState getStepBlock(@PathParam("taskid") String id, @PathParam("blockid") String blockId);

    // The environment ids come from the POST body, while begin, end and filterType are query
    // parameters.
    @POST
    @Path("tasks")
    Report getTaskReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType, List<ConfigurationItemId> environments);

    @POST
    @Path("download/tasks")
    String downloadTaskReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType, List<ConfigurationItemId> environments);

    // Has the same shape as the task report, but the body lists cloud references instead of
    // environments.
    @POST
    @Path("cloudtasks")
    Report getCloudTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType, List<ConfigurationItemId> cloudRefs);

    @POST
    @Path("download/cloudtasks")
    String downloadCloudTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType, List<ConfigurationItemId> cloudRefs);

    // Takes no input and returns the ids as a list.
    @GET
    @Path("cloudenvironmenttemplates")
    List<ConfigurationItemId> listCloudEnvironmentTemplates();

    @POST
    @Path("deploymentsstatebreakdown")
    Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> ids);

    @POST
    @Path("download/deploymentsstatebreakdown")
    String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> ids);

    @POST
    @Path("deploymentskeyindicator")
    Report deploymentsKeyIndicator(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType, List<ConfigurationItemId> ids);

    // The Java parameter order here is filterType, begin, end, unlike deploymentsKeyIndicator.
    // HTTP clients are unaffected because query values bind by name, but Java callers of this
    // proxy must pass the arguments in this order.
    @POST
    @Path("download/deploymentskeyindicator")
    String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> ids);

    // Takes only a date range and no id list, so it uses GET with no body.
    @GET
    @Path("controltasks")
    Report getControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end);

    @GET
    @Path("download/controltasks")
    String downloadControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end);

    // Has the same inputs as deploymentsKeyIndicator, with filterType first in the Java signature.
    @POST
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin")
    Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> ids);

    @POST
    @Path("download/deploymentskeyindicatoraggregatedbyfiltertype")
    String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin")
    Date begin, @QueryParam("end") Date end, List<ConfigurationItemId> ids);

    // The widget type is passed as a string query parameter alongside the date range.
    @GET
    @Path("widgetdata")
    Report getDashboardWidgetReport(@QueryParam("widgetType") String widgetType, @QueryParam("begin") Date begin, @QueryParam("end") Date end);


    // Takes no input and returns environment ids as a list.
    @GET
    @Path("environments")
    public List<ConfigurationItemId> listEnvironments();

}
