/*
 * Holds a global-level view permission, created by Permission.definePermission when the class is
 * first initialized.
 */
package com.torrotro.deployit.security.permission;

public final class StitchPermissions {

    private StitchPermissions() {
        // utility class
    }


    private static final String VIEW_PERMISSION_NAME = "stitch#view";

    public static Permission VIEW = Permission.definePermission(VIEW_PERMISSION_NAME, PermissionHandler.Level.GLOBAL);

    /**
     * The empty body still forces class initialization, so calling it runs the static VIEW
     * initializer.
     */
    public static void init() {

    }

}
