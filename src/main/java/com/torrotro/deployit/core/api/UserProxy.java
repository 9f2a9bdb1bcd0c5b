/*
 * Client interface for /security/user, which exchanges XML. Each call is addressed by the username
 * path segment. Create and read declare User as the response entity type. modifyPassword sends a
 * User body with PUT, and delete sends no body.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.User;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import org.jboss.resteasy.annotations.ClientResponseType;

/**
 * The 3.x user API: create, read, change password, delete.
 */
@Path("/security/user")
@Consumes({"application/xml"})
@Produces({"application/xml"})
public interface UserProxy {

    // Both the path username and the User body are sent to the server.
    @POST
    @ClientResponseType(entityType = User.class)
    @Path("{username}")
    Response create(@PathParam("username") String username, User user);

    @GET
    @ClientResponseType(entityType = User.class)
    @Path("{username}")
    Response read(@PathParam("username") String username);

    @PUT
    @Path("{username}")
    Response modifyPassword(@PathParam("username") String username, User user);

    @DELETE
    @Path("{username}")
    Response delete(@PathParam("username") String username);
}
