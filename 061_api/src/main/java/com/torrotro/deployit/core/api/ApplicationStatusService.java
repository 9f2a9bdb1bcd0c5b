package com.torrotro.deployit.core.api;

import com.torrotro.deployit.engine.api.dto.ApplicationDeploymentPackageState;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;

/**
 * Provide bulk REST access to application information.
 */
@Path("/application-status")
@PublicApi
@Produces("application/json")
public interface ApplicationStatusService {


    /**
     * Deployed applications for all the deployed applications satisfying the filter criteria
     *
     * @param deplAppName        :  Application Name
     * @param envPath            :  Environment Path
     * @param exactEnvPathMatch: If true, it will bring only exact match
     * @param ordering           :  Sorting Criteria
     * @param envFilters         :  Filter from particular environment folders
     */
    @GET
    @Path("deployed-applications")
    List<ApplicationDeploymentPackageState> getDeployedApplications(@QueryParam("deployedAppName") String deplAppName,
                                                                    @QueryParam("path") String envPath,
                                                                    @QueryParam("exactPath") boolean exactEnvPathMatch,
                                                                    @QueryParam("order") Ordering ordering,
                                                                    @QueryParam("folders") List<String> envFilters);

    /**
     * Lists folder names as a JSON array at application-status/filterable-folders. The call takes
     * no query parameters, so its result does not depend on any deployed-applications filter. The
     * interface is marked PublicApi, so renaming the path or changing the element type changes a
     * published REST contract.
     */
    @GET
    @Path("filterable-folders")
    List<String> getFilterableFolders();
}
