/*
 * Adapts the DeploymentInfoPort queries onto the core services. Environment-scoped lookups go to
 * EnvironmentService and host-scoped lookups go to HostService, with the id and name filter passed
 * through unchanged. Each call turns the same PageRequest into a fresh Paging and Ordering before
 * delegating, and the service's result list is returned as is.
 */
package com.torrotro.deployit.mcp.plugin;

import com.torrotro.deployit.core.api.EnvironmentService;
import com.torrotro.deployit.core.api.HostService;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.mcp.spi.DeploymentInfoPort;
import com.torrotro.deployit.mcp.spi.PageRequest;

import java.util.List;
import java.util.Objects;

public final class DeploymentInfoPortAdapter implements DeploymentInfoPort {
    private final EnvironmentService environmentService;
    private final HostService hostService;

    public DeploymentInfoPortAdapter(EnvironmentService environmentService, HostService hostService) {
        // Both services are checked here, so a missing dependency fails at construction with a
        // named message instead of at the first query.
        this.environmentService = Objects.requireNonNull(environmentService, "environmentService must not be null");
        this.hostService = Objects.requireNonNull(hostService, "hostService must not be null");
    }

    @Override
    public List<ConfigurationItemId> deployedApplicationsByEnvironment(String environmentId, String nameFilter, PageRequest page) {
        return environmentService.getDeployedApplicationsByEnvironment(environmentId, nameFilter, paging(page), ordering(page));
    }

    @Override
    public List<DeploymentInfo> hostsByEnvironment(String environmentId, String nameFilter, PageRequest page) {
        return environmentService.getHostsByEnvironment(environmentId, nameFilter, paging(page), ordering(page));
    }

    @Override
    public List<ConfigurationItemId> deployedApplicationsByHost(String hostId, String nameFilter, PageRequest page) {
        return hostService.findDeployedApplications(hostId, nameFilter, paging(page), ordering(page));
    }

    @Override
    public List<DeploymentInfo> environmentsByHost(String hostId, String nameFilter, PageRequest page) {
        return hostService.getEnvironmentsByHost(hostId, nameFilter, paging(page), ordering(page));
    }

    /**
     * Copies the page number and results-per-page straight across. Because page is dereferenced,
     * callers must pass a non-null PageRequest.
     */
    private static Paging paging(PageRequest page) {
        return new Paging(page.page(), page.resultsPerPage());
    }

    /**
     * Wraps the request's order value in an Ordering; within one call, the same PageRequest feeds
     * both this method and paging.
     */
    private static Ordering ordering(PageRequest page) {
        return new Ordering(page.order());
    }
}
