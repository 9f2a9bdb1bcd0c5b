/*
 * Declares the XML-based REST resource under /history as a JAX-RS interface, so a RESTEasy client
 * proxy can be built from it. Its one query method maps each argument to a URL query parameter and
 * returns a raw Response. The Response entity is declared as ConfigurationItemDtos so the client
 * knows how to read it.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.PropertyValue;
import com.torrotro.deployit.core.api.resteasy.Date;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/history")
@Consumes(APPLICATION_XML)
@Produces(APPLICATION_XML)
public interface HistoryProxy {
    /**
     * Each element of properties is sent as its own property query parameter. The page and
     * resultsPerPage values are passed on as given, with no range check here.
     */
    @GET
    @Path("query")
    @ClientResponseType(entityType = ConfigurationItemDtos.class)
    Response query(@QueryParam("typeName") String typeName,
                   @QueryParam("archetype") boolean archetype,
                   @QueryParam("page") long page,
                   @QueryParam("resultsPerPage") long resultsPerPage,
                   @QueryParam("property") List<PropertyValue> properties, @QueryParam("at") Date at, @QueryParam("after") Date after,
                   @QueryParam("before") Date before);
}
