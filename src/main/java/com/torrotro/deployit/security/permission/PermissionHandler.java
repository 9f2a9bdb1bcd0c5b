package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.PermissionChecker;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Answers whether the current user holds its permission. Admins (ROLE_ADMIN authority or the global admin
 * permission) hold every permission.
 */
public class PermissionHandler {
    public enum Level { GLOBAL, CI, BOTH }

    private static volatile PermissionChecker checker;
    private static volatile RoleService roleService;

    private Permission permission;

    void setPermission(Permission permission) {
        this.permission = permission;
    }

    /** An empty id asks for the permission globally. */
    public boolean hasPermission(String id) {
        return hasPermission(Collections.singletonList(id));
    }

    /** True when the user holds the permission on every one of the ids. */
    public boolean hasPermission(List<String> ids) {
        Authentication auth = Permissions.getAuthentication();
        if (auth == null) {
            return false;
        }
        List<Role> roles = roleService.getRolesFor(auth);
        if (isAdmin(auth, roles)) {
            return true;
        }
        List<Permission> asked = Collections.singletonList(permission);
        return ids.stream().allMatch(id -> checker.checkPermission(asked, id, roles, auth));
    }

    public boolean isCurrentUserAdmin() {
        return PermissionHelper.isCurrentUserAdmin();
    }

    /** Restricts a search to the CIs the user's roles hold this permission on; admins see everything. */
    public void applyPermission(SearchParameters parameters) {
        Authentication auth = Permissions.getAuthentication();
        List<Role> roles = auth == null ? Collections.emptyList() : roleService.getRolesFor(auth);
        if (auth == null || !isAdmin(auth, roles)) {
            parameters.setSecurityParameters(roles.stream().map(Role::getId).collect(Collectors.toList()), Collections.singletonList(permission.getPermissionName()));
        }
    }

    private boolean isAdmin(Authentication auth, List<Role> roles) {
        return auth.getAuthorities().stream().map(GrantedAuthority::getAuthority).anyMatch("ROLE_ADMIN"::equals)
                || checker.checkPermission(Collections.singletonList(PlatformPermissions.ADMIN), "", roles, auth);
    }

    /** Gives the handlers the server's permission checker and role service. */
    @Component
    public static class Binding {
        @Autowired
        public Binding(PermissionChecker permissionChecker, RoleService roles) {
            checker = permissionChecker;
            roleService = roles;
        }
    }
}
