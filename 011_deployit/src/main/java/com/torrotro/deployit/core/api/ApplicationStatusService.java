package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.events.dto.ApplicationDeploymentPackageState;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;

/**
 * Application Status Service that exposes the required functionalities for status
 * related to deployment packages (releases) and applications.
 */
@Path("/application-status")
@PublicApi
@Produces({"application/json"})
public interface ApplicationStatusService {


    /**
     * List current status of deployed applications.
     *
     * @param deployedAppName filter by package/application by name
     * @param path      optional filter by the location of the deployed application (container name)
     * @param exactPath flag for filtering on exact path or items in sub folders
     * @param order     ordering
     * @param folders   optional filter by folder of the deployed application
     * @param webhookRef   optional filter by webhook reference
     * @return List<ApplicationDeploymentPackageState>
     */
    @GET
    @Path("deployed-applications")
    List<ApplicationDeploymentPackageState> getDeployedApplications(@QueryParam("deployedAppName") String deployedAppName,
                                                                    @QueryParam("path") String path,
                                                                    @QueryParam("exactPath") boolean exactPath,
                                                                    @QueryParam("order") Ordering order,
                                                                    @QueryParam("folders") List<String> folders,
                                                                    @QueryParam("webhookRef") String webhookRef);

    /**
     * Find non-empty folders
     *
     * @return Folders list
     */
    @GET
    @Path("filterable-folders")
    List<String> getFilterableFolders();

    /**
     * Check if webhook server exists
     *
     * @param webhookRef reference to the server
     * @return boolean
     */
    @GET
    @Path("webhook-server/{webhookRef}")
    boolean existsWebhookServer(@PathParam("webhookRef") String webhookRef);

    /**
     * Delete a webhook server
     *
     * @param webhookRef reference to the server instance
     */
    @DELETE
    @Path("webhook-server/{webhookRef}")
    void deleteWebhookServer(@PathParam("webhookRef") String webhookRef);

}
