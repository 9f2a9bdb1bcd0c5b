/*
 * Client and server contract for XML report queries under /deployit/reports. One query returns the
 * deployments under a parent for a date, and the other returns the tasks between two dates. Each
 * answer is typed as a Report entity inside a raw Response.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

@Path("/deployit/reports")
@Consumes("application/xml")
@Produces("application/xml")
public interface ReportProxy {

    @GET
    @Path("deployments")
    @ClientResponseType(entityType = Report.class)
    Response deploymentsForEnvironment(@QueryParam("parent") String parent, @QueryParam("date") Date date);

    @GET
    @Path("tasks")
    @ClientResponseType(entityType = Report.class)
    Response tasksInDateRange(@QueryParam("begin") Date begin, @QueryParam("end") Date end);
}
