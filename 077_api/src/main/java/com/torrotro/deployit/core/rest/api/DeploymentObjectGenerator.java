/*
 * Builds Deployment objects for an initial or update deployment of an application version to an
 * environment. The ServerConfiguration dependency setting picks the path. Without it, one
 * deployment is built directly. With it, DependencyService returns groups of versions, and each
 * version becomes an initial or update deployment. The first deployment of the last group is
 * returned, with the earlier groups attached as required deployments. PermissionChecker is called
 * for every update deployment and once more for the whole grouped result.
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
import com.torrotro.deployit.service.deployment.ResolvedPlaceholderGenerator;
import com.torrotro.deployit.service.replacement.ConsolidatedDictionary;
import com.torrotro.deployit.service.replacement.Dictionaries;
import com.torrotro.deployit.service.version.VersionService;
import com.torrotro.xlplatform.utils.Implicits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import scala.Tuple2;

/**
 * Spring component: every collaborator comes in through the constructor and is held final, so the
 * generator keeps no per-call state.
 */
@Component
class DeploymentObjectGenerator {

    private static final Logger logger = LoggerFactory.getLogger(DeploymentObjectGenerator.class);
    private final DeployedService deployedService;
    private final RepositoryService repositoryService;
    private final DependencyService dependencyService;
    private final VersionService versionService;
    private final PermissionChecker permissionChecker;

    @Autowired
    DeploymentObjectGenerator(DeployedService deployedService, RepositoryService repositoryService, DependencyService dependencyService, VersionService versionService, PermissionChecker permissionChecker) {
        this.deployedService = deployedService;
        this.repositoryService = repositoryService;
        this.dependencyService = dependencyService;
        this.permissionChecker = permissionChecker;
        this.versionService = versionService;
    }

    // Use for initial deployments
    Deployment forInitial(final Version version, final Environment env) {
        // With dependency resolution on, the main deployment carries the version's dependencies as
        // grouped required deployments. Otherwise a single initial deployment is built with an
        // empty map of user placeholders.
        if (isDependencyResolutionEnabled()) {
            // Use dependency generator
            return mainDeployment(generateMultiDeployments(version, env));
        } else {
            // Default
            return generateInitialDeployment(version, env, Collections.emptyMap());
        }
    }

    // Use for update deployments
    Deployment forUpdate(final DeployedApplication deployedApplication, final Version newVersion,
                         final Environment env) {
        // On this path deployedApplication is not read; whether each version is updated or newly
        // deployed comes from the dependency results.
        if (isDependencyResolutionEnabled()) {
            return mainDeployment(generateMultiDeployments(newVersion, env));

        } else {
            // Without dependency resolution env is not used: the dictionary is taken from the
            // existing deployed application's own environment.
            return generateUpdateDeployment(deployedApplication, newVersion);
        }

    }

    /**
     * The last group holds the requested application and its first deployment is the main one;
     * every earlier group is attached in order. Example: groups [[A], [B, C], [D]] give D with
     * required groups [[A], [B, C]]. An empty outer list or an empty last group makes this throw.
     */
    private Deployment mainDeployment(List<List<Deployment>> deployments) {
        Deployment deployment = deployments.get(deployments.size() - 1).stream().findFirst().get();
        deployment.setGroupedRequiredDeployments(deployments.subList(0, deployments.size() - 1));
        return deployment;
    }

    /**
     * Combines the environment's dictionaries filtered by the version with the user entries,
     * generates the deployed application from that dictionary and records resolved placeholders on
     * the deployment.
     */
    private Deployment generateInitialDeployment(final Version version, final Environment env,
                                                 final Map<String, String> userProvidedPlaceholders) {
        final ConsolidatedDictionary dictionary =
                Dictionaries.of(env).filterBy(version).withAdditionalEntries(userProvidedPlaceholders).consolidate();
        final DeployedApplication deployedApplication =
                deployedService.generateDeployedApplication(Type.valueOf(DeployedApplication.class), version, env, dictionary);

        // User placeholders are kept as unresolved only for provisioning packages with at least
        // one Provisionable deployable.
        if (isProvisioning(version)) {
            deployedApplication.setUnresolvedPlaceholders(userProvidedPlaceholders);
        }

        Deployment deployment = DeploymentWriter.createDeployment(deployedApplication, Deployment.DeploymentType.INITIAL);
        ResolvedPlaceholderGenerator.generateAndAdd(deployment, dictionary);
        return deployment;
    }

    private List<List<Deployment>> generateMultiDeployments(Version newVersion, Environment environment) {
        List<List<Deployment>> result = Lists.newArrayList();
        // The resolved dependencyResolution value steers the DependencyService, and the dictionary
        // returned with it is applied again to every generated deployment.
        Tuple2<String, ConsolidatedDictionary> resolvedTuple = versionService.resolvePlaceHolder("dependencyResolution", newVersion, environment);
        String dependencyResolution = resolvedTuple._1;
        ConsolidatedDictionary dictionary = resolvedTuple._2;

        try {
            List<List<DeploymentResult>> possibleDeployments = Implicits.listOfListToJavaListOfList(dependencyService.resolveMultiDeployment(environment.getId(), newVersion, dependencyResolution));
            // Ids of already-deployed applications across all groups are collected so they are
            // read from the repository in one call rather than once per result.
            List<String> deployedApplicationsIds = possibleDeployments.stream().flatMap(Collection::stream)
                    .filter(DeploymentResult::hasDeployedApplication)
                    .map(DeploymentResult::deployedApplicationId)
                    .collect(Collectors.toList());

            // Each read item must be a DeployedApplication or castAndCheck fails.
            Map<String, DeployedApplication> deployedApplicationsMap = repositoryService.read(deployedApplicationsIds, Integer.MAX_VALUE, false)
                    .stream().collect(Collectors.toMap(ConfigurationItem::getId, ci -> castAndCheck(ci, DeployedApplication.class)));

            possibleDeployments.forEach(pd -> {
                List<Deployment> deploymentResults = new ArrayList<>();
                pd.forEach(possibleDeployment -> {
                    //deployed application already there - update deployment
                    if (possibleDeployment.hasDeployedApplication()) {
                        DeployedApplication deployedApplication = deployedApplicationsMap.get(possibleDeployment.deployedApplicationId());
                        Deployment deployment = generateUpdateDeployment(deployedApplication, castAndCheck(repositoryService.read(possibleDeployment.udmVersionId()), Version.class));
                        ResolvedPlaceholderGenerator.generateAndAdd(deployment, dictionary);
                        deploymentResults.add(deployment);

                    } else {
                        //deployed application not there - initial deployment
                        Deployment deployment = generateInitialDeployment(castAndCheck(repositoryService.read(possibleDeployment.udmVersionId()), Version.class), environment, Collections.emptyMap());
                        ResolvedPlaceholderGenerator.generateAndAdd(deployment, dictionary);
                        deploymentResults.add(deployment);
                    }

                });
                result.add(deploymentResults);
            });

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException thrown anywhere in the try is rethrown as
            // InvalidDeploymentException with the same message.
            throw new InvalidDeploymentException(e.getMessage());
        }

        // Runs after all groups are built and outside the try, so a denial is not converted; it
        // receives the main deployment and every group.
        permissionChecker.checkPermission(result.get(result.size() - 1).stream().findFirst().get(), result);
        return result;
    }

    /**
     * Checks that the item's class is clazz or a subtype before casting, so a mismatch fails with
     * a message naming the item and the expected type.
     */
    private <T extends ConfigurationItem> T castAndCheck(ConfigurationItem ci, Class<T> clazz) {
        Checks.checkArgument(clazz.isAssignableFrom(ci.getClass()), "%s is not a %s", ci, clazz.getSimpleName());
        return clazz.cast(ci);
    }

    private Deployment generateUpdateDeployment(final DeployedApplication previousDeployedApplication,
                                                final Version newVersion) {

        logger.debug("Creating upgrade deployed application from: [{}] with new version [{}]", previousDeployedApplication, newVersion);
        final ConsolidatedDictionary dictionary = Dictionaries.of(previousDeployedApplication.getEnvironment()).filterBy(newVersion).consolidate();
        // The upgraded deployeds are generated apart from the updated application and later
        // replace the deployeds on the written deployment.
        final GeneratedDeployeds upgradedDeployeds = deployedService.generateUpgradedDeployeds(previousDeployedApplication, newVersion);

        final DeployedApplication updatedDeployedApplication = deployedService.generateUpdateDeployedApplication(previousDeployedApplication, newVersion, dictionary);
        logger.debug("Generated upgrade deployed application [{}] with version [{}] and env [{}]", updatedDeployedApplication, updatedDeployedApplication.getVersion(), updatedDeployedApplication.getEnvironment());
        logger.debug("Upgrade deployed application contains [{}] deployeds", updatedDeployedApplication.getDeployeds());
        final Deployment deployment = DeploymentWriter.createDeployment(updatedDeployedApplication, Deployment.DeploymentType.UPDATE);

        // Permission is checked before validation messages are merged and deployeds are set, so a
        // denial stops the method before those steps.
        permissionChecker.checkPermission(deployment);

        updatedDeployedApplication.get$validationMessages().addAll(previousDeployedApplication.get$validationMessages());
        deployment.setDeployeds(DeploymentWriter.convertDeployeds(upgradedDeployeds.getDeployeds()));

        ResolvedPlaceholderGenerator.generateAndAdd(deployment, dictionary);
        return deployment;
    }

    private boolean isDependencyResolutionEnabled() {
        return ServerConfiguration.getInstance().isServerResolveApplicationDependencies();
    }

    /**
     * True only for a ProvisioningPackage with at least one Provisionable deployable; instanceof
     * already rules out null.
     */
    private boolean isProvisioning(final Version version) {
        return version instanceof ProvisioningPackage
                && Optional.ofNullable(version)
                .filter(v -> v.getDeployables().stream().anyMatch(d -> d instanceof Provisionable))
                .isPresent();
    }


}
