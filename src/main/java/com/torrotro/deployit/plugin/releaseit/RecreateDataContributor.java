/*
 * For each container that hosts a releaseit.ReleaseitInstallation being created or modified and
 * whose cleanRepositoryOnUpgrade property is true, this contributor adds steps that recreate the
 * data and user deployeds already recorded in the repository for that container. It takes those
 * deployeds from a repository search by type and container id. It drops any that this same
 * deployment destroys. It then has each one add its own create steps to the plan through
 * executeCreate.
 */
package com.torrotro.deployit.plugin.releaseit;

import com.google.common.collect.Sets;
import com.torrotro.deployit.deployment.planner.DefaultDelta;
import com.torrotro.deployit.plugin.api.deployment.planning.Contributor;
import com.torrotro.deployit.plugin.api.deployment.planning.DeploymentPlanningContext;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.Deltas;
import com.torrotro.deployit.plugin.api.deployment.specification.Operation;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.generic.deployed.ExecutedScript;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class RecreateDataContributor {

    /**
     * Package-visible because ServerRestartContributor uses the same type to decide which
     * containers to stop and start.
     */
    static final Type INSTALLATION = Type.valueOf("releaseit.ReleaseitInstallation");
    private static final Set<Type> DATA_TYPES = Sets.newHashSet(Type.valueOf("releaseit.InstalledReleaseitData"), Type.valueOf("releaseit.User"));

    @Contributor
    public void insertDataOnReinstall(Deltas deltas, DeploymentPlanningContext plan) {
        for (Container container : affectedContainers(deltas)) {
            // The property is read as a Boolean and unboxed by the if, so only a true value
            // triggers recreation.
            Boolean cleanRepositoryOnUpgrade = container.getProperty("cleanRepositoryOnUpgrade");
            if (cleanRepositoryOnUpgrade) {
                Set<Deployed<?, ?>> deployedData = getDeployedData(container, deltas, plan);
                recreateData(plan, deployedData);
            }
        }
    }

    private static Set<Container> affectedContainers(Deltas deltas) {
        // A hash set, so a container named by several installation deltas is handled only once.
        Set<Container> containers = Sets.newHashSet();
        for (Delta delta : deltas.getDeltas()) {
            if (isServerInstallation(delta)) {
                containers.add(delta.getDeployed().getContainer());
            }
        }
        return containers;
    }

    private static void recreateData(DeploymentPlanningContext plan, Set<Deployed<?, ?>> deployedData) {
        for (Deployed<?, ?> deployed : deployedData) {
            addCreateDataStep(deployed, plan);
        }
    }

    private static Set<Deployed<?, ?>> getDeployedData(Container container, Deltas deltas, DeploymentPlanningContext plan) {
        Set<Deployed<?, ?>> deployedData = getDeployedDataInContainer(container, plan.getRepository());
        // removeAll matches by equals; for example, if the repository holds U1, U2 and D1 in the
        // container and this deployment destroys U2, only U1 and D1 are recreated.
        deployedData.removeAll(getRemovedData(deltas));
        return deployedData;
    }

    private static void addCreateDataStep(Deployed<?, ?> deployed, DeploymentPlanningContext plan) {
        // The cast assumes every data deployed found is an ExecutedScript.
        ExecutedScript<?> script = (ExecutedScript<?>) deployed;
        // The synthetic MODIFY delta uses the same deployed as both previous and current, and it
        // is handed to executeCreate so the create steps run again for data that already exists.
        Delta delta = new DefaultDelta(Operation.MODIFY, deployed, deployed);
        script.executeCreate(plan, delta);
    }

    private static Set<Deployed<?, ?>> getDeployedDataInContainer(Container container, Repository repository) {
        // A linked set keeps the search results in the order found, while the order of the types
        // follows DATA_TYPES, a hash set.
        Set<Deployed<?, ?>> data = Sets.newLinkedHashSet();
        for (Type type : DATA_TYPES) {
            List<Deployed<?, ?>> deployeds = repository.search(type, container.getId());
            data.addAll(deployeds);
        }
        return data;
    }

    private static Collection<Deployed<?, ?>> getRemovedData(Deltas deltas) {
        Set<Deployed<?, ?>> removed = Sets.newHashSet();
        for (Delta delta : deltas.getDeltas()) {
            if (isDataRemoval(delta))  {
                removed.add(delta.getPrevious());
            }
        }
        return removed;
    }

    private static boolean isServerInstallation(Delta delta) {
        // A delta with no deployed side is rejected before its type is read.
        if (delta.getDeployed() == null) return false;

        return delta.getDeployed().getType().equals(INSTALLATION) &&
                (delta.getOperation() == Operation.CREATE || delta.getOperation() == Operation.MODIFY);
    }

    private static boolean isDataRemoval(Delta delta) {
        // Only the previous side is inspected, since a destroyed deployed exists only there.
        if (delta.getPrevious() == null) return false;

        return DATA_TYPES.contains(delta.getPrevious().getType()) &&
                delta.getOperation() == Operation.DESTROY;
    }


}
