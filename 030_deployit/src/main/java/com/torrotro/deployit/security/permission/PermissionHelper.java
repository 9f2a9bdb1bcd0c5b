/*
 * Both helpers ask the permission enforcer from the service locator whether the logged-in user
 * holds a permission, either globally or on one CI id.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.security.SecurityServiceLocator;

public class PermissionHelper {
    static boolean hasPermission(Permission permission) {
        return SecurityServiceLocator.getPermissionEnforcer().hasLoggedInUserPermission(permission);
    }

    static boolean hasPermission(Permission permission, String ciId) {
        return SecurityServiceLocator.getPermissionEnforcer().hasLoggedInUserPermission(permission, ciId);
    }
}
