package com.torrotro.deployit.plugin.was.container;

import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.python.PythonManagedContainer;

import java.util.Set;

/** A WebSphere container: it belongs to a cell and runs on a host. */
public interface WasContainer extends PythonManagedContainer {
    Cell getCell();

    String getCellName();

    Host getHost();

    /** The nodes this container spans: a cell's managed nodes, a node itself. */
    Set<? extends Node> getNodes();

    /** The wsadmin containment path of the container, such as /Cell:c/Node:n. */
    String getContainmentPath();

    /** The wsadmin configuration type of the container (Cell, Node, ServerCluster, …). */
    String getWasConfigIdType();

    /** The kind of deployment target the container is to wsadmin. */
    String getWasTargetType();

    /** The container's kind in messages, such as "cell" or "node". */
    String getShortTypeDescription();
}
