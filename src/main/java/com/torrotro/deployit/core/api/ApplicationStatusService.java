package com.torrotro.deployit.core.api;

import com.torrotro.deployit.engine.api.dto.ApplicationDeploymentPackageState;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.xlplatform.documentation.PublicApi;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Read-only JSON resource under /application-status. Missing query parameters bind by JAX-RS
 * rules: exactPath becomes false because it is a primitive, folders becomes an empty list, and
 * deployedAppName, path and order arrive as null, so implementations receive null rather than a
 * default for those.
 */
@Path("/application-status")
@PublicApi
@Produces(APPLICATION_JSON)
public interface ApplicationStatusService {

    /**
     * Find list of deployed applications that matches queries
     * @param deployedAppName
     * @param path
     * @param exactPath
     * @param order
     * @param folders
     * @return list of ApplicationDeploymentPackageState
     */
    @GET
    @Path("deployed-applications")
    List<ApplicationDeploymentPackageState> getDeployedApplications(
            @QueryParam("deployedAppName")           String deployedAppName,
            @QueryParam("path")                      String path,
            @QueryParam("exactPath")                 boolean exactPath,
            @QueryParam("order")                     Ordering order,
            @QueryParam("folders")                   List<String> folders);

    /**
     * Get All folders which are product of deployed application and their recursive references
     *
     * @return list of all folders
     */
    @GET
    @Path("filterable-folders")
    List<String> getFilterableFolders();



}
