/*
 * Client interface for /security. It reads permissions for a named principal or for the caller,
 * reads and writes the permissions granted to a role, reads and writes role assignments, lists
 * roles, logs out, and checks one permission on an id. The write, logout and check calls declare
 * no response entity type, so callers get only the status and raw body.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.PrincipalPermissions;
import com.torrotro.deployit.core.api.dto.RoleAssignments;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.Roles;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.ClientResponseType;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;

@Path("/security")
@Consumes(APPLICATION_XML)
@Produces(APPLICATION_XML)
public interface SecurityProxy {


    /**
     * The user segment uses the default template pattern, so unlike the role ids it cannot contain
     * a slash.
     */
    @GET
    @Path("retrieve/{user}")
    @Produces(MediaType.APPLICATION_XML)
    @ClientResponseType(entityType = PrincipalPermissions.class)
    Response retrievePermissions(@PathParam("user") String principal);

    /**
     * Same retrieve path with no user segment, so no principal name is sent.
     */
    @GET
    @Path("retrieve/")
    @ClientResponseType(entityType = PrincipalPermissions.class)
    Response retrievePermissionsForCurrentUser();

    @GET
    @Path("permissions/{id:.*?}")  // allow slashes
    @ClientResponseType(entityType = RolePermissions.class)
    Response getGrantedPermissions(@PathParam("id") String role);

    /**
     * Posts the RolePermissions body as XML to the same path the GET reads, so a read, edit and
     * write round trip uses one role id.
     */
    @POST
    @Path("permissions/{id:.*?}")  // allow slashes
    Response writeGrantedPermissions(@PathParam("id") String role,
                                     RolePermissions rolePermissions);

    @GET
    @Path("roles/assignments")
    @ClientResponseType(entityType = RoleAssignments.class)
    Response getRoleAssignments();

    @POST
    @Path("roles/assignments")
    Response writeRoleAssignments(RoleAssignments roleAssignments);

    @GET
    @Path("roles")
    @ClientResponseType(entityType = Roles.class)
    public Response getRoles();

    @POST
    @Path("logout")
    public Response logout();

    /**
     * Both permission and id are path segments, but only id may contain slashes, so permission
     * must fit in a single segment.
     */
    @GET
    @Path("permission/{permission}/{id:.*?}")  // allow slashes
    public Response hasPermission(@PathParam("permission") String permission, @PathParam("id") String id);
}
