/*
 * Declares the RESTEasy client contract for the report endpoints under /reports. Each method
 * issues a GET, sends its plain arguments as query parameters and returns the raw Response.
 * @ClientResponseType tells the client to read that entity as a Report. Most methods also take the
 * Accept header as an argument, so one call can choose XML or CSV from the two types the endpoint
 * produces.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

@Path("/reports")
@Consumes(MediaType.APPLICATION_XML)
public interface ReportProxy {

    /**
     * Reports deployments for the environment passed as the parent query parameter at the given
     * date. The Date type is the project's resteasy one, not java.util.Date, so its string form
     * becomes the query value.
     */
    @GET
    @Path("deployments")
    @Produces({MediaType.APPLICATION_XML, "text/csv"})
    @ClientResponseType(entityType = Report.class)
    Response deploymentsForEnvironment(
            @QueryParam("parent") String environmentId,
            @QueryParam("date") Date date,
            @HeaderParam("Accept") String mediatype);

    /**
     * Reports tasks between begin and end. Passing "text/csv" as mediatype asks for CSV instead of
     * XML.
     */
    @GET
    @Path("tasks")
    @Produces({MediaType.APPLICATION_XML, "text/csv"})
    @ClientResponseType(entityType = Report.class)
    Response tasksInDateRange(
            @QueryParam("begin") Date begin,
            @QueryParam("end") Date end,
            @HeaderParam("Accept") String mediatype);

    /**
     * Under JAX-RS rules the unannotated filteredDeployables parameter is the request entity. It
     * is marshalled as XML and sent as the body of this GET, next to the filterType, begin and end
     * query values.
     */
    @GET
    @Path("deploymentsstatebreakdown")
    @Produces({MediaType.APPLICATION_XML, "text/csv"})
    @ClientResponseType(entityType = Report.class)
    Response deploymentsStateBreakdown(
            @QueryParam("filterType") String filterType,
            @QueryParam("begin") Date begin,
            @QueryParam("end") Date end,
            @HeaderParam("Accept") String mediatype,
            ConfigurationItemIds filteredDeployables);

    @GET
    @Path("deploymentskeyindicator")
    @Produces({MediaType.APPLICATION_XML, "text/csv"})
    @ClientResponseType(entityType = Report.class)
    Response deploymentsKeyIndicator(
            @QueryParam("begin") Date begin,
            @QueryParam("end") Date end,
            @HeaderParam("Accept") String mediatype);

    /**
     * Takes the same inputs as deploymentsStateBreakdown, including the XML body of deployables,
     * but calls the aggregated key-indicator endpoint.
     */
    @GET
    @Path("deploymentskeyindicatoraggregatedbyfiltertype")
    @Produces({MediaType.APPLICATION_XML, "text/csv"})
    @ClientResponseType(entityType = Report.class)
    Response deploymentsKeyIndicatorAggregatedByFilterType(
            @QueryParam("filterType") String filterType,
            @QueryParam("begin") Date begin,
            @QueryParam("end") Date end,
            @HeaderParam("Accept") String mediatype,
            ConfigurationItemIds filteredDeployables);

    /**
     * This endpoint produces only XML, and the method takes no Accept argument.
     */
    @GET
    @Path("widgetdata")
    @Produces(MediaType.APPLICATION_XML)
    @ClientResponseType(entityType = Report.class)
    Response getDashboardWidgetReport(
            @QueryParam("widgetType") String widgetType,
            @QueryParam("begin") Date begin,
            @QueryParam("end") Date end);

}
