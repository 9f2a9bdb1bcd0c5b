package com.torrotro.deployit.core.rest.secured;

import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.Permission;

/** A REST resource whose operations check the current user's permissions. */
public abstract class AbstractSecuredResource {

    /** Throws PermissionDeniedException (403) unless the current user holds the permission globally. */
    protected void checkPermission(Permission permission) {
        if (!permission.getPermissionHandler().hasPermission("")) {
            throw PermissionDeniedException.withMessage("You do not have " + permission + " permission");
        }
    }
}
