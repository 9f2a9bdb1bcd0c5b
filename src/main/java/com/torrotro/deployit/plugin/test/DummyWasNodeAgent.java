/*
 * A node agent configuration item identified by a required name and contained in a required
 * deployment manager.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

@ConfigurationItem()
public class DummyWasNodeAgent extends BaseConfigurationItem {
    /**
     * Marked identifying; during discovery it is set from the value stored under the Nodes key.
     */
    @ConfigurationItemProperty(required = true, identifying = true)
    private String name;

    /**
     * Discovery sets this to the manager that created the agent.
     */
    @ConfigurationItemProperty(required = true, asContainment = true)
    private DummyWasDeploymentManager deploymentManager;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DummyWasDeploymentManager getDeploymentManager() {
        return deploymentManager;
    }

    public void setDeploymentManager(DummyWasDeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }
}
