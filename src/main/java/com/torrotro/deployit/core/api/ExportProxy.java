/*
 * Client interface for reading archived tasks as XML from /export, either all of them or only
 * those between two dates, each result wrapped in FullTaskInfos.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.FullTaskInfos;
import com.torrotro.deployit.core.api.resteasy.Date;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/export")
public interface ExportProxy {

	@GET
	@Path("tasks")
    @Produces(APPLICATION_XML)
	@ClientResponseType(entityType = FullTaskInfos.class)
	Response getFullArchivedTasks();
	
	/**
	 * The dates travel as the begin and end query parameters, written by the project's own
	 * resteasy Date type rather than java.util.Date.
	 */
	@GET
	@Path("taskrange")
    @Produces(APPLICATION_XML)
	@ClientResponseType(entityType = FullTaskInfos.class)
	Response getFullArchivedTasksInDateRange(@QueryParam("begin") Date startDate, @QueryParam("end") Date endDate);
}
