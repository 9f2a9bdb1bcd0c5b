/*
 * Prepares, validates, previews and registers deployment tasks for the REST layer. The prepare
 * methods read a version and an environment or deployed application from the repository and ask
 * the dependency service for every deployment needed; the last result becomes the main Deployment
 * and the others its required deployments. The generate methods then add deployeds to that DTO.
 * Task preview and task creation both turn the DTO into a TaskSpecification, preview mode without
 * the referential-integrity check. Previews are cached per deployment id together with their work
 * directory, and that directory is deleted when the entry leaves the cache. Permission checks use
 * the deployment type against the environment, plus READ on each dependency's application.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.deployment.ChangeSetBuilder;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
import com.torrotro.deployit.engine.api.DeploymentService;
import com.torrotro.deployit.engine.api.dto.AbstractDto;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.engine.spi.event.TaskCreatedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.engine.tasker.Block;
import com.torrotro.deployit.engine.tasker.BlockPath;
import com.torrotro.deployit.engine.tasker.PreviewStepAdapter;
import com.torrotro.deployit.engine.tasker.StepBlock;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.Deprecations;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.DeploymentPackage;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.plugin.api.xld.AppliedDistribution;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.dependency.DependencyService;
import com.torrotro.deployit.service.dependency.DeploymentResult;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.GeneratedDeployeds;
import com.torrotro.deployit.service.deployment.RollbackService;
import com.torrotro.deployit.service.externalproperties.ExternalPropertiesResolver;
import com.torrotro.deployit.service.replacement.Dictionaries;
import com.torrotro.deployit.service.validation.Validator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;
import javax.ws.rs.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Predicates.instanceOf;
import static com.google.common.base.Predicates.or;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.find;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Maps.transformValues;
import static com.google.common.collect.Maps.uniqueIndex;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.cleanOnException;
import static com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType.INITIAL;
import static com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType.UNDEPLOYMENT;
import static com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType.UPDATE;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_INITIAL;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_UPGRADE;
import static com.torrotro.deployit.security.permission.DeployitPermissions.TASK_PREVIEWSTEP;
import static com.torrotro.deployit.security.permission.DeployitPermissions.UNDEPLOY;
import static java.util.Collections.singleton;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.stream.Collectors.toList;

/**
 * Serves both the engine-API DeploymentService and the service-layer DeploymentTaskService
 * contracts. Spring injects its collaborators into fields. The only mutable state it holds itself
 * is the preview cache, which Guava makes safe for concurrent requests.
 */
@Controller
public class DeploymentResource extends AbstractSecuredResource implements DeploymentService, com.torrotro.deployit.service.deployment.DeploymentTaskService {

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private com.torrotro.deployit.service.deployment.DeploymentService deploymentService;
    @Autowired
    private DeployedService deployedService;
    @Autowired
    private RollbackService rollbackService;
    @Autowired
    private TaskExecutionEngine engine;
    @Autowired
    private Validator validator;
    @Autowired
    private WorkDirFactory workDirFactory;
    @Autowired
    private DependencyService dependencyService;
    /**
     * The qualifier selects the bean named externalPropertiesResolverImpl, so another bean
     * implementing ExternalPropertiesResolver does not make the injection ambiguous.
     */
    @Autowired
    @Qualifier("externalPropertiesResolverImpl")
    private ExternalPropertiesResolver externalPropertiesResolver;

    /**
     * Maps a deployment id to its built preview and the work directory holding that preview's CIs.
     * An entry not read or written for five minutes expires, and PreviewCleaner deletes its
     * directory. Guava performs expiry lazily during other cache operations, which is why many
     * methods here call cleanUp first, so stale directories go away even when no preview is
     * requested.
     */
    private Cache<String, PreviewWithWorkdir<?>> previewCache = CacheBuilder.newBuilder().expireAfterAccess(5, MINUTES).removalListener(new PreviewCleaner()).build();

    /**
     * This method will clean the preview cache, so that every Preview will be cleaned.
     * <p>
     * With this method we clean all cached Previews on application stop.
     */
    @PreDestroy
    private void cleanCache() {
        // invalidateAll sends a removal notification for each entry, so PreviewCleaner deletes
        // each cached work directory. The following cleanUp runs any pending cache maintenance
        // before the bean is destroyed.
        previewCache.invalidateAll();
        previewCache.cleanUp();
    }

    private static final Logger logger = LoggerFactory.getLogger(DeploymentResource.class);

    /**
     * Performs no permission check. castAndCheck throws IllegalArgumentException when either id
     * names a CI of another type. The answer is whether a CI exists at the id generated from the
     * environment id and the application name, the id under which a deployed application of that
     * application would be stored.
     */
    public boolean isDeployed(final String applicationId, final String environmentId) {
        logger.trace("isDeployed {}, {}", applicationId, environmentId);
        checkNotNull(applicationId, "application");
        checkNotNull(environmentId, "environment");

        final Application application = castAndCheck(repositoryService.read(applicationId), Application.class);
        final Environment environment = castAndCheck(repositoryService.read(environmentId), Environment.class);
        return repositoryService.exists(IdGenerator.generateId(environment.getId(), application.getName()));
    }

    /**
     * DEPLOY_INITIAL is checked on the environment before dependencies are resolved. The returned
     * main deployment carries the other resolved deployments as its required deployments, and each
     * of those may be initial or update.
     */
    public Deployment prepareInitial(String versionId, String environmentId) {
        // Assure that the cache is cleaned up
        previewCache.cleanUp();

        logger.trace("prepareInitial {}, {}", versionId, environmentId);

        checkNotNull(versionId, "version");
        checkNotNull(environmentId, "environment");

        final Version version = castAndCheck(repositoryService.read(versionId), Version.class);
        final Environment env = castAndCheck(repositoryService.read(environmentId), Environment.class);
        checkPermission(DEPLOY_INITIAL, env);
        HashSet<String> missingPlaceholdersAggregator = new HashSet<>();
        return mainDeployment(generateMultiDeployments(version, env, missingPlaceholdersAggregator));
    }

    @Override
    public Deployment prepareUpdate(String newVersionId, String deployedApplicationId) {
        // Assure that the cache is cleaned up
        previewCache.cleanUp();

        logger.trace("prepareUpgrade {}, {}", newVersionId, deployedApplicationId);

        checkNotNull(newVersionId, "version");
        checkNotNull(deployedApplicationId, "deployedApplication");
        final DeployedApplication deployedApplication = castAndCheck(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        final Environment env = deployedApplication.getEnvironment();
        checkPermission(DEPLOY_UPGRADE, env);
        final Version newVersion = castAndCheck(repositoryService.read(newVersionId), Version.class);
        HashSet<String> missingPlaceholders = new HashSet<>();
        return mainDeployment(generateMultiDeployments(newVersion, env, missingPlaceholders));
    }

    /**
     * For each DeploymentResult, an application already deployed on the environment gives an
     * update deployment built from its re-read DeployedApplication; otherwise an initial
     * deployment is built with no user-provided placeholders. Versions are read again from the
     * repository by id and cast. The permission check after the loop treats the last element as
     * main and passes the whole list, itself included, as dependencies, so its application also
     * needs READ. An empty resolver result makes result.get(-1) throw IndexOutOfBoundsException.
     */
    private List<Deployment> generateMultiDeployments(Version newVersion, Environment environment, Set<String> missingPlaceholdersAggregator) {
        List<Deployment> result = newArrayList();
        List<DeploymentResult> possibleDeployments = dependencyService.resolveMultiDeployment(environment.getId(), newVersion);
        for (DeploymentResult possibleDeployment : possibleDeployments) {
            // deployedApplication() is only read inside this branch, where hasDeployedApplication
            // has confirmed a value is present, so get() has one to return.
            if (possibleDeployment.hasDeployedApplication()) {
                result.add(generateUpdateDeployment(
                        possibleDeployment.deployedApplication().get(),
                        castAndCheck(repositoryService.read(possibleDeployment.udmVersion().getId()), Version.class),
                        castAndCheck(repositoryService.read(possibleDeployment.deployedApplication().get().getId()), DeployedApplication.class),
                        missingPlaceholdersAggregator)

                );
            } else {
                result.add(generateInitialDeployemt(
                        castAndCheck(repositoryService.read(possibleDeployment.udmVersion().getId()), Version.class),
                        environment,
                        missingPlaceholdersAggregator,
                        Collections.emptyMap())
                );
            }
        }
        // Permission needs to be checked on last element and have a list of required permissions
        checkPermission(result.get(result.size() - 1), result);
        return result;
    }

    /**
     * Example: for [A, B, C] this returns C with required deployments [A, B]. For a single-element
     * list the required list is empty.
     */
    private Deployment mainDeployment(List<Deployment> deployments) {
        Deployment deployment = deployments.get(deployments.size() - 1);
        deployment.setRequiredDeployments(deployments.subList(0, deployments.size() - 1));
        return deployment;
    }

    /**
     * External properties of the version and environment are resolved before generation, so the
     * dictionaries and deployed application see resolved values. The environment's dictionaries
     * are filtered to those applying to the version, extended with the user-provided entries, and
     * consolidated into one. No permission is checked here; generateMultiDeployments checks
     * afterwards.
     */
    private Deployment generateInitialDeployemt(
            Version newVersion,
            Environment env,
            Set<String> missingPlaceholdersAggregator,
            Map<String, String> userProvidedPlaceholders) {

        externalPropertiesResolver.resolveExternalProperties(newVersion, env);
        final DeployedApplication deployedApplication = deployedService.generateDeployedApplication(Type.valueOf(DeployedApplication.class), newVersion, env, Dictionaries.of(env).filterBy(newVersion).withAdditionalEntries(userProvidedPlaceholders).consolidate());

        return DeploymentWriter.createDeployment(deployedApplication, INITIAL);
    }

    /**
     * Two things are generated from the previous deployed application: the new
     * DeployedApplication, with the environment's dictionaries filtered by the new version, and
     * the upgraded deployeds. The DTO is first written from the DeployedApplication.
     * DEPLOY_UPGRADE is checked on it. Then its deployed list is replaced by the upgraded
     * deployeds, so the client sees those rather than what createDeployment wrote.
     */
    private Deployment generateUpdateDeployment(AppliedDistribution appliedDistribution, Version newVersion, DeployedApplication previousDeployedApplication, Set<String> missingPlaceholdersAggregator) {
        externalPropertiesResolver.resolveExternalProperties(previousDeployedApplication, newVersion, previousDeployedApplication.getEnvironment());
        final GeneratedDeployeds upgradedDeployeds = deployedService.generateUpgradedDeployeds(previousDeployedApplication, newVersion);
        final DeployedApplication deplApp = deployedService.generateUpdateDeployedApplication(previousDeployedApplication, newVersion, Dictionaries.of(previousDeployedApplication.getEnvironment()).filterBy(newVersion).consolidate());

        logger.debug("Generated upgrade deployed application [{}] with version [{}] and env [{}]", deplApp, deplApp.getVersion(), deplApp.getEnvironment());
        logger.debug("Upgrade deployed application contains [{}] deployeds", deplApp.getDeployeds());

        final Deployment deployment = DeploymentWriter.createDeployment(deplApp, UPDATE);
        checkPermission(deployment);
        deployment.setDeployeds(DeploymentWriter.convertDeployeds(upgradedDeployeds.getDeployeds()));
        return deployment;
    }

    /**
     * The dependency check runs only when the deployed version is a DeploymentPackage, and it runs
     * before the UNDEPLOY check, so a broken-dependency error can surface even for a caller
     * without that permission. The result holds the current deployed application unchanged, typed
     * UNDEPLOYMENT.
     */
    public Deployment prepareUndeploy(final String deployedApplicationId) {
        // Assure that the cache is cleaned up
        previewCache.cleanUp();

        logger.trace("prepareUndeployApplication {}", deployedApplicationId);

        checkNotNull(deployedApplicationId, "deployedApplication");

        final DeployedApplication deployedApplication = castAndCheck(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        final Version version = deployedApplication.getVersion();
        if (version instanceof DeploymentPackage) {
            dependencyService.validateDependenciesNotBrokenOnUndeploy(deployedApplication.getEnvironment().getId(), (DeploymentPackage) version);
        }
        checkPermission(UNDEPLOY, deployedApplication.getEnvironment().getId());

        return DeploymentWriter.createDeployment(deployedApplication, UNDEPLOYMENT);
    }

    /**
     * Rebuilds the deployed list of this deployment and, recursively, of every required deployment
     * at any depth. Each recursive call repeats the preview invalidation, external property
     * resolution and permission checks for its own deployment. For this deployment, the list
     * returned by createDeployedsForNonExistingCombinations becomes the whole deployed list.
     */
    public Deployment prepareAutoDeployeds(Deployment deployment) {
        previewCache.cleanUp();
        logger.trace("updateDeployeds {}", deployment);

        // Also drops any cached preview for this deployment id, because its deployeds are about to
        // change.
        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        final Version version = deployedApplication.getVersion();
        final Environment environment = deployedApplication.getEnvironment();

        HashSet<String> missingPlaceholdersAggregator = new HashSet<>();
        deployedService.scanMissingPlaceholders(deployedApplication, environment);
        // getDeployeds reads the current deployeds here, before they are cleared below. It throws
        // IllegalArgumentException if any item is neither Deployed nor EmbeddedDeployed.
        List<Deployed> additionalDeployeds = deployedService.createDeployedsForNonExistingCombinations(deployment,
                version, environment, getDeployeds(deployment),
                new HashMap<> ());
        checkPermission(deployment, deployment.getRequiredDeployments());

        final List<Deployment> updatedRequiredDeployments = deployment
                .getRequiredDeployments()
                .stream()
                .map(this::prepareAutoDeployeds)
                .collect(toList());
        deployment.setRequiredDeployments(updatedRequiredDeployments);
        // Clearing must happen only after the existing deployeds have been passed to the service
        // above, or it would see an empty set.
        deployment.getDeployeds().clear();
        deployment.addAll(DeploymentWriter.convertDeployeds(additionalDeployeds));

        return deployment;
    }

    /**
     * Shared first step of the generate methods. It rejects a null deployment and removes its
     * cached preview. The cast throws ClassCastException if the DTO holds another kind of CI.
     * External properties of the version and environment are resolved before any deployeds are
     * generated from them.
     */
    private DeployedApplication preGenerateCheck(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        invalidatePreview(deployment);
        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        externalPropertiesResolver.resolveExternalProperties(deployedApplication.getVersion(), deployedApplication.getEnvironment());
        return deployedApplication;
    }

    /**
     * Removing the entry fires PreviewCleaner, which deletes the preview's work directory. A
     * deployment without an id has no cache entry, and Guava's invalidate rejects a null key,
     * hence the check.
     */
    private void invalidatePreview(Deployment deployment) {
        previewCache.cleanUp();
        if (deployment.getId() != null) {
            previewCache.invalidate(deployment.getId());
        }
    }

    /**
     * Wraps the arguments so both overloads share one code path.
     */
    public Deployment generateSelectedDeployeds(List<String> deployableIds, Deployment deployment) {
        return generateSelectedDeployeds(new SelectedDeployment(deployableIds, deployment));
    }

    /**
     * At least one deployable id is required. Each id must match a deployable of the main version
     * or of any required deployment's version. The generated deployeds are all added to the main
     * deployment, even when their deployable comes from a dependency.
     */
    public Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment) {
        previewCache.cleanUp();
        final List<String> deployableIds = selectedDeployment.getSelectedDeployableIds();
        checkArgument(deployableIds.size() > 0, "Should select at least one deployable to generate a deployed");
        Deployment deployment = selectedDeployment.getDeployment();
        logger.trace("generateSelectedDeployeds {}, {}", deployableIds, deployment);

        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        final Version version = deployedApplication.getVersion();
        logger.debug("Generating deployeds from package [{}]", version);
        // The pool starts with the main version's deployables and adds each dependency version's
        // deployables. Mapping every required deployment through preGenerateCheck also invalidates
        // its preview and resolves its external properties, a side effect beyond collecting.
        Set<Deployable> allDeployables = deployment.getRequiredDeployments()
                .stream()
                .map(this::preGenerateCheck)
                .map(DeployedApplication::getVersion)
                .flatMap(dependencyVersion -> dependencyVersion.getDeployables().stream())
                .collect(Collectors.toCollection(() -> new HashSet<>(version.getDeployables())));

        // uniqueIndex throws IllegalArgumentException if two distinct deployables in the pool
        // share an id.
        final Map<String, Deployable> deployables = uniqueIndex(allDeployables, ConfigurationItem::getId);
        // Checking inside peek happens before the lookup, so get never returns null. Example: ids
        // ["A", "X"] where X is not in the pool fails at X with the same-package message. The
        // order of the selected ids is kept.
        List<ConfigurationItem> deployableCIs = deployableIds.stream()
                .peek(s -> checkArgument(deployables.containsKey(s), "All sources should be from same package or its dependencies."))
                .map(deployables::get)
                .collect(toList());

        final Environment environment = deployedApplication.getEnvironment();
        Set<String> missingPlaceholdersAggregator = new HashSet<>();
        deployedService.scanMissingPlaceholders(deployedApplication, environment);

        GeneratedDeployeds selectedDeployeds = deployedService.generateSelectedDeployeds(deployment, deployableCIs, version, environment);

        deployment.addAll(DeploymentWriter.convertDeployeds(selectedDeployeds.getDeployeds()));

        return deployment;
    }

    /**
     * Looks for the deployable among the main and dependency versions, main first, and for the
     * container among the environment's members. Guava find throws NoSuchElementException when
     * there is no match, and castAndCheck rejects a match of the wrong type. The null checks on
     * the ids run after preGenerateCheck, so the preview is already invalidated when they fail.
     */
    public Deployment generateSingleDeployed(String deployableId, String containerId, Type deployedType, Deployment deployment) {
        previewCache.cleanUp();
        logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);

        final DeployedApplication deployedApplication = preGenerateCheck(deployment);

        final Version version = deployedApplication.getVersion();
        final Environment environment = deployedApplication.getEnvironment();
        checkNotNull(deployableId, "deployable");
        checkNotNull(containerId, "container");
        Deployable deployable = castAndCheck(find(collectDeployables(deployment), candidate -> candidate.getId().equals(deployableId)), Deployable.class);
        Container container = castAndCheck(find(environment.getMembers(), candidate -> candidate.getId().equals(containerId)), Container.class);

        GeneratedDeployeds selectedDeployed = deployedService.createSelectedDeployed(deployment, deployable, container, deployedType, version, environment);
        deployment.addAll(DeploymentWriter.convertDeployeds(selectedDeployed.getDeployeds()));

        return deployment;
    }

    /**
     * Lists the main version's deployables first, then each required deployment's, keeping
     * duplicates. A lookup with find therefore returns the main version's deployable when ids
     * collide.
     */
    private List<Deployable> collectDeployables(Deployment deployment) {
        Stream<Deployable> dependantDeployables = deployment.getRequiredDeployments().stream()
                .flatMap(depl -> ((DeployedApplication) depl.getDeployedApplication()).getVersion().getDeployables().stream());

        return Stream.concat(
                ((DeployedApplication) deployment.getDeployedApplication()).getVersion().getDeployables().stream(),
                dependantDeployables
        ).collect(toList());
    }

    @Override
    public Deployment validate(Deployment deployment) {
        previewCache.cleanUp();
        invalidatePreview(deployment);
        if (!validateDeploymentWithValidator(deployment)) {
            throw new InvalidDeploymentException(deployment);
        }
        return deployment;
    }

    /**
     * The lambda receives the work directory for this request. checkDeploymentInput runs outside
     * the try, so permission and duplicate errors propagate unwrapped. Anything thrown inside the
     * try is wrapped in DeployitException. The preview for this id is invalidated first, so this
     * call always builds and caches a fresh one.
     */
    @Workdir(prefix = "preview")
    public TaskPreviewBlock taskPreviewBlock(final Deployment deployment) {
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);
            try {
                invalidatePreview(deployment);
                PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, workDir, new TaskPreviewBlockBuilder());
                return preview.getPreview();
            } catch (Exception e) {
                throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
            }
        });
    }

    /**
     * Unlike the overload above, this one does not invalidate, so it reuses the preview cached for
     * the deployment id when one exists and builds one otherwise. The block id is parsed as a path
     * whose first segment is dropped by tail, and the rest is looked up from the top block. A
     * missing block yields null and gets the same composite-block error. stepNr is 1-based: with
     * three steps, 1 to 3 are accepted and 1 maps to index 0, while 0 or 4 is rejected.
     */
    @Workdir(prefix = "preview")
    public StepState taskPreviewBlock(final Deployment deployment, final String blockId, final int stepNr) {
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);
            try {
                PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, workDir, new TaskPreviewBlockBuilder());
                Block topBlock = (Block) preview.getPreview().getBlock();
                final BlockState child = topBlock.getBlock(BlockPath.apply(blockId).tail()).getOrElse(() -> null);
                if (!(child instanceof StepBlock)) {
                    throw new DeployitException("Block [%s] is a composite block so it has no steps", blockId);
                }
                List<StepState> steps = ((StepBlock) child).getSteps();
                checkArgument(stepNr > 0 && stepNr <= steps.size(), "Not a valid step number [%s]", stepNr);
                StepState stepState = steps.get(stepNr - 1);

                // Without TASK_PREVIEWSTEP the plain step state is returned. With it, the step is
                // cast to TaskStep and wrapped in a PreviewStepAdapter.
                if (!hasPermission(TASK_PREVIEWSTEP)) {
                    return stepState;
                }
                return new PreviewStepAdapter((TaskStep) stepState);

            } catch (Exception e) {
                throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
            }
        });
    }

    /**
     * The loader runs only on a cache miss. Guava loads each key at most once at a time, so
     * concurrent requests for the same id wait and share one result. The loader rejects a deployed
     * application with validation messages, drops deployeds with validation errors from the main
     * deployment, and builds the task in preview mode. The result is stored with this request's
     * work directory. A checked failure in the loader surfaces as ExecutionException, an unchecked
     * one as Guava's UncheckedExecutionException.
     */
    private <T extends AbstractDto> PreviewWithWorkdir<T> getTaskPreview(final Deployment deployment, final WorkDir workDir, final PreviewBuilder<T> builder) throws ExecutionException {
        final String id = deployment.getId();
        checkArgument(id != null, "Old-style client detected, deployment does not have an 'id' set. Please upgrade your client.");

        final Callable<? extends PreviewWithWorkdir<?>> preview = () -> {
            logger.info("Generating {} for deployment [{}]", builder, deployment.getId());
            ConfigurationItem configurationItem = validateDeployedApplication(deployment.getDeployedApplication());
            if (!configurationItem.get$validationMessages().isEmpty()) {
                throw new InvalidDeploymentException("The DeployedApplication contained validation errors, not generating a steps view.");
            }
            filterDeployedsWithValidationErrors(deployment);
            TaskSpecification taskSpecification = createDeploymentTask(deployment, true);
            logger.info("Done generating {} for deployment [{}]", builder, deployment.getId());
            return builder.build(deployment.getId(), workDir, taskSpecification);
        };

        // The cache stores PreviewWithWorkdir of any type. The cast holds because
        // TaskPreviewBlockBuilder is the only builder passed to this method.
        @SuppressWarnings("unchecked") PreviewWithWorkdir<T> possiblyCached = (PreviewWithWorkdir<T>) previewCache.get(id, preview);

        // If there was already a workDir for this preview, delete this workDir, as we'll use the one that was already there
        if (!possiblyCached.workDir.getPath().equals(workDir.getPath())) {
            workDir.delete();
        }

        return possiblyCached;
    }

    /**
     * Iterates over a copy because items are removed from the live list during the loop. Only the
     * main deployment's deployeds are filtered; required deployments keep theirs.
     */
    private void filterDeployedsWithValidationErrors(Deployment deployment) {
        for (ConfigurationItem configurationItem : Lists.newArrayList(deployment.getDeployeds())) {
            if (validator.validate(configurationItem).size() > 0) {
                logger.debug("ConfigurationItem [{} ({})] contained validation errors, not taking it into account for steps view.", configurationItem.getId(), configurationItem.getType());
                deployment.getDeployeds().remove(configurationItem);
            }
        }
    }

    @Workdir(prefix = "task")
    public String createTask(final Deployment deployment) {
        return cleanOnException(workDir -> {
            checkDeploymentInput(deployment);
            if (!validateDeploymentWithValidator(deployment)) {
                throw new InvalidDeploymentException("The deployment has validation errors.");
            }
            invalidatePreview(deployment);
            logger.trace("Creating task for {}", deployment);
            warnAboutUsingDeprecatedCI(deployment);
            TaskSpecification deploymentTask = createDeploymentTask(deployment, false);
            String taskId = engine.register(deploymentTask);
            logger.debug("Registered {} task {} for Deployed Application {}", deployment.getDeploymentType(), taskId, deployment.getDeployedApplication().getId());
            EventBusHolder.publish(new TaskCreatedEvent(taskId, deployment.getDeploymentType().toString(), deployment.getDeployedApplication().getId()));
            return taskId;
        });
    }

    /**
     * Compares types exactly, so only a version whose type is CompositePackage itself triggers the
     * deprecation warning, not a subtype.
     */
    private void warnAboutUsingDeprecatedCI(final Deployment deployment) {
        DeployedApplication da = (DeployedApplication) deployment.getDeployedApplication();
        if (Type.valueOf(CompositePackage.class).equals(da.getVersion().getType())) {
            Deprecations.deprecated("Deprecation warning: You are deploying a udm.CompositePackage [{}]. Please use application dependencies instead. Refer to the upgrade manual for more information.", da.getVersion().getId());
        }
    }

    /**
     * Rejects a null deployment, checks the type permission on the main and each required
     * deployment plus READ on each dependency's application, and rejects deployed ids repeated
     * across all of them.
     */
    private void checkDeploymentInput(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        checkPermission(deployment, deployment.getRequiredDeployments());
        checkDeployedDuplicates(deployment);
    }

    @Override
    public String rollback(@PathParam("taskid") String taskid) {
        Task retrieve = engine.retrieve(taskid);
        TaskSpecification rollback = rollbackService.rollback(retrieve);
        return engine.register(rollback);
    }

    /** Starts a task created here (the Deployfile's deployments). */
    public void startDeploymentTask(String taskId) {
        engine.execute(taskId);
    }

    /** The dictionaries apply whatever the application's version. */
    public Map<String, String> effectiveDictionary(String environment, String applicationVersion, String application, String container) {
        return effectiveDictionary(environment, application, container);
    }

    @Override
    public Map<String, String> effectiveDictionary(String environment, String application, String container) {

        checkNotNull(environment, "environment");
        final Environment readEnv = castAndCheck(repositoryService.read(environment), Environment.class);
        final List<Dictionary> dictionaries = readEnv.getDictionaries();
        Dictionaries dicts = Dictionaries.of(dictionaries);

        if (application != null) {
            final Application appCi = castAndCheck(repositoryService.read(application), Application.class);
            dicts = dicts.filterBy(appCi);
        }
        if (container != null) {
            final Container containerCi = castAndCheck(repositoryService.read(container), Container.class);
            dicts = dicts.filterBy(containerCi);
        }

        return newHashMap(transformValues(dicts.consolidate().getEntries().getWrapped(), StringValue::toPublicFacingValue));
    }

    /**
     * Checks the main deployment's type permission first, then READ on every dependency's
     * application, then each dependency's type permission. A dependency failure is rethrown with
     * the main application's name appended to the original message, for example: original message
     * followed by "The error occurred while deploying dependencies for application "App"".
     */
    private void checkPermission(Deployment deployment, List<Deployment> dependecnies) {
        checkPermission(deployment);
        checkApplicationPermissions(dependecnies);

        for (Deployment depl : dependecnies) {
            try {
                checkPermission(depl);
            } catch (InvalidDeploymentException e) {
                StringBuilder errorMsgBuilder = new StringBuilder(e.getMessage());
                errorMsgBuilder.append(String.format(
                        "The error occurred while deploying dependencies for application \"%s\"", deployment.getDeployedApplication().getName()
                ));
                throw new InvalidDeploymentException(errorMsgBuilder.toString());
            }
        }
    }

    /**
     * Checks READ on the application CI, not on the environment, and reports a missing permission
     * as the application not being found. castAndCheck makes any non-DeployedApplication in the
     * list fail with IllegalArgumentException.
     */
    private void checkApplicationPermissions(List<Deployment> deployments) {
        for (Deployment deployment : deployments) {
            DeployedApplication deployedApplication = castAndCheck(deployment.getDeployedApplication(), DeployedApplication.class);
            String applicationId = deployedApplication.getVersion().getApplication().getId();

            if (!hasPermission(PlatformPermissions.READ, applicationId)) {
                throw new InvalidDeploymentException(
                        String.format("Unable to satisfy application dependencies. Application \"%s\" not found.", deployedApplication.getName())
                );
            }
        }
    }

    /**
     * Maps INITIAL to DEPLOY_INITIAL, UPDATE to DEPLOY_UPGRADE and UNDEPLOYMENT to UNDEPLOY. Any
     * other type fails before the permission is looked up. The environment check's own failure is
     * replaced by a message naming the application, the permission and the environment. Example:
     * an UPDATE of "App" on "Prod" without the upgrade permission reports that "App" needs that
     * permission on "Prod".
     */
    private void checkPermission(final Deployment deployment) {
        Permission deploymentPermission = null;
        switch (deployment.getDeploymentType()) {
            case INITIAL:
                deploymentPermission = DEPLOY_INITIAL;
                break;
            case UPDATE:
                deploymentPermission = DEPLOY_UPGRADE;
                break;
            case UNDEPLOYMENT:
                deploymentPermission = UNDEPLOY;
                break;
            default:
                throw new InvalidDeploymentException(String.format("Unable to determine deployment type \"%s\"", deployment.getDeploymentType()));
        }

        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        try {
            checkPermission(deploymentPermission, deployedApplication.getEnvironment());
        } catch (InvalidDeploymentException e) {
            StringBuilder errorMsgBuilder = new StringBuilder("You do not have the required permissions.");
            errorMsgBuilder.append(String.format(
                    " Application \"%s\" requires \"%s\" permission on environment \"%s\".",
                    deployedApplication.getName(),
                    deploymentPermission.getPermissionName(),
                    deployedApplication.getEnvironment().getName()
            ));
            throw new InvalidDeploymentException(errorMsgBuilder.toString());
        }
    }

    /**
     * Asks the permission's handler about the environment id. A missing permission raises the
     * inner InvalidDeploymentException, which callers can catch to rephrase the message.
     */
    private void checkPermission(Permission permission, Environment environment) {
        String environmentID = environment.getId();
        if (!permission.getPermissionHandler().hasPermission(environmentID)) {
            StringBuilder errorMsgBuilder = new StringBuilder("You do not have the required permissions.");
            errorMsgBuilder.append(String.format(
                    "\"%s\" permission is required on environment \"%s\".",
                    permission.getPermissionName(),
                    environment.getName()
            ));
            throw new InvalidDeploymentException(errorMsgBuilder.toString());
        }
    }

    /**
     * Walks the required deployments' deployeds first, then the main deployment's. The first id
     * seen twice throws. Example: a dependency and the main deployment both holding deployed id X
     * fail on the main's X.
     */
    private void checkDeployedDuplicates(Deployment deployment) {
        Iterable<ConfigurationItem> deployeds = concat(FluentIterable
                .from(deployment.getRequiredDeployments())
                .transformAndConcat(Deployment::getDeployeds), deployment.getDeployeds());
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
     * INITIAL and UPDATE share one path because both diff desired deployeds against existing ones.
     * UNDEPLOYMENT needs only the current deployed application.
     */
    private TaskSpecification createDeploymentTask(Deployment deployment, boolean previewMode) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
            case UPDATE:
                return createTask(deployment, previewMode);
            case UNDEPLOYMENT:
                return createUndeploymentTask(deployment, previewMode);
            default:
                throw new IllegalArgumentException("Unknown deployment type: " + deployment.getDeploymentType());
        }
    }

    /**
     * A separate work directory receives fresh repository copies of the deployed applications
     * being updated. Those copies, the main deployeds and all required deployeds have their
     * external properties resolved before the delta is computed. Only a real task gets the
     * referential-integrity check. On a RuntimeException both this directory and the request's
     * directory are deleted before rethrowing. In preview mode the extra directory is always
     * deleted afterwards. For a real task it stays in place, passed to getTaskFullSpecification
     * along with the request's directory.
     */
    private TaskSpecification createTask(Deployment deployment, boolean previewMode) {
        WorkDir workDirForExistingDeployment = workDirFactory.newWorkDir();
        logger.trace("Got workdir [{}] for reading existing deployment", workDirForExistingDeployment);
        try {
            Map<String, DeployedApplication> existing = readExistingDeployedApplication(deployment, workDirForExistingDeployment);
            // the containers of the deployeds are read again from the repository: their lookups are resolved as on generating
            List<ConfigurationItem> read = newArrayList(concat(deployment.getDeployeds(), existing.values()));
            deployment.getRequiredDeployments().forEach(required -> read.addAll(required.getDeployeds()));
            externalPropertiesResolver.resolveExternalProperties(read);
            MultiDeltaSpecification deltaSpecification = createDeltaSpecification(deployment, existing);
            if (!previewMode) {
                repositoryService.checkReferentialIntegrity(ChangeSetBuilder.determineChanges(deltaSpecification));
            }
            return deploymentService.getTaskFullSpecification(deltaSpecification, WorkdirHolder.get(), workDirForExistingDeployment);
        } catch (RuntimeException e) {
            workDirForExistingDeployment.delete();
            WorkdirHolder.get().delete();
            throw e;
        } finally {
            if (previewMode) {
                workDirForExistingDeployment.delete();
            }
        }
    }

    /**
     * Only INITIAL and UPDATE are valid here; undeployments go through createUndeploymentTask.
     */
    private MultiDeltaSpecification createDeltaSpecification(Deployment deployment, Map<String, DeployedApplication> existingDeployedApplications) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
                return deploymentService.prepareInitialSpecification(deployment, existingDeployedApplications);
            case UPDATE:
                return deploymentService.prepareUpgradeSpecification(deployment, existingDeployedApplications);
            default:
                throw new IllegalArgumentException("Deployment " + deployment.getId() + " has invalid type " + deployment.getDeploymentType());
        }
    }

    /**
     * Takes the main deployment and its required deployments, keeps those of type UPDATE, and
     * reads each one's deployed application again from the repository into the given directory,
     * keyed by id. When every deployment is INITIAL the map is empty. uniqueIndex throws if two
     * deployments name the same deployed application.
     */
    private Map<String, DeployedApplication> readExistingDeployedApplication(Deployment deployment, WorkDir workDir) {
        //noinspection unchecked
        return uniqueIndex(transform(filter(concat(singleton(deployment), deployment.getRequiredDeployments()),
                        candidate -> candidate.isOfType(UPDATE)),
                requiredDeployment -> (DeployedApplication) repositoryService.read(requiredDeployment.getDeployedApplication().getId(), workDir)), BaseConfigurationItem::getId);
    }


    /**
     * Checks UNDEPLOY on the environment id again, since the task can be built from a
     * client-supplied DTO. Required deployments are not part of an undeployment task. Only the
     * request's work directory is passed on.
     */
    private TaskSpecification createUndeploymentTask(Deployment deployment, boolean previewMode) {
        final DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        checkPermission(UNDEPLOY, deployedApplication.getEnvironment().getId());
        // the deployeds' containers are read from the repository: their lookups are resolved as on deploying
        externalPropertiesResolver.resolveExternalProperties(deployedApplication);
        final MultiDeltaSpecification deltaSpecification = deploymentService.prepareUndeployment(deployedApplication);
        if (!previewMode) {
            repositoryService.checkReferentialIntegrity(ChangeSetBuilder.determineChanges(deltaSpecification));
        }
        return deploymentService.getTaskFullSpecification(deltaSpecification, WorkdirHolder.get());
    }

    /**
     * Throws IllegalArgumentException if any item is neither Deployed nor EmbeddedDeployed. The
     * result keeps only those that are Deployed, deduplicated by their equality.
     */
    private static Set<Deployed> getDeployeds(Deployment deployment) {
        Collection<ConfigurationItem> deployedEntities = deployment.getDeployeds();
        FluentIterable<ConfigurationItem> from = FluentIterable.from(deployedEntities);
        checkArgument(from.allMatch(or(instanceOf(Deployed.class), instanceOf(EmbeddedDeployed.class))),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items");
        return Sets.newHashSet(from.filter(Deployed.class));
    }

    /**
     * First validates the deployed application, ignoring messages about its deployeds, and stores
     * it back on the DTO. Then all deployeds of the main and required deployments are validated in
     * one call, where a ValidationsFailedException only turns the result false. Finally each
     * deployment's deployed list is checked for duplicate ids. Because of &&, once any check has
     * failed, the later duplicate checks and list rebuilds are skipped.
     */
    @SuppressWarnings({"AccessStaticViaInstance", "ConstantConditions"})
    private boolean validateDeploymentWithValidator(Deployment deployment) {
        final ConfigurationItem deployedApplication = validateDeployedApplication(deployment.getDeployedApplication());
        deployment.setDeployedApplication(deployedApplication);
        boolean deployedApplicationValid = deployedApplication.get$validationMessages().isEmpty();
        boolean deployedsValid = true;
        try {
            List<ConfigurationItem> cis = Lists.newArrayList(deployment.getDeployeds());
            for (Deployment d : deployment.getRequiredDeployments()) {
                cis.addAll(d.getDeployeds());
            }
            validator.validateCis(cis);
        } catch (Validator.ValidationsFailedException ignored) {
            deployedsValid = false;
        }
        deployedsValid = deployedsValid && updateWithValidatedDeployeds(deployment);
        for (Deployment depl : deployment.getRequiredDeployments()) {
            deployedsValid = deployedsValid && updateWithValidatedDeployeds(depl);
        }
        return deployedsValid && deployedApplicationValid;
    }

    /**
     * Replaces the deployment's list with a new one holding the same items in the same order,
     * duplicates included, with messages attached to any duplicates.
     */
    private boolean updateWithValidatedDeployeds(Deployment deployment) {
        List<ConfigurationItem> validatedDeployeds = Lists.newArrayList();
        boolean deployedsValid = validateDeployeds(deployment.getDeployeds(), validatedDeployeds);
        deployment.setDeployeds(validatedDeployeds);
        return deployedsValid;
    }


    /**
     * Keeps every item, including duplicates, and marks each repeated id with a message on the
     * name property. Example: ids [A, B, A] keep all three, and the second A gets the message and
     * makes the result false. Building the message casts the item to EmbeddedDeployedContainer to
     * name its container.
     */
    private boolean validateDeployeds(List<ConfigurationItem> deployeds, List<ConfigurationItem> validated) {
        boolean deployedsValid = true;
        final Set<String> ids = Sets.newHashSet();
        for (final ConfigurationItem configurationItem : deployeds) {
            if (!ids.add(configurationItem.getId())) {
                final ValidationMessage msg = new ValidationMessage(
                        configurationItem.getId(), "name",
                        String.format("The deployed [%s] must have a unique name within the container [%s]", configurationItem, ((EmbeddedDeployedContainer) configurationItem).getContainer()));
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
     * Validates the CI on its own, with an empty list of related CIs. Messages about its deployeds
     * property are dropped because deployeds are validated separately. Remaining messages are
     * appended to the CI's own list, and the same object is returned.
     */
    private ConfigurationItem validateDeployedApplication(ConfigurationItem deployedApplicationEntity) {
        final List<ValidationMessage> messages = validator.validate(deployedApplicationEntity, Collections.EMPTY_LIST);
        final Iterable<ValidationMessage> filteredMessages = Iterables.filter(messages, message -> !"deployeds".equals(message.getPropertyName()));
        if (Iterables.size(filteredMessages) > 0) {
            deployedApplicationEntity.get$validationMessages().addAll(newArrayList(filteredMessages));
        }
        return deployedApplicationEntity;
    }

    /**
     * Reads ci.getClass(), so a null CI throws NullPointerException before the check. A CI of
     * another type fails with a message naming it and the expected simple class name.
     */
    private <T extends ConfigurationItem> T castAndCheck(ConfigurationItem ci, Class<T> clazz) {
        checkArgument(clazz.isAssignableFrom(ci.getClass()), "%s is not a %s", ci, clazz.getSimpleName());
        return clazz.cast(ci);
    }

    /**
     * Every unqualified InvalidDeploymentException in this class refers to this inner subclass.
     * That is what the catch blocks in the permission checks catch, and the annotation maps it to
     * HTTP 400.
     */
    @SuppressWarnings("serial")
    @HttpResponseCodeResult(statusCode = 400)
    class InvalidDeploymentException extends com.torrotro.deployit.core.rest.api.InvalidDeploymentException {

        public InvalidDeploymentException(Deployment deployment) {
            super(deployment);
        }

        public InvalidDeploymentException(String message) {
            super(message);
        }
    }

    /**
     * Class for storing the {@link TaskPreviewBlock} and the {@link WorkDir} with deployed CIs that belongs to this preview.
     * The workDir will be removed when this class is Finalized.
     */
    private static class PreviewWithWorkdir<T extends AbstractDto> {
        private T preview;
        /**
         * Read directly by getTaskPreview to compare paths and by PreviewCleaner for logging.
         */
        private WorkDir workDir;

        private PreviewWithWorkdir(T preview, WorkDir workDir) {
            this.preview = preview;
            this.workDir = workDir;
        }

        /**
         * Called by PreviewCleaner when the entry leaves the cache.
         */
        void cleanUp() {
            workDir.delete();
        }

        public T getPreview() {
            return preview;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            workDir.delete();
        }
    }

    /**
     * Runs for every removal, whatever the cause: expiry, invalidate or invalidateAll. It deletes
     * the work directory of the removed preview so it does not outlive its cache entry.
     */
    private static class PreviewCleaner implements RemovalListener<String, PreviewWithWorkdir<?>> {
        @Override
        public void onRemoval(RemovalNotification<String, PreviewWithWorkdir<?>> notification) {
            if (notification.getValue() != null) {
                logger.info("Cleaning up Preview [{}] with workDir [{}]", notification.getKey(), notification.getValue().workDir);
                notification.getValue().cleanUp();
            }
        }
    }

    /**
     * Wraps the specification's top block in a TaskPreviewBlock tagged with the deployment id,
     * paired with the loading request's work directory.
     */
    private static final class TaskPreviewBlockBuilder implements PreviewBuilder<TaskPreviewBlock> {
        @Override
        public PreviewWithWorkdir<TaskPreviewBlock> build(final String deploymentId, final WorkDir workDir, final TaskSpecification taskSpecification) {
            TaskPreviewBlock preview = new TaskPreviewBlock(deploymentId, taskSpecification.getBlock());
            return new PreviewWithWorkdir<>(preview, workDir);
        }

        @Override
        public String toString() {
            return "task preview block";
        }
    }

    /**
     * Builds the cache value inside getTaskPreview's loader, binding a preview DTO to the work
     * directory that holds its CIs.
     */
    private interface PreviewBuilder<T extends AbstractDto> {
        PreviewWithWorkdir<T> build(final String deploymentID, final WorkDir workDir, final TaskSpecification taskSpecification);
    }
}
