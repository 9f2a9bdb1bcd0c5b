/*
 * Declares a RESTEasy client interface that posts to /control/{task}/{id} with XML in both
 * directions; the returned Response carries a FullTaskInfo entity.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.FullTaskInfo;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/control")
@Consumes(APPLICATION_XML)
@Produces(APPLICATION_XML)
public interface ControlTaskProxy {

	/**
	 * The id template uses a reluctant .*? pattern, so the id may contain slashes, and everything
	 * after the slash that follows task goes into id.
	 */
	@POST()
	@Path("{task}/{id:.*?}")
	@ClientResponseType(entityType = FullTaskInfo.class)
	public Response execute(@PathParam("task") String task, @PathParam("id") String id);
}
