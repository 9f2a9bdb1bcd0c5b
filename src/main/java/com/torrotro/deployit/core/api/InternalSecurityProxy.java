package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.engine.api.security.Role;
import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Roles for the GUI: list them, and read or replace the permissions of the roles on a
 * configuration item (global when the id is empty) and the principals of every role.
 */
@Path("/internal/security")
@Consumes({"application/xml", "application/json"})
@Produces({"application/xml", "application/json"})
public interface InternalSecurityProxy {

    @GET
    @Path("roles")
    List<Role> list();

    @GET
    @Path("roles/permissions/{id:.*?}")
    List<RolePermissions> readRolePermissions(@PathParam("id") String id);

    @PUT
    @Path("roles/permissions/{id:.*?}")
    void writeRolePermissions(@PathParam("id") String id, List<RolePermissions> permissions);

    @GET
    @Path("roles/principals")
    List<RolePrincipals> readRolePrincipals();

    @PUT
    @Path("roles/principals")
    void writeRolePrincipals(List<RolePrincipals> rolePrincipals);
}
