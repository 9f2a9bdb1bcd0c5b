package com.torrotro.deployit.ci;

import java.io.Serializable;
import java.util.List;

/**
 * Implemented by Configuration Items that are aware of the servers that are load-balanced by themselves.
 *
 */
public interface LoadBalancedServerAware extends Serializable {
    /**
     * These are the protocols supported by this load balancer.
     * @return List of supported protocols e.g [WEBLOGIC, HTTP_PROXY]
     */
    List<LoadBalancingProtocol> getSupportedProtocols();

    /**
     * Get load-balanced servers list for the given protocol
     * @return List of servers e.g [APP1:8080, APP3:9080]
     */
    List<ListenServer> getLoadBalancedServers(LoadBalancingProtocol protocol);

}
