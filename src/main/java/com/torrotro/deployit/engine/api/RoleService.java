package com.torrotro.deployit.engine.api;

import com.torrotro.xlplatform.documentation.PublicApi;
import java.util.List;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * Roles of the logged-in user.
 */
@Path("/security/role")
@Produces({"application/xml", "application/json"})
@PublicApi
public interface RoleService {

    /** The names of the roles the logged-in user has. */
    @GET
    @Path("roles/me")
    List<String> listMyRoles();
}
