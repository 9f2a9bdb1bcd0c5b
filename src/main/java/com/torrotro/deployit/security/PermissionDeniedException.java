/*
 * Builds the exception that reports a missing permission and is mapped to HTTP status 403 with its
 * stack trace suppressed. Callers either pass a finished message and optional cause, or use the
 * static factories. The factories start from the no-argument constructor and hand a format string
 * with its arguments to the inherited add, so the text names the missing permission or privilege
 * and, when one is given, the target.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.engine.spi.exception.SuppressStackTrace;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;
import java.util.stream.Collectors;

@HttpResponseCodeResult(statusCode = 403)
@SuppressStackTrace(suppressStackTrace = true)
public class PermissionDeniedException extends DeployitException {
    /**
     * The superclass takes the cause first and the message second, which is the reverse of this
     * constructor's parameter order.
     */
    public PermissionDeniedException(String msg, Exception cause) {
        super(cause, msg);
    }

    /**
     * Leaves the message empty so the factories below can supply it through add.
     */
    public PermissionDeniedException() {
    }

    public PermissionDeniedException(String msg) {
        super(msg);
    }

    public static PermissionDeniedException withMessage(String msg, Exception cause) {
        return new PermissionDeniedException(msg, cause);
    }

    public static PermissionDeniedException withMessage(String msg) {
        return new PermissionDeniedException(msg);
    }

    public static PermissionDeniedException forNodeAndPrivilege(String nodeId, String privilege) {
        PermissionDeniedException deniedException = new PermissionDeniedException();
        // The privilege is formatted first and the node second, matching the order of the two
        // placeholders.
        deniedException.add("You do not have %s privilege on %s", privilege, nodeId);
        return deniedException;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static PermissionDeniedException forPermission(Permission permission, List<String> onConfigurationItems) {
        PermissionDeniedException deniedException = new PermissionDeniedException();
        deniedException.add("You do not have %s permission on %s", permission, onConfigurationItems);
        return deniedException;
    }

    public static PermissionDeniedException forPermission(Permission permission, String onConfigurationItem) {
        PermissionDeniedException deniedException = new PermissionDeniedException();
        // Only null drops the "on" clause; an empty string still takes the else branch and ends
        // the message with "on ".
        if (onConfigurationItem == null) {
            deniedException.add("You do not have %s permission", permission);
        } else {
            deniedException.add("You do not have %s permission on %s", permission, onConfigurationItem);
        }
        return deniedException;
    }

    /**
     * To be used if there are multiple permissions, and the user doesn't need to have all of them.
     */
    public static PermissionDeniedException forPermissions(List<Permission> permissions, String onConfigurationItem) {
        PermissionDeniedException deniedException = new PermissionDeniedException();
        if (onConfigurationItem == null) {
            // The permissions are collapsed into one string first, so a single placeholder shows
            // all of them.
            deniedException.add("You do not have any of the %s permissions", joinPermissions(permissions));
        } else {
            deniedException.add("You do not have any of the %s permissions on %s", joinPermissions(permissions), onConfigurationItem);
        }
        return deniedException;
    }

    /**
     * Joins each permission's toString with ", ", so two permissions whose strings are A and B
     * give "A, B". An empty list gives an empty string.
     */
    private static String joinPermissions(List<Permission> permissions) {
        return permissions.stream().map(Permission::toString).collect(Collectors.joining(", "));
    }
}
