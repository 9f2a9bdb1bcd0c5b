/*
 * Creates the platform's permissions once as shared constants, each from a name and a scope level:
 * admin, login and security editing are global, while read and repo editing are per CI.
 */
package com.torrotro.deployit.security.permission;

public final class PlatformPermissions {

    public static final Permission ADMIN = Permission.definePermission("admin", PermissionHandler.Level.GLOBAL);
    public static final Permission LOGIN = Permission.definePermission("login", PermissionHandler.Level.GLOBAL);
    public static final Permission EDIT_SECURITY = Permission.definePermission("security#edit", PermissionHandler.Level.GLOBAL);

    /**
     * Only read is given its own handler, a ReadPermissionHandler, and an extra true argument.
     */
    public static final Permission READ = Permission.definePermission("read", PermissionHandler.Level.CI, new ReadPermissionHandler(), true);
    public static final Permission EDIT_REPO = Permission.definePermission("repo#edit", PermissionHandler.Level.CI);
}
