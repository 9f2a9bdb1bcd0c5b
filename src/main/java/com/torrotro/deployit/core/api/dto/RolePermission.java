/*
 * Holds a Role and the names of its permissions; grant and revoke change that list in place.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

/**
 * A role and the names of the permissions it has.
 */
public class RolePermission extends AbstractDTO {

    private Role role;
    private List<String> permissions = new ArrayList<>();

    public RolePermission() {
    }

    public RolePermission(Role role, List<String> permissions) {
        this.role = role;
        this.permissions = permissions;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    @XmlElement(name = "permission")
    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * Checks contains first, so repeated grants add a name once; each check scans the whole list.
     * Duplicates already in a list passed to the constructor or setter are kept.
     */
    public void grant(String permission) {
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    /**
     * List.remove(Object) removes only the first equal entry and does nothing when the name is
     * absent.
     */
    public void revoke(String permission) {
        permissions.remove(permission);
    }
}
