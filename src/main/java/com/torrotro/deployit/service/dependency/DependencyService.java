/*
 * Works out which application versions an environment needs deployed for a version's dependencies,
 * and blocks undeployments that a remaining application depends on. Both read the repository.
 * Dependencies are named as application name to version name, found by exact application name. An
 * unknown version and a blocked undeployment both throw a DependencyException, answered with
 * status 400.
 */
package com.torrotro.deployit.service.dependency;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.xld.AppliedDistribution;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.server.api.util.IdGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolves the application dependencies of a version (application name to version name) against an
 * environment: what must be deployed with it, and what an undeployment would break.
 */
@Component
public class DependencyService {
    private final RepositoryService repository;

    @Autowired
    public DependencyService(RepositoryService repository) {
        this.repository = repository;
    }

    /** The deployments a version needs: its dependencies not yet deployed in the asked version first, the version itself last. */
    public List<DeploymentResult> resolveMultiDeployment(String environmentId, Version version) {
        List<DeploymentResult> result = new ArrayList<>();
        // The seen set is shared across the whole recursion, so each version id is visited once.
        // This stops cycles (A needs B, B needs A) and keeps a version needed by several
        // dependents from being listed twice.
        resolve(environmentId, version, result, new HashSet<>());
        return result;
    }

    private void resolve(String environmentId, Version version, List<DeploymentResult> result, Set<String> seen) {
        // A version already visited adds nothing. In the cycle A→B→A, resolving A marks A,
        // recurses into B, B's reference back to A returns here, so B is added first and then A.
        if (!seen.add(version.getId())) return;
        version.getApplicationDependencies().forEach((name, versionName) -> {
            Version dependency = findVersion(name, versionName);
            Optional<DeployedApplication> deployed = deployedOn(environmentId, dependency.getApplication());
            // A dependency is skipped only when the environment already runs exactly that version
            // id. Example: A 2.0 needs B 1.0 and the environment has B 0.9, so B 1.0 is resolved
            // and added before A.
            if (!deployed.isPresent() || !deployed.get().getVersion().getId().equals(dependency.getId())) {
                resolve(environmentId, dependency, result, seen);
            }
        });
        // Dependencies are appended by the recursion before this line, so the version itself
        // always comes after them. Its current deployment, if any, is kept as what the deployment
        // would update.
        result.add(new DeploymentResult(version, deployedOn(environmentId, version.getApplication()).map(AppliedDistribution.class::cast)));
    }

    /** Refuses to undeploy a package that another application on the environment depends on. */
    public void validateDependenciesNotBrokenOnUndeploy(String environmentId, DeploymentPackage deploymentPackage) {
        String name = deploymentPackage.getApplication().getName();
        // Only deployed applications directly under the environment are checked. Those with no
        // version are skipped, and the first one listing this application's name as a dependency
        // stops the undeployment.
        for (DeployedApplication other : repository.<DeployedApplication>listEntities(new SearchParameters().setType(Type.valueOf(DeployedApplication.class)).setParent(environmentId))) {
            if (other.getVersion() != null && other.getVersion().getApplicationDependencies().containsKey(name)) {
                throw new DependencyException("Application \"%s\" cannot be undeployed: \"%s\" depends on it", name, other.getName());
            }
        }
    }

    private Version findVersion(String applicationName, String versionName) {
        // Several applications can share a name in different directories. The first whose id plus
        // the version's last segment exists is used, e.g. "Applications/dir/app" and "1.0" give
        // "Applications/dir/app/1.0".
        for (Application application : repository.<Application>listEntities(new SearchParameters().setType(Type.valueOf(Application.class)).setName(applicationName).setExactNameSearch(true))) {
            String id = IdGenerator.generateId(application.getId(), versionName);
            if (repository.exists(id)) return repository.read(id);
        }
        throw new DependencyException("Unable to satisfy application dependencies: no version \"%s\" of application \"%s\"", versionName, applicationName);
    }

    private Optional<DeployedApplication> deployedOn(String environmentId, Application application) {
        // generateId keeps only the last segment of the application id, so "Environments/dev" and
        // "Applications/dir/app" give "Environments/dev/app".
        String id = IdGenerator.generateId(environmentId, application.getId());
        return repository.exists(id) ? Optional.of(repository.read(id)) : Optional.empty();
    }

    @SuppressWarnings("serial")
    @HttpResponseCodeResult(statusCode = 400)
    static class DependencyException extends DeployitException {
        DependencyException(String message, Object... args) {
            super(message, args);
        }
    }
}
