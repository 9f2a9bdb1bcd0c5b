package com.torrotro.deployit.security;

import org.springframework.security.core.Authentication;

import java.util.List;

/** The roles and whom they are assigned to. */
public interface RoleService {
    /** The roles assigned to the authenticated user's name or to any of its authorities (groups). */
    List<Role> getRolesFor(Authentication authentication);

    /** All roles. */
    List<Role> getRoles();

    /** All roles with their principals. */
    List<Role> readRoleAssignments();

    /** The roles assigned to this user name. */
    List<Role> getRolesFor(String username);

    /** Replaces all roles and their principals with these. */
    void writeRoleAssignments(List<Role> roles);
}
