/*
 * Answers two environment queries, each by checking read permission on the environment id and then
 * delegating to the SQL environment service, whose Scala results asJava turns into Java lists.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.EnvironmentService;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.DeploymentInfo;
import com.torrotro.deployit.engine.api.dto.Ordering;
import com.torrotro.deployit.engine.api.dto.Paging;
import com.torrotro.deployit.repository.SqlEnvironmentService;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static scala.jdk.javaapi.CollectionConverters.asJava;

/** The applications deployed to an environment and its hosts with their last deployment, from the repository's relations; needs read permission on the environment. */
@Controller
public class EnvironmentResource extends AbstractSecuredResource implements EnvironmentService {

    /**
     * Injected by Spring; the name filter, paging and ordering are passed to it unchanged.
     */
    @Autowired
    private SqlEnvironmentService environmentService;

    @Override
    public List<ConfigurationItemId> getDeployedApplicationsByEnvironment(String id, String deployedAppName, Paging paging, Ordering ordering) {
        // The permission is checked on the environment id itself before the query runs, and the
        // same check guards getHostsByEnvironment.
        checkPermission(PlatformPermissions.READ, id);
        return asJava(environmentService.findDeployedApplications(id, deployedAppName, paging, ordering));
    }

    @Override
    public List<DeploymentInfo> getHostsByEnvironment(String id, String hostName, Paging paging, Ordering ordering) {
        checkPermission(PlatformPermissions.READ, id);
        // The interface requires a Java List, so asJava wraps the Scala result the service
        // returns.
        return asJava(environmentService.findHosts(id, hostName, paging, ordering));
    }
}
