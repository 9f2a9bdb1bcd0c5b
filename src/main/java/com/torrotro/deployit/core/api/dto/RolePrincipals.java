/*
 * Pairs a Role from engine.api.security, not this package's Role, with principal names. There are
 * no setters and no JAXB annotations; the list is the caller's own and stays changeable through
 * either reference.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.security.Role;
import java.util.ArrayList;
import java.util.List;

/**
 * A role with the principals (users or groups) assigned to it.
 */
public class RolePrincipals {
    private Role role;
    private List<String> principals = new ArrayList<>();

    public RolePrincipals() {
    }

    public RolePrincipals(Role role, List<String> principals) {
        this.role = role;
        this.principals = principals;
    }

    public Role getRole() {
        return role;
    }

    public List<String> getPrincipals() {
        return principals;
    }
}
