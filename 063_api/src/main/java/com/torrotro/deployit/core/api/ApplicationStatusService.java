/*
 * Declares a JAX-RS resource under /application-status that answers with JSON. One GET lists the
 * deployment package states of deployed applications, narrowed by query filters. The other GET
 * lists folder names as strings.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.events.dto.ApplicationDeploymentPackageState;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

@Path("/application-status")
@PublicApi
@Produces(MediaType.APPLICATION_JSON)
public interface ApplicationStatusService {

    /**
     * Every filter is an optional query parameter. If one is absent, JAX-RS binds null for the
     * strings and the order, an empty list for folders, and false for exactPath.
     */
    @GET
    @Path("deployed-applications")
    List<ApplicationDeploymentPackageState> getDeployedApplications(
            @QueryParam("deployedAppName") String id,
            @QueryParam("path") String namePrefix,
            @QueryParam("exactPath") boolean exactPath,
            @QueryParam("order") Ordering order,
            @QueryParam("folders") List<String> folders,
            @QueryParam("appRegex") String appRegex,
            @QueryParam("envRegex") String envRegex);

    /**
     * Takes no parameters and returns the folder names as a JSON array of strings.
     */
    @GET
    @Path("filterable-folders")
    List<String> getFilterableFolders();
}
