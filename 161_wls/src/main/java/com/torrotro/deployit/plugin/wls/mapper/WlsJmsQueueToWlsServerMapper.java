/*
 * Generates create, modify and destroy steps for a JMS queue mapped to a WebLogic server, each
 * only when the server passes isRunningVersionGreaterThan9. The JMS module name is resolved
 * against the server's cluster if it has one, and against the server itself otherwise. Additions
 * and modifications look the cluster up in the new map, while deletions use the old one. Before
 * creating or modifying, the queue is checked: a Redirect expiration policy requires an error
 * queue.
 */
package com.torrotro.deployit.plugin.wls.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.mapper.ModificationSupportingMappingAgnosticStepGeneratingMapper;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsJmsQueue;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsServerResourceMapping;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;
import com.torrotro.deployit.plugin.wls.step.CreateWlsJmsQueueStep;
import com.torrotro.deployit.plugin.wls.step.DestroyWlsJmsQueueStep;
import com.torrotro.deployit.plugin.wls.step.ModifyWlsJmsQueueStep;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class WlsJmsQueueToWlsServerMapper extends ModificationSupportingMappingAgnosticStepGeneratingMapper<WlsJmsQueue, WlsServerResourceMapping, WlsServer> {

    /**
     * These are server-to-cluster maps for the states before and after the change. A server
     * missing from a map counts as unclustered. Both maps must be non-null, because get is called
     * on them directly.
     */
    private final Map<WlsServer, WlsCluster> oldServerClusters;
    private final Map<WlsServer, WlsCluster> newServerClusters;

    public WlsJmsQueueToWlsServerMapper(Change<Deployment> change, Map<WlsServer, WlsCluster> oldServerClusters, Map<WlsServer, WlsCluster> newServerClusters) {
        super(change, false);
        this.oldServerClusters = oldServerClusters;
        this.newServerClusters = newServerClusters;
    }

    @Override
    protected void generateAdditionStepsForAddedMapping(WlsJmsQueue queue, WlsServer server, List<Step> steps) {
        if (server.isRunningVersionGreaterThan9()) {
            // Validation runs before the step is added, so an invalid queue aborts with
            // ResolutionException and appends nothing.
            checkErrorDestinationSuppliedWhenRedirectExpirationPolicy(queue);

            steps.add(new CreateWlsJmsQueueStep(server.getDomain(), JmsMapperUtils.getJmsModuleName(change, getClusterIfApplicable(server, newServerClusters)), queue));
        }
    }

    // The server's cluster if it belongs to one, otherwise the server itself
    private static WlsTarget getClusterIfApplicable(WlsServer server, Map<WlsServer, WlsCluster> serverClusters) {
        // Returns the mapped cluster, or the server when the map has no entry for it or maps it to
        // null. The cast is needed because defaultIfNull returns Object.
        return (WlsTarget) ObjectUtils.defaultIfNull(serverClusters.get(server), server);
    }

    @Override
    protected void generateModificationStepsForModifiedMapping(WlsJmsQueue oldQueue, WlsServer oldServer, WlsJmsQueue queue, WlsServer server, List<Step> steps) {
        if (server.isRunningVersionGreaterThan9()) {
            checkErrorDestinationSuppliedWhenRedirectExpirationPolicy(queue);

            // Only the new queue and the new server feed this step; oldQueue and oldServer are not
            // read.
            steps.add(new ModifyWlsJmsQueueStep(server.getDomain(), JmsMapperUtils.getJmsModuleName(change, getClusterIfApplicable(server, newServerClusters)), queue));
        }
    }

    private void checkErrorDestinationSuppliedWhenRedirectExpirationPolicy(WlsJmsQueue queue) {
        // ObjectUtils.equals is null-safe, so a null policy passes. For example, REDIRECT with a
        // null error queue throws, while REDIRECT with an error queue, or any other policy,
        // passes.
        if (ObjectUtils.equals(queue.getExpirationPolicy(), WlsJmsQueue.ExpirationPolicy.REDIRECT) && queue.getErrorQueue() == null) {
            throw new ResolutionException("Can not use 'Redirect' as message expiration policy if error destination is not defined for destination " + queue.getName());
        }
    }

    @Override
    protected void generateDeletionStepsForDeletedMapping(WlsJmsQueue queue, WlsServer server, List<Step> steps) {
        if (server.isRunningVersionGreaterThan9()) {
            // Deletion is not validated and resolves the module from the old cluster membership.
            // The server is also handed to the destroy step.
            steps.add(new DestroyWlsJmsQueueStep(server.getDomain(), JmsMapperUtils.getJmsModuleName(change, getClusterIfApplicable(server, oldServerClusters)), queue, server));
        }
    }
}
