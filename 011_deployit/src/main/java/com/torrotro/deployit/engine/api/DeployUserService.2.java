package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.security.User;
import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.MediaType.APPLICATION_XML;

/**
 * Interface for managing users in XL Deploy
 */
@Path("/security/user")
@Consumes({APPLICATION_XML, APPLICATION_JSON})
@Produces({APPLICATION_XML, APPLICATION_JSON})
@PublicApi
public interface DeployUserService extends UserService {

    // The username comes from the URL path and the user profile from the request body, which may
    // be XML or JSON.
    @PUT
    @Path("{username}/update")
    void updateUser(@PathParam("username") String username, User user);

    // Filter parameters left out of the query arrive as null. Paging is assembled from its own
    // annotated fields rather than a single parameter.
    @GET
    @Path("list")
    List<User> listAllUserProfiles(@QueryParam("username") String filterByUsername, @QueryParam("fullName") String filterByFullName,
                                   @QueryParam("email") String filterByEmail, @BeanParam Paging paging, @QueryParam("order") Ordering orderBy);

}
