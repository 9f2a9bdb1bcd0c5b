/*
 * Decides whether an Authentication, usually the logged-in user's, holds a set of permissions, and
 * restricts repository searches for users who are not admins. Each check first tests the scope of
 * a personal access token. It then loads principals and roles through RoleService and grants
 * access to admins outright. For everyone else the decision goes to PermissionChecker, against
 * either one configuration item or a list of them. For searches, the role ids and permission names
 * are written into SearchParameters instead of being checked here.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.authentication.PersonalAuthenticationToken;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component
public class PermissionEnforcer {

    /**
     * A principal with exactly this name counts as admin without consulting the checker.
     */
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    private PermissionChecker checker;
    private final RoleService roleService;

    @Autowired
    public PermissionEnforcer(final PermissionChecker checker, final RoleService roleService) {
        this.checker = checker;
        this.roleService = roleService;
    }

    /**
     * The empty item means the token scope is tested against the token's global permissions rather
     * than its per-item ones.
     */
    public boolean hasLoggedInUserPermission(Permission... permissions) {
        final Authentication authentication = Permissions.getAuthentication();
        return hasPermission(authentication, Arrays.asList(permissions), "");
    }

    public boolean hasLoggedInUserPermission(Permission permission, String onConfigurationItem) {
        return hasLoggedInUserPermission(Collections.singletonList(permission), onConfigurationItem);
    }

    public boolean hasLoggedInUserPermission(List<Permission> permissions, String onConfigurationItem) {
        return hasPermission(Permissions.getAuthentication(), permissions, onConfigurationItem);
    }

    public Map<String, Boolean> hasLoggedInUserPermission(Permission permission, List<String> onConfigurationItems) {
        return hasLoggedInUserPermission(Collections.singletonList(permission), onConfigurationItems);
    }

    public Map<String, Boolean> hasLoggedInUserPermission(List<Permission> permissions, List<String> onConfigurationItems) {
        return hasPermission(Permissions.getAuthentication(), permissions, onConfigurationItems);
    }

    public void applyLoggedInUserPermission(SearchParameters parameters, Permission permission) {
        applyLoggedInUserPermission(parameters, Collections.singletonList(permission));
    }

    public void applyLoggedInUserPermission(SearchParameters parameters, List<Permission> permissions) {
        applyPermission(parameters, Permissions.getAuthentication(), permissions);

    }

    public boolean hasPermission(Authentication authentication, Permission... permissions) {
        return hasPermission(authentication, Arrays.asList(permissions), "");
    }

    /**
     * A failed token scope returns false before any roles are loaded. The admin check here skips
     * its own scope test, so an admin whose scoped token covers the requested permissions passes
     * even if the token lacks the admin permission.
     */
    public boolean hasPermission(Authentication auth, List<Permission> permissions, String onConfigurationItem) {
        boolean hasRequiredScope = hasRequiredTokenPermissionScope(auth, permissions, onConfigurationItem);

        if (hasRequiredScope) {
            Collection<String> allPrincipals = Permissions.authenticationToPrincipals(auth);
            List<Role> allRoles = getUserRoles(auth);
            return isAdmin(allPrincipals, allRoles, auth, false) || hasPermission(allRoles, permissions, onConfigurationItem);
        } else {
            return false;
        }
    }

    /**
     * Each item is scope-checked on its own: items outside the token scope are fixed at false and
     * never reach the checker. Example: for items a and b with a token scoped only to a, b maps to
     * false and a is decided by the admin or role check. Duplicate items collapse into one key.
     */
    public Map<String, Boolean> hasPermission(Authentication auth, List<Permission> permissions, List<String> onConfigurationItems) {
        List<String> itemsWithRequiredScope = new ArrayList<>();
        Map<String, Boolean> allPermissions = new HashMap<>();

        onConfigurationItems.forEach(item -> {

            if (hasRequiredTokenPermissionScope(auth, permissions, item)) {
                itemsWithRequiredScope.add(item);
            } else {
                allPermissions.put(item, false);
            }
        });
        Collection<String> allPrincipals = Permissions.authenticationToPrincipals(auth);
        List<Role> allRoles = getUserRoles(auth);


        // Admins get true only for the items that passed scope, so scope denials stay false.
        if (isAdmin(allPrincipals, allRoles, auth, false)) {
            itemsWithRequiredScope.forEach(item -> allPermissions.put(item, true));
        } else {
            // putAll adds the checker's answers for the in-scope items next to the false entries
            // already stored.
            Map<String, Boolean> requiredScopePermissions = hasPermission(allRoles, permissions, itemsWithRequiredScope);
            allPermissions.putAll(requiredScopePermissions);
        }

        return allPermissions;
    }

    public void applyPermission(SearchParameters parameters, Authentication auth, List<Permission> permissions) {
        Collection<String> allPrincipals = Permissions.authenticationToPrincipals(auth);
        List<Role> allRoles = getUserRoles(auth);

        // The admin check, including its token scope check, runs against auth.
        // Admins get no security filter on the search.
        if (!isAdmin(allPrincipals, allRoles, auth, true)) {
            // Non-admins get their role ids and the requested permission names written into the
            // search, instead of a yes or no answer.
            applyPermission(parameters, allRoles, permissions);
        }
    }

    public List<Role> getUserRoles(Authentication auth) {
        return roleService.getRolesFor(auth);
    }

    public boolean hasPermission(List<Role> roles, List<Permission> permissions, String onConfigurationItem) {
        return checker.checkPermission(permissions, onConfigurationItem, roles);
    }

    public Map<String, Boolean> hasPermission(List<Role> roles, List<Permission> permissions, List<String> onConfigurationItems) {
        return checker.checkPermission(permissions, onConfigurationItems, roles);
    }

    /**
     * Role ids and permission names are passed as two parallel lists, each in the order given.
     */
    public void applyPermission(SearchParameters parameters, List<Role> roles, List<Permission> permissions) {
        parameters.setSecurityParameters(
                roles.stream().map(Role::getId).collect(Collectors.toList()),
                permissions.stream().map(Permission::getPermissionName).collect(Collectors.toList()));
    }

    private static final Logger logger = LoggerFactory.getLogger(PermissionEnforcer.class);

    /**
     * Uses the same scope-checked admin test as isAdmin(Authentication), applied to the current
     * authentication.
     */
    public boolean isCurrentUserAdmin() {
        return isAdmin(Permissions.getAuthentication());
    }

    public boolean isAdmin(Authentication auth) {
        Collection<String> principals = Permissions.authenticationToPrincipals(auth);
        List<Role> allRoles = roleService.getRolesFor(auth);
        return isAdmin(principals, allRoles, auth, true);
    }

    /**
     * Principals and roles come from the caller, but the token scope is still checked against the
     * current authentication.
     */
    public boolean isAdmin(Collection<String> allPrincipals, List<Role> allRoles) {
        return isAdmin(allPrincipals, allRoles, Permissions.getAuthentication(), true);
    }

    /**
     * With withScopeCheck set, a non-legacy personal token needs the admin permission's name among
     * its global permissions. After that, holding the ROLE_ADMIN principal or passing the checker
     * for the admin permission on the empty item makes the user an admin.
     */
    private boolean isAdmin(Collection<String> allPrincipals, List<Role> allRoles, Authentication auth, boolean withScopeCheck) {
        List<Permission> permissions = Collections.singletonList(PlatformPermissions.ADMIN);
        boolean hasRequiredScope = withScopeCheck ? this.hasRequiredTokenPermissionScope(auth, permissions, "") : true;

        if (hasRequiredScope) {
            boolean isAdmin = allPrincipals.contains(ROLE_ADMIN) || checker.checkPermission(permissions, "", allRoles, auth);
            logger.trace("Admin privileges [{}] granted to {}", isAdmin ? "are" : "are not", allPrincipals);
            return isAdmin;
        } else {
            return false;
        }
    }

    /**
     * Any authentication that is not a personal token, and any legacy token, passes. A non-empty
     * item must be one of the token's configuration items, and the token's item permissions must
     * include every required name. Otherwise the global permissions must. Example: a token with
     * items {X} and item permissions {read} passes read on X, but fails read on Y and fails read
     * plus edit on X. An empty permission list always passes, because containsAll of an empty set
     * is true.
     */
    private boolean hasRequiredTokenPermissionScope(Authentication auth, List<Permission> permissions, String onConfigurationItem) {
        boolean hasRequiredScope = true;

        if (auth instanceof PersonalAuthenticationToken) {
            PersonalAuthenticationToken token = (PersonalAuthenticationToken) auth;
            Set<String> requiredPermissions = permissions.stream().map(Permission::getPermissionName).collect(Collectors.toSet());
            boolean isLegacyToken = token.isLegacyToken();

            if (isLegacyToken) {
                hasRequiredScope = true;
            } else {
                if (Strings.isNotEmpty(onConfigurationItem)) {
                    if (token.getConfigurationItems().contains(onConfigurationItem)) {
                        hasRequiredScope = token.getConfigurationItemsPermissions().containsAll(requiredPermissions);
                    } else {
                        hasRequiredScope = false;
                    }
                } else {
                    hasRequiredScope = token.getGlobalPermissions().containsAll(requiredPermissions);
                }
            }
        }
        return hasRequiredScope;
    }

}
