/*
 * Produces the steps that add or remove a JMS server on a WebLogic server, skipping any target
 * where isRunningVersion8 is true. An addition appends three steps in order: a filestore path, the
 * JMS server, and then a subdeployment in the JMS module. A deletion removes the subdeployment
 * before the JMS server. Module names use the server's cluster if it has one, looked up in the new
 * map for additions and in the old map for deletions.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.MappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServerResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;
import com.torrotro.deployit.plugin.wls.step.CreateWlsJmsServerFilestorePathStep;
import com.torrotro.deployit.plugin.wls.step.CreateWlsJmsServerStep;
import com.torrotro.deployit.plugin.wls.step.CreateWlsSubdeploymentStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsJmsServerStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsSubdeploymentStep;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class WlsJmsServerToWlsServerMapper extends MappingAgnosticStepGeneratingMapper<WlsJmsServer, WlsServerResourceMapping, WlsServer> {

    private final Map<WlsServer, WlsCluster> oldServerClusters;
    private final Map<WlsServer, WlsCluster> newServerClusters;

    public WlsJmsServerToWlsServerMapper(Change<Deployment> change, Map<WlsServer, WlsCluster> oldServerClusters, Map<WlsServer, WlsCluster> newServerClusters) {
        super(change);
        this.oldServerClusters = oldServerClusters;
        this.newServerClusters = newServerClusters;
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsJmsServer jmsServer, WlsServer server, List<Step> steps) {
        // The early return leaves steps untouched for version 8 servers, in both this hook and the
        // deletion hook.
        if (server.isRunningVersion8()) {
            return;
        }

        steps.add(new CreateWlsJmsServerFilestorePathStep(server, jmsServer));

        steps.add(new CreateWlsJmsServerStep(server, jmsServer));
        // The module target comes from the new cluster membership. A server that belongs to no
        // cluster is passed to JmsMapperUtils as its own target.
        steps.add(new CreateWlsSubdeploymentStep(server.getDomain(), JmsMapperUtils.getJmsModuleName(change, getClusterIfApplicable(server, newServerClusters)), jmsServer));
    }

    // The server's cluster if it belongs to one, otherwise the server itself
    private static WlsTarget getClusterIfApplicable(WlsServer server, Map<WlsServer, WlsCluster> serverClusters) {
        // Returns the mapped cluster, or the server itself when the map lacks it or maps it to
        // null. Both maps must be non-null.
        return (WlsTarget)ObjectUtils.defaultIfNull(serverClusters.get(server), server);
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsJmsServer jmsServer, WlsServer server, List<Step> steps) {
        if (server.isRunningVersion8()) {
            return;
        }

        // Steps run in the reverse of the creation order: the subdeployment first, then the JMS
        // server. No filestore path step is emitted here.
        steps.add(new DestroyWlsSubdeploymentStep(server.getDomain(), JmsMapperUtils.getJmsModuleName(change, getClusterIfApplicable(server, oldServerClusters)), jmsServer));
        steps.add(new DestroyWlsJmsServerStep(server.getDomain(), jmsServer));
    }
}
