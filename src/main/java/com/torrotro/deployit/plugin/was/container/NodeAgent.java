/*
 * WebSphere node container for a node run by a node agent, placed in a cell through a containment
 * property. Its cell name, host and managing container are all the cell's, so scripts for it run
 * through the cell. Its node set is just itself. It is the node type that NodeSynchronizer accepts
 * for planning a synchronization step.
 */
package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.python.PythonManagingContainer;

import java.util.Collections;
import java.util.Set;

/** A managed node of a cell, whose node agent the deployment manager synchronizes the configuration with. */
@Metadata(description = "A WebSphere node managed by a deployment manager (WAS ND)")
public class NodeAgent extends BaseContainer implements Node {
    /**
     * Parent cell; all location getters dereference it, so it must be set.
     */
    @Property(asContainment = true, description = "The cell of the node")
    private Cell cell;

    @Override
    public Cell getCell() {
        return cell;
    }

    @Override
    public String getCellName() {
        return cell.getCellName();
    }

    @Override
    public Host getHost() {
        // The cell's host, not a host of the node itself.
        return cell.getCellHost();
    }

    @Override
    public PythonManagingContainer getManagingContainer() {
        // Scripts targeting this node run through the cell.
        return cell;
    }

    @Override
    public Set<? extends Node> getNodes() {
        // A node spans only itself, as a one-element immutable set.
        return Collections.singleton(this);
    }

    @Override
    public String getContainmentPath() {
        // A cell path "/Cell:c" and node name n1 give "/Cell:c/Node:n1".
        return cell.getContainmentPath() + "/Node:" + getName();
    }

    @Override
    public String getWasConfigIdType() {
        return "Node";
    }

    @Override
    public String getWasTargetType() {
        return "Node";
    }

    @Override
    public String getShortTypeDescription() {
        return "node";
    }
}
