/*
 * Turns one deployment change into an ordered list of WAS and Apache HTTPD steps. resolve builds
 * one mapper per kind of mapped item from the change, asks the WAS-related mappers which scopes
 * they touch, and stops early if none are touched. It then appends steps in fixed phases: remove
 * applications, remove resources, replace files and shared libraries, apply cluster and
 * managed-server changes, add SQL and resources, add or modify applications, start them, copy
 * plugins, and finally rebuild Apache virtual hosts and static content. After each WAS phase that
 * produced steps, every affected node agent gets a synchronize step. Two maps, handed to the
 * application mappers through setVirtualHostsPerWebServerCollector, carry the virtual hosts to
 * destroy and to create into the Apache phase.
 */
package com.torrotro.deployit.plugin.was.runbook;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.mapping.DeployableArtifactMapping;
import com.torrotro.deployit.mapper.Mapper;
import com.torrotro.deployit.mapper.artifact.ConfigurationFilesToHostMapper;
import com.torrotro.deployit.mapper.artifact.GenericFolderToHostMapper;
import com.torrotro.deployit.mapper.artifact.LibrariesToHostMapper;
import com.torrotro.deployit.mapper.artifact.SqlFolderToDatabaseMapper;
import com.torrotro.deployit.mapper.artifact.SqlScriptToDatabaseMapper;
import com.torrotro.deployit.plugin.apache.httpd.ci.ApacheHttpdServer;
import com.torrotro.deployit.plugin.apache.httpd.mapper.StaticContentToApacheHttpdServerMapper;
import com.torrotro.deployit.plugin.apache.httpd.step.CreateApacheHttpdVirtualHostStep;
import com.torrotro.deployit.plugin.apache.httpd.step.DestroyApacheHttpdVirtualHostStep;
import com.torrotro.deployit.plugin.apache.httpd.step.RestartApacheHttpdServerStep;
import com.torrotro.deployit.plugin.was.ci.WasCluster;
import com.torrotro.deployit.plugin.was.ci.WasManagedServer;
import com.torrotro.deployit.plugin.was.ci.WasNodeAgent;
import com.torrotro.deployit.plugin.was.ci.WasScope;
import com.torrotro.deployit.plugin.was.ci.WasTarget;
import com.torrotro.deployit.plugin.was.mapper.EarToWasClusterMapper;
import com.torrotro.deployit.plugin.was.mapper.EarToWasServerMapper;
import com.torrotro.deployit.plugin.was.mapper.EarToWasUnmanagedServerMapper;
import com.torrotro.deployit.plugin.was.mapper.EjbJarToWasTargetMapper;
import com.torrotro.deployit.plugin.was.mapper.SharedLibraryToWasScopeTargetMapper;
import com.torrotro.deployit.plugin.was.mapper.WarToWasClusterMapper;
import com.torrotro.deployit.plugin.was.mapper.WarToWasServerMapper;
import com.torrotro.deployit.plugin.was.mapper.WarToWasUnmanagedServerMapper;
import com.torrotro.deployit.plugin.was.mapper.WasDataSourceToWasTargetMapper;
import com.torrotro.deployit.plugin.was.mapper.WasJmsConnectionFactoryToWasTargetMapper;
import com.torrotro.deployit.plugin.was.mapper.WasJmsQueueToWasTargetMapper;
import com.torrotro.deployit.plugin.was.mapper.WasJmsTopicToWasTargetMapper;
import com.torrotro.deployit.plugin.was.mapper.WasJndiPropertiesToWasTargetMapper;
import com.torrotro.deployit.plugin.was.mapper.WasSibJmsActivationSpecToWasTargetMapper;
import com.torrotro.deployit.plugin.was.step.SynchronizeWasNodeStep;
import com.torrotro.deployit.util.SingleTypeHandlingRunBook;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runbook for WAS deployments
 */
public class WasDeploymentRunBook extends SingleTypeHandlingRunBook<Deployment> implements RunBook {

    public WasDeploymentRunBook() {
        super(Deployment.class);
    }

    /**
     * Appends to stepsToReturn rather than replacing it, so any steps already in the list stay
     * first, and each phase counter below measures growth from the list's current size.
     */
    protected void resolve(Change<Deployment> changeItem, ChangePlan changePlan, List<Step> stepsToReturn) {

        Set<WasScope> affectedWasTargets = new HashSet<WasScope>();

        // Every mapper is built from the same change item, and the same instances are reused
        // across all phases below, so state a mapper holds, such as the collector set on it,
        // carries from one call to the next.
        EarToWasClusterMapper earToClusterMapper = new EarToWasClusterMapper(changeItem);
        EarToWasServerMapper earToServerMapper = new EarToWasServerMapper(changeItem);
        EarToWasUnmanagedServerMapper earToUnmanagedServerMapper = new EarToWasUnmanagedServerMapper(changeItem);

        WarToWasClusterMapper warToClusterMapper = new WarToWasClusterMapper(changeItem);
        WarToWasServerMapper warToServerMapper = new WarToWasServerMapper(changeItem);
        WarToWasUnmanagedServerMapper warToUnmanagedServerMapper = new WarToWasUnmanagedServerMapper(changeItem);

        EjbJarToWasTargetMapper ejbJarMapper = new EjbJarToWasTargetMapper(changeItem);
        StaticContentToApacheHttpdServerMapper staticContentMapper = new StaticContentToApacheHttpdServerMapper(changeItem);

        WasDataSourceToWasTargetMapper dataSourceMapper = new WasDataSourceToWasTargetMapper(changeItem);
        WasJmsQueueToWasTargetMapper queueMapper = new WasJmsQueueToWasTargetMapper(changeItem);
        WasJmsConnectionFactoryToWasTargetMapper connectionFactoryMapper = new WasJmsConnectionFactoryToWasTargetMapper(changeItem);
        WasJmsTopicToWasTargetMapper topicMapper = new WasJmsTopicToWasTargetMapper(changeItem);
        WasSibJmsActivationSpecToWasTargetMapper activationSpecMapper = new WasSibJmsActivationSpecToWasTargetMapper(changeItem);
        WasJndiPropertiesToWasTargetMapper jndiPropertiesMapper = new WasJndiPropertiesToWasTargetMapper(changeItem);

        ConfigurationFilesToHostMapper configurationFilesMapper = new ConfigurationFilesToHostMapper(changeItem);

        LibrariesToHostMapper librariesMapper = new LibrariesToHostMapper(changeItem);

        SharedLibraryToWasScopeTargetMapper sharedLibraryMapper = new SharedLibraryToWasScopeTargetMapper(changeItem);
        SqlFolderToDatabaseMapper sqlFolderMapper = new SqlFolderToDatabaseMapper(changeItem);
        SqlScriptToDatabaseMapper sqlScriptMapper = new SqlScriptToDatabaseMapper(changeItem);
        GenericFolderToHostMapper genericFolderMapper = new GenericFolderToHostMapper(changeItem);

        // calculate affected targets, exit if no affected targets
        affectedWasTargets = getAffectedWasTargets(earToClusterMapper, earToServerMapper, earToUnmanagedServerMapper,
                warToClusterMapper, warToServerMapper, warToUnmanagedServerMapper, ejbJarMapper, dataSourceMapper,
                queueMapper, connectionFactoryMapper, topicMapper, jndiPropertiesMapper, sharedLibraryMapper,
                activationSpecMapper);
        // Only the fourteen WAS mappers passed above count here; a deployment whose mappings give
        // none of them a target gets no steps at all, not even the SQL, configuration file,
        // library, generic folder or static content steps that come later.
        if (affectedWasTargets.isEmpty()) {
            return;
        }

        // calculate affected nodes
        Set<WasNodeAgent> affectedWasNodes = new HashSet<WasNodeAgent>();
        // A scope contributes node agents in one of two ways: a WasTarget adds all of its nodes, a
        // scope that is itself a WasNodeAgent adds itself, and any other scope adds nothing. The
        // set drops duplicates by equals, so a node shared by a cluster and a server is
        // synchronized once per phase.
        for (WasScope wasTarget : affectedWasTargets) {
            if (wasTarget instanceof WasTarget) {
                affectedWasNodes.addAll(((WasTarget) wasTarget).getNodes());
            } else if (wasTarget instanceof WasNodeAgent) {
                affectedWasNodes.add((WasNodeAgent) wasTarget);
            }
        }

        // Snapshot of the list size; comparing against it after a phase tells whether that phase
        // produced any step, e.g. 4 before and 7 after means three new steps and so one
        // synchronize step per affected node.
        int lastStepCount = stepsToReturn.size();

        // Deletions:

        // create a map of Apache web servers and their affected virtualhosts to be destroyed
        Map<ApacheHttpdServer, Set<String>> virtualHostsPerWebServerToDestroy = new HashMap<ApacheHttpdServer, Set<String>>();

        // The destroy map is set as collector on each application mapper before its deletion call,
        // so whatever they gather into it is turned into Apache destroy and restart steps near the
        // end of resolve.
        earToClusterMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToDestroy);
        earToClusterMapper.generateDeletionSteps(stepsToReturn);

        earToServerMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToDestroy);
        earToServerMapper.generateDeletionSteps(stepsToReturn);

        earToUnmanagedServerMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToDestroy);
        earToUnmanagedServerMapper.generateDeletionSteps(stepsToReturn);

        warToClusterMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToDestroy);
        warToClusterMapper.generateDeletionSteps(stepsToReturn);

        warToServerMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToDestroy);
        warToServerMapper.generateDeletionSteps(stepsToReturn);

        warToUnmanagedServerMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToDestroy);
        warToUnmanagedServerMapper.generateDeletionSteps(stepsToReturn);

        ejbJarMapper.generateDeletionSteps(stepsToReturn);

        // generate node synchronization steps if stuff was added or removed
        if (stepsToReturn.size() > lastStepCount) {
            synchronizeNodes(affectedWasNodes, stepsToReturn);
        }

        // Resetting the baseline keeps the synchronize steps just appended from counting as growth
        // of the next phase.
        lastStepCount = stepsToReturn.size();

        // Resources are removed in the reverse of the addition order used further down, where JNDI
        // properties come first and activation specs last, so whatever is added last is removed
        // first.
        activationSpecMapper.generateDeletionSteps(stepsToReturn);
        topicMapper.generateDeletionSteps(stepsToReturn);
        queueMapper.generateDeletionSteps(stepsToReturn);
        connectionFactoryMapper.generateDeletionSteps(stepsToReturn);
        dataSourceMapper.generateDeletionSteps(stepsToReturn);
        jndiPropertiesMapper.generateDeletionSteps(stepsToReturn);

        sharedLibraryMapper.generateDeletionSteps(stepsToReturn);

        configurationFilesMapper.generateDeletionSteps(stepsToReturn);
        librariesMapper.generateDeletionSteps(stepsToReturn);

        // Generic folders are deleted and re-added back to back; configuration files, libraries
        // and shared libraries then get their additions, and shared libraries also their
        // modifications, all inside the same phase counter.
        genericFolderMapper.generateDeletionSteps(stepsToReturn);
        genericFolderMapper.generateAdditionSteps(stepsToReturn);

        configurationFilesMapper.generateAdditionSteps(stepsToReturn);
        librariesMapper.generateAdditionSteps(stepsToReturn);

        sharedLibraryMapper.generateAdditionSteps(stepsToReturn);
        sharedLibraryMapper.generateModificationSteps(stepsToReturn);

        // generate node synchronization steps if stuff was added or removed
        if (stepsToReturn.size() > lastStepCount) {
            synchronizeNodes(affectedWasNodes, stepsToReturn);
        }

        // Deal with changed clusters that are targeted by the deployment
        WasClusterRunBook wasClusterRunBook = new WasClusterRunBook();
        // A modified cluster that shares a target with the deployment gets its steps from
        // WasClusterRunBook, while an added or deleted one aborts the whole resolution with
        // ResolutionException. Steps added here and for servers below are not measured by any
        // phase counter, since lastStepCount is reset only after them.
        Set<Change<WasCluster>> clusterChanges = findClusterChangesForDeploymentChange(changeItem, changePlan);
        for (Change<WasCluster> eachClusterChange : clusterChanges) {
            if (eachClusterChange.isModification()) {
                wasClusterRunBook.getStepsForModifiedCluster(stepsToReturn, eachClusterChange.getOldRevision(), eachClusterChange.getNewRevision(), changePlan);
            } else if (eachClusterChange.isAddition()) {
                throw new ResolutionException("Cannot deploy an application to a Cluster which needs to be created. Please create the cluster first before deploying to it.");
            } else if (eachClusterChange.isDeletion()) {
                throw new ResolutionException("Cannot deploy an application to a Cluster which will be deleted. Please point the deployment to another cluster.");
            }
        }

        // Deal with modified managed servers that are targeted by the deployment
        WasManagedServerRunBook wasServerRunBook = new WasManagedServerRunBook();
        // Only modified managed servers come back from this search, and each one gets the stop,
        // modify, synchronize and start sequence of WasManagedServerRunBook.
        Set<Change<WasManagedServer>> serverChanges = findServerChangesForDeploymentChange(changeItem, changePlan);
        for (Change<WasManagedServer> eachServerChange : serverChanges) {
            wasServerRunBook.getStepsForModifiedServer(stepsToReturn, eachServerChange.getOldRevision(), eachServerChange.getNewRevision());
        }

        lastStepCount = stepsToReturn.size();

        // SQL folder and script additions share the resource phase counter, so SQL steps alone are
        // enough to trigger node synchronization after this phase.
        sqlFolderMapper.generateAdditionSteps(stepsToReturn);
        sqlScriptMapper.generateAdditionSteps(stepsToReturn);

        // create a map apache web servers and their affected virtualhost to be created
        Map<ApacheHttpdServer, Set<String>> virtualHostsPerWebServerToCreate = new HashMap<ApacheHttpdServer, Set<String>>();

        jndiPropertiesMapper.generateAdditionSteps(stepsToReturn);
        dataSourceMapper.generateAdditionSteps(stepsToReturn);
        connectionFactoryMapper.generateAdditionSteps(stepsToReturn);
        queueMapper.generateAdditionSteps(stepsToReturn);
        topicMapper.generateAdditionSteps(stepsToReturn);
        activationSpecMapper.generateAdditionSteps(stepsToReturn);

        if (stepsToReturn.size() > lastStepCount) {
            synchronizeNodes(affectedWasNodes, stepsToReturn);
        }

        lastStepCount = stepsToReturn.size();

        ejbJarMapper.generateAdditionSteps(stepsToReturn);
        // The application mappers now get the create map as collector, so virtual hosts gathered
        // during additions feed the create and second restart steps instead of the destroy list.
        warToClusterMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToCreate);
        warToClusterMapper.generateAdditionSteps(stepsToReturn);
        warToServerMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToCreate);
        warToServerMapper.generateAdditionSteps(stepsToReturn);
        warToUnmanagedServerMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToCreate);
        warToUnmanagedServerMapper.generateAdditionSteps(stepsToReturn);

        earToClusterMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToCreate);
        earToClusterMapper.generateAdditionSteps(stepsToReturn);
        earToServerMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToCreate);
        earToServerMapper.generateAdditionSteps(stepsToReturn);
        earToUnmanagedServerMapper.setVirtualHostsPerWebServerCollector(virtualHostsPerWebServerToCreate);
        earToUnmanagedServerMapper.generateAdditionSteps(stepsToReturn);

        // The create map is still each application mapper's collector during these modification
        // calls, and their steps count toward the same synchronization check as the additions.
        earToClusterMapper.generateModificationSteps(stepsToReturn);
        warToClusterMapper.generateModificationSteps(stepsToReturn);
        earToServerMapper.generateModificationSteps(stepsToReturn);
        warToServerMapper.generateModificationSteps(stepsToReturn);
        warToUnmanagedServerMapper.generateModificationSteps(stepsToReturn);
        earToUnmanagedServerMapper.generateModificationSteps(stepsToReturn);

        // generate node synchronization steps if stuff was added or removed
        if (stepsToReturn.size() > lastStepCount) {
            synchronizeNodes(affectedWasNodes, stepsToReturn);
        }

        // generate steps for starting deployed applications
        ejbJarMapper.generateStartSteps(stepsToReturn);
        // Start steps come only after the synchronize steps of the application phase, and plugin
        // steps follow all start steps, before any Apache step.
        warToClusterMapper.generateStartSteps(stepsToReturn);
        warToServerMapper.generateStartSteps(stepsToReturn);
        warToUnmanagedServerMapper.generateStartSteps(stepsToReturn);
        earToClusterMapper.generateStartSteps(stepsToReturn);
        earToServerMapper.generateStartSteps(stepsToReturn);
        earToUnmanagedServerMapper.generateStartSteps(stepsToReturn);

        // generate and copy plugins to target hosts
        earToClusterMapper.generateAndCopyPluginSteps(stepsToReturn);
        warToClusterMapper.generateAndCopyPluginSteps(stepsToReturn);
        earToServerMapper.generateAndCopyPluginSteps(stepsToReturn);
        warToServerMapper.generateAndCopyPluginSteps(stepsToReturn);
        warToUnmanagedServerMapper.generateAndCopyPluginSteps(stepsToReturn);
        earToUnmanagedServerMapper.generateAndCopyPluginSteps(stepsToReturn);

        // Apache HTTPD related steps
        // remove old static content
        staticContentMapper.generateDeletionSteps(stepsToReturn);

        // destroy all affected virtual hosts
        destroyApacheVirtualHosts(virtualHostsPerWebServerToDestroy, stepsToReturn);
        // restart all affected Apache servers
        restartApacheWebServers(virtualHostsPerWebServerToDestroy, stepsToReturn);

        // create all affected virtual hosts
        createApacheVirtualHosts(virtualHostsPerWebServerToCreate, stepsToReturn);

        // copy new static content before restarting Apache servers
        staticContentMapper.generateAdditionSteps(stepsToReturn);
        // restart all affected Apache servers
        restartApacheWebServers(virtualHostsPerWebServerToCreate, stepsToReturn);
    }

    /**
     * Adds one SynchronizeWasNodeStep per node agent; an empty set adds nothing, and the order
     * among nodes follows HashSet iteration, which is not fixed.
     */
    private void synchronizeNodes(Set<WasNodeAgent> affectedWasNodes, List<Step> stepsToReturn) {
        for (WasNodeAgent node : affectedWasNodes) {
            stepsToReturn.add(new SynchronizeWasNodeStep(node));
        }
    }

    /**
     * Unions the targets reported by every mapper passed in; duplicates collapse by equals, and an
     * empty argument list gives an empty set.
     */
    private Set<WasScope> getAffectedWasTargets(Mapper... mappers) {
        Set<WasScope> affectedWasTargets = new HashSet<WasScope>();
        for (Mapper m : mappers) {
            affectedWasTargets.addAll(m.getAffectedTargets());
        }
        return affectedWasTargets;
    }

    /**
     * A cluster change is picked when the cluster is a mapping target in any old/new pairing, e.g.
     * a deployment moved away from a cluster still matches through the two old revisions. Only
     * changes whose item class is exactly WasCluster are considered, because the check uses ==
     * rather than isAssignableFrom.
     */
    private Set<Change<WasCluster>> findClusterChangesForDeploymentChange(Change<Deployment> deploymentChange, ChangePlan changePlan) {
        Set<Change<WasCluster>> clusterChanges = new HashSet<Change<WasCluster>>();
        for (Change<?> change : changePlan.getChanges()) {
            if (change.getConfigurationItemClass() == WasCluster.class) {
                // This unchecked cast rests on the exact class comparison just above.
                Change<WasCluster> clusterChange = (Change<WasCluster>) change;
                if (isClusterDeploymentTarget(clusterChange.getOldRevision(), deploymentChange.getOldRevision()) ||
                        isClusterDeploymentTarget(clusterChange.getNewRevision(), deploymentChange.getNewRevision()) ||
                        isClusterDeploymentTarget(clusterChange.getNewRevision(), deploymentChange.getOldRevision()) ||
                        isClusterDeploymentTarget(clusterChange.getOldRevision(), deploymentChange.getNewRevision())) {
                    clusterChanges.add(clusterChange);
                }
            }
        }
        return clusterChanges;
    }

    /**
     * Stricter than the cluster search: the change must be a modification of exactly
     * WasManagedServer, and the server must be a target both before (old with old) and after (new
     * with new), so a deployment that newly targets or stops targeting a server does not match.
     */
    private Set<Change<WasManagedServer>> findServerChangesForDeploymentChange(Change<Deployment> deploymentChange, ChangePlan changePlan) {
        Set<Change<WasManagedServer>> serverChanges = new HashSet<Change<WasManagedServer>>();
        for (Change<?> change : changePlan.getChanges()) {
            if (!change.isModification() || change.getConfigurationItemClass() != WasManagedServer.class)
                continue;
            Change<WasManagedServer> serverChange = (Change<WasManagedServer>) change;
            if (isServerDeploymentTarget(serverChange.getOldRevision(), deploymentChange.getOldRevision()) &&
                    isServerDeploymentTarget(serverChange.getNewRevision(), deploymentChange.getNewRevision())) {
                serverChanges.add(serverChange);
            }
        }
        return serverChanges;
    }

    private boolean isClusterDeploymentTarget(WasCluster cluster, Deployment deployment) {
        // A null revision on either side counts as no match, so pairings with a missing old or new
        // revision never select the change.
        if (cluster == null || deployment == null) {
            return false;
        }
        List<DeployableArtifactMapping> deployableArtifactMappings = deployment.getMappingsOfType(DeployableArtifactMapping.class);
        for (DeployableArtifactMapping eachMapping : deployableArtifactMappings) {
            // Only DeployableArtifactMapping targets are compared, by equals against the cluster,
            // and the first match ends the scan.
            if (eachMapping.getTarget().equals(cluster)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as for clusters, applied to a managed server; used with both revisions of a
     * modification.
     */
    private boolean isServerDeploymentTarget(WasManagedServer server, Deployment deployment) {
        if (server == null || deployment == null) {
            return false;
        }
        List<DeployableArtifactMapping> deployableArtifactMappings = deployment.getMappingsOfType(DeployableArtifactMapping.class);
        for (DeployableArtifactMapping eachMapping : deployableArtifactMappings) {
            if (eachMapping.getTarget().equals(server)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one create step per web server and virtual host pair, e.g. {A: {x, y}, B: {z}} yields
     * three steps; each step also receives a single-element list holding its own server.
     */
    private void createApacheVirtualHosts(Map<ApacheHttpdServer, Set<String>> virtualHostsPerWebServer, List<Step> stepsToReturn) {
        for (Map.Entry<ApacheHttpdServer, Set<String>> eachVirtualHostPerWebServer : virtualHostsPerWebServer.entrySet()) {
            ApacheHttpdServer eachWebServer = eachVirtualHostPerWebServer.getKey();
            for (String eachVirtualHost : eachVirtualHostPerWebServer.getValue()) {
                stepsToReturn.add(new CreateApacheHttpdVirtualHostStep(eachWebServer, eachVirtualHost, Collections.singletonList(eachWebServer)));
            }
        }
    }

    /**
     * Adds one destroy step per web server and virtual host pair, in the unfixed iteration order
     * of the HashMap and its sets.
     */
    private void destroyApacheVirtualHosts(Map<ApacheHttpdServer, Set<String>> virtualHostsPerWebServer, List<Step> stepsToReturn) {
        for (Map.Entry<ApacheHttpdServer, Set<String>> eachVirtualHostPerWebServer : virtualHostsPerWebServer.entrySet()) {
            ApacheHttpdServer eachWebServer = eachVirtualHostPerWebServer.getKey();
            for (String eachVirtualHost : eachVirtualHostPerWebServer.getValue()) {
                stepsToReturn.add(new DestroyApacheHttpdVirtualHostStep(eachWebServer, eachVirtualHost));
            }
        }
    }

    /**
     * Adds one restart step per web server key, even when its virtual host set is empty; since
     * resolve calls this for both maps, a server in both is restarted twice, once after the
     * destroys and once after the new static content.
     */
    private void restartApacheWebServers(Map<ApacheHttpdServer, Set<String>> virtualHostsPerWebServer, List<Step> stepsToReturn) {
        for (ApacheHttpdServer eachWebServer : virtualHostsPerWebServer.keySet()) {
            stepsToReturn.add(new RestartApacheHttpdServerStep(eachWebServer));
        }
    }
}
