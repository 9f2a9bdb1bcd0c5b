package com.torrotro.deployit.plugin.wls.container;

import com.torrotro.deployit.plugin.api.flow.Step;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.plugin.overthere.HostContainer;
import com.torrotro.deployit.plugin.python.DerivedProperty;
import com.torrotro.deployit.plugin.python.PythonManagedContainer;

import java.util.List;
import java.util.Set;

/**
 * <p>Abstract WebLogic topology item.</p> <p>A WebLogic container belongs to a domain and has a set of servers.</p>
 */
public interface WlsContainer extends PythonManagedContainer, HostContainer {

    /**
     * @return the WebLogic domain this container is part of
     */
    Domain getDomain();

    /**
     * @return the object name for this container
     */
    @DerivedProperty(value = "objectName")
    String getObjectName();

    /**
     * @return Hosts for which this container has servers.
     */
    Set<Host> getHosts();

    /**
     * @return servers belonging to this container
     */
    Set<Server> getServers();

    /**
     * Plan order at which this container is stopped; getStartOrder is the start counterpart.
     */
    int getStopOrder();

    int getStartOrder();

    /**
     * Steps that start this container, placed at the given plan order; getStopSteps builds the
     * matching stop steps.
     */
    List<Step> getStartSteps(int order);

    List<Step> getStopSteps(int order);
}
