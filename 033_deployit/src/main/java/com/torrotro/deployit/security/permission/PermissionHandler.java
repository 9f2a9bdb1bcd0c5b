/*
 * Base for handlers that apply one Permission to a user, either globally or per configuration
 * item. grant and revoke call the global handle(user, action) when the item list is empty, and
 * otherwise call the per-item form once for each item. Subclasses override the form they support;
 * the other form throws IncorrectArgumentException. Overrides combine permission(), which records
 * the permission through PermissionHelper, with privileges() and limitedPrivileges(), which write
 * transitive or non-transitive access entries through PrivilegesHelper.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.checks.Checks.IncorrectArgumentException;

import java.util.Collection;
import java.util.List;

import static com.google.common.collect.Lists.newArrayList;

public abstract class PermissionHandler {

    /**
     * JCR privilege names that are written into the access control entries of repository nodes.
     */
    protected static final String JCR_READ = "jcr:read";
    protected static final String JCR_ADD_CHILD_NODES = "jcr:addChildNodes";
    protected static final String JCR_NODE_TYPE_MANAGEMENT = "jcr:nodeTypeManagement";
    protected static final String JCR_VERSION_MANAGEMENT = "jcr:versionManagement";
    protected static final String JCR_MODIFY_PROPERTIES = "jcr:modifyProperties";
    protected static final String JCR_REMOVE_CHILD_NODES = "jcr:removeChildNodes";
    protected static final String JCR_REMOVE_NODE = "jcr:removeNode";

    /**
     * Privilege sets for creating and for removing child nodes; both also carry read, version
     * management and property modification.
     */
    protected static final List<String> ADD_CHILD_NODES_PRIVILEGES = newArrayList(JCR_READ, JCR_ADD_CHILD_NODES, JCR_NODE_TYPE_MANAGEMENT, JCR_VERSION_MANAGEMENT, JCR_MODIFY_PROPERTIES);
    protected static final List<String> REMOVE_CHILD_NODES_PRIVILEGES = newArrayList(JCR_READ, JCR_REMOVE_CHILD_NODES, JCR_REMOVE_NODE, JCR_VERSION_MANAGEMENT, JCR_MODIFY_PROPERTIES);

    /**
     * DENY has an effect only through doPrivileges; both permission() overloads ignore it.
     */
    enum Action {GRANT, REVOKE, DENY}

    /**
     * Items are handled one by one, so an exception on one item stops the loop and the later items
     * are not processed.
     */
    public final void grant(String user, List<String> onConfigurationItems) {
        if (onConfigurationItems.isEmpty()) {
            handle(user, Action.GRANT);
        } else {
            for (String onConfigurationItem : onConfigurationItems) {
                handle(user, onConfigurationItem, Action.GRANT);
            }

        }
    }

    /**
     * Default for handlers that have no global form; a subclass overrides this to allow grant and
     * revoke with an empty item list.
     */
    protected void handle(String user, Action action) {
        throw new IncorrectArgumentException("Cannot %s permission %s without any nodes", action.name(), getPermission().getPermissionName());
    }

    /**
     * Default for global-only handlers, so passing items to such a handler fails for the first
     * item.
     */
    protected void handle(String user, String onConfigurationItem, Action action) {
        throw new IncorrectArgumentException("Cannot %s permission %s on nodes, it is a global permission", action.name(), getPermission().getPermissionName());
    }

    public final void revoke(String user, List<String> onConfigurationItems) {
        if (onConfigurationItems.isEmpty()) {
            // The global revoke goes ahead only when PermissionHelper reports the permission as
            // present; otherwise nothing happens.
            if (PermissionHelper.hasPermission(getPermission())) {
                handle(user, Action.REVOKE);
            }
        } else {
            for (String onConfigurationItem : onConfigurationItems) {
                // Items for which the user lacks the permission are skipped silently rather than
                // rejected.
                if (PermissionHelper.hasPermission(getPermission(), user, onConfigurationItem)) {
                    handle(user, onConfigurationItem, Action.REVOKE);
                }
            }
        }
    }

    /**
     * Not final, so a subclass may override it to support deny; this default always throws.
     */
    public void deny(String user, List<String> onConfigurationItems) {
        throw new IncorrectArgumentException("Cannot deny %s, only grant/revoke supported.", getPermission());
    }

    abstract Permission getPermission();

    /**
     * The item list is passed on as given, including when it is empty.
     */
    public final boolean hasPermission(List<String> onConfigurationItems) {
        return PermissionHelper.hasPermission(getPermission(), onConfigurationItems);
    }

    /**
     * Only GRANT and REVOKE reach PermissionHelper; DENY returns without doing anything.
     */
    protected final void permission(Permission permission, String principal, Action action) {
        if (action == Action.GRANT) {
            PermissionHelper.grantPermission(permission, principal);
        } else if (action == Action.REVOKE) {
            PermissionHelper.revokePermission(permission, principal);
        }
    }

    protected final void permission(Permission permission, String principal, String onConfigurationItem, Action action) {
        if (action == Action.GRANT) {
            PermissionHelper.grantPermission(permission, principal, onConfigurationItem);
        } else if (action == Action.REVOKE){
            PermissionHelper.revokePermission(permission, principal, onConfigurationItem);
        }
    }

    protected final void limitedPrivileges(List<String> privileges, String principal, String onConfigurationItem, Action action) {
        doPrivileges(privileges, principal, onConfigurationItem, action, false);
    }

    protected final void privileges(List<String> privileges, String principal, String onConfigurationItem, Action action) {
        doPrivileges(privileges, principal, onConfigurationItem, action, true);
    }

    /**
     * The transitive flag is passed on to PrivilegesHelper, which matches entries on it, so
     * transitive and non-transitive entries for the same principal and node stay separate.
     */
    private void doPrivileges(List<String> privileges, String principal, String onConfigurationItem, Action action, boolean transitive) {
        if (action == Action.GRANT) {
            PrivilegesHelper.grantPrivileges(privileges, principal, onConfigurationItem, transitive);
        }  else if (action == Action.REVOKE) {
            PrivilegesHelper.revokePrivileges(privileges, principal, onConfigurationItem, transitive);
        } else if (action == Action.DENY) {
            PrivilegesHelper.denyPrivileges(privileges, principal, onConfigurationItem, transitive);
        }
    }

    /**
     * Each node is read and written on its own, in the collection's iteration order.
     */
    protected final void limitedPrivileges(List<String> privileges, String principal, Collection<String> onConfigurationItems, Action action) {
        for (String onConfigurationItem : onConfigurationItems) {
            limitedPrivileges(privileges, principal, onConfigurationItem, action);
        }
    }

    /**
     * Same per-node loop as the limited form, but with transitive entries.
     */
    protected final void privileges(List<String> privileges, String principal, Collection<String> onConfigurationItems, Action action) {
        for (String onConfigurationItem : onConfigurationItems) {
            privileges(privileges, principal, onConfigurationItem, action);
        }
    }
}
