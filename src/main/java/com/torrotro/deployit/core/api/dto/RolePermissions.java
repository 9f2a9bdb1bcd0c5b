package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.security.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * A role with the names of the permissions it holds on one configuration item (or globally).
 */
public class RolePermissions {
    private Role role;
    private List<String> permissions = new ArrayList<>();

    public RolePermissions() {
    }

    public RolePermissions(Role role, List<String> permissions) {
        this.role = role;
        this.permissions = permissions;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPermissions() {
        return permissions;
    }
}
