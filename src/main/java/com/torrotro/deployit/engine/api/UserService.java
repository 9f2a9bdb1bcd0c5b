/*
 * REST contract for user accounts under /security/user, keyed by user name in the path. create and
 * modifyPassword take a User body next to the path name. The listing returns names only and can be
 * filtered, paged and sorted.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.engine.api.security.User;
import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * User accounts: create, read, list names, change password, delete.
 */
@Path("/security/user")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
@PublicApi
public interface UserService {

    // The name comes from the path and the rest of the account from the User body.
    @POST
    @Path("{username}")
    User create(@PathParam("username") String username, User user);

    @GET
    @Path("{username}")
    User read(@PathParam("username") String username);

    // No method-level Path, so this serves GET on /security/user itself; the username query
    // narrows the names, while Paging and order set the page and the sort.
    @GET
    List<String> listUserNames(@QueryParam("username") String username, @BeanParam Paging paging, @QueryParam("order") Ordering order);

    /** The body carries the new password (and, for one's own account, the current one). */
    @PUT
    @Path("{username}")
    void modifyPassword(@PathParam("username") String username, User user);

    // DELETE on the same {username} path that read and modifyPassword use.
    @DELETE
    @Path("{username}")
    void delete(@PathParam("username") String username);
}
