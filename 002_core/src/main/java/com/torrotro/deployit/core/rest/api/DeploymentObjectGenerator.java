/*
 * Builds the Deployment object for an initial deployment or an update of an application version to
 * an environment. When the server configuration enables dependency resolution, both entry points
 * resolve groups of required deployments through the dependency service. Each resolved entry
 * becomes an update if the application is already deployed, or an initial deployment otherwise.
 * The first deployment of the last group is returned as the main deployment, carrying the earlier
 * groups as required deployments. Without dependency resolution a single initial or update
 * deployment is generated directly.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Provisionable;
import com.torrotro.deployit.plugin.api.udm.ProvisioningPackage;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.dependency.DependencyService;
import com.torrotro.deployit.service.dependency.DeploymentResult;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.GeneratedDeployeds;
import com.torrotro.deployit.service.version.VersionService;
import com.torrotro.xlplatform.utils.Implicits;
import com.torrotro.xlplatform.utils.SecureRandomHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.hashids.Hashids;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class DeploymentObjectGenerator {

    private static final Logger logger = LoggerFactory.getLogger(DeploymentObjectGenerator.class);

    private final DeployedService deployedService;
    private final RepositoryService repositoryService;
    private final DependencyService dependencyService;
    private final VersionService versionService;
    private final PermissionChecker permissionChecker;

    @Autowired
    DeploymentObjectGenerator(DeployedService deployedService, RepositoryService repositoryService,
                              DependencyService dependencyService,
                              VersionService versionService,
                              PermissionChecker permissionChecker) {
        this.deployedService = deployedService;
        this.repositoryService = repositoryService;
        this.dependencyService = dependencyService;
        this.permissionChecker = permissionChecker;
        this.versionService = versionService;
    }

    /**
     * With dependency resolution the initial path still yields update deployments for any required
     * application already in the environment.
     */
    Deployment forInitial(Version version, Environment env) {
        if (isDependencyResolutionEnabled()) {
            return mainDeployment(generateMultiDeployments(version, env));
        }
        return generateInitialDeployment(version, env, Collections.emptyMap());
    }

    /**
     * Under dependency resolution the given deployedApplication is not used; the resolver decides
     * per application whether it is an update.
     */
    Deployment forUpdate(DeployedApplication deployedApplication, Version newVersion, Environment env) {
        if (isDependencyResolutionEnabled()) {
            return mainDeployment(generateMultiDeployments(newVersion, env));
        }
        return generateUpdateDeployment(deployedApplication, newVersion);
    }

    private Deployment mainDeployment(List<List<Deployment>> deployments) {
        // The first deployment of the last group is the main one and the earlier groups become its
        // requirements; for groups [[A],[B,C],[D]] the result is D with required groups
        // [[A],[B,C]]. An empty last group makes get() throw NoSuchElementException.
        Deployment deployment = deployments.get(deployments.size() - 1).stream().findFirst().get();
        deployment.setGroupedRequiredDeployments(deployments.subList(0, deployments.size() - 1));
        return deployment;
    }

    private Deployment generateInitialDeployment(Version version, Environment env, Map<String, String> userProvidedPlaceholders) {
        DeployedApplication deployedApplication = deployedService.generateDeployedApplication(Type.valueOf(DeployedApplication.class), version, env, userProvidedPlaceholders);
        // Only provisioning packages with a Provisionable deployable keep the user-provided
        // placeholders as unresolved placeholders.
        if (isProvisioning(version)) {
            deployedApplication.setUnresolvedPlaceholders(userProvidedPlaceholders);
        }
        return DeploymentWriter.createDeployment(deployedApplication, Deployment.DeploymentType.INITIAL);
    }

    private String hashId(String salt) {
        Hashids hashids = new Hashids(salt);
        return hashids.encode(getNextRandomBytes(3));
    }

    /**
     * Each random byte in -128..127 is widened to int before Math.abs, so values fall in 0..128
     * and stay non-negative for Hashids.
     */
    private long[] getNextRandomBytes(int n) {
        byte[] bytes = new byte[n];
        SecureRandomHolder.nextBytes(bytes);
        return IntStream.range(0, bytes.length)
                .map(idx -> Math.abs(bytes[idx]))
                .asLongStream()
                .toArray();
    }

    private List<List<Deployment>> generateMultiDeployments(Version newVersion, Environment environment) {
        List<List<Deployment>> result = Lists.newArrayList();

        // The resolution strategy comes from a placeholder named dependencyResolution, resolved
        // for this version and environment.
        String dependencyResolution = versionService.resolvePlaceHolder("dependencyResolution", newVersion, environment);

        try {
            List<List<DeploymentResult>> possibleDeployments = Implicits.listOfListToJavaListOfList(dependencyService.resolveMultiDeployment(environment.getId(), newVersion, dependencyResolution));

            // Existing deployed applications for all groups are loaded in one repository read and
            // indexed by id, instead of one read per entry.
            List<String> deployedApplicationsIds = possibleDeployments.stream().flatMap(Collection::stream)
                    .filter(DeploymentResult::hasDeployedApplication)
                    .map(DeploymentResult::deployedApplicationId)
                    .collect(Collectors.toList());

            Map<String, DeployedApplication> deployedApplicationsMap = repositoryService
                    .read(deployedApplicationsIds, Integer.MAX_VALUE, false).stream()
                    .collect(Collectors.toMap(ConfigurationItem::getId, ci -> castAndCheck(ci, DeployedApplication.class)));

            // Group order and entry order from the resolver are kept in the result, which
            // mainDeployment relies on.
            possibleDeployments.forEach(pd -> {
                List<Deployment> deploymentResults = new ArrayList<>();
                pd.forEach(possibleDeployment -> {
                    if (possibleDeployment.hasDeployedApplication()) {
                        DeployedApplication deployedApplication = deployedApplicationsMap.get(possibleDeployment.deployedApplicationId());
                        deploymentResults.add(generateUpdateDeployment(deployedApplication, castAndCheck(repositoryService.read(possibleDeployment.udmVersionId()), Version.class)));
                    } else {
                        deploymentResults.add(generateInitialDeployment(castAndCheck(repositoryService.read(possibleDeployment.udmVersionId()), Version.class), environment, Collections.emptyMap()));
                    }
                });
                result.add(deploymentResults);
            });
        } catch (IllegalArgumentException e) {
            throw new InvalidDeploymentException(e.getMessage());
        }

        // Runs outside the try, so its exceptions propagate unchanged; it checks the main
        // deployment together with all groups.
        permissionChecker.checkPermission(result.get(result.size() - 1).stream().findFirst().get(), result);

        return result;
    }

    private <T extends ConfigurationItem> T castAndCheck(ConfigurationItem ci, Class<T> clazz ) {
        // Fails with a message naming the item and the expected simple class name when the item is
        // not of that type.
        Checks.checkArgument(clazz.isAssignableFrom(ci.getClass()), "%s is not a %s", ci, clazz.getSimpleName());
        return clazz.cast(ci);
    }

    private Deployment generateUpdateDeployment(DeployedApplication previousDeployedApplication, Version newVersion) {
        GeneratedDeployeds upgradedDeployeds = deployedService.generateUpgradedDeployeds(previousDeployedApplication, newVersion);
        DeployedApplication updatedDeployedApplication = deployedService.generateUpdateDeployedApplication(previousDeployedApplication, newVersion);
        logger.debug("Generated upgrade deployed application [{}] with version [{}] and env [{}]", updatedDeployedApplication, updatedDeployedApplication.getVersion(), updatedDeployedApplication.getEnvironment());
        logger.debug("Upgrade deployed application contains [{}] deployeds", updatedDeployedApplication.getDeployeds());

        Deployment deployment = DeploymentWriter.createDeployment(updatedDeployedApplication, Deployment.DeploymentType.UPDATE);
        // The permission check runs before validation messages and deployeds are added, so a
        // denied check returns no deployment at all.
        permissionChecker.checkPermission(deployment);

        // Validation messages of the previous deployed application are carried over to the updated
        // one.
        updatedDeployedApplication.get$validationMessages().addAll(previousDeployedApplication.get$validationMessages());
        deployment.setDeployeds(DeploymentWriter.convertDeployeds(upgradedDeployeds.getDeployeds()));
        return deployment;
    }

    private boolean isDependencyResolutionEnabled() {
        return ServerConfiguration.getInstance().isServerResolveApplicationDependencies();
    }

    private boolean isProvisioning(Version version) {
        // True only for a ProvisioningPackage that has at least one Provisionable deployable.
        return version instanceof ProvisioningPackage && Optional.ofNullable(version)
                .filter(v -> v.getDeployables().stream().filter(d -> d instanceof Provisionable).findAny().isPresent())
                .isPresent();
    }
}
