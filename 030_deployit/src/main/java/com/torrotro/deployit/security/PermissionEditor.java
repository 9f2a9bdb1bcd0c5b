/*
 * Reads and writes the role-to-permission assignments stored on a repository node. A CI id is
 * mapped to an absolute node path, or to the global security node when the id is null or empty,
 * and each operation then runs inside a JcrTemplate callback. On the node the data is a map from
 * permission name to a comma-joined list of role ids. Reading expands those ids back into Role
 * objects using RoleService, and writing inverts the Role-to-Permission multimap before joining
 * ids. Writes are first checked for applicability to the id and are saved within the same
 * callback.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.repository.internal.Root;
import com.torrotro.deployit.security.permission.Permission;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionEditor {

    /**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(PermissionEditor.class);
    private final JcrTemplate jcrTemplate;
    private final RoleService roleService;

    @Autowired
    public PermissionEditor(JcrTemplate jcrTemplate, RoleService roleService) {
        this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

    /**
     * Fails through Checks when the node is missing or its type is not Root or Directory. The
     * result is a HashMultimap, so there is no ordering.
     */
    public Multimap<Role, Permission> readPermissions(String id) {
        final String absPath = getPath(id);

        logger.debug("Reading permissions from [{}]", absPath);

        return jcrTemplate.execute(new JcrCallback<Multimap<Role, Permission>>() {
            @Override
            public Multimap<Role, Permission> doInJcr(Session session) throws IOException, RepositoryException {
                return internalReadPermissions(session, absPath);
            }
        });
    }

    /**
     * Validation runs before the repository is touched, so an inapplicable permission leaves the
     * node unchanged.
     */
    public void editPermissions(String id, final Multimap<Role, Permission> permissions) {
        final String absPath = getPath(id);
        logger.debug("Going to write permissions {} to node [{}]", permissions, absPath);

        // Check that all the permissions are assignable to this CI type
        Collection<Permission> incompatibleOnes = Permissions.isApplicableTo(permissions.values(), id);
        // Permissions.isApplicableTo returns the permissions that do not fit, so an empty result
        // means every given permission is allowed on this id.
        Checks.checkArgument(incompatibleOnes.isEmpty(), "The permissions %s are not applicable to [%s]", incompatibleOnes, id);

        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(final Session session) throws IOException, RepositoryException {
                internalWritePermissions(session, absPath, permissions);

                // JCR changes stay transient until save, so without this call the written map
                // would not be persisted.
                session.save();
                return null;
            }
        });
    }

    private Multimap<Role, Permission> internalReadPermissions(Session session, String path) throws RepositoryException {
        // The message reports the CI id rather than the absolute path.
        Checks.checkArgument(session.nodeExists(path), "Couldn't find a node at [%s]", JcrPathHelper.getIdFromAbsolutePath(path));

        Node node = session.getNode(path);
        checkType(node);

        Multimap<Role, Permission> foundPermissions = HashMultimap.create();

        // First lookup all roleIds -> role
        ImmutableMap<Integer, Role> roleLookup = Permissions.buildLookup(roleService.readRoles());

        // Find all defined permissions
        Map<String, String> storedMap = Permissions.readPermissionMap(node);
        logger.debug("Found permission entries on node: {}", storedMap);
        for (Map.Entry<String, String> entry : storedMap.entrySet()) {
            Permission permission = Permission.find(entry.getKey());

            // Expand roleIds of permission
            Iterable<Integer> allRoleIds = Permissions.splitRoles(entry.getValue());

            for (int roleId : allRoleIds) {
                // Stored ids with no matching role from RoleService are skipped. For example, with
                // stored "1,7" and only role 1 known, only role 1 receives the permission. A
                // non-numeric id throws NumberFormatException from splitRoles.
                if (roleLookup.containsKey(roleId)) {
                    foundPermissions.put(roleLookup.get(roleId), permission);
                }
            }
        }

        logger.debug("Read from [{}] permissions {}", path, foundPermissions);

        return foundPermissions;
    }

    private void checkType(Node node) throws RepositoryException {
        // A node without the type property passes with no check.
        if (node.hasProperty("$configuration.item.type")) {
            Type type = Type.valueOf(node.getProperty("$configuration.item.type").getString());

            // Only Root and Directory nodes may carry permissions.
            Checks.checkArgument(type.equals(Type.valueOf(Root.class)) || type.equals(Type.valueOf(Directory.class)),
                    "Only 'core.Directory' and 'internal.Root' nodes can contain security permissions, not [%s]", type);
        }
    }

    private void internalWritePermissions(final Session session, final String path, final Multimap<Role, Permission> permissions)
            throws RepositoryException {

        Node node = session.getNode(path);

        // Invert so it's a lookup of Permission -> Roles
        Multimap<Permission, Role> invert = HashMultimap.create();
        // For example, {admin:[READ,EDIT], dev:[READ]} becomes {READ:[admin,dev], EDIT:[admin]}.
        // If admin and dev have ids 1 and 2, READ is stored as "1,2" or "2,1", because
        // HashMultimap has no fixed order.
        Multimaps.invertFrom(permissions, invert);

        Map<String, String> toStore = Maps.newHashMap();
        // Only permissions granted to at least one role appear in the map passed to
        // writePermissionMap.
        for (Permission permission : invert.keySet()) {
            String allRoleIds = Permissions.joinRoles(Permissions.rolesToIds(invert.get(permission)));
            logger.debug("Going to write permission-roles: [{} -> {}]", permission, allRoleIds);
            toStore.put(permission.getPermissionName(), allRoleIds);
        }

        Permissions.writePermissionMap(node, toStore);
    }

    private String getPath(final String id) {
        String path;
        // Both a null and an empty id select the global security node.
        if (Strings.nullToEmpty(id).isEmpty()) {
            path = "/$configuration/security";
        } else {
            path = JcrPathHelper.getAbsolutePathFromId(id);
        }

        return path;
    }
}
