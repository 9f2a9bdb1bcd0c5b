/*
 * JAX-RS resource contract under /application-status that returns JSON: it lists deployed
 * application package states filtered by query parameters, lists the folders usable as filters,
 * and checks or deletes a webhook server by reference.
 */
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

@Path("/application-status")
@PublicApi
@Produces("application/json")
public interface ApplicationStatusService {

    /**
     * Every filter is an optional query parameter; a missing exactPath binds to false, and folders
     * can repeat in the URL to fill the list.
     */
    @GET
    @Path("deployed-applications")
    List<ApplicationDeploymentPackageState> getDeployedApplications(@QueryParam("deployedAppName") String nameFilter,
                                                                    @QueryParam("path") String parentFilter, @QueryParam("exactPath") boolean exactParent,
                                                                    @QueryParam("order") Ordering ordering, @QueryParam("folders") List<String> filterableFolders,
                                                                    @QueryParam("webhookRef") String selectedServer);

    @GET
    @Path("filterable-folders")
    List<String> getFilterableFolders();

    /**
     * GET and DELETE share this path template, so the HTTP method alone selects the operation.
     */
    @GET
    @Path("webhook-server/{webhookRef}")
    boolean existsWebhookServer(@PathParam("webhookRef") String serverRef);

    @DELETE
    @Path("webhook-server/{webhookRef}")
    void deleteWebhookServer(@PathParam("webhookRef") String serverRef);
}
