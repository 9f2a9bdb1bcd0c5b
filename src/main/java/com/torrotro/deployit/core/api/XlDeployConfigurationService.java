package com.torrotro.deployit.core.api;

import java.util.Map;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The settings the GUI reads at start (toastr timeouts, landing page, poll interval, server label).
 */
@Path("/internal/configuration")
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public interface XlDeployConfigurationService {

    @GET
    @Path("properties")
    Map<String, String> getProperties();
}
