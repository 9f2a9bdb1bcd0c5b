/*
 * A managed WebLogic server that acts as its own single-member target: its host set holds only its
 * host and its server set holds only itself, so code written for clusters and domains handles it
 * the same way. Its scripts and its stop step go through its domain, while starting uses one
 * StartWlsTargetStep.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A managed server of a WebLogic domain, started and stopped through the domain's administration server. */
@Metadata(description = "A WebLogic server")
public class Server extends BaseContainer implements JmsTarget {
    @Property(asContainment = true, description = "The domain of the server")
    private Domain domain;

    @Property(description = "Host the server runs on")
    private Host host;

    @Override
    public Domain getDomain() {
        return domain;
    }

    @Override
    public Host getHost() {
        // Unlike Cluster, which reports the domain's host, a server reports the host it runs on.
        return host;
    }

    @Override
    public String getObjectName() {
        // For example, a server named ms1 gives "com.bea:Name=ms1,Type=Server".
        return "com.bea:Name=" + getName() + ",Type=Server";
    }

    @Override
    public Set<Host> getHosts() {
        return Collections.singleton(host);
    }

    @Override
    public Set<Server> getServers() {
        // Domain.getStartSteps and getStopSteps call each server's step methods, so starting a
        // domain yields one StartWlsTargetStep per server.
        return Collections.singleton(this);
    }

    @Override
    public int getStopOrder() {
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
        // Uses the same stop-target script as Cluster, told apart by the type "Server"; the step
        // is bound to the domain, not to this server.
        Map<String, Object> vars = Map.of("target", this, "type", "Server");
        return Collections.singletonList(new PythonDeploymentStep(order, domain, "wls/container/stop-target.py", vars, "Stop " + this));
    }

    @Override
    public PythonManagingContainer getManagingContainer() {
        return domain;
    }
}
