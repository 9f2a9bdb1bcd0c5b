/*
 * A deployment-manager cell that uses its own name as the cell name. It holds its node agents,
 * unmanaged nodes and clusters as contained sets. It identifies itself to WebSphere configuration
 * and targeting as type "Cell".
 */
package com.torrotro.deployit.plugin.was.container;

import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.Set;

@Metadata(description = "A WebSphere Application Server deployment manager (WAS ND)", inspectable = true)
public class DeploymentManager extends BaseCell {

    @Property(description = "WebSphere nodes in the cell", asContainment = true, required = false)
    private Set<NodeAgent> nodeAgents = Sets.newHashSet();

    @Property(description = "WebSphere unmanaged nodes in the cell", asContainment = true, required = false)
    private Set<UnmanagedNode> unmanagedNodes = Sets.newHashSet();

    @Property(description = "WebSphere clusters in the cell", asContainment = true, required = false)
    private Set<BaseCluster> clusters = Sets.newHashSet();

    /**
     * The configuration item's own name is the cell name, and getContainmentPath reuses it.
     */
    @Override
    public String getCellName() {
        return getName();
    }

    /**
     * Returns only the node agents; unmanaged nodes are reported separately by getUnmanagedNodes.
     */
    @Override
    public Set<? extends Node> getNodes() {
        return nodeAgents;
    }
    public void addNode(NodeAgent node) {
        nodeAgents.add(node);
    }

    public Set<? extends Node> getUnmanagedNodes() {
        return unmanagedNodes;
    }
    public void addUnManagedNode(UnmanagedNode node) {
        unmanagedNodes.add(node);
    }

    public Set<BaseCluster> getClusters() {
        return clusters;
    }
    public void addCluster(BaseCluster cluster) {
        clusters.add(cluster);
    }

    /**
     * Example: a cell named MyCell gives "/Cell:MyCell".
     */
    @Override
    public String getContainmentPath() {
        return "/Cell:" + getName();
    }

    @Override
    public String getWasConfigIdType() {
        return "Cell";
    }

    @Override
    public String getWasTargetType() {
        return "Cell";
    }

    @Override
    public String getShortTypeDescription() {
        return "cell";
    }
}
