/*
 * Signals a refused permission, and its annotation maps it to HTTP status 403. The constructors
 * either carry a fixed message or wrap a cause. The static factories start from the empty
 * constructor and add a formatted message through the inherited add method. That message names the
 * privilege or permission and the node path, node list or CI id involved.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends DeployitException {

    public PermissionDeniedException(final String message, final Exception e) {
        super(e, message);
    }

    public PermissionDeniedException() {
    }

    public PermissionDeniedException(final String message) {
        super(message);
    }

    public static PermissionDeniedException withMessage(String message, final Exception e) {
        return new PermissionDeniedException(message, e);
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }

    public static PermissionDeniedException forNodeAndPrivilege(final String absolutePath, final String privilege) {
        PermissionDeniedException permissionDeniedException = new PermissionDeniedException();
        // Arguments fill the placeholders in order, privilege first: privilege "read" on "/a"
        // yields "read privilege on /a is not granted to you".
        permissionDeniedException.add("%s privilege on %s is not granted to you", privilege, absolutePath);
        return permissionDeniedException;
    }

    public static PermissionDeniedException forPermission(final Permission permission, final List<String> securedNodes) {
        PermissionDeniedException permissionDeniedException = new PermissionDeniedException();
        // The whole list of secured nodes is inserted into the message as a single argument.
        permissionDeniedException.add("Permission %s on %s is not granted to you", permission, securedNodes);
        return permissionDeniedException;
    }

    public static PermissionDeniedException forPermission(final Permission permission, final String onId) {
        PermissionDeniedException permissionDeniedException = new PermissionDeniedException();
        // A null id stands for a global permission, so the "on %s" part is left out rather than
        // printing null.
        if (onId == null)
            permissionDeniedException.add("Permission %s is not granted to you", permission);
        else
            permissionDeniedException.add("Permission %s on %s is not granted to you", permission, onId);
        return permissionDeniedException;
    }
}
