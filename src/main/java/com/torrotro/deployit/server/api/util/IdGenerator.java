package com.torrotro.deployit.server.api.util;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

/**
 * Builds repository ids: a child's id is its parent's id, a slash and the child's name. Where a
 * full id is given as the name, its last segment is taken.
 */
public final class IdGenerator {
    private IdGenerator() {
    }

    public static String generateId(String parentId, String name) {
        return parentId + "/" + name.substring(name.lastIndexOf('/') + 1);
    }

    public static String generateId(ConfigurationItem parent, String name) {
        return generateId(parent.getId(), name);
    }

    /** A child named after another configuration item, e.g. a deployed under its container, named after its deployable. */
    public static String generateId(ConfigurationItem parent, ConfigurationItem namedAfter) {
        return generateId(parent, namedAfter.getName());
    }

    /** A deployed sits under its container, named after its deployable. */
    public static void generateId(Deployed<?, ?> deployed) {
        deployed.setId(generateId(deployed.getContainer(), deployed.getDeployable().getName()));
    }

    /** A deployed application sits under its environment, named after its application. */
    public static void generateId(DeployedApplication deployedApplication) {
        deployedApplication.setId(generateId(deployedApplication.getEnvironment(),
                deployedApplication.getVersion().getApplication().getName()));
    }
}
