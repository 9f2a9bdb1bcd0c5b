/*
 * Declares paged lookups among environments, hosts and deployed applications; each method takes an
 * environment or host id, a name argument and a PageRequest.
 */
package com.torrotro.deployit.mcp.spi;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;

import java.util.List;

public interface DeploymentInfoPort {
    List<ConfigurationItemId> deployedApplicationsByEnvironment(String environmentId, String name, PageRequest page);

    /**
     * Hosts and environments come back as DeploymentInfo, while deployed applications come back
     * only as ConfigurationItemId.
     */
    List<DeploymentInfo> hostsByEnvironment(String environmentId, String name, PageRequest page);

    List<ConfigurationItemId> deployedApplicationsByHost(String hostId, String name, PageRequest page);

    List<DeploymentInfo> environmentsByHost(String hostId, String name, PageRequest page);
}
