/*
 * Declares a JAX-RS contract where a GET on internal/configuration/properties returns a
 * string-to-string map, rendered as XML or JSON.
 */
package com.torrotro.deployit.core.api;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/internal/configuration")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface ConfigurationService {

    @GET
    @Path("properties")
    Map<String, String> getProperties();

}
