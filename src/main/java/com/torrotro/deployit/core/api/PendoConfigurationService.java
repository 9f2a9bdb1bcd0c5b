/*
 * Declares a JAX-RS resource with one GET endpoint that returns configuration properties as a
 * string-keyed map.
 */
package com.torrotro.deployit.core.api;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/internal/configuration/pendo")
@Produces({APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface PendoConfigurationService {

    // The endpoint path is appended to the interface path, and the map is serialized as XML or
    // JSON depending on content negotiation.
    @GET
    @Path("properties")
    Map<String, Object> getProperties();
}
