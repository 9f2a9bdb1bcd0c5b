/*
 * A managed-server configuration item contained in a node agent and carrying a name. It is
 * declared discoverable, but both discovery hooks return null instead of an item and leave the
 * info map and change plan untouched.
 */
package com.torrotro.deployit.plugin.test;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.Discoverable;

import java.util.Map;

@ConfigurationItem(discoverable = true)
public class DummyWasManagedServer extends BaseConfigurationItem implements Discoverable<DummyWasManagedServer> {
    /**
     * Discovery sets this to the node agent created just before the server.
     */
    @ConfigurationItemProperty(asContainment = true)
    private DummyWasNodeAgent nodeAgent;

    @ConfigurationItemProperty()
    private String name;

    public DummyWasNodeAgent getNodeAgent() {
        return nodeAgent;
    }

    public void setNodeAgent(DummyWasNodeAgent nodeAgent) {
        this.nodeAgent = nodeAgent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Callers receive no item from this hook and must cope with null.
     */
    @Override
    public DummyWasManagedServer discover(Map<String, Object> info, ChangePlan changePlanToFill) {
        return null;
    }

    @Override
    public DummyWasManagedServer discoverChildrenInfo(Map<String, Object> info, ChangePlan changePlanToFill) {
        return null;
    }
}
