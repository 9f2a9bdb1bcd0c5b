package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/** The roles of the logged-in user, by name, as the role assignments in the repository database give them. */
@Controller
public class RoleResource implements RoleService {

    @Autowired
    private com.torrotro.deployit.security.RoleService roleService;

    @Override
    public List<String> listMyRoles() {
        return roleService.getRolesFor(Permissions.getAuthentication()).stream().map(Role::getName).collect(Collectors.toList());
    }
}
