/*
 * Applies the undeploy permission either globally or for one environment, together with the
 * repository privileges it needs. The global form gives remove-child-node privileges on
 * Environments and Infrastructure. The per-environment form gives them on the environment and on
 * each of its members. Both forms give add-child-node privileges on tasks.
 */
package com.torrotro.deployit.security.permission;

import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.repository.JcrRepositoryServiceHolder;
import com.torrotro.deployit.repository.RepositoryObjectEntity;

import java.util.Collection;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.checks.Checks.checkArgument;

public class UndeploymentHandler extends PermissionHandler {

    @Override
    protected void handle(String user, Action action) {
        permission(Permission.UNDEPLOY, user, action);
        privileges(REMOVE_CHILD_NODES_PRIVILEGES, user, newArrayList("Environments", "Infrastructure"), action);
        privileges(ADD_CHILD_NODES_PRIVILEGES, user, "tasks", action);
    }

    @Override
    protected void handle(String user, String onEnvironment, Action action) {
        // The check only tests the path prefix, so any path that begins with the environments root
        // name is accepted.
        checkArgument(onEnvironment.startsWith(ConfigurationItemRoot.ENVIRONMENTS.getRootNodeName()), "%s is not an Environment", onEnvironment);

        permission(Permission.UNDEPLOY, user, onEnvironment, action);
        privileges(REMOVE_CHILD_NODES_PRIVILEGES, user, onEnvironment, action);
        // The environment is read from the repository so that its members can also receive removal
        // privileges.
        RepositoryObjectEntity objectEntity = JcrRepositoryServiceHolder.getRepositoryService().read(onEnvironment);
        // The members value is cast unchecked and iterated, so it must be a collection of node
        // paths.
        privileges(REMOVE_CHILD_NODES_PRIVILEGES, user, (Collection<String>) objectEntity.getValue("members"), action);
        // This runs for each environment, so with several environments the same privileges are
        // merged again into the user's tasks entry.
        privileges(ADD_CHILD_NODES_PRIVILEGES, user, "tasks", action);
    }

    @Override
    Permission getPermission() {
        return Permission.UNDEPLOY;
    }
}
