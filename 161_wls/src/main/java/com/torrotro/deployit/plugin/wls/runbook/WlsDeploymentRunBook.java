/*
 * Builds the ordered list of deployment steps for a Deployment change aimed at WebLogic servers
 * and clusters, and at related hosts, databases and Apache httpd servers. resolve creates one
 * mapper per kind of deployable and target, each bound to the change, and asks them for their
 * targets; it returns early when none of the WebLogic mappers has a server or cluster target.
 * Otherwise it appends steps in a fixed order: reachability checks, stops, undeploys, deletions,
 * file copies, server modifications, SQL, JMS and resource creation, deploys, starts and httpd
 * configuration. After each group that adds steps, it appends pending-change activations for the
 * affected domains. The private helpers build server-to-cluster maps, sort queue mappings, collect
 * stop/start targets and pick matching server changes out of the change plan.
 */
package com.torrotro.deployit.plugin.wls.runbook;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.mapper.artifact.ConfigurationFilesToHostMapper;
import com.torrotro.deployit.mapper.artifact.GenericFolderToHostMapper;
import com.torrotro.deployit.mapper.artifact.LibrariesToHostMapper;
import com.torrotro.deployit.mapper.artifact.SqlFolderToDatabaseMapper;
import com.torrotro.deployit.mapper.artifact.SqlScriptToDatabaseMapper;
import com.torrotro.deployit.plugin.apache.httpd.mapper.StaticContentToApacheHttpdServerMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsArtifactMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsDeploymentStrategy;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsQueue;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServerResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;
import com.torrotro.deployit.plugin.wls.mapper.ApacheHttpdWlsPluginConfigurationToApacheHttpdServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.EarToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.EarToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.EjbJarToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.EjbJarToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.JmsMapperUtils;
import com.torrotro.deployit.plugin.wls.mapper.WarToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WarToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsDataSourceToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsDataSourceToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsDatasourceToWlsDomainMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsForeignDestinationToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsForeignJmsConnectionFactoryToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsForeignServerToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsJmsConnectionFactoryToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsJmsDistributedQueueToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsJmsQueueToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsJmsServerToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsJmsUniformDistributedQueueToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsMailSessionToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsMailSessionToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsMaximumThreadsConstraintToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsServerConfigurationModificationToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsSharedLibraryToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsSharedLibraryToWlsServerMapper;
import com.torrotro.deployit.plugin.wls.mapper.WlsWorkManagerToWlsClusterMapper;
import com.torrotro.deployit.plugin.wls.step.ActivatePendingChangesStep;
import com.torrotro.deployit.plugin.wls.step.CreateWlsJmsModuleStep;
import com.torrotro.deployit.plugin.wls.step.CreateWlsSubdeploymentStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsJmsModuleStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsSubdeploymentStep;
import com.torrotro.deployit.plugin.wls.step.RestartServersThatRequireRestartStep;
import com.torrotro.deployit.plugin.wls.step.StartStopStepFactory;
import com.torrotro.deployit.plugin.wls.step.WlsDomainCheckReachableStep;
import com.torrotro.deployit.util.SingleTypeHandlingRunBook;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reacts only to changes whose configuration item is a Deployment, the type passed to the
 * superclass constructor. All of the work happens in resolve, which appends to the caller's step
 * list rather than returning a new one.
 */
public class WlsDeploymentRunBook extends SingleTypeHandlingRunBook<Deployment> implements RunBook {

    public WlsDeploymentRunBook() {
        super(Deployment.class);
    }

    /**
     * Appends every step for one deployment change to steps. Groups are separated by recording the
     * list size before a group and activating pending changes only if the size grew, so a group
     * that adds nothing gets no activation step. Each mapper holds its own view of the change and
     * is queried several times for targets and steps. For that reason the mappers are built once
     * up front and shared across all groups.
     */
    @Override
    protected void resolve(final Change<Deployment> change, final ChangePlan changePlan, final List<Step> steps) {

        // all app mappers
        final EarToWlsClusterMapper earToClusterMapper = new EarToWlsClusterMapper(change);
        final EarToWlsServerMapper earToServerMapper = new EarToWlsServerMapper(change);
        final EjbJarToWlsClusterMapper ejbToClusterMapper = new EjbJarToWlsClusterMapper(change);
        final EjbJarToWlsServerMapper ejbToServerMapper = new EjbJarToWlsServerMapper(change);
        final WarToWlsClusterMapper warToClusterMapper = new WarToWlsClusterMapper(change);
        final WarToWlsServerMapper warToServerMapper = new WarToWlsServerMapper(change);

        // all library and datasource mappers
        final WlsSharedLibraryToWlsServerMapper libJarToServerMapper = new WlsSharedLibraryToWlsServerMapper(change);
        final WlsSharedLibraryToWlsClusterMapper libJarToClusterMapper = new WlsSharedLibraryToWlsClusterMapper(change);
        final WlsDataSourceToWlsClusterMapper dataSourceToClusterMapper = new WlsDataSourceToWlsClusterMapper(change);
        final WlsDataSourceToWlsServerMapper dataSourceToServerMapper = new WlsDataSourceToWlsServerMapper(change);
        // The datasource work is split across three mappers, for server, cluster and domain
        // targets. All three take part in the deletion and addition groups below.
        final WlsDatasourceToWlsDomainMapper datasourceToWlsDomainMapper = new WlsDatasourceToWlsDomainMapper(change);

        // get the current and the new server -> cluster mappings
        final Map<WlsServer, WlsCluster> oldServerClusters = getServerClusters((Deployment) change.getOldRevision());
        final Map<WlsServer, WlsCluster> newServerClusters = getServerClusters((Deployment) change.getNewRevision());

        // all JMS mappers
        WlsJmsServerToWlsServerMapper jmsServerToServerMapper = new WlsJmsServerToWlsServerMapper(change, oldServerClusters, newServerClusters);
        WlsJmsQueueToWlsServerMapper jmsQueueToServerMapper = new WlsJmsQueueToWlsServerMapper(change, oldServerClusters, newServerClusters);
        // sort the queue mapping to correctly stop the destinations
        sortQueueMappings(jmsQueueToServerMapper);

        WlsJmsConnectionFactoryToWlsClusterMapper jmsConnectionFactoryToClusterMapper = new WlsJmsConnectionFactoryToWlsClusterMapper(change);
        WlsJmsDistributedQueueToWlsClusterMapper jmsDistributedQueueToClusterMapper = new WlsJmsDistributedQueueToWlsClusterMapper(change);
        WlsJmsUniformDistributedQueueToWlsClusterMapper jmsUniformDistributedQueueToWlsClusterMapper = new WlsJmsUniformDistributedQueueToWlsClusterMapper(change);
        WlsForeignServerToWlsClusterMapper jmsForeignServerToClusterMapper = new WlsForeignServerToWlsClusterMapper(change);
        WlsForeignDestinationToWlsClusterMapper jmsForeignDestinationToClusterMapper = new WlsForeignDestinationToWlsClusterMapper(change);
        WlsForeignJmsConnectionFactoryToWlsClusterMapper jmsForeignJmsConnectionFactoryToClusterMapper = new WlsForeignJmsConnectionFactoryToWlsClusterMapper(change);

        // all other mappers
        WlsMailSessionToWlsClusterMapper mailSessionToClusterMapper = new WlsMailSessionToWlsClusterMapper(change);
        WlsMailSessionToWlsServerMapper mailSessionToServerMapper = new WlsMailSessionToWlsServerMapper(change);
        WlsMaximumThreadsConstraintToWlsClusterMapper maxThreadsConstraintsToClusterMapper = new WlsMaximumThreadsConstraintToWlsClusterMapper(change);
        WlsWorkManagerToWlsClusterMapper workManagerToClusterMapper = new WlsWorkManagerToWlsClusterMapper(change);
        WlsServerConfigurationModificationToWlsServerMapper serverConfigurationModificationToServerMapper = new WlsServerConfigurationModificationToWlsServerMapper(change);
        ApacheHttpdWlsPluginConfigurationToApacheHttpdServerMapper pluginConfigMapper = new ApacheHttpdWlsPluginConfigurationToApacheHttpdServerMapper(change);
        StaticContentToApacheHttpdServerMapper staticContentMapper = new StaticContentToApacheHttpdServerMapper(change);
        LibrariesToHostMapper librariesMapper = new LibrariesToHostMapper(change);
        ConfigurationFilesToHostMapper configurationFilesToHostMapper = new ConfigurationFilesToHostMapper(change);
        GenericFolderToHostMapper genericFolderToHostMapper = new GenericFolderToHostMapper(change);
        SqlFolderToDatabaseMapper sqlFoldermapper = new SqlFolderToDatabaseMapper(change);
        SqlScriptToDatabaseMapper sqlScriptMapper = new SqlScriptToDatabaseMapper(change);

        // check whether there are any servers or clusters mapped - if not, cancel the runbook execution
        Set<WlsCluster> allClusters = new HashSet<WlsCluster>();
        allClusters.addAll(dataSourceToClusterMapper.getAllTargets());
        allClusters.addAll(jmsConnectionFactoryToClusterMapper.getAllTargets());
        allClusters.addAll(jmsForeignServerToClusterMapper.getAllTargets());
        allClusters.addAll(jmsForeignDestinationToClusterMapper.getAllTargets());
        allClusters.addAll(jmsForeignJmsConnectionFactoryToClusterMapper.getAllTargets());
        allClusters.addAll(jmsDistributedQueueToClusterMapper.getAllTargets());
        allClusters.addAll(jmsUniformDistributedQueueToWlsClusterMapper.getAllTargets());
        allClusters.addAll(mailSessionToClusterMapper.getAllTargets());
        allClusters.addAll(maxThreadsConstraintsToClusterMapper.getAllTargets());
        allClusters.addAll(workManagerToClusterMapper.getAllTargets());
        allClusters.addAll(earToClusterMapper.getAllTargets());
        allClusters.addAll(warToClusterMapper.getAllTargets());
        allClusters.addAll(ejbToClusterMapper.getAllTargets());
        allClusters.addAll(libJarToClusterMapper.getAllTargets());

        Set<WlsServer> allServers = new HashSet<WlsServer>();
        allServers.addAll(dataSourceToServerMapper.getAllTargets());
        allServers.addAll(mailSessionToServerMapper.getAllTargets());
        allServers.addAll(jmsServerToServerMapper.getAllTargets());
        allServers.addAll(jmsQueueToServerMapper.getAllTargets());
        allServers.addAll(earToServerMapper.getAllTargets());
        allServers.addAll(warToServerMapper.getAllTargets());
        allServers.addAll(ejbToServerMapper.getAllTargets());
        allServers.addAll(libJarToServerMapper.getAllTargets());
        allServers.addAll(serverConfigurationModificationToServerMapper.getAllTargets());

        // With no WebLogic cluster or server target, the method returns before adding any step for
        // this change.
        if (!isWlsDeployment(allClusters, allServers)) {
            return;
        }

        // get all of the clusters and servers that are affect (i.e. added/removed/new revision of a deployable)
        // by this change plan
        Set<WlsCluster> affectedClusters = new HashSet<WlsCluster>();
        affectedClusters.addAll(dataSourceToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(jmsConnectionFactoryToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(jmsForeignServerToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(jmsForeignDestinationToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(jmsForeignJmsConnectionFactoryToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(jmsDistributedQueueToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(jmsUniformDistributedQueueToWlsClusterMapper.getAffectedTargets());
        affectedClusters.addAll(mailSessionToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(maxThreadsConstraintsToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(workManagerToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(earToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(warToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(ejbToClusterMapper.getAffectedTargets());
        affectedClusters.addAll(libJarToClusterMapper.getAffectedTargets());

        Set<WlsServer> affectedServers = new HashSet<WlsServer>();
        affectedServers.addAll(dataSourceToServerMapper.getAffectedTargets());
        affectedServers.addAll(mailSessionToServerMapper.getAffectedTargets());
        affectedServers.addAll(jmsServerToServerMapper.getAffectedTargets());
        affectedServers.addAll(jmsQueueToServerMapper.getAffectedTargets());
        affectedServers.addAll(earToServerMapper.getAffectedTargets());
        affectedServers.addAll(warToServerMapper.getAffectedTargets());
        affectedServers.addAll(ejbToServerMapper.getAffectedTargets());
        affectedServers.addAll(libJarToServerMapper.getAffectedTargets());
        affectedServers.addAll(serverConfigurationModificationToServerMapper.getAffectedTargets());

        /* get the "parent domains" of the clusters and servers and so on
         * - this is required because some stuff cannot be done at the cluster/server level
         * but rather at the domain level (e.g. datasources are registered to the domain)
         */
        Set<WlsDomain> affectedDomains = new HashSet<WlsDomain>();
        for (WlsCluster eachCluster : affectedClusters) {
            affectedDomains.add(eachCluster.getDomain());
        }
        for (WlsServer eachServer : affectedServers) {
            affectedDomains.add(eachServer.getDomain());
        }

        // get all of the server and cluster target of the JMS resources (used in many different areas below)
        Set<WlsServer> oldJmsTargetedServers = new HashSet<WlsServer>();
        oldJmsTargetedServers.addAll(jmsServerToServerMapper.getOldTargets());
        oldJmsTargetedServers.addAll(jmsQueueToServerMapper.getOldTargets());

        Set<WlsServer> newJmsTargetedServers = new HashSet<WlsServer>();
        newJmsTargetedServers.addAll(jmsServerToServerMapper.getNewTargets());
        newJmsTargetedServers.addAll(jmsQueueToServerMapper.getNewTargets());

        Set<WlsCluster> oldJmsTargetedClusters = new HashSet<WlsCluster>();
        oldJmsTargetedClusters.addAll(jmsConnectionFactoryToClusterMapper.getOldTargets());
        oldJmsTargetedClusters.addAll(jmsForeignServerToClusterMapper.getOldTargets());
        oldJmsTargetedClusters.addAll(jmsForeignDestinationToClusterMapper.getOldTargets());
        oldJmsTargetedClusters.addAll(jmsForeignJmsConnectionFactoryToClusterMapper.getOldTargets());
        oldJmsTargetedClusters.addAll(jmsDistributedQueueToClusterMapper.getOldTargets());
        oldJmsTargetedClusters.addAll(jmsUniformDistributedQueueToWlsClusterMapper.getOldTargets());

        Set<WlsCluster> newJmsTargetedClusters = new HashSet<WlsCluster>();
        newJmsTargetedClusters.addAll(jmsConnectionFactoryToClusterMapper.getNewTargets());
        newJmsTargetedClusters.addAll(jmsForeignServerToClusterMapper.getNewTargets());
        newJmsTargetedClusters.addAll(jmsForeignDestinationToClusterMapper.getNewTargets());
        newJmsTargetedClusters.addAll(jmsForeignJmsConnectionFactoryToClusterMapper.getNewTargets());
        newJmsTargetedClusters.addAll(jmsDistributedQueueToClusterMapper.getNewTargets());
        newJmsTargetedClusters.addAll(jmsUniformDistributedQueueToWlsClusterMapper.getNewTargets());

        /*
         * Generate the deployment plan to update the WLS configuration according to the defined change plan.
         *
         * Notes:
         * - in general, we can use the jmsServerToServerMapper to impact server targets and also the jmsConnectionFactoryToClusterMapper
         *   to impact cluster targets but each target will only occur in one of the lists but *never* in both. this situation
         *   is due to the fact that a JMS server cannot be targeted to a cluster when using WLS 9.x or 10.x, the JMS server has to be
         *   targeted to servers. however a JMS connection factory and/or a JMS distributed queue *can* be targeted to a cluster. so, we
         *   use the jmsConnectionFactoryToClusterMapper even for stuff where the clustertargets are retrieved through the jmsServerToServerMapper
         * - the following resources are not taking part in the change process: work manager shared capacity
         */

        // check that every affected domain is reachable
        for (WlsDomain domain : affectedDomains) {
            steps.add(new WlsDomainCheckReachableStep(domain));
        }

        // first: stop the targets of apps deployed with the stop/start strategy
        for (WlsTarget target : getTargets(change)) {
            steps.addAll(new StartStopStepFactory().getStopStep(target));
        }

        // after app has stopped: undeploy apps and libraries
        int lastStepCount = steps.size();
        earToClusterMapper.generateUndeploySteps(steps);
        earToServerMapper.generateUndeploySteps(steps);
        warToClusterMapper.generateUndeploySteps(steps);
        warToServerMapper.generateUndeploySteps(steps);
        ejbToClusterMapper.generateUndeploySteps(steps);
        ejbToServerMapper.generateUndeploySteps(steps);
        libJarToClusterMapper.generateUndeploySteps(steps);
        libJarToServerMapper.generateUndeploySteps(steps);
        if (steps.size() > lastStepCount) {
            activateChanges(steps, affectedDomains);
        }

        lastStepCount = steps.size();
        // delete jms resources: distributed queue, queue, uniform distributed queue, jms connection factory, jms.foreign destination, foreign jms connection factory, foreign server
        jmsDistributedQueueToClusterMapper.generateDeletionSteps(steps);
        jmsQueueToServerMapper.generateDeletionSteps(steps);
        jmsUniformDistributedQueueToWlsClusterMapper.generateDeletionSteps(steps);
        jmsConnectionFactoryToClusterMapper.generateDeletionSteps(steps);
        jmsForeignDestinationToClusterMapper.generateDeletionSteps(steps);
        jmsForeignJmsConnectionFactoryToClusterMapper.generateDeletionSteps(steps);
        jmsForeignServerToClusterMapper.generateDeletionSteps(steps);

        // delete subdeployments for jms servers
        for (WlsServer each : oldJmsTargetedServers) {
            if (!newJmsTargetedServers.contains(each) && each.isRunningVersionGreaterThan9() && oldServerClusters.containsKey(each)) {
                oldJmsTargetedClusters.add(oldServerClusters.get(each));
            }
        }

        // Only clusters missing from the new JMS target set lose their subdeployment. The JMS
        // servers are read from the old mappings here, mirroring how creation below reads them
        // from the new mappings.
        for (WlsCluster each : oldJmsTargetedClusters) {
            if (!newJmsTargetedClusters.contains(each) && each.isRunningVersionGreaterThan9()) {
                Set<WlsJmsServer> jmsServersMappedToCluster = getJmsServersMappedToCluster(each, jmsServerToServerMapper.getOldMappings());
                // a subdeployment exists only when the jms module was targeted to multiple servers in the cluster
                if (jmsServersMappedToCluster.size() > 1) {
                    // This subdeployment step is added before the JMS servers it lists are deleted
                    // by the JMS server mapper's deletion steps.
                    steps.add(new DestroyWlsSubdeploymentStep(each.getDomain(), JmsMapperUtils.getJmsModuleName(change, each), jmsServersMappedToCluster));
                }
            }
        }


        // delete jms servers
        jmsServerToServerMapper.generateDeletionSteps(steps);

        // delete JMS modules of servers and clusters that are no longer targeted
        for (WlsServer each : oldJmsTargetedServers) {
            // Only standalone servers get their own module destroyed here, after the JMS servers
            // are deleted. Clustered servers were turned into their cluster by the earlier loop
            // and are handled by the cluster loop that follows.
            if (!newJmsTargetedServers.contains(each) && each.isRunningVersionGreaterThan9() && !oldServerClusters.containsKey(each)) {
                steps.add(new DestroyWlsJmsModuleStep(each.getDomain(), JmsMapperUtils.getJmsModuleName(change, each)));
            }
        }

        // This loop runs over the enlarged cluster set. So the cluster of a server that lost its
        // JMS resources also has its module destroyed, unless that cluster is still among the new
        // JMS targets.
        for (WlsCluster each : oldJmsTargetedClusters) {
            if (!newJmsTargetedClusters.contains(each) && each.isRunningVersionGreaterThan9()) {
                steps.add(new DestroyWlsJmsModuleStep(each.getDomain(), JmsMapperUtils.getJmsModuleName(change, each)));
            }
        }

        // delete datasources
        dataSourceToServerMapper.generateDeletionSteps(steps);
        dataSourceToClusterMapper.generateDeletionSteps(steps);
        datasourceToWlsDomainMapper.generateDeletionSteps(steps);

        // delete work manager, max threads constraints // note the ordering!
        workManagerToClusterMapper.generateDeletionSteps(steps);
        maxThreadsConstraintsToClusterMapper.generateDeletionSteps(steps);

        // delete mail session
        mailSessionToClusterMapper.generateDeletionSteps(steps);
        mailSessionToServerMapper.generateDeletionSteps(steps);

        serverConfigurationModificationToServerMapper.generateDeletionSteps(steps);

        // A single activation here covers all JMS, datasource, work manager, mail session and
        // server configuration deletions in this group.
        if (steps.size() > lastStepCount) {
            activateChanges(steps, affectedDomains);
        }

        // add/remove the configuration files and set of generic files to all related hosts
        configurationFilesToHostMapper.generateDeletionSteps(steps);
        configurationFilesToHostMapper.generateAdditionSteps(steps);
        genericFolderToHostMapper.generateDeletionSteps(steps);
        librariesMapper.generateDeletionSteps(steps);
        genericFolderToHostMapper.generateAdditionSteps(steps);
        librariesMapper.generateAdditionSteps(steps);

        // apply modifications of servers that are targeted by the apps before and after this change
        if (change.isModification()) {
            // get all of the servers that were and will be targeted by the apps
            Set<WlsServer> oldApplicationTargetServers = new HashSet<WlsServer>();
            oldApplicationTargetServers.addAll(earToServerMapper.getOldTargets());
            oldApplicationTargetServers.addAll(warToServerMapper.getOldTargets());
            oldApplicationTargetServers.addAll(ejbToServerMapper.getOldTargets());

            Set<WlsCluster> oldApplicationTargetClusters = new HashSet<WlsCluster>();
            oldApplicationTargetClusters.addAll(earToClusterMapper.getOldTargets());
            oldApplicationTargetClusters.addAll(warToClusterMapper.getOldTargets());
            oldApplicationTargetClusters.addAll(ejbToClusterMapper.getOldTargets());
            oldApplicationTargetClusters.addAll(libJarToClusterMapper.getOldTargets());
            for (WlsCluster cluster : oldApplicationTargetClusters) {
                oldApplicationTargetServers.addAll(cluster.getServers());
            }

            Set<WlsServer> newApplicationTargetServers = new HashSet<WlsServer>();
            newApplicationTargetServers.addAll(earToServerMapper.getNewTargets());
            newApplicationTargetServers.addAll(warToServerMapper.getNewTargets());
            newApplicationTargetServers.addAll(ejbToServerMapper.getNewTargets());

            Set<WlsCluster> newApplicationTargetClusters = new HashSet<WlsCluster>();
            newApplicationTargetClusters.addAll(earToClusterMapper.getNewTargets());
            newApplicationTargetClusters.addAll(warToClusterMapper.getNewTargets());
            newApplicationTargetClusters.addAll(ejbToClusterMapper.getNewTargets());
            newApplicationTargetClusters.addAll(libJarToClusterMapper.getNewTargets());
            for (WlsCluster cluster : newApplicationTargetClusters) {
                newApplicationTargetServers.addAll(cluster.getServers());
            }

            // Each matching server change is expanded into modification steps by a fresh
            // WlsServerRunBook. These steps are placed before the JMS queue and server
            // configuration modifications.
            Set<Change<WlsServer>> serverChangesForDeploymentChange = findServerChangesForDeploymentChange(changePlan, change,
                    oldApplicationTargetServers, newApplicationTargetServers);
            if (serverChangesForDeploymentChange != null) {
                WlsServerRunBook wlsServerRunBook = new WlsServerRunBook();
                for (Change<WlsServer> eachServerChange : serverChangesForDeploymentChange) {
                    steps.addAll(wlsServerRunBook.getModificationSteps(eachServerChange));
                }
            }
        }

        lastStepCount = steps.size();
        // modify jms queues and server configuration
        jmsQueueToServerMapper.generateModificationSteps(steps);
        serverConfigurationModificationToServerMapper.generateModificationSteps(steps);
        if (steps.size() > lastStepCount) {
            activateChanges(steps, affectedDomains);
        }

        // execute SQL scripts
        sqlFoldermapper.generateAdditionSteps(steps);
        sqlScriptMapper.generateAdditionSteps(steps);

        lastStepCount = steps.size();
        // create JMS resources in the following order:
        // create JMS module for newly targeted servers; servers in a cluster get the module of their cluster instead
        for (WlsServer each : newJmsTargetedServers) {
            if (!oldJmsTargetedServers.contains(each) && each.isRunningVersionGreaterThan9()) {
                if (newServerClusters.containsKey(each)) {
                    newJmsTargetedClusters.add(newServerClusters.get(each));
                } else {
                    steps.add(new CreateWlsJmsModuleStep(each, JmsMapperUtils.getJmsModuleName(change, each)));
                }
            }
        }

        // create a JMS module for each newly targeted cluster
        List<CreateWlsSubdeploymentStep> multiServerSubdeploymentsToCreate = Lists.newArrayList();
        for (WlsCluster each : newJmsTargetedClusters) {
            if (!oldJmsTargetedClusters.contains(each) && each.isRunningVersionGreaterThan9()) {
                String clusterJmsModuleName = JmsMapperUtils.getJmsModuleName(change, each);
                steps.add(new CreateWlsJmsModuleStep(each, clusterJmsModuleName));

                // when using a cluster as jms server target check if we need to multiple targets as subdeployment targets
                Set<WlsJmsServer> jmsServersMappedToCluster = getJmsServersMappedToCluster(each, jmsServerToServerMapper.getNewMappings());
                if (jmsServersMappedToCluster.size() > 1) {
                    multiServerSubdeploymentsToCreate.add(new CreateWlsSubdeploymentStep(each.getDomain(), clusterJmsModuleName, jmsServersMappedToCluster));
                }
            }
        }

        lastStepCount = steps.size();

        // create jms servers - note that we have created any jms module that we need before creating jms servers
        jmsServerToServerMapper.generateAdditionSteps(steps);

        // create subdeployments (if required) - note that we have to create subdeployments after creating jms servers
        steps.addAll(multiServerSubdeploymentsToCreate);

        if (steps.size() > lastStepCount) {
            activateChanges(steps, affectedDomains);
        }

        lastStepCount = steps.size();
        // create jms connection factory, jms queue, foreign server, foreign jms connection factory, foreign destination, jms distributed queue, jms uniform distributed queue
        jmsConnectionFactoryToClusterMapper.generateAdditionSteps(steps);
        jmsQueueToServerMapper.generateAdditionSteps(steps);
        jmsForeignServerToClusterMapper.generateAdditionSteps(steps);
        jmsForeignJmsConnectionFactoryToClusterMapper.generateAdditionSteps(steps);
        jmsForeignDestinationToClusterMapper.generateAdditionSteps(steps);
        jmsDistributedQueueToClusterMapper.generateAdditionSteps(steps);
        jmsUniformDistributedQueueToWlsClusterMapper.generateAdditionSteps(steps);

        // Datasources, mail sessions, constraints, work managers and server configuration are
        // created after all JMS resources. They share that group's single activation, which comes
        // before any application is deployed.
        dataSourceToClusterMapper.generateAdditionSteps(steps);
        dataSourceToServerMapper.generateAdditionSteps(steps);
        datasourceToWlsDomainMapper.generateAdditionSteps(steps);

        // create mail session
        mailSessionToClusterMapper.generateAdditionSteps(steps);
        mailSessionToServerMapper.generateAdditionSteps(steps);

        // create max threads constraints, work manager // note the ordering!
        maxThreadsConstraintsToClusterMapper.generateAdditionSteps(steps);
        workManagerToClusterMapper.generateAdditionSteps(steps);

        serverConfigurationModificationToServerMapper.generateAdditionSteps(steps);
        if (steps.size() > lastStepCount) {
            activateChanges(steps, affectedDomains);
        }

        lastStepCount = steps.size();

        // deploy (& start) apps using a strict deployment sequence and depending on whether target is cluster or server
        libJarToClusterMapper.generateDeploySteps(steps);
        libJarToServerMapper.generateDeploySteps(steps);
        earToClusterMapper.generateDeploySteps(steps);
        earToServerMapper.generateDeploySteps(steps);
        warToClusterMapper.generateDeploySteps(steps);
        warToServerMapper.generateDeploySteps(steps);
        ejbToClusterMapper.generateDeploySteps(steps);
        ejbToServerMapper.generateDeploySteps(steps);

        if (steps.size() > lastStepCount) {
            activateChanges(steps, affectedDomains);
        }

        // Start steps are appended after the deploy group's activation and are not counted as a
        // group of their own. So no activation step follows them directly.
        libJarToClusterMapper.generateStartSteps(steps);
        libJarToServerMapper.generateStartSteps(steps);
        earToClusterMapper.generateStartSteps(steps);
        earToServerMapper.generateStartSteps(steps);
        warToClusterMapper.generateStartSteps(steps);
        warToServerMapper.generateStartSteps(steps);
        ejbToClusterMapper.generateStartSteps(steps);
        ejbToServerMapper.generateStartSteps(steps);

        lastStepCount = steps.size();

        // retime deployables if updated seamless
        earToClusterMapper.generateRetimentSteps(steps);
        earToServerMapper.generateRetimentSteps(steps);
        warToClusterMapper.generateRetimentSteps(steps);
        warToServerMapper.generateRetimentSteps(steps);

        if (steps.size() > lastStepCount) {
            activateChanges(steps, affectedDomains);
        } else {
            restartServersRequiringRestart(steps, affectedDomains);
        }

        // last: start app after configuration is changed and app redeployed
        for (WlsTarget target : getTargets(change)) {
            // The servers stopped at the beginning are started again here, after all configuration
            // and deployment steps. The same name-ordered set is computed again from the change.
            steps.addAll(new StartStopStepFactory().getStartStep(target));
        }

        // add/remove static content to apache httpd
        staticContentMapper.generateDeletionSteps(steps);
        // The Apache httpd steps come last, after the applications are running again. Each httpd
        // mapper appends its deletions before its additions.
        staticContentMapper.generateAdditionSteps(steps);

        // configure apache httpd - wls plugin
        pluginConfigMapper.generateDeletionSteps(steps);
        pluginConfigMapper.generateAdditionSteps(steps);

        // if only check reachability steps are left delete them - there's nothing to do (?)
        if (steps.size() == affectedDomains.size()) {
            // TODO: somehow it would be better to set cancelled
            steps.clear();
        }
    }

    /**
     * Returns false only when both sets are empty; one cluster or one server is enough to return
     * true.
     */
    private static boolean isWlsDeployment(Set<WlsCluster> targetClusters, Set<WlsServer> targetServers) {
        return !(targetClusters.isEmpty() && targetServers.isEmpty());
    }

    /**
     * Maps each server to the cluster that lists it, taking the clusters from the WlsCluster
     * members of the deployment target. Servers in no cluster are absent from the map, and the JMS
     * logic treats them as standalone. A server listed by two clusters ends up mapped to whichever
     * cluster is put last.
     */
    private static Map<WlsServer, WlsCluster> getServerClusters(Deployment deployment) {
        Map<WlsServer, WlsCluster> serverClusters = Maps.newHashMap();
        if (deployment == null) {
            return serverClusters;
        }

        for (WlsCluster cluster : deployment.getTarget().getMembersOfType(WlsCluster.class)) {
            for (WlsServer server : cluster.getServers()) {
                serverClusters.put(server, cluster);
            }

        }
        return serverClusters;
    }

    private static void sortQueueMappings(WlsJmsQueueToWlsServerMapper queueMapper) {
        // Added mappings are sorted with the flag set to true and deleted mappings with it set to
        // false. This gives opposite orders for creating and removing queues.
        Collections.sort(queueMapper.getAddedMappings(), new WlqJmsQueueSorter(true));
        Collections.sort(queueMapper.getDeletedMappings(), new WlqJmsQueueSorter(false));
    }

    /**
     * Compares two JMS queue mappings to put error queues first (errorQueuesFirst=true) or last (errorQueuesFirst=false).
     */
    private static final class WlqJmsQueueSorter implements Comparator<Mapping<?, ?>> {
        /**
         * When true, this flag flips the sign of every comparison result, so the same rules yield
         * opposite orders.
         */
        private boolean errorQueuesFirst;

        public WlqJmsQueueSorter(boolean errorQueuesFirst) {
            this.errorQueuesFirst = errorQueuesFirst;
        }

        /**
         * Queues whose getErrorQueue is set sort before those without it, names break ties, and
         * errorQueuesFirst then reverses the whole result. Both sources must be WlsJmsQueue
         * instances with non-null names. Example with true: A refers to an error queue and B does
         * not, so res is -1, negated to 1, which puts B before A. With false, A comes first. Two
         * plain queues named a and b give a negative name comparison, which true turns into b
         * before a.
         */
        @Override
        public int compare(Mapping<?, ?> o1, Mapping<?, ?> o2) {
            WlsJmsQueue lhs = (WlsJmsQueue) o1.getSource();
            WlsJmsQueue rhs = (WlsJmsQueue) o2.getSource();

            // input is swapped since we move error queues to the beginning when dealing with mapping added and to be stopped
            int res;
            if (lhs.getErrorQueue() == null) {
                if (rhs.getErrorQueue() == null) {
                    res = 0; // neither queue refers to an error queue -> equal
                } else {
                    res = 1; // only rhs refers to an error queue
                }
            } else {
                if (rhs.getErrorQueue() == null) {
                    res = -1; // only lhs refers to an error queue
                } else {
                    res = 0; // both refer to an error queue -> equal
                }
            }

            if (res == 0) {
                // both are same type of queue -> just compare names
                res = lhs.getName().compareTo(rhs.getName());
            }

            if (errorQueuesFirst) {
                res = -res;
            }

            return res;
        }
    }

    /**
     * Adds one ActivatePendingChangesStep for each domain whose isRunningVersionGreaterThan9 is
     * true; other domains get none. resolve calls this with the affected domain set after each
     * group that grew the list.
     */
    private void activateChanges(List<Step> steps, Set<WlsDomain> domains) {
        for (WlsDomain eachDomain : domains) {
            if (eachDomain.isRunningVersionGreaterThan9()) {
                steps.add(new ActivatePendingChangesStep(eachDomain));
            }
        }
    }

    /**
     * Adds a restart step only for domains that both use a node manager and pass the version
     * check.
     */
    private void restartServersRequiringRestart(List<Step> steps, Set<WlsDomain> domains) {
        for (WlsDomain eachDomain : domains) {
            if (eachDomain.isUseNodeManager() && eachDomain.isRunningVersionGreaterThan9()) {
                steps.add(new RestartServersThatRequireRestartStep(eachDomain));
            }
        }
    }
    /*
     * Methods for finding applicable changes
     */
    
    private Set<Change<WlsServer>> findServerChangesForDeploymentChange(ChangePlan changePlan, Change<Deployment> deploymentChange, Set<WlsServer> oldTargetServers, Set<WlsServer> newTargetServers) {
        Set<Change<WlsServer>> serverChanges = new HashSet<Change<WlsServer>>();
        for (Change<WlsServer> serverChange : getChangesForCiType(changePlan, WlsServer.class)) {
            if (serverChange.isModification() && oldTargetServers.contains(serverChange.getOldRevision()) && newTargetServers.contains(serverChange.getNewRevision())) {
                serverChanges.add(serverChange);
            }
        }

        return serverChanges;
    }
    
    /**
     * Matches by exact Class equality, so a change whose configuration item class is a subclass of
     * the given class is not returned. The cast to Change<T> is unchecked, and T is fixed by the
     * caller's assignment.
     */
    private static <T extends Serializable> Set<Change<T>> getChangesForCiType(ChangePlan cp, Class<? extends Serializable> changeTypeClass) {
        Set<Change<T>> changesOfType = Sets.newHashSet();
        for (Change<?> change : cp.getChanges()) {
            if (changeTypeClass.equals(change.getConfigurationItemClass())) {
                changesOfType.add((Change<T>) change);
            }
        }
        return changesOfType;
    }

    private Set<WlsTarget> getTargets(Change<Deployment> change) {
        // The TreeSet orders and de-duplicates targets by name, so two targets with equal names
        // count as one even if they are different objects.
        Set<WlsTarget> servers = Sets.newTreeSet(new Comparator<WlsTarget>() {
            @Override
            public int compare(WlsTarget wlsTarget, WlsTarget wlsTarget1) {
                return wlsTarget.getName().compareTo(wlsTarget1.getName());
            }
        });

        // The new revision is read first and then the old one, so a server present in both appears
        // once.
        getTargets(servers, (Deployment) change.getNewRevision());
        getTargets(servers, (Deployment) change.getOldRevision());
        return servers;
    }

    /**
     * Adds the targets of WlsArtifactMapping mappings that use the STOP_START strategy: a server
     * is added directly and a cluster as all of its servers. Other mappings, other strategies and
     * targets that are neither a server nor a cluster are skipped, and an absent revision adds
     * nothing.
     */
    private void getTargets(Set<WlsTarget> targets, Deployment deployment) {
        if (deployment == null) {
            return;
        }

        Set<Mapping> set = deployment.getMappings();
        for (Mapping m : set) {
            if (m instanceof WlsArtifactMapping) {
                WlsArtifactMapping wlsArtifactMapping = (WlsArtifactMapping) m;
                if (wlsArtifactMapping.getDeploymentStrategy().equals(WlsDeploymentStrategy.STOP_START)) {
                    WlsTarget target = wlsArtifactMapping.getTarget();
                    if (target instanceof WlsServer) {
                        targets.add(target);
                    }
                    if (target instanceof WlsCluster) {
                        WlsCluster c = (WlsCluster) target;
                        for (WlsServer s : c.getServers()) {
                            targets.add(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the JMS servers whose mapping target is one of the cluster's servers. As the result
     * is a set, the same JMS server mapped twice counts once, so a size above one means at least
     * two distinct JMS servers.
     */
    private static Set<WlsJmsServer> getJmsServersMappedToCluster(WlsCluster cluster, List<WlsServerResourceMapping> jmsServerToWlsServerMappings) {
        Set<WlsJmsServer> jmsServers = Sets.newHashSet();

        for (WlsServerResourceMapping jmsServerMapping : jmsServerToWlsServerMappings) {
            if (cluster.getServers().contains(jmsServerMapping.getTarget())) {
                jmsServers.add((WlsJmsServer) jmsServerMapping.getSource());
            }
        }

        return jmsServers;
    }

}
