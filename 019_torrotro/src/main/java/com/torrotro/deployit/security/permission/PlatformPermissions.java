package com.torrotro.deployit.security.permission;

/**
 * Permissions are created by the static initializers below when this class is first loaded.
 */
public class PlatformPermissions {

    /**
     * A (global) "catch-all" permission. If this permission is granted by any of the repository security expressions then all permission checks will pass.
     */
    public static final Permission ADMIN = Permission.definePermission("admin", PermissionHandler.Level.GLOBAL);

    public static final Permission LOGIN = Permission.definePermission("login", PermissionHandler.Level.GLOBAL);

    public static final Permission EDIT_SECURITY = Permission.definePermission("security#edit", PermissionHandler.Level.GLOBAL);
    public static final Permission READ = Permission.definePermission("read", PermissionHandler.Level.CI, new ReadPermissionHandler(), true);

    public static final Permission EDIT_REPO = Permission.definePermission("repo#edit", PermissionHandler.Level.CI);

    /**
     * Has no body; calling it forces class initialization, so every definePermission call above
     * has run before any permission is looked up.
     */
    public static void init() { }
}
