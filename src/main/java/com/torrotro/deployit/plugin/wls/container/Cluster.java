/*
 * A WebLogic cluster whose scripts run through its domain: the reported host is the domain's and
 * the managing container is the domain. Stopping runs the domain's stop-target script with the
 * cluster and the type "Cluster". Starting uses one StartWlsTargetStep for the whole cluster, and
 * the host set is gathered from the member servers.
 */
package com.torrotro.deployit.plugin.wls.container;

import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.python.PythonDeploymentStep;
import com.torrotro.deployit.plugin.python.PythonManagingContainer;
import com.torrotro.deployit.plugin.wls.step.StartWlsTargetStep;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A cluster of servers of a WebLogic domain, started and stopped as one through the administration server. */
@Metadata(description = "A WebLogic cluster")
public class Cluster extends BaseContainer implements JmsTarget {
    @Property(asContainment = true, description = "The domain of the cluster")
    private Domain domain;

    @Property(required = false, description = "Servers of the cluster")
    private Set<Server> servers = new HashSet<>();

    @Override
    public Domain getDomain() {
        return domain;
    }

    /** The administration server's host: the cluster's scripts run there. */
    @Override
    public Host getHost() {
        return domain.getHost();
    }

    @Override
    public String getObjectName() {
        // For example, a cluster named c1 gives "com.bea:Name=c1,Type=Cluster".
        return "com.bea:Name=" + getName() + ",Type=Cluster";
    }

    @Override
    public Set<Host> getHosts() {
        // Holds only the member servers' hosts, one entry per equal host. The administration host
        // is not added, and with no servers the set is empty.
        Set<Host> hosts = new HashSet<>();
        servers.forEach(s -> hosts.add(s.getHost()));
        return hosts;
    }

    @Override
    public Set<Server> getServers() {
        return servers;
    }

    @Override
    public int getStopOrder() {
        // The stop order 40 is below the start order 90, the same pair that Server and Domain use.
        return 40;
    }

    @Override
    public int getStartOrder() {
        return 90;
    }

    @Override
    public List<Step> getStartSteps(int order) {
        return Collections.singletonList(new StartWlsTargetStep(order, this));
    }

    @Override
    public List<Step> getStopSteps(int order) {
        // Map.of builds an immutable map and rejects null values; both values here are non-null.
        Map<String, Object> vars = Map.of("target", this, "type", "Cluster");
        return Collections.singletonList(new PythonDeploymentStep(order, domain, "wls/container/stop-target.py", vars, "Stop " + this));
    }

    @Override
    public PythonManagingContainer getManagingContainer() {
        return domain;
    }
}
