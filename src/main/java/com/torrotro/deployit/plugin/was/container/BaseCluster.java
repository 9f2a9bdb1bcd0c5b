/*
 * Abstract WebSphere cluster container whose location details all come from its containing cell.
 * The cell name, host, managing container for Python scripts and node set are all read from the
 * cell field. It adds its own ServerCluster segment to the cell's containment path. It reports
 * ServerCluster as its wsadmin configuration type but Cluster as its deployment target type. The
 * type parameter ties a concrete cluster to a ClusterSpec subtype.
 */
package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.python.PythonManagingContainer;
import com.torrotro.deployit.plugin.was.deployable.ClusterSpec;

import java.util.Set;

/** A cluster of a cell, provisioned from specifications of type S; its members may run on any managed node of the cell. */
@Metadata(virtual = true, description = "A WebSphere cluster")
public abstract class BaseCluster<S extends ClusterSpec> extends BaseContainer implements WasContainer {
    /**
     * As a containment property, the cell is the cluster's parent; every getter below reads it and
     * needs it set.
     */
    @Property(asContainment = true, description = "The cell of the cluster")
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
        // The cluster has no host of its own; commands run on the cell's host.
        return cell.getCellHost();
    }

    @Override
    public PythonManagingContainer getManagingContainer() {
        return cell;
    }

    @Override
    public Set<? extends Node> getNodes() {
        // All the cell's nodes, since members may run on any of them.
        return cell.getNodes();
    }

    @Override
    public String getContainmentPath() {
        // A cell path "/Cell:c" and cluster name cl1 give "/Cell:c/ServerCluster:cl1".
        return cell.getContainmentPath() + "/ServerCluster:" + getName();
    }

    @Override
    public String getWasConfigIdType() {
        return "ServerCluster";
    }

    @Override
    public String getWasTargetType() {
        // Differs from the configuration type above: wsadmin names the same object differently as
        // a target.
        return "Cluster";
    }

    @Override
    public String getShortTypeDescription() {
        return "cluster";
    }
}
