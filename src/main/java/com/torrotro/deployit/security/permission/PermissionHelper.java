package com.torrotro.deployit.security.permission;

/** Whether the logged-in user is an administrator (the admin permission, which also holds through ROLE_ADMIN). */
public class PermissionHelper {
    public static boolean isCurrentUserAdmin() {
        return PlatformPermissions.ADMIN.getPermissionHandler().hasPermission("");
    }
}
