/*
 * Answers host queries: each of the three methods checks read permission on the host id, then
 * delegates to the SQL host service. Only the deployed-applications lookup needs asJava to convert
 * a Scala result, while the environment list and count already come back in Java types.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.HostService;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.repository.SqlHostService;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static scala.jdk.javaapi.CollectionConverters.asJava;

/** The applications deployed to a host and the environments holding it, from the repository's relations; needs read permission on the host. */
@Controller
public class HostResource extends AbstractSecuredResource implements HostService {

    /**
     * Injected by Spring; filters, paging and ordering go to it unchanged.
     */
    @Autowired
    private SqlHostService hostService;

    @Override
    public List<ConfigurationItemId> findDeployedApplications(String configurationItemId, String deployedAppName, Paging paging, Ordering ordering) {
        checkPermission(PlatformPermissions.READ, configurationItemId);
        return asJava(hostService.findDeployedApplications(configurationItemId, deployedAppName, paging, ordering));
    }

    @Override
    public List<DeploymentInfo> getEnvironmentsByHost(String id, String environmentName, Paging paging, Ordering ordering) {
        checkPermission(PlatformPermissions.READ, id);
        // No conversion is needed because listEnvironments already returns a Java List of
        // DeploymentInfo.
        return hostService.listEnvironments(id, environmentName, paging, ordering);
    }

    /**
     * Counts with the same host id and name filter as getEnvironmentsByHost but without paging, so
     * it gives the total across all pages.
     */
    @Override
    public Long countEnvironmentsByHost(String id, String environmentName) {
        checkPermission(PlatformPermissions.READ, id);
        return hostService.countEnvironments(id, environmentName);
    }
}
