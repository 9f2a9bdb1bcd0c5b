/*
 * Converts security and configuration-item DTOs from the REST layer into repository and security
 * domain objects. The three function constants map between ConfigurationItem,
 * ConfigurationItemData and ConfigurationItemId by copying only id and type. Role assignments
 * become new Role objects carrying their principals. Role permissions are keyed by Role, and a
 * permission entry whose role has no id is matched by name against the supplied role list.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.dto.RolePermissions;
import com.torrotro.deployit.core.api.dto.RolePrincipals;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Only readRoleAssignments and readRolePermissions need an instance; the conversion functions are
 * static.
 */
@Component
public class DtoReader {

    public static final Function<ConfigurationItem, ConfigurationItemId> ciToCiId =
            (ci) -> new ConfigurationItemId(ci.getId(), ci.getType());

    public static final Function<ConfigurationItemData, ConfigurationItemId> ciDataToCiId =
            (cid) -> new ConfigurationItemId(cid.getId(), cid.getType());

    public static final Function<ConfigurationItemId, ConfigurationItemData> ciIdToCiData =
            (input) -> new ConfigurationItemData(input.getId(), input.getType());

    /**
     * Builds one new Role per entry, in input order, and appends that entry's principals to it;
     * repeated entries yield separate Role objects.
     */
    public List<Role> readRoleAssignments(List<RolePrincipals> assignments) {
        List<Role> roles = new ArrayList<>();
        for (RolePrincipals roleAssignment : assignments) {
            com.torrotro.deployit.engine.api.security.Role roleDto = roleAssignment.getRole();
            Role role = asRole(roleDto);
            List<String> principals = roleAssignment.getPrincipals();
            role.getPrincipals().addAll(principals);
            roles.add(role);
        }
        return roles;
    }

    private static Role asRole(com.torrotro.deployit.engine.api.security.Role roleDto) {
        return new Role(roleDto.getId(), roleDto.getName());
    }

    /**
     * A later entry for an equal role replaces the earlier one, because HashMap.put overwrites and
     * Role's equals and hashCode decide equality.
     */
    public Map<Role, Set<Permission>> readRolePermissions(List<RolePermissions> permissions, List<Role> roles) {
        Map<Role, Set<Permission>> map = new HashMap<>();
        for (RolePermissions rolePermission : permissions) {
            Role role = asRole(rolePermission.getRole());
            // A role sent with a name but no id is resolved by exact, case-sensitive name; a name
            // absent from roles throws IllegalArgumentException.
            if (role.getId() == null) {
                role = findRole(role.getName(), roles);
            }
            // Each permission name is resolved with Permission::find (an unknown one is refused); collecting into a set
            // collapses duplicates.
            Set<Permission> collect = rolePermission.getPermissions().stream().map(DtoReader::permission).collect(Collectors.toSet());
            map.put(role, collect);
        }
        return map;
    }

    private static Permission permission(String name) {
        Permission permission = Permission.find(name);
        if (permission == null) {
            throw new SecurityResource.UnknownPermissionException(name);
        }
        return permission;
    }

    /**
     * Returns the first role whose name matches, so duplicate names resolve to the earliest one in
     * the list.
     */
    private static Role findRole(String name, List<Role> roles) {
        for (Role role : roles) {
            if (role.getName().equals(name)) {
                return role;
            }
        }
        throw new IllegalArgumentException(String.format("Couldn't find role with name [%s]", name));
    }
}
