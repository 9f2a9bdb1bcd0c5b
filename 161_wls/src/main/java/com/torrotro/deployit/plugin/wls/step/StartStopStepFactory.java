/*
 * Chooses the concrete start or stop step for a WebLogic server from its domain's start mode, and
 * expands a server or cluster target into a set of such steps. The per-server methods switch on
 * the domain's start mode: node manager, script and Windows service each map to their own step
 * class, and any other mode raises a RuntimeException. The target overloads wrap a single server's
 * step in a singleton set, or build one step per member server of a cluster by calling the
 * per-server method for each.
 */
package com.torrotro.deployit.plugin.wls.step;

import com.google.common.collect.Sets;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.plugin.wls.ci.WlsCluster;
import com.torrotro.deployit.plugin.wls.ci.WlsDomain;
import com.torrotro.deployit.plugin.wls.ci.WlsServer;
import com.torrotro.deployit.plugin.wls.ci.WlsTarget;

import java.util.Collections;
import java.util.Set;

public class StartStopStepFactory {

    public Step getStartStep(WlsServer server) {
        WlsDomain domain = server.getDomain();
        switch (domain.getStartMode()) {
            case NodeManager:
                return new StartWlsServerStep(server);

            case Script:
                return new StartWlsServerWithScriptStep(server);

            case WindowsService:
                return new StartWlsServerWithWindowsService(server);

            default:
                throw new RuntimeException("StartMode unknown " + domain.getStartMode());
        }
    }

    public Step getStopStep(WlsServer server) {
        WlsDomain domain = server.getDomain();
        switch (domain.getStartMode()) {
            case NodeManager:
                return new StopWlsServerStep(server);

            case Script:
                return new StopWlsServerWithScriptStep(server);

            case WindowsService:
                return new StopWlsServerWithWindowsService(server);

            default:
                throw new RuntimeException("StartMode unknown " + domain.getStartMode());
        }
    }

    public Set<Step> getStartStep(WlsTarget target) {
        if (target instanceof WlsServer) {
            // The singleton set cannot be modified, so callers cannot add further steps to the
            // result for a single server.
            return Collections.singleton(getStartStep((WlsServer) target));
        } else if (target instanceof WlsCluster) {
            WlsCluster cluster = (WlsCluster) target;
            // The set is a hash set, so its iteration order does not follow the cluster's server
            // order. A cluster with no servers yields an empty set.
            Set<Step> steps = Sets.newHashSet();
            for (WlsServer server : cluster.getServers()) {
                steps.add(getStartStep(server));
            }
            return steps;
        }
        // Also reached for a null target, since instanceof is false for null.
        throw new RuntimeException("WlsTarget unknown " + target);
    }

    public Set<Step> getStopStep(WlsTarget target) {
        if (target instanceof WlsServer) {
            return Collections.singleton(getStopStep((WlsServer) target));
        } else if (target instanceof WlsCluster) {
            WlsCluster cluster = (WlsCluster) target;
            Set<Step> steps = Sets.newHashSet();
            for (WlsServer server : cluster.getServers()) {
                steps.add(getStopStep(server));
            }
            return steps;
        }
        throw new RuntimeException("WlsTarget unknown " + target);
    }
}
