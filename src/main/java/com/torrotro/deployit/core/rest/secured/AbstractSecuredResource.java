package com.torrotro.deployit.core.rest.secured;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;

/**
 * Base of the REST resources: asks whether the current user holds a permission, globally or on a CI,
 * and refuses the request (403) when a required one is missing.
 */
public abstract class AbstractSecuredResource {

    protected boolean hasPermission(Permission permission) {
        return hasPermission(permission, "");
    }

    protected boolean hasPermission(Permission permission, String id) {
        return permission.getPermissionHandler().hasPermission(id == null ? "" : id);
    }

    protected void checkPermission(Permission permission) {
        if (!hasPermission(permission)) {
            throw PermissionDeniedException.withMessage("Permission " + permission.getPermissionName() + " is not granted to you.");
        }
    }

    /** Refuses the request unless one of the permissions is granted. */
    protected void checkPermissions(Permission[] permissions) {
        if (java.util.Arrays.stream(permissions).noneMatch(this::hasPermission)) {
            throw PermissionDeniedException.withMessage("None of the permissions " + java.util.Arrays.toString(permissions) + " is granted to you.");
        }
    }

    protected void checkPermission(Permission permission, String id) {
        if (!hasPermission(permission, id)) {
            throw PermissionDeniedException.forPermission(permission, id);
        }
    }
}
