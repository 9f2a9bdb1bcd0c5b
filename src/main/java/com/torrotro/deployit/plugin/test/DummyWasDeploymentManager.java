/*
 * A discoverable deployment-manager item that simulates discovery with fixed names. discover
 * queues two steps into the given change plan and runs the plan with the info map: the first
 * renames this manager, and the second writes node agent, server and cluster names as context
 * attributes under the Nodes, Servers and Clusters keys. discoverChildrenInfo reads the same three
 * keys from the info map it receives and builds one node agent, one managed server and one
 * cluster. These are linked to each other and to this manager, and each is stored as a one-element
 * list under the keys "1", "2" and "3".
 */
package com.torrotro.deployit.plugin.test;

import com.google.common.collect.Lists;
import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemRoot;
import com.torrotro.deployit.Discoverable;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.ci.Host;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@ConfigurationItem(root = ConfigurationItemRoot.INFRASTRUCTURE, discoverable = true)
public class DummyWasDeploymentManager extends BaseConfigurationItem implements Discoverable<DummyWasDeploymentManager> {
    public static final String DISCOVERED_DEPLOYMENT_MANAGER_NAME = "dmgr1";

    public static final Object DISCOVERED_NODE_AGENT_NAME = "nodeagent1";
    /**
     * Each prefix is joined to a discovered name to form a child's label, e.g. "Node with name of
     * " plus "nodeagent1" gives "Node with name of nodeagent1".
     */
    public static final String DISCOVERED_NODE_AGENT_ID_PREFIX = "Node with name of ";
    public static final String DISCOVERED_NODE_AGENT_KEY = "Nodes";

    public static final String DISCOVERED_SERVER_NAME = "server1";
    public static final String DISCOVERED_SERVER_ID_PREFIX = "Server with name of ";
    public static final String DISCOVERED_SERVER_KEY = "Servers";

    public static final String DISCOVERED_CLUSTER_NAME = "cluster1";
    public static final String DISCOVERED_CLUSTER_ID_PREFIX = "Cluster with the name of ";
    public static final String DISCOVERED_CLUSTER_KEY = "Clusters";

    @ConfigurationItemProperty
    private String name;

    @ConfigurationItemProperty
    private Host host;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Host getHost() {
        return host;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    /**
     * Adds SetNameStep and then FindChildrenStep and executes the plan against info. The name
     * changes only as a side effect of running the steps, and the method returns this regardless
     * of the outcome.
     */
    @Override
    public DummyWasDeploymentManager discover(Map<String, Object> info, ChangePlan changePlanToFill) {
        List<Step> steps = Lists.newArrayList();
        steps.add(new SetNameStep());
        steps.add(new FindChildrenStep());
        changePlanToFill.addSteps(steps);
        changePlanToFill.execute(info);
        return this;
    }

    /**
     * A non-static inner class, so execute can reach the enclosing manager through
     * DummyWasDeploymentManager.this.
     */
    private class SetNameStep implements Step {
        @Override
        public String getDescription() {
            // getClass() here is the step's own class, so the description is the nested binary
            // name ending in $SetNameStep.
            return getClass().getName();
        }

        @Override
        public boolean execute(StepExecutionContext ctx) {

            // Ignores the context and always reports success.
            DummyWasDeploymentManager.this.setName(DummyWasDeploymentManager.DISCOVERED_DEPLOYMENT_MANAGER_NAME);
            return true;
        }
    }

    /**
     * Only publishes the child names; discoverChildrenInfo builds the child objects from them.
     */
    private class FindChildrenStep implements Step {
        @Override
        public String getDescription() {
            return getClass().getName();
        }

        @Override
        public boolean execute(StepExecutionContext ctx) {
            // Uses the same DISCOVERED_*_KEY constants that discoverChildrenInfo reads back.
            ctx.setAttribute(DummyWasDeploymentManager.DISCOVERED_NODE_AGENT_KEY, DummyWasDeploymentManager.DISCOVERED_NODE_AGENT_NAME);
            ctx.setAttribute(DummyWasDeploymentManager.DISCOVERED_SERVER_KEY, DummyWasDeploymentManager.DISCOVERED_SERVER_NAME);
            ctx.setAttribute(DummyWasDeploymentManager.DISCOVERED_CLUSTER_KEY, DummyWasDeploymentManager.DISCOVERED_CLUSTER_NAME);
            return true;
        }
    }

    /**
     * Each cast assumes the value under its key is a String or absent. A non-String value throws
     * ClassCastException, and an absent key gives a null name and a label such as "Node with name
     * of null".
     */
    @Override
    public DummyWasDeploymentManager discoverChildrenInfo(Map<String, Object> info, ChangePlan changePlanToFill) {
        String discoveredNodeAgentName = (String) info.get(DISCOVERED_NODE_AGENT_KEY);
        DummyWasNodeAgent discoveredNodeAgent = new DummyWasNodeAgent();
        discoveredNodeAgent.setName(discoveredNodeAgentName);
        discoveredNodeAgent.setDeploymentManager(this);
        discoveredNodeAgent.setLabel(DISCOVERED_NODE_AGENT_ID_PREFIX + discoveredNodeAgentName);
        // The keys "1", "2" and "3" hold the children in creation order (node agent, server,
        // cluster), and each child refers to the one created before it.
        info.put("1", Lists.newArrayList(discoveredNodeAgent));

        String discoveredServerName = (String) info.get(DISCOVERED_SERVER_KEY);
        DummyWasManagedServer discoveredServer = new DummyWasManagedServer();
        // The name comes from the constant rather than from discoveredServerName; only the label
        // uses the looked-up value.
        discoveredServer.setName(DISCOVERED_SERVER_NAME);
        discoveredServer.setNodeAgent(discoveredNodeAgent);
        discoveredServer.setLabel(DISCOVERED_SERVER_ID_PREFIX + discoveredServerName);
        info.put("2", Lists.newArrayList(discoveredServer));

        String discoveredClusterName = (String) info.get(DISCOVERED_CLUSTER_KEY);
        DummyWasCluster discoveredCluster = new DummyWasCluster();
        discoveredCluster.setDeploymentManager(this);
        // Collections.singleton gives an immutable one-element set, so calling add on getServers()
        // afterwards throws UnsupportedOperationException.
        discoveredCluster.setServers(Collections.singleton(discoveredServer));
        discoveredCluster.setLabel(DISCOVERED_CLUSTER_ID_PREFIX + discoveredClusterName);
        info.put("3", Lists.newArrayList(discoveredCluster));
        return this;
    }
}
