/*
 * Exposes security operations over REST: reading and writing role permissions on a configuration
 * item or globally, reading and writing role assignments, listing roles, checking one permission,
 * and listing permissions for a named role or for the current user. Each handler converts between
 * DTOs and domain objects through the injected DtoWriter and DtoReader, and hands storage and
 * lookups to RoleService, PermissionEditor and PermissionLister. In the handlers that check
 * permissions, the check runs before any read or write, so a failed check stops the call before
 * anything is touched.
 */
package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.security.permission.Permission.EDIT_SECURITY;

import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.SecurityProxy;
import com.torrotro.deployit.core.api.dto.PrincipalPermissions;
import com.torrotro.deployit.core.api.dto.RoleAssignments;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.Roles;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.PermissionLister;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleAssignment;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.authentication.RememberMe;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;

@Controller
public class SecurityResource extends AbstractSecuredResource implements SecurityProxy {


    @Autowired
    private RoleService roleService;

    @Autowired
    private PermissionEditor permissionEditor;

    @Autowired
    private PermissionLister permissionLister;

    @Autowired
    private DtoWriter dtoWriter;

    @Autowired
    private DtoReader dtoReader;

    @Override
    public Response logout() {
        // No permission check is made here, and the 200 response has no body.
        RememberMe.forgetMe();
        return ResponseFactory.ok().build();
    }

    @Override
    public Response getGrantedPermissions(String ciId) {
        checkPermission(EDIT_SECURITY);
        // The id "global" is rewritten to the empty string, which is the id passed to
        // PermissionEditor for global permissions; a null ciId throws NullPointerException on
        // equals.
        if (ciId.equals("global")) {
            logger.debug("Requested global permissions.");
            ciId = "";
        }
        Multimap<Role, Permission> roles = permissionEditor.readPermissions(ciId);
        // Flattens the Role-to-Permission multimap into the list of RolePermission entries that
        // the RolePermissions DTO carries.
        List<com.torrotro.deployit.core.api.dto.RolePermissions.RolePermission> rolePermissions = dtoWriter.writeRolePermissions(roles);
        return ResponseFactory.ok(new RolePermissions(rolePermissions)).build();
    }

    @Override
    public Response writeGrantedPermissions(String ciId, RolePermissions rolePermissions) {
        checkPermission(EDIT_SECURITY);
        // Same "global" to empty-string mapping as in getGrantedPermissions, so global reads and
        // writes target the same id.
        if (ciId.equals("global")) {
            logger.debug("Writing global permissions");
            ciId = "";
        }
        // The stored roles are passed to dtoReader together with the DTO to build the
        // Role-to-Permission multimap that is written next.
        List<Role> roles = roleService.readRoles();
        Multimap<Role, Permission> readRolePermissions = dtoReader.readRolePermissions(rolePermissions, roles);
        permissionEditor.editPermissions(ciId, readRolePermissions);
        return ResponseFactory.ok().build();
    }

    @Override
    public Response getRoleAssignments() {
        checkPermission(EDIT_SECURITY);
        List<RoleAssignment> roles = roleService.readRoleAssignments();
        logger.debug("RoleService delivered roles: {}", roles);

        List<com.torrotro.deployit.core.api.dto.RoleAssignment> assignments = dtoWriter
                .writeRoleAssignments(roles);
        logger.debug("Going to return the following roles: {}", assignments);
        return ResponseFactory.ok(new RoleAssignments(assignments)).build();
    }

    @Override
    public Response writeRoleAssignments(RoleAssignments assignments) {
        checkPermission(EDIT_SECURITY);
        logger.debug("Got the following roles: {}", assignments);

        // Converts the DTO assignments into domain RoleAssignments before handing them to
        // RoleService.
        List<RoleAssignment> roleAssignments = dtoReader.readRoleAssignments(assignments);
        logger.debug("Going to write the following role assignments: {}", roleAssignments);

        roleService.writeRoleAssignments(roleAssignments);
        return ResponseFactory.ok().build();
    }

    @Override
    public Response getRoles() {
        // Unlike the neighbouring handlers, this one calls no checkPermission before reading the
        // roles.
        List<Role> roles = roleService.readRoles();
        return ResponseFactory.ok(new Roles(dtoWriter.writeRoles(roles))).build();
    }

    /**
     * When you want to figure whether the current user has a certain permission on an Entity.
     *
     * @param name       name of the permission
     * @param entityId   id of the entity
     * @return 200 if the current user has the permission; otherwise the permission check fails.
     */
    @Override
    public Response hasPermission(String name, String entityId) {
        // getPermission throws UnknownPermissionException, annotated with status 400, for a name
        // Permission.find does not know; otherwise a failed check ends the call, and a passed one
        // returns an empty 200.
        checkPermission(getPermission(name), entityId);
        
        return ResponseFactory.ok().build(); 
    }

    /**
     * When you want to know the Permissions of a role in the system.
     *
     * @param aPrincipal name of the role for which you want to retrieve the {@link PrincipalPermissions}
     * @return 200 containing a {@link PrincipalPermissions} DTO
     */
    @Override
    public Response retrievePermissions(String aPrincipal) {
        // EDIT_SECURITY is required only when aPrincipal differs from the authenticated user's
        // name; a caller authenticated as X who asks for X skips the check.
        if (!aPrincipal.equals(Permissions.getAuthentication().getName())) {
            checkPermission(EDIT_SECURITY);
        }
        // aPrincipal is resolved as a role name, and the permissions listed are those of that
        // single role.
        Role roleForRoleName = roleService.getRoleForRoleName(aPrincipal);
        Multimap<String, Permission> principalPermissions = permissionLister.listPermissions(roleForRoleName);

        return ResponseFactory.ok(new PrincipalPermissions(aPrincipal, principalPermissions)).build(); 
    }

    /**
     * When you want to know the Permissions of the current User in the system.
     *
     * @return 200 containing a {@link PrincipalPermissions} DTO
     */
    @Override
    public Response retrievePermissionsForCurrentUser() {
        Authentication authentication = Permissions.getAuthentication();
        // Every role of the current authentication is collected, so the listed permissions combine
        // all of them.
        List<Role> currentUserRoles = roleService.getRolesFor(authentication);
        Multimap<String, Permission> currentUserPermissions = permissionLister.listPermissions(currentUserRoles);

        return ResponseFactory.ok(new PrincipalPermissions(authentication.getName(), currentUserPermissions)).build();
    }

    /**
     * Permission.find returns null for an unknown name, which is turned into an
     * UnknownPermissionException here rather than passed on to checkPermission.
     */
    private Permission getPermission(String name) {
        Permission permission = Permission.find(name);
        if (permission == null) {
            throw new UnknownPermissionException(name);
        }
        return permission;
    }
    
    /**
     * The annotation gives the status code for this exception, and the constructor fills the name
     * into the "Permission %s does not exist." message.
     */
    @HttpResponseCodeResult(statusCode=400)
    public static class UnknownPermissionException extends DeployitException {
        public UnknownPermissionException(String name) {
            super("Permission %s does not exist.", name);
        }
    }
    
    private static final Logger logger = LoggerFactory.getLogger(SecurityResource.class);

    
}
