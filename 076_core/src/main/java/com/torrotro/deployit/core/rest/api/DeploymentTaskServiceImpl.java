/*
 * Prepares deployment objects (initial, update and undeploy), generates deployeds for them,
 * validates them, registers them as engine tasks and builds step previews. The prepare and
 * generate methods return a Deployment that the caller edits and sends back. createTask then
 * validates it, including folder copy-strategy checks that attach warnings or errors to deployeds,
 * registers a task specification and publishes events; startDeploymentTask later queues that task.
 * Previews live in a Guava cache keyed by deployment id, and each entry owns a work directory that
 * the removal listener deletes when the entry is invalidated or sits unread for five minutes. Most
 * entry points first drop the deployment's cached preview, so the next preview is built from the
 * deployment as last sent.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.typesafe.config.Config;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.engine.api.dto.AbstractDto;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.engine.spi.event.TaskCreatedEvent;
import com.torrotro.deployit.engine.spi.event.TaskStartedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import com.torrotro.deployit.engine.tasker.PreviewStepAdapter;
import com.torrotro.deployit.engine.tasker.StepBlock;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.event.DeployedChangeEventHandler;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.io.copy.CopyUtil;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.plugin.file.FileCopyStrategy;
import com.torrotro.deployit.plugin.overthere.CopyStrategyName;
import com.torrotro.deployit.plugin.overthere.DefaultCopyStrategyName;
import com.torrotro.deployit.repository.DictionaryRepository;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.DeploymentTaskService;
import com.torrotro.deployit.service.deployment.GeneratedDeployeds;
import com.torrotro.deployit.service.deployment.ResolvedPlaceholderGenerator;
import com.torrotro.deployit.service.deployment.RollbackService;
import com.torrotro.deployit.service.deployment.TaskSpecificationService;
import com.torrotro.deployit.service.externalproperties.ExternalPropertiesResolver;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.spring.BeanWrapper;
import com.torrotro.deployit.util.StreamFactoryUtil;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlplatform.config.ConfigurationHolder;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static ai.digital.deploy.core.common.security.permission.DeployitPermissions.DEPLOY_INITIAL;
import static ai.digital.deploy.core.common.security.permission.DeployitPermissions.DEPLOY_UPGRADE;
import static ai.digital.deploy.core.common.security.permission.DeployitPermissions.TASK_PREVIEWSTEP;
import static ai.digital.deploy.core.common.security.permission.DeployitPermissions.UNDEPLOY;
import static com.google.common.base.Predicates.instanceOf;
import static com.google.common.base.Predicates.or;
import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.find;
import static com.google.common.collect.Iterables.size;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.api.DeploymentUtils.checkAndCast;
import static com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType.UNDEPLOYMENT;
import static com.torrotro.deployit.plugin.api.Deprecations.deprecated;
import static com.torrotro.deployit.plugin.api.reflect.Type.valueOf;
import static java.lang.Integer.parseInt;
import static java.lang.String.format;
import static java.util.Objects.isNull;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Stream.concat;

/**
 * Service that handles the preparation, generation and deployment of {@link Deployment deployments} and does the preview generation.
 *
 */
@Service
public class DeploymentTaskServiceImpl extends AbstractTaskResource implements DeploymentTaskService {
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    @Qualifier("externalPropertiesResolverImpl")
    private ExternalPropertiesResolver externalPropertiesResolver;
    @Autowired
    private DeployedService deployedService;
    @Autowired
    private RollbackService rollbackService;
    /**
     * The engine is held in a wrapper and fetched with get() at each use instead of being stored
     * directly.
     */
    @Autowired
    private BeanWrapper<TaskExecutionEngine> engine;
    @Autowired
    private Validator validator;
    @Autowired
    private PermissionChecker permissionChecker;
    @Autowired
    private DeploymentObjectGenerator deploymentObjectGenerator;
    @Autowired
    @Qualifier("taskSpecificationService")
    private TaskSpecificationService taskSpecificationService;

    @Autowired
    private DictionaryRepository dictionaryRepository;

    /**
     * Maps a deployment id to its built preview plus the work directory holding its files. Guava
     * evicts expired entries lazily during other cache operations, which is why many methods call
     * cleanUp() first. Any removal, whether by expiry, invalidate or invalidateAll, passes through
     * PreviewCleaner, which deletes the entry's work directory.
     */
    private final Cache<String, PreviewWithWorkdir<?>> previewCache = CacheBuilder.newBuilder()
            .expireAfterAccess(5, TimeUnit.MINUTES)
            .removalListener(new PreviewCleaner()).build();

    /**
     * Compared against the archive type that the stream factory reports for a source file name, to
     * decide how autodetect would treat the file.
     */
    private static final List<String> TAR_ARCHIVE_TYPES = Arrays.asList("tar", "tar.gz", "tar.bz2");
    private static final List<String> ZIP_ARCHIVE_TYPES = Arrays.asList("zip", "jar");
    /**
     * Copy strategy names that cannot honour the stripComponents or members options; see
     * isIncompatibleZipStrategy.
     */
    private static final List<String> ZIP_STRATEGIES = Arrays.asList("ZipWindows", "ZipUnix", "Zip");

    private static final Logger logger = LoggerFactory.getLogger(DeploymentTaskServiceImpl.class);


    /**
     * Runs at bean shutdown. invalidateAll sends every remaining entry through the removal
     * listener so its work directory is deleted, and cleanUp performs any maintenance still
     * pending.
     */
    @PreDestroy
    private void cleanCache() {
        previewCache.invalidateAll();
        previewCache.cleanUp();
    }

    /**
     * The deployed application id is built from the environment and application ids, so both CIs
     * must exist first; a missing one raises NotFoundException naming that id.
     */
    @Override
    public boolean isDeployed(String applicationId, String environmentId) {
        logger.trace("isDeployed {}, {}", applicationId, environmentId);
        checkNotNull(applicationId, "application");
        checkNotNull(environmentId, "environment");

        checkCiExists(applicationId);
        checkCiExists(environmentId);

        return repositoryService.exists(IdGenerator.generateId(environmentId, applicationId));
    }

    /**
     * Reads and type-checks both CIs and resolves external properties before checking
     * DEPLOY_INITIAL on the environment. Only then does it ask the generator for the initial
     * Deployment. cleanUp here only flushes expired previews.
     */
    @Override
    public Deployment prepareInitial(String versionId, String environmentId) {
        previewCache.cleanUp();
        logger.trace("prepareInitial {}, {}", versionId, environmentId);
        checkNotNull(versionId, "version");
        checkNotNull(environmentId, "environment");
        Version version = checkAndCast(repositoryService.read(versionId), Version.class);
        Environment env = checkAndCast(repositoryService.read(environmentId), Environment.class);
        externalPropertiesResolver.resolveExternalProperties(version, env);
        permissionChecker.checkPermission(DEPLOY_INITIAL(), env);
        return deploymentObjectGenerator.forInitial(version, env);
    }

    /**
     * Permission is checked on the environment of the currently deployed application before the
     * new version is read. That environment is also the one used to build the update Deployment.
     */
    @Override
    public Deployment prepareUpdate(String versionId, String deployedApplicationId) {
        previewCache.cleanUp();
        logger.trace("prepareUpgrade {}, {}", versionId, deployedApplicationId);
        checkNotNull(versionId, "version");
        checkNotNull(deployedApplicationId, "deployedApplication");
        DeployedApplication deployedApplication = checkAndCast(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        Environment env = deployedApplication.getEnvironment();
        permissionChecker.checkPermission(DEPLOY_UPGRADE(), env);
        Version newVersion = checkAndCast(repositoryService.read(versionId), Version.class);
        externalPropertiesResolver.resolveExternalProperties(deployedApplication, newVersion, env);
        return deploymentObjectGenerator.forUpdate(deployedApplication, newVersion, env);
    }

    /**
     * Recomputes the automatic deployeds for this deployment and, recursively, for every grouped
     * required deployment. The permission check runs before the recursion. The deployment's
     * existing deployeds are handed to the service as the already-present set, then the
     * deployment's list is cleared and refilled with the service's result. getDeployeds rejects a
     * deployment holding anything other than Deployed or EmbeddedDeployed items.
     */
    @Override
    public Deployment prepareAutoDeployeds(Deployment deployment) {
        previewCache.cleanUp();
        logger.trace("updateDeployeds {}", deployment);
        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        final Version version = deployedApplication.getVersion();
        final Environment environment = deployedApplication.getEnvironment();

        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        List<Deployed> additionalDeployeds = deployedService.createDeployedsForNonExistingCombinations(deployment, version, environment, getDeployeds(deployment), new HashMap<>());
        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());
        List<List<Deployment>> updatedRequiredDeployments = deployment.getGroupedRequiredDeployments().stream().map(
                s -> s.stream().map(this::prepareAutoDeployeds).collect(toList())).collect(toList());
        deployment.setGroupedRequiredDeployments(updatedRequiredDeployments);
        deployment.getDeployeds().clear();
        deployment.getResolvedPlaceholders().addAll(deployedApplication.get$ResolvedPlaceholders());
        deployment.addAll(DeploymentWriter.convertDeployeds(additionalDeployeds));
        overrideValidationMessages(deployment);
        return deployment;
    }

    /**
     * Active only when the environment property failWhenCiPropertyMissingPlaceholderValue is true.
     * It then upgrades certain dictionary warnings to errors for the deployeds of the deployment
     * and its required deployments. A warning qualifies only if its property is STRING or INTEGER,
     * the deployable has a non-null value for it, and the text starts with the unresolved-value
     * prefix quoting that value. Example: deployable value "{{port}}" with warning "Could not
     * resolve the property value(s) "{{port}}" using the dictionary…" becomes an error with the
     * same CI id, property and text.
     */
    private void overrideValidationMessages(Deployment deployment) {
        List<ValidationMessage> overrideMessages = new ArrayList<>();
        Environment environment = null;
        List<ConfigurationItem> deployeds = Lists.newArrayList(deployment.getDeployeds());
        for (Deployment d : deployment.getRequiredDeployments()) {
            deployeds.addAll(d.getDeployeds());
        }
        ConfigurationItem deployedApplication = deployment.getDeployedApplication();
        if (deployedApplication instanceof DeployedApplication) {
            environment = ((DeployedApplication) deployedApplication).getEnvironment();
        }
        boolean failWhenMissingPropertyPlaceholder = false;
        if (environment != null) {
            failWhenMissingPropertyPlaceholder = (boolean) environment.getProperty("failWhenCiPropertyMissingPlaceholderValue");
        }
        if (failWhenMissingPropertyPlaceholder) {
            for (ConfigurationItem deployed : deployeds) {
                for (ValidationMessage message : deployed.get$validationMessages()) {
                    String propertyName = message.getPropertyName();
                    PropertyDescriptor pd = deployed.getType().getDescriptor().getPropertyDescriptor(propertyName);
                    if (pd != null && (pd.getKind().equals(PropertyKind.INTEGER) || pd.getKind().equals(PropertyKind.STRING)) &&
                            deployed instanceof Deployed) {
                        Deployable deployable = ((Deployed) deployed).getDeployable();
                        if (deployable != null && deployable.hasProperty(propertyName)) {
                            Object value = deployable.getProperty(propertyName);
                            if (value != null && message.getLevel().equals(ValidationMessage.Level.WARNING) && message.getMessage().startsWith("Could not resolve the property value(s) \"" + value + "\" using the dictionary")) {
                                overrideMessages.add(message);
                            }
                        }

                    }
                }
                // Replacement happens after the scan, so the message collection is not modified
                // while it is being iterated.
                for (ValidationMessage message : overrideMessages) {
                    deployed.get$validationMessages().remove(message);
                    deployed.get$validationMessages().add(ValidationMessage.error(message.getCiId(),
                            message.getPropertyName(), message.getMessage()));
                }
                // Cleared per deployed, so messages found on one deployed are not replaced on the
                // next.
                overrideMessages.clear();
            }
        }
    }

    /**
     * Returns the name of the defaultCopyStrategy held by the FileCopyStrategy property. It falls
     * back to OneByOne both when that property is absent or null and when its inner strategy is
     * null, so the result is a strategy name on every path.
     */
    protected String getDefaultCopyStrategyFromDeployed(ConfigurationItem deployable) {
        FileCopyStrategy defaultCopyStrategy = deployable.hasProperty("defaultCopyStrategy") ?
                deployable.getProperty("defaultCopyStrategy") : null;
        if (defaultCopyStrategy != null) {
            DefaultCopyStrategyName defaultCopyStrategyFolder = defaultCopyStrategy.getDefaultCopyStrategy();

            return defaultCopyStrategyFolder != null ? defaultCopyStrategyFolder.name() : DefaultCopyStrategyName.OneByOne.name();
        } else {
            logger.debug("No default copy strategy name found for deployable: {}", deployable.getId());
        }
        return DefaultCopyStrategyName.OneByOne.name();
    }


    /**
     * Infrastructure strategy comes from the deployed's container. If the container declares a
     * copyStrategy property, its value is used even when null, with no fall-back to the host. Only
     * when the container lacks that property is the host consulted. Example: a container without
     * copyStrategy on a host set to Tar gives "Tar". Returns null when no container or no strategy
     * is found.
     */
    protected String getInfraCopyStrategy(ConfigurationItem deployed) {
        if (deployed.hasProperty("container")) {
            ConfigurationItem deployedContainer = deployed.getProperty("container");

            if (deployedContainer != null) {
                // Check the container's copy strategy
                CopyStrategyName copyStrategy = deployedContainer.hasProperty("copyStrategy")
                        ? (CopyStrategyName) deployedContainer.getProperty("copyStrategy")
                        : getHostCopyStrategy(deployedContainer);

                return copyStrategy != null ? copyStrategy.name() : null;
            }
        }
        return null;
    }

    /**
     * Used only when the container itself has no copyStrategy property; returns null without a
     * host or a host strategy.
     */
    protected CopyStrategyName getHostCopyStrategy(ConfigurationItem deployedContainer) {
        if (deployedContainer.hasProperty("host")) {
            // Check the host's copy strategy if container doesn't have a copyStrategy set
            ConfigurationItem host = deployedContainer.getProperty("host");

            if (host != null && host.hasProperty("copyStrategy")) {
                return (CopyStrategyName) host.getProperty("copyStrategy");
            }
        }
        return null;
    }

    /**
     * Checks only deployeds whose deployable is a folder artifact. The autodetect flag is read
     * from configuration on each pass and counts as false when the setting is absent. The warning
     * and error checks then run only for file folders whose container or host declares a copy
     * strategy property.
     */
    protected void validateFolderCopyStrategy(List<ConfigurationItem> deployeds) {
        for (ConfigurationItem deployed : deployeds) {
            if (deployed.hasProperty("deployable")) {
                ConfigurationItem deployable = deployed.getProperty("deployable");
                if (deployable instanceof BaseDeployableFolderArtifact baseDeployableFolderArtifact) {
                    Config config = getConfig();
                    String autodetectSetting = "deploy.task.artifact-copy-strategy.autodetect";
                    // A missing setting counts as false rather than failing on getBoolean.
                    boolean autodetect = config.hasPath(autodetectSetting) && config.getBoolean(autodetectSetting);

                    String infraCopyStrategyFound = getInfraCopyStrategy(deployed);
                    if (isDeployableFileFolderWithCopyStrategy(deployed, baseDeployableFolderArtifact)) {
                        warnIfCopyStrategyIsOneByOne(deployed, deployable, autodetect, infraCopyStrategyFound);
                        errorIfCopyStrategyIsIncompatible(deployed, deployable, autodetect, infraCopyStrategyFound);
                    }
                } else {
                    logger.debug("No default copy strategy found for deployable: {}.", deployable.getId());
                }
            }
        }
    }

    /**
     * Both conditions must hold: the artifact is a file folder according to CopyUtil, and the
     * infrastructure declares a copy strategy.
     */
    protected boolean isDeployableFileFolderWithCopyStrategy(ConfigurationItem deployed, BaseDeployableFolderArtifact baseDeployableFolderArtifact) {
        return isDeployableFileFolder(baseDeployableFolderArtifact) && shouldValidateCopyStrategyByContainer(deployed);
    }

    protected boolean isDeployableFileFolder(BaseDeployableFolderArtifact baseDeployableFolderArtifact) {
        return CopyUtil.isDeployableFileFolder(baseDeployableFolderArtifact);
    }

    /**
     * Tests whether the copyStrategy property exists on the container, or failing that on its
     * host, not whether it has a value. A deployed with no container returns false.
     */
    protected boolean shouldValidateCopyStrategyByContainer(ConfigurationItem deployed) {
        ConfigurationItem deployedContainer = deployed.hasProperty("container") ? deployed.getProperty("container") : null;
        if (isNull(deployedContainer)) return false;
        boolean isValidCopyStrategy = deployedContainer.hasProperty("copyStrategy");
        logger.debug("isValidCopyStrategy of deployedContainer: {}.", isValidCopyStrategy);
        if (!isValidCopyStrategy && deployedContainer.hasProperty("host")) {
            ConfigurationItem host = deployedContainer.getProperty("host");
            isValidCopyStrategy = host != null && host.hasProperty("copyStrategy");
            logger.debug("isValidCopyStrategy of host: {}.", isValidCopyStrategy);
        }
        return isValidCopyStrategy;
    }

    /**
     * Returns the global platform configuration from ConfigurationHolder.
     */
    protected Config getConfig() {
        return ConfigurationHolder.get();
    }

    /**
     * Only strategies the server can name without inspecting the file are considered. The list
     * holds the infrastructure strategy, or the deployed's default when autodetect is off. With
     * autodetect on and no infrastructure strategy the list is empty and no warning is added.
     */
    protected void warnIfCopyStrategyIsOneByOne(ConfigurationItem deployed, ConfigurationItem deployable,
                                                boolean autodetect, String infraCopyStrategyFound) {
        /*
         * Get all copy strategies, excluding autodetect
         */
        List<String> copyStrategies = getCopyStrategiesWithoutAutoDetectForValidate(deployed, autodetect, infraCopyStrategyFound);
        if (checkForWarning(copyStrategies)) {
            addWarningMessage(deployed);
        }
    }

    /**
     * True only when OneByOne is among the candidates, for example ["OneByOne"]; ["Tar"] or []
     * gives false.
     */
    protected static boolean checkForWarning(List<String> copyStrategies) {
        return !copyStrategies.isEmpty() && copyStrategies.contains("OneByOne");
    }

    /**
     * stripComponents is parsed from the property's string form and defaults to 0. members is null
     * when the property is absent. An infrastructure strategy takes precedence. Otherwise
     * autodetect inspects the source file name, and without autodetect the deployed's default
     * strategy is tested. Example: infra "ZipUnix" with stripComponents 1 adds the error.
     */
    protected void errorIfCopyStrategyIsIncompatible(ConfigurationItem deployed, ConfigurationItem deployable,
                                                     boolean autodetect, String infraCopyStrategyFound) {
        int stripComponents = deployed.hasProperty("stripComponents") ? parseInt(deployed.getProperty("stripComponents").toString()) : 0;
        Set<String> members = deployed.hasProperty("members") ? (Set<String>) deployed.getProperty("members") : null;

        if (infraCopyStrategyFound != null) {
            //Infra-level copy strategy set, only validating against that
            if (isIncompatibleZipStrategy(infraCopyStrategyFound, stripComponents, members)) {
                errorMessage(deployed);
            }
        } else {
            if (autodetect) {
                //Autodetect without infra-level copy strategy set, validating against autodetect archive type
                validateCopyStrategiesOnAutoDetect(deployed, deployable, stripComponents, members);
            } else {
                //No autodetect, no infra-level copy strategy set, validating against default copy strategy
                validateDefaultCopyStrategyForIncompatible(deployed, deployable, stripComponents, members);
            }
        }
    }

    /**
     * The warning is stored on the deployed under the property name "CopyStrategy" so it is shown
     * against that field.
     */
    protected static void addWarningMessage(ConfigurationItem deployed) {
        String warningMessage = "'OneByOne' copy strategy is set as the default for this deployment, which may significantly increase the deployment time. It is recommended to switch to 'Tar' or 'Zip' for better performance";
        deployed.get$validationMessages().add(ValidationMessage.warn(deployed.getId(), "CopyStrategy", warningMessage));
    }

    /**
     * An infrastructure strategy replaces the default; with autodetect on and no infrastructure
     * strategy nothing is added.
     */
    protected List<String> getCopyStrategiesWithoutAutoDetectForValidate(ConfigurationItem deployed, boolean autodetect, String infraCopyStrategyFound) {
        List<String> copyStrategies = new ArrayList<>();

        if (infraCopyStrategyFound != null) {
            logger.debug("Using infra copy strategy: {}", infraCopyStrategyFound);
            copyStrategies.add(infraCopyStrategyFound);
        } else if (!autodetect) {
            addDefaultCopyStrategyIfFound(deployed, copyStrategies);
        }

        return copyStrategies;
    }

    /**
     * Decides by the source file name. A zip-type archive with tar-only options adds the error. A
     * name that is neither zip nor tar falls back to the default-strategy check. A tar archive
     * passes. Example: "app.zip" with stripComponents 2 errors, while "app.tar" with the same
     * option does not. A missing or absent file is only logged.
     */
    protected void validateCopyStrategiesOnAutoDetect(ConfigurationItem deployed, ConfigurationItem deployable,
                                                      int stripComponents, Set<String> members) {
        BaseDeployableFolderArtifact folderArtifact = (BaseDeployableFolderArtifact) deployable;
        OverthereFile sourceFile = folderArtifact.getFile();

        if (sourceFile != null && sourceFile.exists()) {
            String sourceFileName = sourceFile.getName();
            boolean tarOptionsApplied = stripComponents > 0 || (members != null && !members.isEmpty());

            if (isZipArchiveTypeFromFolderName(sourceFileName) && tarOptionsApplied) {
                errorMessage(deployed);
            } else if (!isTarArchiveTypeFromFolderName(sourceFileName) && tarOptionsApplied) {
                validateDefaultCopyStrategyForIncompatible(deployed, deployable, stripComponents, members);
            }
        } else {
            logger.debug("No file found for deployable: {}. Cannot determine autodetect copy strategy.", deployable.getId());
        }
    }

    /**
     * The default strategy comes from the deployed, not the deployable argument; OneByOne, the
     * fall-back, is never a zip strategy, so it yields no error.
     */
    protected void validateDefaultCopyStrategyForIncompatible(ConfigurationItem deployed, ConfigurationItem deployable, int stripComponents, Set<String> members) {
        String defaultCopyStrategyFolderFound = getDefaultCopyStrategyFromDeployed(deployed);

        if (defaultCopyStrategyFolderFound != null && isIncompatibleZipStrategy(defaultCopyStrategyFolderFound, stripComponents, members)) {
            errorMessage(deployed);
        }
    }

    /**
     * Appends the deployed's default strategy name to the caller's list;
     * getDefaultCopyStrategyFromDeployed returns a name in every case.
     */
    protected void addDefaultCopyStrategyIfFound(ConfigurationItem deployed, List<String> copyStrategies) {
        String defaultCopyStrategyFolderFound = getDefaultCopyStrategyFromDeployed(deployed);
        if (defaultCopyStrategyFolderFound != null) {
            logger.debug("Using default copy strategy: {}", defaultCopyStrategyFolderFound);
            copyStrategies.add(defaultCopyStrategyFolderFound);
        }
    }

    /**
     * Adds an error-level message on the "CopyStrategy" property of the deployed.
     */
    private static void errorMessage(ConfigurationItem deployed) {
        String errorMessage = "The selected Zip copy strategy for this deployment is incompatible with the defined Strip Components and/or members properties. To proceed, either change the copy strategy to Tar or remove the Strip Components and/or Members properties.";
        deployed.get$validationMessages().add(ValidationMessage.error(deployed.getId(), "CopyStrategy", errorMessage));
    }

    /**
     * Example: ("Zip", 0, {"lib"}) is true because members is non-empty; ("Tar", 2, null) is false
     * because Tar is not a zip strategy; ("Zip", 0, null) is false.
     */
    protected boolean isIncompatibleZipStrategy(String strategy, int stripComponents, Set<String> members) {
        boolean isZip = ZIP_STRATEGIES.contains(strategy);
        boolean hasIncompatibleProps = stripComponents > 0 || (members != null && !members.isEmpty());
        return isZip && hasIncompatibleProps;
    }

    /**
     * The archive type is whatever the stream factory derives from the name; only results listed
     * in TAR_ARCHIVE_TYPES, such as "tar.gz", count as tar.
     */
    protected boolean isTarArchiveTypeFromFolderName(String folderName) {
        var streamFactory = StreamFactoryUtil.fetchStreamFactory();
        String archiveType = streamFactory.getArchiveType(folderName);
        boolean isTar = TAR_ARCHIVE_TYPES.contains(archiveType);
        logger.debug("[isTarArchiveTypeFromFolderName] Checking archive type for folder '{}': detected '{}', isTar={}",
                folderName, archiveType, isTar);
        return isTar;
    }

    /**
     * Same lookup as the tar check, matched against the zip types "zip" and "jar".
     */
    protected boolean isZipArchiveTypeFromFolderName(String folderName) {
        var streamFactory = StreamFactoryUtil.fetchStreamFactory();
        String archiveType = streamFactory.getArchiveType(folderName);
        boolean isZip = ZIP_ARCHIVE_TYPES.contains(archiveType);
        logger.debug("[isZipArchiveTypeFromFolderName] Checking archive type for folder '{}': detected '{}', isZip={}",
                folderName, archiveType, isZip);
        return isZip;
    }

    /**
     * Order matters. Permission and duplicate-id checks come first, then full validation, which
     * throws InvalidDeploymentException with the messages attached. The cached preview is dropped
     * next, and resolved placeholders are added before the task specification, with preview false,
     * is built and registered. The created event and deployed-change notification follow
     * registration because both need the task id. The task is only registered here;
     * startDeploymentTask queues it.
     */
    @Override
    public String createTask(Deployment deployment) {
        checkDeploymentInput(deployment);

        //validate the Deployment with validator
        if (isNotValidDeploymentWithValidator(deployment))
            throw new InvalidDeploymentException(deployment);

        invalidatePreview(deployment);
        String taskId;
        logger.trace("Creating task for {}", deployment);
        warnAboutUsingDeprecatedCI(deployment);

        ResolvedPlaceholderGenerator.generateAndAdd(deployment);

        TaskSpecification deploymentTask = taskSpecificationService.createDeploymentTask(deployment, false);
        taskId = engine.get().register(deploymentTask);
        logger.debug("Registered {} task {} for Deployed Application {}", deployment.getDeploymentType(), taskId, deployment.getDeployedApplication().getId());
        EventBusHolder.publish(new TaskCreatedEvent(taskId, deployment.getDeploymentType().toString(), deployment.getDeployedApplication().getId()));

        notifyChangesInDeployeds(taskId, deployment);

        return taskId;
    }

    /*
     * Notifies the property changes between the deployeds of the deployment and the
     * matching deployeds currently present in its DeployedApplication.
     */
    private void notifyChangesInDeployeds(String taskId, Deployment deployment) {
        // For each deployed currently in the deployed application, a deployed is regenerated from
        // the same deployable, container and type against the deployment's version and
        // environment. Only the generated item whose id matches the current one is kept. The
        // deployment's deployeds are then reported against these regenerated counterparts under
        // the task id.
        final Version version = deployment.getDeployedApplication().getProperty("version");
        final Environment environment = deployment.getDeployedApplication().getProperty("environment");

        List<Deployed> existingDeployeds = ((DeployedApplication) deployment.getDeployedApplication()).getDeployeds()
                .stream()
                .flatMap(deployed -> deployedService
                        .createSelectedDeployed(deployment, deployed.getDeployable(), deployed.getContainer(), deployed.getType(), version, environment)
                        .getDeployeds().stream().filter(existingDeployed -> existingDeployed.getId().equals(deployed.getId())))
                .collect(toList());
        DeployedChangeEventHandler.notifyDeployedPropertiesChange(taskId, deployment.getDeployeds(), DeploymentWriter.convertDeployeds(existingDeployeds));
    }

    /**
     * Ownership of the task is checked before it is queued, and the started event is published
     * only after enqueueing succeeds.
     */
    public void startDeploymentTask(String taskId) {
        checkOwnership(taskId);
        taskQueueService.enqueueTask(taskId);
        EventBusHolder.publish(new TaskStartedEvent(taskId));
    }

    /**
     * Reads the deployed application with a second argument of 2 and checks UNDEPLOY on its
     * environment id. It then builds an UNDEPLOYMENT Deployment and lets the task specification
     * service attach the undeployment groups.
     */
    @Override
    public Deployment prepareUndeploy(String deployedApplicationId) {
        previewCache.cleanUp();
        logger.trace("prepareUndeployApplication {}", deployedApplicationId);
        checkNotNull(deployedApplicationId, "deployedApplication");
        DeployedApplication deployedApplication = checkAndCast(repositoryService.read(deployedApplicationId, 2), DeployedApplication.class);
        checkPermission(UNDEPLOY(), deployedApplication.getEnvironment().getId());
        Deployment unDeployment = DeploymentWriter.createDeployment(deployedApplication, UNDEPLOYMENT);
        taskSpecificationService.applyUnDeploymentGroups(deployedApplication, unDeployment);
        return unDeployment;
    }

    /**
     * Rejects an empty selection. Candidate deployables are the main version's plus those of every
     * required deployment's version, merged in a HashSet seeded with the main version's.
     * Maps.uniqueIndex throws if two distinct deployable objects share an id. Each selected id
     * must be in that map, so an id from an unrelated package fails the argument check. Each
     * required deployment also passes through preGenerateCheck, which drops its cached preview.
     */
    @Override
    public Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment) {
        previewCache.cleanUp();
        List<String> deployableIds = selectedDeployment.getSelectedDeployableIds();
        checkArgument(!deployableIds.isEmpty(), "Should select at least one deployable to generate a deployed");
        Deployment deployment = selectedDeployment.getDeployment();
        logger.trace("generateSelectedDeployeds {}, {}", deployableIds, deployment);
        final DeployedApplication deployedApplication = preGenerateCheck(deployment);
        final Version version = deployedApplication.getVersion();
        logger.debug("Generating deployeds from package [{}]", version);

        Set<Deployable> allDeployables = deployment.getRequiredDeployments().stream()
                .map(this::preGenerateCheck)
                .map(DeployedApplication::getVersion)
                .flatMap(dependencyVersion -> dependencyVersion.getDeployables().stream())
                .collect(Collectors.toCollection(() -> new HashSet<Deployable>(version.getDeployables())));
        Map<String, Deployable> deployables = Maps.uniqueIndex(allDeployables, deployable -> ((ConfigurationItem) deployable).getId());
        List<ConfigurationItem> deployableCIs = deployableIds.stream()
                .peek(id -> checkArgument(deployables.containsKey(id), "All sources should be from same package or its dependencies."))
                .map(deployables::get)
                .collect(Collectors.toList());
        Environment environment = deployedApplication.getEnvironment();
        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        GeneratedDeployeds selectedDeployeds = deployedService.generateSelectedDeployeds(deployment, deployableCIs, version, environment);
        deployment.addAll(DeploymentWriter.convertDeployeds(selectedDeployeds.getDeployeds()));
        overrideValidationMessages(deployment);
        return deployment;
    }

    /**
     * Looks up the deployable among the deployment's and its dependencies' deployables, and the
     * container among the environment's members only. Guava find throws NoSuchElementException
     * when no id matches; checkAndCast then checks the found object's type.
     */
    @Override
    public Deployment generateSingleDeployed(String deployableId, String containerId, Type deployedType, Deployment deployment) {
        previewCache.cleanUp();
        logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);

        final DeployedApplication deployedApplication = preGenerateCheck(deployment);
        final Version version = deployedApplication.getVersion();
        final Environment environment = deployedApplication.getEnvironment();

        checkNotNull(deployableId, "deployable");
        checkNotNull(containerId, "container");
        Deployable deployable = checkAndCast(find(collectDeployables(deployment), candidate -> candidate.getId().equals(deployableId)), Deployable.class);
        Container container = checkAndCast(find(environment.getMembers(), candidate -> candidate.getId().equals(containerId)), Container.class);

        GeneratedDeployeds selectedDeployed = deployedService.createSelectedDeployed(deployment, deployable, container, deployedType, version, environment);
        deployment.addAll(DeploymentWriter.convertDeployeds(selectedDeployed.getDeployeds()));
        overrideValidationMessages(deployment);
        return deployment;
    }

    /**
     * The preview is invalidated immediately before it is fetched, so each call rebuilds it in the
     * current request's work directory. Any failure is wrapped in a DeployitException naming the
     * deployment id.
     */
    @Override
    public TaskPreviewBlock taskPreviewBlock(Deployment deployment) {
        checkDeploymentInput(deployment);
        try {
            invalidatePreview(deployment);
            PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, WorkdirHolder.get(), new TaskPreviewBlockBuilder());
            return preview.getPreview();
        } catch (Exception e) {
            throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
        }
    }

    /**
     * blockId is parsed as a block path whose first element is the top block itself, hence tail().
     * A missing block gives null, which fails the StepBlock test and reports the id as composite.
     * stepNr is 1-based: with 3 steps, 1 to 3 are valid and 1 maps to index 0. Callers without
     * TASK_PREVIEWSTEP get the plain step state; others get it wrapped in a PreviewStepAdapter.
     */
    @Override
    public StepState taskPreviewBlock(Deployment deployment, String blockId, int stepNr) {
        checkDeploymentInput(deployment);
        try {
            invalidatePreview(deployment);
            PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, WorkdirHolder.get(), new TaskPreviewBlockBuilder());
            Block topBlock = (Block) preview.getPreview().getBlock();
            BlockState child = (BlockState) topBlock.getBlock(BlockPath.apply(blockId).tail()).getOrElse(null);
            if (!(child instanceof StepBlock)) {
                throw new DeployitException("Block [%s] is a composite block so it has no steps", blockId);
            }
            List<StepState> steps = ((StepBlock) child).getSteps();
            checkArgument(stepNr > 0 && stepNr <= steps.size(), "Not a valid step number [%s]", stepNr);
            StepState stepState = steps.get(stepNr - 1);

            if (!hasPermission(TASK_PREVIEWSTEP())) {
                return stepState;
            }
            return new PreviewStepAdapter((TaskStep) stepState);
        } catch (Exception e) {
            throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
        }
    }

    /**
     * Looks the task up in the engine by id and hands it to the rollback service, returning
     * whatever that service returns.
     */
    @Override
    public String rollback(String taskid) {
        Task task = engine.get().retrieveTask(taskid);
        return rollbackService.rollback(task);
    }

    /**
     * The repository takes the arguments in a different order (environment, application,
     * container, version) from this method's signature.
     */
    @Override
    public Map<String, String> effectiveDictionary(String environment, String applicationVersion, String application, String container) {
        return dictionaryRepository.getDictionariesForEnv(environment, application, container, applicationVersion);
    }

    /**
     * Null-checks the deployment, drops its cached preview and casts its deployed application to
     * DeployedApplication; callers rely on that cast.
     */
    private DeployedApplication preGenerateCheck(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        invalidatePreview(deployment);
        return (DeployedApplication) deployment.getDeployedApplication();
    }

    /**
     * cleanUp first flushes expired entries. invalidate then removes this deployment's preview,
     * and the removal listener deletes its work directory. A deployment without an id has nothing
     * cached under it.
     */
    private void invalidatePreview(Deployment deployment) {
        previewCache.cleanUp();
        if (deployment.getId() != null) {
            previewCache.invalidate(deployment.getId());
        }
    }

    /**
     * The main version's deployables come first and dependency deployables follow, duplicates
     * kept, so a first-match search prefers the main package.
     */
    private List<Deployable> collectDeployables(Deployment deployment) {
        Stream<Deployable> dependantDeployables = deployment.getRequiredDeployments().stream()
                .flatMap(depl -> ((DeployedApplication) depl.getDeployedApplication()).getVersion().getDeployables().stream());

        return concat(((DeployedApplication) deployment.getDeployedApplication()).getVersion().getDeployables().stream(), dependantDeployables).collect(toList());
    }

    /**
     * Returns the same deployment with validation messages attached when it is valid, and throws
     * InvalidDeploymentException carrying it otherwise.
     */
    @Override
    public Deployment validate(Deployment deployment) {
        previewCache.cleanUp();
        invalidatePreview(deployment);
        if (isNotValidDeploymentWithValidator(deployment))
            throw new InvalidDeploymentException(deployment);
        return deployment;
    }

    /**
     * A deployment id is required because it is the cache key. The loader runs only when no entry
     * exists. It rejects a deployed application with validation messages and removes invalid
     * deployeds from the passed deployment itself. Then it builds a preview task specification and
     * lets the builder pair it with the work directory. Guava wraps a loader exception in
     * ExecutionException, and concurrent calls for the same id wait on a single load.
     */
    private <T extends AbstractDto> PreviewWithWorkdir<T> getTaskPreview(final Deployment deployment, final WorkDir workDir, PreviewBuilder<T> builder) throws ExecutionException {
        String id = deployment.getId();
        checkArgument(id != null, "Old-style client detected, deployment does not have an 'id' set. Please upgrade your client.");

        Callable<? extends PreviewWithWorkdir<?>> preview = () -> {
            logger.info("Generating {} for deployment [{}]", builder, deployment.getId());
            ConfigurationItem configurationItem = validateDeployedApplication(deployment.getDeployedApplication());
            if (!configurationItem.get$validationMessages().isEmpty()) {
                throw new InvalidDeploymentException("The DeployedApplication contained validation errors, not generating a steps view.");
            }
            filterDeployedsWithValidationErrors(deployment);
            TaskSpecification taskSpecification = taskSpecificationService.createDeploymentTask(deployment, true);
            logger.info("Done generating {} for deployment [{}]", builder, deployment.getId());
            return builder.build(deployment.getId(), workDir, taskSpecification);
        };
        // The cache stores wildcard-typed values, so the result is cast to the builder's preview
        // type.
        @SuppressWarnings("unchecked")
        PreviewWithWorkdir<T> possiblyCached = (PreviewWithWorkdir<T>) previewCache.get(id, preview);
        return possiblyCached;
    }

    /**
     * Iterates over a copy so removing items from the deployment's own list does not disturb the
     * loop.
     */
    private void filterDeployedsWithValidationErrors(Deployment deployment) {
        for (ConfigurationItem configurationItem : Lists.newArrayList(deployment.getDeployeds())) {
            if (!validator.validate(configurationItem).isEmpty()) {
                logger.debug("ConfigurationItem [{} ({})] contained validation errors, not taking it into account for steps view.", configurationItem.getId(), configurationItem.getType());
                deployment.getDeployeds().remove(configurationItem);
            }
        }
    }

    /**
     * Matches only when the version's type equals CompositePackage exactly, and only logs a
     * deprecation.
     */
    private void warnAboutUsingDeprecatedCI(Deployment deployment) {
        DeployedApplication da = (DeployedApplication) deployment.getDeployedApplication();
        if (valueOf(CompositePackage.class).equals(da.getVersion().getType())) {
            deprecated("Deprecation warning: You are deploying a udm.CompositePackage [{}]. Please use application dependencies instead. Refer to the upgrade manual for more information.", da.getVersion().getId());
        }
    }

    /**
     * Permission on the deployment and its grouped required deployments is checked before ids are
     * compared.
     */
    private void checkDeploymentInput(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());
        checkDeployedDuplicates(deployment);
    }

    /**
     * Collects the deployeds of all required deployments followed by the main deployment's. The
     * first repeated id throws. Example: two items both with id "Infrastructure/host/app" stop the
     * request with that id in the message.
     */
    private void checkDeployedDuplicates(Deployment deployment) {
        Iterable<ConfigurationItem> deployeds = from(deployment.getRequiredDeployments())
                .transformAndConcat(Deployment::getDeployeds)
                .append(deployment.getDeployeds());
        Set<String> processed = new HashSet<>();
        for (ConfigurationItem deployed : deployeds) {
            if (!processed.contains(deployed.getId())) {
                processed.add(deployed.getId());
            } else {
                throw new InvalidDeploymentException("You are trying to deploy multiple items with the same id: " + deployed.getId() + " on the same container.");
            }
        }
    }

    /**
     * Every item must be Deployed or EmbeddedDeployed or the argument check fails; only the
     * Deployed ones are returned, as a set.
     */
    private static Set<Deployed> getDeployeds(Deployment deployment) {
        Collection<ConfigurationItem> deployedEntities = deployment.getDeployeds();
        FluentIterable<ConfigurationItem> from = FluentIterable.from(deployedEntities);
        checkArgument(from.allMatch(
                or(instanceOf(Deployed.class), instanceOf(EmbeddedDeployed.class))),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items");
        return newHashSet(from.filter(Deployed.class));
    }

    /**
     * Returns true when anything is invalid. The deployed application is validated and written
     * back, then every deployed of the deployment and its required deployments is validated
     * together; a ValidationsFailedException marks them invalid. Folder copy-strategy messages are
     * added next. Because of the short-circuiting &&, once a result is false, later deployments
     * skip updateWithValidatedDeployeds, so their lists are not rebuilt or checked for duplicate
     * names.
     */
    private boolean isNotValidDeploymentWithValidator(Deployment deployment) {
        ConfigurationItem deployedApplication = validateDeployedApplication(deployment.getDeployedApplication());
        deployment.setDeployedApplication(deployedApplication);
        boolean deployedApplicationValid = deployedApplication.get$validationMessages().isEmpty();

        boolean deployedsValid = true;
        List<ConfigurationItem> cis = Lists.newArrayList(deployment.getDeployeds());
        for (Deployment d : deployment.getRequiredDeployments()) {
            cis.addAll(d.getDeployeds());
        }
        try {
            validator.validateCis(cis);
        } catch (Validator.ValidationsFailedException e) {
            deployedsValid = false;
        }
        validateFolderCopyStrategy(cis);
        deployedsValid = deployedsValid && updateWithValidatedDeployeds(deployment);
        for (Deployment depl : deployment.getRequiredDeployments()) {
            deployedsValid = deployedsValid && updateWithValidatedDeployeds(depl);
        }
        return (!deployedsValid || !deployedApplicationValid);
    }

    /**
     * Validates the deployeds and updates the deployment object.
     *
     * @return true if there were no errors; false, if there were
     */
    private boolean updateWithValidatedDeployeds(Deployment deployment) {
        List<ConfigurationItem> validatedDeployeds = Lists.newArrayList();
        boolean deployedsValid = validateDeployeds(deployment.getDeployeds(), validatedDeployeds);
        deployment.setDeployeds(validatedDeployeds);
        return deployedsValid;
    }

    /**
     * Keeps every item in order. Each id already seen gets a name-uniqueness message and makes the
     * result false. Example: ids [a, b, a] leave [a, b, a] in validated, with a message only on
     * the second a. The message casts the item to EmbeddedDeployedContainer to name its container.
     */
    private boolean validateDeployeds(List<ConfigurationItem> deployeds, List<ConfigurationItem> validated) {
        boolean deployedsValid = true;
        final Set<String> ids = newHashSet();
        for (ConfigurationItem configurationItem : deployeds) {
            if (!ids.add(configurationItem.getId())) {
                ValidationMessage msg = new ValidationMessage(
                        configurationItem.getId(), "name", format("The deployed [%s] must have a unique name within the container [%s]", configurationItem, ((EmbeddedDeployedContainer) configurationItem).getContainer()));
                configurationItem.get$validationMessages().add(msg);
                validated.add(configurationItem);
                deployedsValid = false;
            } else {
                validated.add(configurationItem);
            }
        }
        return deployedsValid;
    }

    /**
     * Validation messages on the "deployeds" property are dropped; any others are attached to the
     * CI, which is returned as the same object.
     */
    private ConfigurationItem validateDeployedApplication(ConfigurationItem deployedApplicationEntity) {
        List<ValidationMessage> messages = validator.validate(deployedApplicationEntity, Collections.emptyList());
        Iterable<ValidationMessage> filteredMessages = filter(messages, message -> !"deployeds".equals(message.getPropertyName()));
        if (size(filteredMessages) > 0) {
            deployedApplicationEntity.get$validationMessages().addAll(Lists.newArrayList(filteredMessages));
        }
        return deployedApplicationEntity;
    }

    private void checkCiExists(String ciId) {
        if (!repositoryService.exists(ciId)) {
            throw new NotFoundException("Repository entity [%s] not found", ciId);
        }
    }

    /**
     * Pairs a built preview with the work directory its generation used, so deleting the entry can
     * also delete those files.
     */
    private static class PreviewWithWorkdir<T extends AbstractDto> {
        private final T preview;
        private final WorkDir workDir;

        private PreviewWithWorkdir(T preview, WorkDir workDir) {
            this.preview = preview;
            this.workDir = workDir;
        }

        void cleanUp() {
            workDir.delete();
        }

        public T getPreview() {
            return preview;
        }

        /**
         * Deletes the work directory again when the object is garbage collected, in addition to
         * any deletion already made by the removal listener.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            workDir.delete();
        }
    }

    /**
     * Called by the cache for every removal, whether by expiry, explicit invalidation or shutdown.
     * It deletes the entry's work directory when a value is present.
     */
    private static class PreviewCleaner implements RemovalListener<String, PreviewWithWorkdir<?>> {
        public void onRemoval(RemovalNotification<String, PreviewWithWorkdir<?>> notification) {
            if (notification.getValue() != null) {
                logger.info("Cleaning up Preview [{}] with workDir [{}]", notification.getKey(), notification.getValue().workDir);
                notification.getValue().cleanUp();
            }
        }
    }

    /**
     * Wraps the task specification's top block in a TaskPreviewBlock tagged with the deployment
     * id; toString supplies the wording used in the preview log lines.
     */
    private static final class TaskPreviewBlockBuilder implements PreviewBuilder<TaskPreviewBlock> {
        @Override
        public PreviewWithWorkdir<TaskPreviewBlock> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification) {
            TaskPreviewBlock preview = new TaskPreviewBlock(deploymentId, taskSpecification.getBlock());
            return new PreviewWithWorkdir<>(preview, workDir);
        }

        @Override
        public String toString() {
            return "task preview block";
        }
    }

    /**
     * Builds the cached value from a task specification; getTaskPreview runs it only when the
     * cache has no entry for the deployment id.
     */
    private interface PreviewBuilder<T extends AbstractDto> {
        PreviewWithWorkdir<T> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification);
    }


}
