/*
 * Turns a change plan into ordered WebLogic steps for each added, removed or modified WlsServer,
 * and skips any change whose old or new revision runs version 8. resolve walks the plan's changes
 * and keeps those whose configuration item class is exactly WlsServer. For each kept change it
 * asks getCreationSteps, getDeletionSteps or getModificationSteps for a step list and wraps that
 * list in a ChangeResolution. A server modification gets no resolution here when some modified
 * Deployment in the same plan targets that server both before and after the change, either
 * directly or through a cluster.
 */
package com.torrotro.deployit.plugin.wls.runbook;

import com.google.common.collect.Sets;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ChangeResolution;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.mapper.EarToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.EarToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.EjbJarToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.EjbJarToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.WarToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WarToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.step.ActivatePendingChangesStep;
import com.torrotro.deployit.plugin.wls.step.CreateWlsServerStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsServerStep;
import com.torrotro.deployit.plugin.wls.step.ModifyWlsServerStep;
import com.torrotro.deployit.plugin.wls.step.StartStopStepFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains steps to create, destroy or modify a {@link WlsServer} in WebLogic.
 *
 */
public class WlsServerRunBook implements RunBook {

    /**
     * The addition, deletion and modification checks are separate ifs rather than an else chain,
     * so a change that reports more than one kind gets one resolution per kind. Changes for other
     * configuration item classes contribute nothing, so an empty plan yields an empty collection.
     */
    public Collection<ChangeResolution> resolve(ChangePlan changePlan) {
        Collection<ChangeResolution> changeResolutions = new ArrayList<ChangeResolution>();

        for (Change<?> change : changePlan.getChanges()) {

            // equals, not isAssignableFrom, so a subclass of WlsServer is not matched.
            if (change.getConfigurationItemClass().equals(WlsServer.class)) {
                Change<WlsServer> serverChange = (Change<WlsServer>) change;

                // A single version 8 revision on either side drops the whole change, so moving a
                // server to or from version 8 produces no steps at all.
                if ((serverChange.getNewRevision() != null && serverChange.getNewRevision().isRunningVersion8()) ||
                        ((serverChange.getOldRevision() != null) && serverChange.getOldRevision().isRunningVersion8())) {
                    // Servers running version 8 are skipped
                    continue;
                }

                if (change.isDeletion()) {
                    changeResolutions.add(new ChangeResolution(change, getDeletionSteps(serverChange)));
                }
                if (change.isAddition()) {
                    changeResolutions.add(new ChangeResolution(change, getCreationSteps(serverChange)));
                }
                // For example, if a deployment change moves an EAR from server A to a cluster that
                // contains A, and A itself is also modified, then A's modification steps are not
                // added.
                if (change.isModification() && !modificationIsHandledByWlsDeploymentRunBook(changePlan, serverChange)) {
                    changeResolutions.add(new ChangeResolution(change, getModificationSteps(serverChange)));
                }
            }
        }
        return changeResolutions;
    }

    /**
     * Rebuilds, for every modified Deployment in the plan, the set of servers it targeted before
     * and after the change. The six mappers cover EAR, EJB JAR and WAR against single servers and
     * against clusters. Returns true at the first deployment whose old targets contain the
     * server's old revision and whose new targets contain its new revision. Membership relies on
     * WlsServer's equals and hashCode because the targets are held in HashSets.
     */
    private boolean modificationIsHandledByWlsDeploymentRunBook(ChangePlan changePlan, Change<WlsServer> serverChange) {
        for (Change<Deployment> deploymentChange : getChangesForCiType(changePlan, Deployment.class)) {
            if (deploymentChange.isModification()) {
                EarToWlsServerMapper earToServerMapper = new EarToWlsServerMapper(deploymentChange);
                EjbJarToWlsServerMapper ejbToServerMapper = new EjbJarToWlsServerMapper(deploymentChange);
                WarToWlsServerMapper warToServerMapper = new WarToWlsServerMapper(deploymentChange);
                
                EarToWlsClusterMapper earToWlsClusterMapper = new EarToWlsClusterMapper(deploymentChange);
                WarToWlsClusterMapper warToWlsClusterMapper = new WarToWlsClusterMapper(deploymentChange);
                EjbJarToWlsClusterMapper ejbToWlsClusterMapper = new EjbJarToWlsClusterMapper(deploymentChange);
                
                
                Set<WlsServer> oldTargetServers = new HashSet<WlsServer>();
                oldTargetServers.addAll( earToServerMapper.getOldTargets());
                oldTargetServers.addAll( warToServerMapper.getOldTargets());
                oldTargetServers.addAll( ejbToServerMapper.getOldTargets()); 
                Set<WlsCluster> oldTargetClusters = new HashSet<WlsCluster>();
                oldTargetClusters.addAll( earToWlsClusterMapper.getOldTargets());
                oldTargetClusters.addAll( warToWlsClusterMapper.getOldTargets());
                oldTargetClusters.addAll( ejbToWlsClusterMapper.getOldTargets()); 
                // A cluster target counts as targeting each of its member servers, so clusters are
                // flattened into the server set.
                for (WlsCluster cluster : oldTargetClusters)
                    oldTargetServers.addAll(cluster.getServers());
                
                Set<WlsServer> newTargetServers = new HashSet<WlsServer>();
                newTargetServers.addAll( earToServerMapper.getNewTargets());
                newTargetServers.addAll( warToServerMapper.getNewTargets());
                newTargetServers.addAll( ejbToServerMapper.getNewTargets());
                Set<WlsCluster> newTargetClusters = new HashSet<WlsCluster>();
                newTargetClusters.addAll( earToWlsClusterMapper.getNewTargets());
                newTargetClusters.addAll( warToWlsClusterMapper.getNewTargets());
                newTargetClusters.addAll( ejbToWlsClusterMapper.getNewTargets()); 
                for (WlsCluster cluster : newTargetClusters)
                    newTargetServers.addAll(cluster.getServers());

                // Both sides must match, so a deployment that only gains or only loses this server
                // does not suppress the modification steps.
                if (oldTargetServers.contains(serverChange.getOldRevision()) &&
                        newTargetServers.contains(serverChange.getNewRevision())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the changes whose configuration item class equals the given class exactly, using an
     * unchecked cast to the caller's inferred T. The result is a HashSet, so it has no order, and
     * changes that are equal to each other collapse into one.
     */
    private static <T extends Serializable> Set<Change<T>> getChangesForCiType(ChangePlan cp, Class<? extends Serializable> changeTypeClass) {
        Set<Change<T>> changesOfType = Sets.newHashSet();
        for (Change<?> change : cp.getChanges()) {
            if (changeTypeClass.equals(change.getConfigurationItemClass())) {
                //noinspection unchecked
                changesOfType.add((Change<T>) change);
            }
        }
        return changesOfType;
    }

    /**
     * Steps run in this order: create the server, apply the new revision's settings through
     * ModifyWlsServerStep, activate the domain's pending changes, then start the server. The
     * version 8 check is repeated because the method is public and can be called without going
     * through resolve.
     */
    public List<Step> getCreationSteps(Change<WlsServer> change) {
        WlsServer newServer = change.getNewRevision();
        if (newServer.isRunningVersion8()) {
            // No steps for servers running version 8
            return Collections.emptyList();
        }

        List<Step> allSteps = new ArrayList<Step>();
        allSteps.add(new CreateWlsServerStep(newServer));
        allSteps.add(new ModifyWlsServerStep(newServer));
        allSteps.add(new ActivatePendingChangesStep(newServer.getDomain()));
        allSteps.add(new StartStopStepFactory().getStartStep(newServer));
        return allSteps;
    }

    /**
     * The server is stopped before it is destroyed, and the removal takes effect with the final
     * activation step. It uses the old revision because a deletion has no new one.
     */
    public List<Step> getDeletionSteps(Change<WlsServer> change) {
        WlsServer toBeRemovedServer = change.getOldRevision();
        if (toBeRemovedServer.isRunningVersion8()) {
            // No steps for servers running version 8
            return Collections.emptyList();
        }

        List<Step> allSteps = new ArrayList<Step>();
        allSteps.add(new StartStopStepFactory().getStopStep(toBeRemovedServer));
        allSteps.add(new DestroyWlsServerStep(toBeRemovedServer));
        allSteps.add(new ActivatePendingChangesStep(toBeRemovedServer.getDomain()));
        return allSteps;
    }

    /**
     * The steps stop the server, modify it with the new revision, activate the pending changes,
     * and start it again. One factory supplies both the stop step and the start step.
     */
    public List<Step> getModificationSteps(Change<WlsServer> change) {
        WlsServer modifiedServer = change.getNewRevision();
        if (modifiedServer.isRunningVersion8()) {
            // No steps for servers running version 8
            return Collections.emptyList();
        }

        List<Step> allSteps = new ArrayList<Step>();
        StartStopStepFactory factory = new StartStopStepFactory();
        allSteps.add(factory.getStopStep(modifiedServer));
        allSteps.add(new ModifyWlsServerStep(modifiedServer));
        allSteps.add(new ActivatePendingChangesStep(modifiedServer.getDomain()));
        allSteps.add(factory.getStartStep(modifiedServer));
        return allSteps;
    }
}
