package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.util.Option;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Service that checks if a permission is present for a specific ConfigurationItem.
 */
@Component
public class PermissionEnforcer {
    private static final Logger logger = LoggerFactory.getLogger(PermissionEnforcer.class);

    /**
     * A principal with this exact name is treated as admin without reading any permission node.
     */
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    private JcrTemplate jcrTemplate;
    private final RoleService roleService;

    @Autowired
    public PermissionEnforcer(JcrTemplate jcrTemplate, RoleService roleService) {
        this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

    /**
     * For the given <code>authentication</code> and any <code>Permission</code> from the <code>permissions</code> list, check if
     * the permission is granted globally.
     *
     * @param permissions         a list of permissions, of which any permission is sufficient
     * @return true if any <code>permission</code> is granted globally, or if the user is an admin.
     */
    public boolean hasPermission(Authentication authentication, Permission... permissions) {
        // The empty id selects the global security node instead of a CI path.
        return hasPermission(authentication, Lists.newArrayList(permissions), "");
    }

    /**
     * For the logged in user and any <code>Permission</code> from the <code>permissions</code> list, check if
     * the permission is granted globally.
     *
     * @param permissions         a list of permissions, of which any permission is sufficient
     * @return true if any <code>permission</code> is granted globally, or if the user is an admin.
     */
    public boolean hasLoggedInUserPermission(Permission... permissions) {
        return hasPermission(Permissions.getAuthentication(), Lists.newArrayList(permissions), "");
    }

    /**
     * For the logged in user and <code>permission</code>, check if the permission is granted on the given
     * configuration item or one of its ancestors.
     *
     * @param onConfigurationItem the id of the configuration item on which to check
     * @return true if <code>permission</code> is granted on the given
     * <code>configurationItem</code> or one of its ancestors, or if the user is an admin.
     */
    public boolean hasLoggedInUserPermission(Permission permission, String onConfigurationItem) {
        return hasLoggedInUserPermission(Lists.newArrayList(permission), onConfigurationItem);
    }

    public boolean hasLoggedInUserPermission(final List<Permission> permissions, final String onConfigurationItem) {
        return hasPermission(Permissions.getAuthentication(), permissions, onConfigurationItem);
    }

    /**
     * Admins short-circuit to true. Otherwise any one of the listed permissions granted to any of
     * the user's roles is enough.
     */
    private boolean hasPermission(Authentication authentication, List<Permission> permissions, String onConfigurationItem) {
        Collection<String> principals = Permissions.authenticationToPrincipals(authentication);

        List<Role> roles = roleService.getRolesFor(authentication);
        if (isAdmin(principals, roles)) {
            return true;
        }

        return checkPermission(permissions, onConfigurationItem, roles);
    }

    /**
     * A null or empty id checks only the global node. Any other id is checked from the CI up
     * through its ancestors.
     */
    private boolean checkPermission(final List<Permission> permissions, final String onConfigurationItem, final List<Role> allRoles) {
        // we have a permission set, check it in the ci and its ancestors' permission sets
        return jcrTemplate.execute(new JcrCallback<Boolean>() {
            @Override
            public Boolean doInJcr(final Session session) throws IOException, RepositoryException {
                if (Strings.nullToEmpty(onConfigurationItem).isEmpty()) {
                    return checkGlobalPermission(session, permissions, allRoles);
                }
                return checkCiPermission(session, permissions, onConfigurationItem, allRoles);
            }
        });
    }

    private boolean checkGlobalPermission(final Session session, final List<Permission> permissions, final List<Role> allRoles) throws RepositoryException {
        // The global node must exist, or getNode throws. An empty permission map there counts as
        // denied.
        Option<Boolean> check = checkPermission(session.getNode("/$configuration/security"), permissions, allRoles);
        if (check.isSet()) {
            return check.get();
        }
        return false;
    }

    private boolean checkCiPermission(final Session session, final List<Permission> permissions, final String configurationItemId, final List<Role> allRoles)
            throws RepositoryException {
        // Walks child first. The first existing securable node with a non-empty permission map
        // decides, even when its answer is false. For example, with maps on both a and a/b, a
        // check on a/b/c is decided by a/b alone. Path elements with no node are skipped.
        for (String idToCheckPermissionsFor : nodesToInspect(configurationItemId)) {
            if (!session.nodeExists(idToCheckPermissionsFor)) {
                continue;
            }
            Option<Boolean> allowed = checkCiPermission(session.getNode(idToCheckPermissionsFor), permissions, allRoles);
            if (allowed.isSet()) {
                return allowed.get();
            }
        }
        return false;
    }

    private Option<Boolean> checkCiPermission(final Node node, final List<Permission> permissions, final List<Role> allRoles) throws RepositoryException {
        // Non-securable nodes say nothing, so the walk moves on to the parent.
        if (!Permissions.isSecurable(node)) {
            // no permissions here, move up a level
            return Option.none();
        }
        return checkPermission(node, permissions, allRoles);
    }

    /**
     * Returns none only when the node has no stored permissions. A non-empty map that lacks all
     * requested permissions returns some(false), which stops the ancestor walk.
     */
    private Option<Boolean> checkPermission(Node node, List<Permission> permissions, List<Role> allRoles) throws RepositoryException {
        logger.debug("Trying to read permissions from [{}]", node.getPath());
        Map<String, String> storedMap = Permissions.readPermissionMap(node);
        if (storedMap.isEmpty()) {
            logger.debug("[{}] has no permissions set, checking up the tree.", node.getPath());
            return Option.none();
        } else {
            logger.debug("[{}] has permissions enabled, which are: [{}]", node.getPath(), storedMap);
            for (Permission permission : permissions) {
                if (storedMap.containsKey(permission.getPermissionName())) {
                    String allRolesAsString = storedMap.get(permission.getPermissionName());
                    // Roles are matched by integer id against the comma-separated ids stored for
                    // the permission.
                    if (Iterables.any(Permissions.splitRoles(allRolesAsString), Predicates.in(Lists.newArrayList(Permissions.rolesToIds(allRoles))))) {
                        return Option.some(true);
                    }
                }
            }

            return Option.some(false);
        }
    }

    /**
     * Converts each id from nodesToInspect into an absolute JCR path, keeping child-to-root order.
     */
    private List<String> nodesToInspect(String path) {
        return Lists.newArrayList(Lists.transform(Permissions.getFullTreeAsSeparateNodesInChildToRootOrder(path), new Function<String, String>() {
            @Override
            public String apply(final String fullIds) {
                return JcrPathHelper.getAbsolutePathFromId(fullIds);
            }
        }));
    }

    /**
     * Admin if the principals include ROLE_ADMIN, or if ADMIN is granted to one of the roles on
     * the global node.
     */
    boolean isAdmin(final Collection<String> allPrincipals, List<Role> roles) {
        boolean isAdmin = allPrincipals.contains(ROLE_ADMIN);
        if (!isAdmin) {
            isAdmin = checkPermission(Lists.newArrayList(Permission.ADMIN), "", roles);
        }

        logger.debug("Admin privileges [{}] granted to {}", isAdmin ? "are" : "are not", allPrincipals);
        return isAdmin;
    }
}
