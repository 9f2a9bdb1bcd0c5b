/*
 * Client interface for /reports, where most endpoints can answer as XML or CSV. For those, the
 * caller chooses the format through the mediaType argument, which is sent as the Accept header.
 * The Report entity type describes the XML form. The two POST variants also send a
 * ConfigurationItemIds body of application ids next to the filter and date query parameters.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ConfigurationItemIds;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/reports")
@Consumes(APPLICATION_XML)
public interface ReportProxy {

	/**
	 * Passing text/csv in mediaType selects the CSV variant, while application/xml selects the one
	 * decoded as Report; environmentId goes out as the parent parameter.
	 */
	@GET
	@Path("deployments")
	@Produces({ MediaType.APPLICATION_XML, "text/csv" })
    @ClientResponseType(entityType = Report.class)
	public Response deploymentsForEnvironment(@QueryParam("parent") String environmentId,
			@QueryParam("date") Date date, @HeaderParam("Accept") String mediaType);

	/**
	 * Declares XML only, so it takes no Accept argument.
	 */
	@GET
	@Path("environments")
	@Produces(MediaType.APPLICATION_XML)
    @ClientResponseType(entityType = ConfigurationItemIds.class)
	public Response listEnvironments();

	@GET
	@Path("tasks")
	@Produces({ MediaType.APPLICATION_XML, "text/csv" })
    @ClientResponseType(entityType = Report.class)
	public Response tasksInDateRange(@QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                     @HeaderParam("Accept") String mediaType);
	
	/**
	 * Sent as POST so the appIds list can travel in the XML body; filterType and the begin and end
	 * dates remain query parameters.
	 */
	@POST
    @Path("deploymentsstatebreakdown")
    @Produces({ MediaType.APPLICATION_XML, "text/csv" })
    @ClientResponseType(entityType = Report.class)
    public Response deploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end, @HeaderParam("Accept") String mediaType, ConfigurationItemIds appIds);

	@GET
	@Path("deploymentskeyindicator")
	@Produces({ MediaType.APPLICATION_XML, "text/csv" })
    @ClientResponseType(entityType = Report.class)
	public Response deploymentsKeyIndicator(@QueryParam("begin") Date begin, @QueryParam("end") Date end,
                                            @HeaderParam("Accept") String mediaType);

	/**
	 * Same request shape as deploymentsStateBreakdown, with filterType, a date range, an explicit
	 * Accept value and an appIds body, but posted to the key-indicator path.
	 */
	@POST
	@Path("deploymentskeyindicatoraggregatedbyfiltertype")
	@Produces({ MediaType.APPLICATION_XML, "text/csv" })
    @ClientResponseType(entityType = Report.class)
	public Response deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end,
            @HeaderParam("Accept") String mediaType, ConfigurationItemIds appIds);

	/**
	 * Declares only XML, so unlike the other report calls it has no Accept parameter.
	 */
	@GET
	@Path("widgetdata")
    @Produces(MediaType.APPLICATION_XML)
    @ClientResponseType(entityType = Report.class)
    public Response getDashboardWidgetReport(@QueryParam("widgetType") String widgetType, @QueryParam("begin") Date startDate, @QueryParam("end") Date endDate);
}
