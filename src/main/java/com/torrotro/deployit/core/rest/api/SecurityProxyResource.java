/*
 * Implements the security proxy routes over the role service, the permission editor and the
 * permission lister, converting between server roles and DTO roles by name. The permission and
 * role-assignment reads and writes first check EDIT_SECURITY, while a user may read their own
 * permissions without it. Permission names from requests go through permission, which throws
 * UnknownPermissionException for a name Permission.find does not know.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.SecurityProxy;
import com.torrotro.deployit.core.api.dto.PrincipalPermissions;
import com.torrotro.deployit.core.api.dto.RoleAssignment;
import com.torrotro.deployit.core.api.dto.RoleAssignments;
import com.torrotro.deployit.core.api.dto.RolePermission;
import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.Roles;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.security.PermissionEditor;
import com.torrotro.deployit.security.PermissionLister;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The 3.x security routes (/security) the CLI's security object calls, over the server's role and permission services.
 * Roles travel by name: their ids on this server are not numbers, so the DTOs carry none.
 */
@Controller
public class SecurityProxyResource extends AbstractSecuredResource implements SecurityProxy {

    @Autowired
    private RoleService roleService;
    @Autowired
    private PermissionEditor permissionEditor;
    @Autowired
    private PermissionLister permissionLister;

    @Override
    public Response retrievePermissions(String principal) {
        // Asking about another principal needs EDIT_SECURITY; asking about oneself needs no check.
        if (!principal.equals(Permissions.getAuthenticatedUserName())) {
            checkPermission(PlatformPermissions.EDIT_SECURITY);
        }
        // Roles are looked up here by principal name, whereas the current-user route below passes
        // the whole authentication.
        return principalPermissions(principal, roleService.getRolesFor(principal));
    }

    @Override
    public Response retrievePermissionsForCurrentUser() {
        return principalPermissions(Permissions.getAuthenticatedUserName(), roleService.getRolesFor(Permissions.getAuthentication()));
    }

    /** The global permissions go under the empty node, as PrincipalPermissions reads them. */
    private Response principalPermissions(String principal, List<Role> roles) {
        Multimap<String, String> granted = ArrayListMultimap.create();
        // Each id's permission names are appended under that id, except that the id "global" is
        // stored under the key "".
        permissionLister.listPermissions(roles, null).forEach((id, names) -> granted.putAll("global".equals(id) ? "" : id, names));
        return Response.ok(new PrincipalPermissions(principal, granted)).build();
    }

    @Override
    public Response getGrantedPermissions(String id) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        // Each role becomes a DTO named after it, with its permission names sorted, and the
        // entries are sorted by role name, so the same data always answers in the same order.
        List<RolePermission> permissions = permissionEditor.readPermissions(id).entrySet().stream()
                .map(e -> new RolePermission(new com.torrotro.deployit.core.api.dto.Role(e.getKey().getName()),
                        e.getValue().stream().map(Permission::getPermissionName).sorted().collect(Collectors.toList())))
                .sorted((a, b) -> a.getRole().getName().compareTo(b.getRole().getName())).collect(Collectors.toList());
        return Response.ok(new RolePermissions(permissions)).build();
    }

    @Override
    public Response writeGrantedPermissions(String id, RolePermissions rolePermissions) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        // Existing roles are indexed by name; Collectors.toMap throws IllegalStateException if two
        // roles share a name.
        Map<String, Role> roles = roleService.getRoles().stream().collect(Collectors.toMap(Role::getName, r -> r));
        Map<Role, Set<Permission>> permissions = new HashMap<>();
        for (RolePermission rp : rolePermissions.getRolePermissions()) {
            // An unknown role name aborts the whole write before anything is edited, since
            // editPermissions runs only after the loop.
            Role role = roles.get(rp.getRole().getName());
            if (role == null) {
                throw new IllegalArgumentException(String.format("Couldn't find role with name [%s]", rp.getRole().getName()));
            }
            // A role listed twice keeps only its last permission set, and an unknown permission
            // name throws from permission.
            permissions.put(role, rp.getPermissions().stream().map(SecurityProxyResource::permission).collect(Collectors.toSet()));
        }
        permissionEditor.editPermissions(id, permissions);
        return Response.ok().build();
    }

    @Override
    public Response getRoleAssignments() {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        return Response.ok(new RoleAssignments(roleService.readRoleAssignments().stream()
                .map(r -> new RoleAssignment(new com.torrotro.deployit.core.api.dto.Role(r.getName()), r.getPrincipals()))
                .collect(Collectors.toList()))).build();
    }

    /** These become all the roles: a role named here keeps its id (and permissions), one not named is removed. */
    @Override
    public Response writeRoleAssignments(RoleAssignments assignments) {
        checkPermission(PlatformPermissions.EDIT_SECURITY);
        // Existing names are mapped to ids so that a resubmitted role keeps its id; a new name
        // gets null from ids.get.
        Map<String, String> ids = roleService.getRoles().stream().collect(Collectors.toMap(Role::getName, Role::getId));
        // The principals of each assignment are copied into a new ArrayList for the Role.
        roleService.writeRoleAssignments(assignments.getAssignments().stream()
                .map(a -> new Role(ids.get(a.getRole().getName()), a.getRole().getName(), new ArrayList<>(a.getPrincipals())))
                .collect(Collectors.toList()));
        return Response.ok().build();
    }

    @Override
    public Response getRoles() {
        return Response.ok(new Roles(roleService.getRoles().stream()
                .map(r -> new com.torrotro.deployit.core.api.dto.Role(r.getName())).collect(Collectors.toList()))).build();
    }

    @Override
    public Response logout() {
        // Logout answers OK and does nothing on the server.
        return Response.ok().build();
    }

    @Override
    public Response hasPermission(String permission, String id) {
        // The answer is OK only if checkPermission returns for that permission on the given id.
        checkPermission(permission(permission), id);
        return Response.ok().build();
    }

    private static Permission permission(String name) {
        // Permission.find gives null for an unknown name, which becomes
        // UnknownPermissionException.
        Permission permission = Permission.find(name);
        if (permission == null) {
            throw new SecurityResource.UnknownPermissionException(name);
        }
        return permission;
    }
}
