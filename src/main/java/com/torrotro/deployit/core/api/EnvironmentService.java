/*
 * Declares the JSON resource under /environment that lists an environment's deployed applications
 * and its hosts with their deployment info. Both calls take the environment id from the path, an
 * optional name filter from the query, and paging fields bound by JAX-RS into a Paging bean. They
 * also take an Ordering from the 'order' query value.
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
 * What is deployed to an environment, and the hosts it holds with their last deployment.
 */
@Path("/environment")
@Produces(MediaType.APPLICATION_JSON)
@PublicApiRef
public interface EnvironmentService {

    /**
     * The .+ pattern lets the id contain slashes, as in Environments/a/b. Matching backtracks so
     * the id is everything before the final '/deployed-applications'.
     */
    @GET
    @Path("{id:.+}/deployed-applications")
    List<ConfigurationItemId> getDeployedApplicationsByEnvironment(@PathParam("id") String id,
                                                                   @QueryParam("deployedAppName") String deployedAppName,
                                                                   @BeanParam Paging paging,
                                                                   @QueryParam("order") Ordering ordering);

    /**
     * Uses the same path shape as above, with the host filter taken from the 'name' query
     * parameter. Per JAX-RS, an absent query parameter binds as null.
     */
    @GET
    @Path("{id:.+}/hosts")
    List<DeploymentInfo> getHostsByEnvironment(@PathParam("id") String id,
                                               @QueryParam("name") String hostName,
                                               @BeanParam Paging paging,
                                               @QueryParam("order") Ordering ordering);
}
