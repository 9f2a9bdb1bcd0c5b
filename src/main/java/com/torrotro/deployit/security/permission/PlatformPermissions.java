package com.torrotro.deployit.security.permission;

import static com.torrotro.deployit.security.permission.PermissionHandler.Level.CI;
import static com.torrotro.deployit.security.permission.PermissionHandler.Level.GLOBAL;

/**
 * Permission constants, registered by definePermission when the class is initialized. GLOBAL ones
 * apply system-wide and CI ones per configuration item.
 */
public class PlatformPermissions {

    /**
     * Global administrator permission.
     */
    public static final Permission ADMIN = Permission.definePermission("admin", GLOBAL);

    /**
     * Allow login to an account.
     */
    public static final Permission LOGIN = Permission.definePermission("login", GLOBAL);

    /**
     * Allow editing of global security configuration.
     */
    public static final Permission EDIT_SECURITY = Permission.definePermission("security#edit", GLOBAL);
    public static final Permission VIEW_SECURITY = Permission.definePermission("security#view", GLOBAL);


    // REPOSITORY PERMISSIONS
    /** allow read access */
    public static final Permission READ = Permission.definePermission("read", CI, new ReadPermissionHandler(), true);

    /** allow write access on a CI */
    public static final Permission WRITE = Permission.definePermission("write", CI, new ReadPermissionHandler(), true);

    /** allows deletion of a CI */
    public static final Permission DELETE = Permission.definePermission("delete", CI, new ReadPermissionHandler(), true);

    /** allow editing of repository configuration */
    public static final Permission EDIT_REPO = Permission.definePermission("repo#edit", CI);


    // Reports
    /** allow users to view reports */
    public static final Permission REPORT_VIEW = Permission.definePermission("report#view", GLOBAL);


    /**
     * Empty on purpose: calling a static method makes the JVM initialize the class, which runs
     * every definePermission call above. Call it before permissions are looked up by name.
     */
    public static void init() {
    }

}
