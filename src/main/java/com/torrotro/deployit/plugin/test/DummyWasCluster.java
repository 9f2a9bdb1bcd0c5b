/*
 * A cluster configuration item holding a required, contained deployment manager and a set of
 * managed servers. DummyWasDeploymentManager.discoverChildrenInfo builds one of these with a
 * single server.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

import java.util.Set;

@ConfigurationItem()
public class DummyWasCluster extends BaseConfigurationItem {
    /**
     * During child discovery this is set to the deployment manager that is doing the discovering.
     */
    @ConfigurationItemProperty(required = true, asContainment = true)
    private DummyWasDeploymentManager deploymentManager;

    /**
     * Not required and given no default set, so it stays null until set.
     */
    @ConfigurationItemProperty()
    private Set<DummyWasManagedServer> servers;

    public DummyWasDeploymentManager getDeploymentManager() {
        return deploymentManager;
    }

    public void setDeploymentManager(DummyWasDeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }

    public Set<DummyWasManagedServer> getServers() {
        return servers;
    }

    public void setServers(Set<DummyWasManagedServer> servers) {
        this.servers = servers;
    }
}
