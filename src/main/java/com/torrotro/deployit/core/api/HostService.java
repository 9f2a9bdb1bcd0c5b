/*
 * Declares read-only JAX-RS endpoints under /host that return JSON about what is deployed on a
 * host and which environments contain it. Each path template matches the host id with the regex
 * .+, so the id may span several slash-separated segments. The list endpoints take a Paging bean
 * and an Ordering query parameter. The count endpoint takes only the id and the name filter, so a
 * client can use it alongside the paged list.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Hosts methods
 */
@Path("/host")
@Produces(MediaType.APPLICATION_JSON)
@PublicApiRef
public interface HostService {


    /**
     * Finds applications that are deployed to a host.
     * @param configurationItemId of host to scan
     * @return list of configuration item ids found on host.
     */
    @GET
    @Path("deployed-applications/{ID:.+}")
    List<ConfigurationItemId> findDeployedApplications(@PathParam("ID") String configurationItemId,
                                                       @QueryParam("deployedAppName") String deployedAppName,
                                                       @BeanParam Paging paging,
                                                       @QueryParam("order") final Ordering ordering);

    /**
     * Returns deployment info for environments that include the given host, narrowed by the
     * optional "name" query parameter. Because the id regex is greedy, the literal "/environments"
     * suffix is what marks where the id ends.
     */
    @GET
    @Path("{id:.+}/environments")
    List<DeploymentInfo> getEnvironmentsByHost(@PathParam("id") String id,
                                               @QueryParam("name") String environmentName,
                                               @BeanParam Paging paging,
                                               @QueryParam("order") final Ordering ordering);

    /**
     * Takes the same id and environment-name parameters as the listing above but no paging or
     * ordering, and returns a single Long total.
     */
    @GET
    @Path("{id:.+}/environments/count")
    Long countEnvironmentsByHost(@PathParam("id") String id,
                                 @QueryParam("name") String environmentName);

}
