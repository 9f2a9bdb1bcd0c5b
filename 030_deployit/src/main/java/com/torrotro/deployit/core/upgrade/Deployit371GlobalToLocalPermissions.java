/*
 * Upgrade step for version 3.7.1 that turns the skip-step and move-step task permissions from
 * global into local ones. doUpgrade reads the map stored in the securityPermissions property of
 * /$configuration/security. It merges the two task-step entries into the securityPermissions maps
 * of the environments root node and of each Directory node, then rewrites the global map without
 * those entries. A RepositoryException along the way is rethrown as an UpgradeException; a run
 * that gets through returns true.
 */
package com.torrotro.deployit.core.upgrade;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.jcr.JcrUtils;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deployit371GlobalToLocalPermissions extends Upgrade {
    private static final Logger logger = LoggerFactory.getLogger(Deployit371GlobalToLocalPermissions.class);

    /**
     * Permission names moved from global to local. The two filters below use this list as
     * complementary predicates, so each global entry ends up either in the local maps or in the
     * new global map, never both.
     */
    private static final List<String> TO_BE_CONVERTED = Lists.newArrayList(
            Permission.TASK_SKIPSTEP.getPermissionName(), Permission.TASK_MOVESTEP.getPermissionName());

    @Override
    public boolean doUpgrade(RawRepository rawRepository) throws UpgradeException {
        logger.info("*** Starting Deployit 3.7.1 upgrade -- Global to Local permissions ***");
        Node securityConfigurationItem = rawRepository.read("/$configuration/security");

        try {
            Map<String,String> globalPermissions = readGlobalPermissions(securityConfigurationItem);
            logger.debug("Found global permissions: {}", globalPermissions);

            // Local nodes are updated before the global map is rewritten, and both steps read the
            // same in-memory globalPermissions map.
            convertPermissions(rawRepository, globalPermissions);
            writeNewGlobalPermissions(securityConfigurationItem, globalPermissions);

        } catch (RepositoryException e) {
            throw new UpgradeException("Could not convert global to local permissions", e);
        }

        logger.info("*** Done Deployit 3.7.1 upgrade -- Global to Local permissions ***");
        return true;
    }

    private void convertPermissions(RawRepository rawRepository, Map<String,String> globalPermissions)
            throws RepositoryException {

        // Guava returns a filtered view that keeps only the task-step keys; a task-step permission
        // absent from the global map yields no key here and so adds nothing locally.
        Map<String,String> permissionsToWriteLocally = Maps.filterKeys(
                globalPermissions,
                new Predicate<String>() {
                    @Override
                    public boolean apply(String input) {
                        return TO_BE_CONVERTED.contains(input);
                    }
                }
        );
        logger.debug("Going to write these permissions under the local nodes: {}", permissionsToWriteLocally);

        // The environments root is found by turning its root id into an absolute path, and
        // directories are then found by type, so each nested directory is handled separately.
        updateNode(rawRepository.read(JcrPathHelper.getAbsolutePathFromId(Metadata.ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName())),
                   permissionsToWriteLocally);

        List<Node> directories = rawRepository.findNodesByType(Type.valueOf(Directory.class));
        logger.debug("Found these directories {}", directories);
        for (Node directory : directories) {
            updateNode(directory, permissionsToWriteLocally);
        }
    }

    /**
     * Merges the given permissions into the node's own securityPermissions map. This happens only
     * when the node already has that property and TASK_MOVESTEP applies to the node's id; other
     * nodes are left unchanged.
     */
    private void updateNode(Node node, Map<String, String> permissionsToWriteLocally)
            throws RepositoryException {
        // FIXME This only applies TASK_MOVESTEP and TASK_SKIPSTEP, not "all" local only permissions
        if (node.hasProperty("securityPermissions") &&
                Permission.TASK_MOVESTEP.isApplicableTo(JcrPathHelper.getIdFromAbsolutePath(node.getPath()))) {
            logger.debug("Writing new local permissions on node [{}]", node.getPath());

            Map<String, String> permissions =  JcrUtils.readMap(node.getProperty("securityPermissions"));
            logger.debug("read permissions {}", permissions);
            for (String key : permissionsToWriteLocally.keySet()) {
                // An existing local value is extended, not replaced: local "a" plus global "b"
                // gives "a,b", and a value present in both is repeated, so "a" plus "a" gives
                // "a,a".
                if (permissions.containsKey(key)) {
                    // If the key is already present, we combine the values
                    permissions.put(key, Joiner.on(",").join(permissions.get(key), permissionsToWriteLocally.get(key)));
                } else {
                    permissions.put(key, permissionsToWriteLocally.get(key));
                }
            }

            logger.debug("Going to write permissions {}", permissions);
            JcrUtils.writeMap(node, "securityPermissions", permissions);
        }
    }

    /**
     * Overwrites the stored global map with every entry except the converted ones, so a map
     * holding another permission and the skip-step permission keeps only the other one.
     */
    private void writeNewGlobalPermissions(Node securityConfigurationItem, Map<String,String> globalPermissions)
            throws RepositoryException {
        JcrUtils.writeMap(securityConfigurationItem, "securityPermissions",
                 Maps.filterKeys(globalPermissions,
                                 new Predicate<String>() {
                                     @Override
                                     public boolean apply(String input) {
                                         return !TO_BE_CONVERTED.contains(input);
                                     }
                                 }));
    }

    private Map<String, String> readGlobalPermissions(Node securityConfigurationItem) throws RepositoryException {
        return JcrUtils.readMap(securityConfigurationItem.getProperty("securityPermissions"));
    }

    @Override
    public Version upgradeVersion() {
        // Identifies this step as the deployit 3.7.1 upgrade.
        return Version.valueOf("deployit", "3.7.1");
    }
}
