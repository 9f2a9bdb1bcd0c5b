/*
 * Abstract base for handlers that grant, revoke or check one Permission for a user, either
 * globally or on repository configuration items. The public grant and revoke methods send an empty
 * item list to the global handle(user, action) and a non-empty list to the per-item handle. Both
 * handle methods throw by default, so a subclass overrides only the scope its permission supports.
 * Subclasses supply getPermission, and their handle overrides call the permission and privilege
 * helpers below, which choose a PermissionHelper or PrivilegesHelper call from the Action.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.repository.RepositoryServiceHolder.getRepositoryService;
import static com.torrotro.deployit.security.permission.PermissionHandler.Action.DENY;
import static com.torrotro.deployit.security.permission.PermissionHandler.Action.GRANT;
import static com.torrotro.deployit.security.permission.PermissionHandler.Action.REVOKE;
import static com.torrotro.deployit.security.permission.PermissionHelper.grantPermission;
import static com.torrotro.deployit.security.permission.PermissionHelper.revokePermission;
import static com.torrotro.deployit.security.permission.PrivilegesHelper.denyPrivileges;
import static com.torrotro.deployit.security.permission.PrivilegesHelper.grantPrivileges;
import static com.torrotro.deployit.security.permission.PrivilegesHelper.revokePrivileges;

public abstract class PermissionHandler {

    protected static final String JCR_READ = "jcr:read";
    protected static final String JCR_ADD_CHILD_NODES = "jcr:addChildNodes";
    protected static final String JCR_NODE_TYPE_MANAGEMENT = "jcr:nodeTypeManagement";
    protected static final String JCR_VERSION_MANAGEMENT = "jcr:versionManagement";
    protected static final String JCR_MODIFY_PROPERTIES = "jcr:modifyProperties";
    protected static final String JCR_REMOVE_CHILD_NODES = "jcr:removeChildNodes";
    protected static final String JCR_REMOVE_NODE = "jcr:removeNode";

    /**
     * Privileges needed to create children under a node, bundled so a subclass can apply them as
     * one set; the remove set below shares read, version management and property modification.
     */
    protected static final List<String> ADD_CHILD_NODES_PRIVILEGES = newArrayList(JCR_READ,
            JCR_ADD_CHILD_NODES,
            JCR_NODE_TYPE_MANAGEMENT,
            JCR_VERSION_MANAGEMENT,
            JCR_MODIFY_PROPERTIES);
    protected static final List<String> REMOVE_CHILD_NODES_PRIVILEGES = newArrayList(JCR_READ,
            JCR_REMOVE_CHILD_NODES,
            JCR_REMOVE_NODE,
            JCR_VERSION_MANAGEMENT,
            JCR_MODIFY_PROPERTIES);

    /**
     * DENY has an effect only through the privilege helpers; the permission helpers ignore it.
     */
    enum Action {
        GRANT, REVOKE, DENY
    }

    /********************** GRANT Permissions ********************/

    @SuppressWarnings("unused")
    public final void grant(String user, List<String> onConfigurationItems) {
        // An empty list means a global grant: grant("u", emptyList) calls handle("u", GRANT),
        // which throws unless the subclass overrides it.
        if (onConfigurationItems.isEmpty()) {
            handle(user, GRANT);
        } else {
            for (String configurationItem : onConfigurationItems) {
                // Items missing from the repository are logged and skipped, so one bad path does
                // not stop the grant on the other items.
                if (getRepositoryService().checkNodeExists(configurationItem)) {
                    handle(user, configurationItem, GRANT);
                } else {
                    logger.warn("Skipping grant of {} to {} on {}", getPermission(), user, configurationItem);
                }
            }
        }
    }

    /**
     * Default for permissions that exist only per item: any global request is rejected with the
     * action and permission name in the message.
     */
    protected void handle(String user, Action action) {
        throw new IncorrectArgumentException("Cannot %s permission %s without any nodes",
                action.name(), getPermission().getPermissionName());
    }

    /**
     * Default for global permissions: any per-item request is rejected.
     */
    protected void handle(String user, String configurationItem, Action action) {
        throw new IncorrectArgumentException("Cannot %s permission %s on nodes, it is a global permission",
                action.name(), getPermission().getPermissionName());
    }

    /********************** REVOKE Permissions ********************/

    @SuppressWarnings("unused")
    public final void revoke(String user, List<String> onConfigurationItems) {
        if (onConfigurationItems.isEmpty()) {
            // A global revoke is applied only when PermissionHelper reports the permission as
            // held; otherwise the call silently does nothing.
            if (PermissionHelper.hasPermission(getPermission())) {
                handle(user, REVOKE);
            }
        } else {
            for (String configurationItem : onConfigurationItems) {
                // Per-item revoke skips, without logging, items on which the user lacks the
                // permission; item existence is not checked here.
                if (PermissionHelper.hasPermission(getPermission(), user, configurationItem)) {
                    handle(user, configurationItem, REVOKE);
                }
            }
        }
    }

    /********************** DENY Permissions ********************/
    @SuppressWarnings("unused")
    public void deny(String user, List<String> onConfigurationItems) {
        // Not final, so a subclass that supports deny can override this; by default every deny
        // request throws.
        throw new IncorrectArgumentException("Cannot deny %s, only grant/revoke supported.", getPermission());
    }

    /********************** HAS Permissions ********************/
    abstract Permission getPermission();

    @SuppressWarnings("unused")
    public final boolean hasPermission(List<String> onConfigurationItems) {
        return PermissionHelper.hasPermission(getPermission(), onConfigurationItems);
    }

    /********************** Permission APIs ********************/

    protected final void permission(Permission permission, String user, Action action) {
        // An action other than GRANT or REVOKE, namely DENY, falls through and changes nothing.
        if (action == GRANT) {
            grantPermission(permission, user);
        } else if (action == REVOKE) {
            revokePermission(permission, user);
        }
    }

    protected final void permission(Permission permission, String user, String configurationItem, Action action) {
        if (action == GRANT) {
            grantPermission(permission, user, configurationItem);
        } else if (action == REVOKE) {
            revokePermission(permission, user, configurationItem);
        }
    }

    /********************** Privilege APIs ********************/

    /**
     * Applies the given privileges to the given CI non-transitively.
     */
    protected final void limitedPrivileges(List<String> privileges, String user, String configurationItem, Action action) {
        doPrivileges(privileges, user, configurationItem, action, false);
    }

    /**
     * Applies the given privileges to the given CI transitively.
     */
    protected final void privileges(List<String> privileges, String user, String configurationItem, Action action) {
        doPrivileges(privileges, user, configurationItem, action, true);
    }

    private void doPrivileges(List<String> privileges, String user, String configurationItem, Action action,
            boolean propagate) {
        // A missing node is ignored silently, unlike grant, which logs a warning.
        if (!getRepositoryService().checkNodeExists(configurationItem)) {

            return;
        }
        // The propagate flag passes through unchanged: true for privileges (transitive), false for
        // limitedPrivileges (this node only).
        if (action == GRANT) {
            grantPrivileges(privileges, user, configurationItem, propagate);
        } else if (action == REVOKE) {
            revokePrivileges(privileges, user, configurationItem, propagate);
        } else if (action == DENY) {
            denyPrivileges(privileges, user, configurationItem, propagate);
        }
    }

    /**
     * Applies the given privileges to each of the given CIs non-transitively.
     */
    protected final void limitedPrivileges(List<String> privileges, String user, Collection<String> configurationItems,
            Action action) {
        // Each item is handled independently; missing items are dropped by doPrivileges while the
        // rest are still applied.
        for (String configurationItem : configurationItems) {
            limitedPrivileges(privileges, user, configurationItem, action);
        }
    }

    /**
     * Applies the given privileges to each of the given CIs transitively.
     */
    protected final void privileges(List<String> privileges, String user, Collection<String> configurationItems,
            Action action) {
        for (String configurationItem : configurationItems) {
            privileges(privileges, user, configurationItem, action);
        }
    }


    /**
     * Used only by grant to warn about configuration items missing from the repository.
     */
    private static final Logger logger = LoggerFactory.getLogger(PermissionHandler.class);



}
