/*
 * Declares the client-side JAX-RS contract for the internal reporting endpoints under
 * /internal/reports, which RESTEasy can turn into a proxy that makes the HTTP calls. Most reports
 * come in pairs: one method returns the parsed Report entity, and its download/ twin calls a
 * parallel path and returns the response body as a String. Date ranges, filter type and format
 * travel as query parameters and the Accept header, while the POST methods send their list of
 * configuration item ids as an XML request body.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

/**
 * The class-level XML media type applies to each method's unannotated list argument, which becomes
 * the request body.
 */
@Path("/internal/reports")
@Consumes("application/xml")
public interface InternalReportProxy {
    /**
     * The date query parameter is filled from the argument named after, and the format string is
     * sent as the Accept header, so the caller chooses the representation on each call.
     */
    @GET
    @Path("deployments")
    @Produces("application/xml")
    Report deploymentsForEnvironment(@QueryParam("parent") String parent, @QueryParam("date") Date after, @HeaderParam("Accept") String format);

    /**
     * Runs the same query as deploymentsForEnvironment, but the body comes back as a String
     * instead of being mapped to a Report.
     */
    @GET
    @Path("download/deployments")
    @Produces("application/xml")
    String downloadDeploymentsForEnvironment(@QueryParam("parent") String parent, @QueryParam("date") Date after, @HeaderParam("Accept") String format);

    /**
     * Uses POST so the environment ids can go in the request body, with begin and end bounding the
     * reporting window.
     */
    @POST
    @Path("tasks")
    @Produces("application/xml")
    Report getTaskReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String format, @QueryParam("filterType") String filterType, List<ConfigurationItemId> environmentIds);

    @POST
    @Path("download/tasks")
    @Produces("application/xml")
    String downloadTaskReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String format, @QueryParam("filterType") String filterType, List<ConfigurationItemId> environmentIds);

    @POST
    @Path("cloudtasks")
    @Produces("application/xml")
    Report getCloudTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String format, @QueryParam("filterType") String filterType, List<ConfigurationItemId> cloudEnvironmentTemplateIds);

    @POST
    @Path("download/cloudtasks")
    @Produces("application/xml")
    String downloadCloudTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String format, @QueryParam("filterType") String filterType, List<ConfigurationItemId> cloudEnvironmentTemplateIds);

    @GET
    @Path("cloudenvironmenttemplates")
    @Produces("application/xml")
    List<ConfigurationItemId> listCloudEnvironmentTemplates();

    @POST
    @Path("deploymentsstatebreakdown")
    @Produces("application/xml")
    Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date after, @QueryParam("end") Date before, @HeaderParam("Accept") String format, List<ConfigurationItemId> environmentIds);

    @POST
    @Path("download/deploymentsstatebreakdown")
    @Produces("application/xml")
    String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date after, @QueryParam("end") Date before, @HeaderParam("Accept") String format, List<ConfigurationItemId> environmentIds);

    @POST
    @Path("deploymentskeyindicator")
    @Produces("application/xml")
    Report deploymentsKeyIndicator(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String format, @QueryParam("filterType") String filterType, List<ConfigurationItemId> filterIds);

    /**
     * Parameters are matched to the request by their annotations, not by position. This signature
     * puts filterType first, unlike deploymentsKeyIndicator, so callers must follow each method's
     * own argument order.
     */
    @POST
    @Path("download/deploymentskeyindicator")
    @Produces("application/xml")
    String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String format, List<ConfigurationItemId> filterIds);

    @POST
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    @Produces("application/xml")
    Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String format, List<ConfigurationItemId> filterIds);

    @POST
    @Path("download/deploymentskeyindicatoraggregatedbyfiltertype")
    @Produces("application/xml")
    String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String format, List<ConfigurationItemId> filterIds);

    /**
     * Returns the raw Response so the caller can check status and headers itself. The annotation
     * tells the RESTEasy client to read the entity as a Report.
     */
    @GET
    @Path("widgetdata")
    @Produces("application/xml")
    @ClientResponseType(entityType = Report.class)
    Response getDashboardWidgetReport(@QueryParam("widgetType") String widgetType, @QueryParam("begin") Date begin, @QueryParam("end") Date end);

    @GET
    @Path("environments")
    @Produces("application/xml")
    List<ConfigurationItemId> listEnvironments();
}
