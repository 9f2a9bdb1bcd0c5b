package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.engine.api.security.Permission;
import com.torrotro.deployit.security.Role;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Writes the server's objects as the API's transfer objects. */
public final class DtoWriter {

    public List<com.torrotro.deployit.engine.api.security.Role> writeRoles(List<Role> roles) {
        return roles.stream().map(DtoWriter::role).collect(Collectors.toList());
    }

    /** One entry per role, by role name, with its permission names sorted. */
    public List<RolePermissions> writeRolePermissions(Map<Role, Set<com.torrotro.deployit.security.permission.Permission>> permissions) {
        return permissions.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().getName()))
                .map(e -> new RolePermissions(role(e.getKey()), e.getValue().stream()
                        .map(com.torrotro.deployit.security.permission.Permission::getPermissionName).sorted().collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    public List<RolePrincipals> writeRoleAssignments(List<Role> roles) {
        return roles.stream().map(r -> new RolePrincipals(role(r), r.getPrincipals())).collect(Collectors.toList());
    }

    private static com.torrotro.deployit.engine.api.security.Role role(Role role) {
        return new com.torrotro.deployit.engine.api.security.Role(role.getId(), role.getName());
    }

    /** Each permission as name and level; the permissions of this server apply to no one root, so the root is null. */
    public static List<Permission> writeReferenceDataPermissions(Collection<com.torrotro.deployit.security.permission.Permission> permissions) {
        return permissions.stream()
                .map(p -> new Permission(p.getPermissionName(), p.getLevel().name(), null))
                .collect(Collectors.toList());
    }
}
