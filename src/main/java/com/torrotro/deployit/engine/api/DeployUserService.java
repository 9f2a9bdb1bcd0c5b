/*
 * Extends UserService with endpoints under /security/user for updating a user and listing user
 * profiles, exchanging XML or JSON.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.security.User;
import com.torrotro.xlplatform.documentation.PublicApi;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import java.util.List;

@Produces({"application/xml", "application/json"})
@Consumes({"application/xml", "application/json"})
@Path("/security/user")
@PublicApi
public interface DeployUserService extends UserService {

    // The username comes from the path and the User from the request body, since that parameter is
    // unannotated.
    @PUT
    @Path("{username}/update")
    void updateUser(@PathParam("username") String username, User user);

    // Each filter is optional and null when omitted, and the paging fields are gathered through
    // the Paging bean.
    @GET
    @Path("list")
    List<User> listAllUserProfiles(@QueryParam("username") String username,
                                   @QueryParam("fullName") String fullName,
                                   @QueryParam("email") String email,
                                   @BeanParam Paging paging,
                                   @QueryParam("order") Ordering order
    );
}
