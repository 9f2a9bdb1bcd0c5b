/*
 * Serves deployment requests. It reads applications, versions, environments and deployed
 * applications from the repository and builds Deployment objects for initial, update and
 * undeployment cases. It generates deployeds into them, validates them, and turns them into task
 * specifications that are registered with the execution engine. Several public methods check
 * permissions first and drop the deployment's cached preview, since changing a deployment makes
 * its preview stale. Task previews use the same task-creation path in preview mode and are cached
 * per deployment id with the work directory they were built in; removing an entry from the cache
 * deletes that directory. A deployment can carry grouped required deployments, and many steps walk
 * these alongside the main deployment.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.deployment.ChangeSetBuilder;
import com.torrotro.deployit.deployment.planner.ContainersToEnvironmentContributor;
import com.torrotro.deployit.deployment.planner.MultiDeltaSpecification;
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
import com.torrotro.deployit.plugin.api.Deprecations;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.CompositePackage;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.dependency.DependencyService;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.service.deployment.DeploymentTaskService;
import com.torrotro.deployit.service.deployment.GeneratedDeployeds;
import com.torrotro.deployit.service.deployment.RollbackService;
import com.torrotro.deployit.service.replacement.Dictionaries;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xlplatform.utils.Implicits;

import java.io.File;
import java.util.ArrayList;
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

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Predicates.instanceOf;
import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.find;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static com.google.common.collect.Maps.transformValues;
import static com.google.common.collect.Maps.uniqueIndex;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.api.DeploymentUtils.castAndCheck;
import static com.torrotro.deployit.core.rest.api.DeploymentWriter.convertDeployeds;
import static com.torrotro.deployit.plugin.api.Deprecations.deprecated;
import static com.torrotro.deployit.server.api.util.IdGenerator.generateId;
import static com.torrotro.deployit.service.replacement.Dictionaries.of;
import static com.torrotro.xlplatform.utils.Implicits.listOfListToJavaListOfList;
import static java.util.Collections.singleton;

/**
 * Controller for the DeploymentTask Resources.
 */
@SuppressWarnings("unused")
@Component
public class DeploymentTaskServiceImpl extends AbstractTaskResource implements DeploymentTaskService {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private DeploymentService deploymentService;

    @Autowired
    private DeployedService deployedService;

    @Autowired
    private RollbackService rollbackService;

    @Autowired
    private DependencyService dependencyService;

    /**
     * Registers task specifications and returns their ids, then executes or retrieves tasks by
     * those ids.
     */
    @Autowired
    private TaskExecutionEngine engine;

    @Autowired
    private Validator validator;

    @Autowired
    private WorkDirFactory workDirFactory;

    /**
     * Used both for single-permission checks against an environment and for whole-deployment
     * checks that include the grouped required deployments.
     */
    @Autowired
    private PermissionChecker permissionChecker;

    /**
     * Builds the Deployment objects returned by prepareInitial and prepareUpdate.
     */
    @Autowired
    private DeploymentObjectGenerator deploymentObjectGenerator;

    /**
     * A cache of the full task preview per deployment (ID).
     */
    private Cache<String, PreviewWithWorkdir<?>> previewCache =
            CacheBuilder.newBuilder().expireAfterAccess(5L, TimeUnit.MINUTES)
                    .removalListener(new PreviewCleaner())
                    .build();

    /**
     * Static so that the static nested PreviewCleaner can log through it.
     */
    private final static Logger logger = LoggerFactory.getLogger(DeploymentTaskServiceImpl.class);

    /**
     * Runs on container shutdown. invalidateAll fires PreviewCleaner for every cached preview,
     * which deletes their work directories, and cleanUp finishes any pending cache maintenance.
     */
    @PreDestroy
    private void cleanCache() {
        previewCache.invalidateAll();
        previewCache.cleanUp();
    }

    /**
     * castAndCheck rejects either id unless it resolves to a CI of the expected type. The answer
     * is only whether a repository item exists under the id generated from the environment id and
     * the application id, so no deployed application is read.
     */
    @Override
    public boolean isDeployed(String applicationId, String environmentId) {
        logger.trace("isDeployed {}, {}", applicationId, environmentId);
        checkNotNull(applicationId, "application");
        checkNotNull(environmentId, "environment");

        Application application = (Application) castAndCheck(repositoryService.read(applicationId), Application.class);
        Environment environment = (Environment) castAndCheck(repositoryService.read(environmentId), Environment.class);

        return repositoryService.exists(generateId(environment.getId(), application.getId()));
    }

    @Override
    public Deployment prepareInitial(final String versionId, final String environmentId) {
        previewCache.cleanUp();
        logger.trace("prepareInitial {}, {}", versionId, environmentId);
        checkNotNull(versionId, "version");
        checkNotNull(environmentId, "environment");

        final Version version = (Version) castAndCheck(repositoryService.read(versionId), Version.class);
        final Environment env = (Environment) castAndCheck(repositoryService.read(environmentId), Environment.class);

        // Authorization checks
        permissionChecker.checkPermission(DeployitPermissions.DEPLOY_INITIAL, env);

        return deploymentObjectGenerator.forInitial(version, env);
    }

    /**
     * The environment is taken from the existing deployed application, not from a parameter. So
     * the DEPLOY_UPGRADE check runs against the environment the application already lives in,
     * before the new version is even read.
     */
    @Override
    public Deployment prepareUpdate(final String versionId, final String deployedApplicationId) {
        previewCache.cleanUp();
        logger.trace("prepareUpgrade {}, {}", versionId, deployedApplicationId);
        checkNotNull(versionId, "version");
        checkNotNull(deployedApplicationId, "deployedApplication");

        final DeployedApplication deployedApplication = (DeployedApplication) castAndCheck(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        final Environment env = deployedApplication.getEnvironment();

        // Authorization checks
        permissionChecker.checkPermission(DeployitPermissions.DEPLOY_UPGRADE, env);

        final Version newVersion = (Version) castAndCheck(repositoryService.read(versionId), Version.class);

        return deploymentObjectGenerator.forUpdate(deployedApplication, newVersion, env);
    }

    /**
     * Recursive: after generating deployeds for this deployment, it calls itself on every
     * deployment in every required group, keeps group order, and stores the rebuilt groups back.
     * Only the Deployed items are passed to the service; getDeployeds leaves out embedded ones.
     * Permissions are checked for the whole tree before the recursion starts.
     */
    @Override
    public Deployment prepareAutoDeployeds(final Deployment deployment) {
        previewCache.cleanUp();
        logger.trace("updateDeployeds {}", deployment);
        final DeployedApplication deployedApplication = preGenerateCheck(deployment);
        final Version version = deployedApplication.getVersion();
        final Environment environment = deployedApplication.getEnvironment();
        deployedService.scanMissingPlaceholders(deployedApplication, environment);

        List<Deployed> additionalDeployeds = deployedService.createDeployedsForNonExistingCombinations(deployedApplication, version, environment, getDeployeds(deployment), new HashMap<>());

        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());

        final List<List<Deployment>> updatedRequiredDeployments = deployment.getGroupedRequiredDeployments().stream()
                .map(
                        group -> group.stream().map(this::prepareAutoDeployeds)
                                .collect(Collectors.toList())
                )
                .collect(Collectors.toList());

        deployment.setGroupedRequiredDeployments(updatedRequiredDeployments);

        // Clearing before adding makes the list hold exactly the converted result of this call,
        // not old entries plus new ones.
        deployment.getDeployeds().clear();
        deployment.addAll(DeploymentWriter.convertDeployeds(additionalDeployeds));

        return deployment;
    }

    /**
     * Order matters. Input checks (permissions and duplicate ids) come first, then full
     * validation, which also rewrites the deployment's deployed lists, then removal of any cached
     * preview, then the real non-preview task specification. The creation event and the change
     * notification go out only after the engine has registered the task and returned an id. The
     * task is not started here.
     */
    @Override
    public String createTask(final Deployment deployment) {
        checkDeploymentInput(deployment);

        if (!validateDeploymentWithValidator(deployment)) {
            throw new InvalidDeploymentException(deployment);
        }

        invalidatePreview(deployment);
        logger.trace("Creating task for {}", deployment);
        warnAboutUsingDeprecatedCI(deployment);
        final TaskSpecification deploymentTask = createDeploymentTask(deployment, false);

        final String taskId = engine.register(deploymentTask);
        logger.debug("Registered {} task {} for Deployed Application {}", new Object[]{deployment.getDeploymentType(), taskId, deployment.getDeployedApplication().getId()});
        EventBusHolder.publish(new TaskCreatedEvent(taskId, deployment.getDeploymentType().toString(), deployment.getDeployedApplication().getId()));

        notifyChangesInDeployeds(taskId, deployment);

        return taskId;
    }

    /**
     * For each deployed stored on the deployed application, it asks the service to generate a
     * fresh deployed from the same deployable, container and type. It keeps only the results whose
     * id equals the stored one. Those regenerated items and the request's deployeds go to the
     * change handler together with the task id.
     */
    private void notifyChangesInDeployeds(String taskId, Deployment deployment) {
        final List<Deployed> existingDeployeds = new ArrayList<>();
        Version version = (Version) deployment.getDeployedApplication().getProperty("version");
        Environment environment = (Environment) deployment.getDeployedApplication().getProperty("environment");

        final Set<Deployed> deployeds = ((DeployedApplication) deployment.getDeployedApplication()).getDeployeds();
        for (Deployed deployed : deployeds) {
            final GeneratedDeployeds generatedDeployeds = deployedService.createSelectedDeployed((DeployedApplication) deployment.getDeployedApplication(), deployed.getDeployable(), deployed.getContainer(), deployed.getType(), version, environment);

            existingDeployeds.addAll(
                    generatedDeployeds.getDeployeds().stream()
                            .filter(existingDeployed -> existingDeployed.getId().equals(deployed.getId()))
                            .collect(Collectors.toList())
            );
        }
        DeployedChangeEventHandler.notifyDeployedPropertiesChange(taskId, deployment.getDeployeds(), convertDeployeds(existingDeployeds));
    }

    /**
     * Ownership of the task is checked before execution. The started event is published only if
     * execute returns without throwing.
     */
    @Override
    public void startDeploymentTask(final String taskId) {
        checkOwnership(taskId);
        engine.execute(taskId);
        EventBusHolder.publish(new TaskStartedEvent(taskId));
    }

    /**
     * Builds an UNDEPLOYMENT deployment from the stored deployed application after requiring
     * UNDEPLOY on its environment. Dependent applications are added as groups only when the server
     * is configured to resolve application dependencies.
     */
    @Override
    public Deployment prepareUndeploy(final String deployedApplicationId) {
        previewCache.cleanUp();
        logger.trace("prepareUndeployApplication {}", deployedApplicationId);
        checkNotNull(deployedApplicationId, "deployedApplication");

        final DeployedApplication deployedApplication = (DeployedApplication) castAndCheck(repositoryService.read(deployedApplicationId), DeployedApplication.class);
        checkPermission(DeployitPermissions.UNDEPLOY, deployedApplication.getEnvironment().getId());

        final Deployment unDeployment = DeploymentWriter.createDeployment(deployedApplication, Deployment.DeploymentType.UNDEPLOYMENT);
        applyUnDeployementGroups(deployedApplication, unDeployment);


        return unDeployment;

    }

    /**
     * Generates deployeds only for the chosen deployable ids and appends them to the deployment's
     * existing deployeds. An empty selection is rejected before anything else is done with the
     * deployment.
     */
    @Override
    public Deployment generateSelectedDeployeds(final SelectedDeployment selectedDeployment) {
        previewCache.cleanUp();
        final List<String> deployableIds = selectedDeployment.getSelectedDeployableIds();
        Checks.checkArgument(deployableIds.size() > 0, "Should select at least one deployable to generate a deployed");
        Deployment deployment = selectedDeployment.getDeployment();
        logger.trace("generateSelectedDeployeds {}, {}", deployableIds, deployment);
        final DeployedApplication deployedApplication = preGenerateCheck(deployment);

        Version version = deployedApplication.getVersion();
        logger.debug("Generating deployeds from package [{}]", version);

        // The set starts with the main version's deployables and is extended with those of each
        // required deployment's version. preGenerateCheck also drops each required deployment's
        // cached preview.
        Set<Deployable> allDeployables = deployment.getRequiredDeployments().stream()
                .map(this::preGenerateCheck)
                .map(DeployedApplication::getVersion)
                .flatMap(
                        dependencyVersion -> ((Version) dependencyVersion).getDeployables().stream()
                )
                .collect(Collectors.toCollection(
                        () -> new HashSet<Deployable>(version.getDeployables()))
                );

        // uniqueIndex throws if two different deployable objects in the set share an id, for
        // example the same id in the main version and in a dependency.
        Map<String, Deployable> deployables = uniqueIndex(allDeployables, deployable -> ((ConfigurationItem) deployable).getId());

        // Each selected id must be a key of the index. For ids [a, b] where b belongs to no
        // collected version, the argument check fails on b and nothing is generated.
        List<ConfigurationItem> deployableCIs = deployableIds.stream().
                peek(id -> Checks.checkArgument(deployables.containsKey(id), "All sources should be from same package or its dependencies.")).
                map(deployables::get).
                collect(Collectors.toList());

        final Environment environment = deployedApplication.getEnvironment();
        deployedService.scanMissingPlaceholders(deployedApplication, environment);

        GeneratedDeployeds selectedDeployeds = deployedService.generateSelectedDeployeds(deployedApplication, deployableCIs, version, environment);
        deployment.addAll(convertDeployeds(selectedDeployeds.getDeployeds()));
        return deployment;
    }

    /**
     * Creates one deployed for a given deployable and container, using the caller's deployed type.
     * The deployable may come from the main version or from any required deployment's version, but
     * the container must be a direct member of the target environment. find throws
     * NoSuchElementException when no candidate has the id.
     */
    @Override
    public Deployment generateSingleDeployed(final String deployableId, final String containerId, final Type deployedType, final Deployment deployment) {
        previewCache.cleanUp();
        logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);
        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        final Version version = deployedApplication.getVersion();
        final Environment environment = deployedApplication.getEnvironment();

        checkNotNull(deployableId, "deployable");
        checkNotNull(containerId, "container");

        final Deployable deployable = (Deployable) castAndCheck(find(collectDeployables(deployment), candidate -> candidate.getId().equals(deployableId)), Deployable.class);
        final Container container = (Container) castAndCheck(find(environment.getMembers(), candidate -> candidate.getId().equals(containerId)), Container.class);
        final GeneratedDeployeds selectedDeployed = deployedService.createSelectedDeployed(deployedApplication, deployable, container, deployedType, version, environment);
        deployment.addAll(convertDeployeds(selectedDeployed.getDeployeds()));
        return deployment;
    }

    /**
     * Always rebuilds: the cached preview is invalidated first, so getTaskPreview regenerates it
     * and caches the new one for later step lookups. Any failure, including failed validation, is
     * wrapped in a DeployitException that names the deployment id.
     */
    @Override
    public TaskPreviewBlock taskPreviewBlock(final Deployment deployment) {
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
     * Get a single step from the task preview.
     *
     * @param deployment the deployment
     * @param blockId    the path of the block we're interested in
     * @param stepNr     the step number within the block
     * @return the step
     */
    @Override
    public StepState taskPreviewBlock(Deployment deployment, String blockId, int stepNr) {
        checkDeploymentInput(deployment);

        try {
            // Unlike the whole-block call, this one does not invalidate. A preview cached by an
            // earlier call is reused, and only a cache miss or a deleted work directory triggers
            // regeneration.
            PreviewWithWorkdir<TaskPreviewBlock> preview = getTaskPreview(deployment, WorkdirHolder.get(), new TaskPreviewBlockBuilder());
            Block topBlock = (Block) preview.getPreview().getBlock();
            // The first element of the block path is dropped before the lookup, so the rest is
            // resolved relative to the top block. A missing block becomes null and then fails the
            // StepBlock check below.
            BlockState child = (BlockState) topBlock.getBlock(BlockPath.apply(blockId).tail()).getOrElse(null);
            if (!(child instanceof StepBlock)) {
                throw new DeployitException("Block [%s] is a composite block so it has no steps", blockId);
            }

            List<StepState> steps = ((StepBlock) child).getSteps();

            // Steps are numbered from 1: stepNr 1 maps to index 0, and stepNr equal to the step
            // count maps to the last step. Zero or a larger number fails the check, and the catch
            // below wraps that failure like any other error.
            checkArgument(stepNr > 0 && stepNr <= steps.size(), "Not a valid step number [%s]", stepNr);
            StepState stepState = steps.get(stepNr - 1);
            if (!hasPermission(DeployitPermissions.TASK_PREVIEWSTEP)) {
                return stepState;
            } else {
                return new PreviewStepAdapter((TaskStep) stepState);
            }
        } catch (Exception e) {
            throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
        }

    }

    /**
     * Builds a rollback specification from the stored task and registers it, returning the new
     * task id. The rollback task is registered here but not executed.
     */
    @Override
    public String rollback(String taskid) {
        Task retrieve = engine.retrieve(taskid);
        TaskSpecification rollback = rollbackService.rollback(retrieve);
        return engine.register(rollback);
    }

    /**
     * Starts from all dictionaries of the environment and narrows them first by application and
     * then by container when those ids are given. A null id skips that filter.
     */
    @Override
    public Map<String, String> effectiveDictionary(String environment, String application, String container) {
        checkNotNull(environment, "environment");
        Environment readEnv = (Environment) castAndCheck(repositoryService.read(environment), Environment.class);
        List<Dictionary> dictionaries = readEnv.getDictionaries();

        Dictionaries dicts = of(dictionaries);

        if (application != null) {
            Application appCi = (Application) castAndCheck(repositoryService.read(application), Application.class);
            dicts = dicts.filterBy(appCi);
        }

        if (container != null) {
            Container containerCi = (Container) castAndCheck(repositoryService.read(container), Container.class);
            dicts = dicts.filterBy(containerCi);
        }

        // transformValues returns a lazy view, so the result is copied into a new HashMap. Each
        // value is converted to its public-facing form.
        return newHashMap(transformValues(dicts.consolidate().getEntries().getWrapped(), given -> given.toPublicFacingValue()));
    }

    /**
     * Acts only when the server resolves application dependencies. Each group found by the
     * dependency service becomes a list of UNDEPLOYMENT deployments, in the same group order, and
     * the result replaces any groups already set on the deployment.
     */
    private void applyUnDeployementGroups(DeployedApplication deployedApplication, Deployment unDeployment) {
        if (ServerConfiguration.getInstance().isServerResolveApplicationDependencies()) {
            final List<List<DeployedApplication>> dependenciesToDelete = listOfListToJavaListOfList(dependencyService.findDependencyGroupsToDeleteAndValidate(deployedApplication));

            final List<List<Deployment>> unDeploymentGroups = dependenciesToDelete.stream().map(group ->
                    group.stream().map(
                            app -> DeploymentWriter.createDeployment(app, Deployment.DeploymentType.UNDEPLOYMENT))
                            .collect(Collectors.toList())).collect(Collectors.toList());

            unDeployment.setGroupedRequiredDeployments(unDeploymentGroups);

        }
    }

    /**
     * Shared entry check for the generation methods. It rejects a null deployment and drops its
     * cached preview, because the caller is about to change its deployeds.
     */
    private DeployedApplication preGenerateCheck(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        invalidatePreview(deployment);
        return (DeployedApplication) deployment.getDeployedApplication();
    }

    /**
     * cleanUp lets the cache evict expired entries now, deleting their work directories. A
     * deployment without an id has nothing cached, because getTaskPreview refuses such
     * deployments.
     */
    private void invalidatePreview(Deployment deployment) {
        previewCache.cleanUp();

        if (deployment.getId() != null) {
            previewCache.invalidate(deployment.getId());
        }
    }

    /**
     * Returns the main version's deployables followed by those of each required deployment's
     * version. Because the result is a list, duplicates are kept, and find in
     * generateSingleDeployed takes the first match.
     */
    private List<Deployable> collectDeployables(Deployment deployment) {

        final Stream<Deployable> dependantDeployables = deployment.getRequiredDeployments().stream()
                .flatMap(depl -> ((DeployedApplication) depl.getDeployedApplication()).getVersion().getDeployables().stream());

        return Stream.concat(((DeployedApplication) deployment.getDeployedApplication()).getVersion().getDeployables().stream(),
                dependantDeployables
        ).collect(Collectors.toList());
    }

    /**
     * Throws InvalidDeploymentException when validation fails. Otherwise it returns the same
     * deployment object, which validation may have changed by replacing its deployed lists and
     * attaching messages.
     */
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
     * The callable runs only on a cache miss. It refuses a deployed application with validation
     * messages, removes invalid deployeds from the deployment, builds the task in preview mode and
     * wraps the result with the given work directory. Guava wraps checked exceptions from the
     * callable in ExecutionException and unchecked ones in UncheckedExecutionException.
     */
    private <T extends AbstractDto> PreviewWithWorkdir<T> getTaskPreview(Deployment deployment, WorkDir workDir, final PreviewBuilder<T> builder) throws ExecutionException {
        final String id = deployment.getId();
        // The deployment id is the cache key, so a deployment without one cannot be previewed.
        checkArgument(id != null, "Old-style client detected, deployment does not have an 'id' set. Please upgrade your client.");

        final Callable<? extends PreviewWithWorkdir<?>> preview = () -> {
            logger.info("Generating {} for deployment [{}]", builder, deployment.getId());

            ConfigurationItem configurationItem = validateDeployedApplication(deployment.getDeployedApplication());
            // Every message on the deployed application counts here, including ones attached
            // earlier, since validateDeployedApplication appends to the CI's existing list.
            if (!configurationItem.get$validationMessages().isEmpty()) {
                throw new InvalidDeploymentException("The DeployedApplication contained validation errors, not generating a steps view.");
            }

            filterDeployedsWithValidationErrors(deployment);
            TaskSpecification taskSpecification = createDeploymentTask(deployment, true);
            logger.info("Done generating {} for deployment [{}]", builder, deployment.getId());
            return builder.build(deployment.getId(), workDir, taskSpecification);
        };
        // If the cached entry's work directory no longer exists on disk, the entry is invalidated
        // so the second get runs the callable again. Otherwise the second get returns the same
        // entry.
        PreviewWithWorkdir<T> possiblyCached = (PreviewWithWorkdir<T>) previewCache.get(id, preview);
        if (!new File(possiblyCached.workDir.getPath()).exists()) {
            previewCache.invalidate(id);
        }
        possiblyCached = (PreviewWithWorkdir<T>) previewCache.get(id, preview);
        return possiblyCached;
    }

    /**
     * Removes all deployeds that have validation errors from the deployment, so that they are left out of the preview.
     */
    private void filterDeployedsWithValidationErrors(Deployment deployment) {
        // Iterates over a copy because items are removed from the deployment's own list inside the
        // loop.
        for (ConfigurationItem configurationItem : newArrayList(deployment.getDeployeds())) {
            if (validator.validate(configurationItem).size() > 0) {
                // though, want to leave a trace
                logger.debug("ConfigurationItem [{} ({})] contained validation errors, not taking it into account for steps view.", configurationItem.getId(), configurationItem.getType());
                deployment.getDeployeds().remove(configurationItem);
            }
        }
    }

    /**
     * Only logs a deprecation notice, and only when the version's type equals the CompositePackage
     * type; the deployment itself is left unchanged.
     */
    private void warnAboutUsingDeprecatedCI(Deployment deployment) {
        DeployedApplication da = (DeployedApplication) deployment.getDeployedApplication();
        if (Type.valueOf(CompositePackage.class).equals(da.getVersion().getType())) {
            deprecated("Deprecation warning: You are deploying a udm.CompositePackage [{}]. Please use application dependencies instead. Refer to the upgrade manual for more information.", da.getVersion().getId());
        }
    }

    /**
     * Common guard for task creation and preview. It requires permission on the deployment and all
     * its grouped required deployments, then rejects duplicate deployed ids.
     */
    private void checkDeploymentInput(final Deployment deployment) {
        checkNotNull(deployment, "deployment");

        permissionChecker.checkPermission(deployment, deployment.getGroupedRequiredDeployments());
        checkDeployedDuplicates(deployment);
    }

    /**
     * Ids must be unique across the required deployments' deployeds and the main deployment's
     * deployeds taken together. For example, the same id in a required deployment and in the main
     * deployment throws when the second occurrence is reached.
     */
    private void checkDeployedDuplicates(final Deployment deployment) {
        FluentIterable<ConfigurationItem> deployeds = from(deployment.getRequiredDeployments())
                .transformAndConcat(
                        given -> ((Deployment) given).getDeployeds()
                )
                .append(deployment.getDeployeds());

        Set<String> processed = new HashSet<>();

        for (final ConfigurationItem deployed : deployeds) {

            if (!processed.contains(deployed.getId())) {
                processed.add(deployed.getId());
            } else {
                throw new InvalidDeploymentException("You are trying to deploy multiple items with the same id: " + deployed.getId() + " on the same container.");
            }

        }
    }

    /**
     * INITIAL and UPDATE share one path; the kind of delta specification is chosen by type further
     * down.
     */
    private TaskSpecification createDeploymentTask(final Deployment deployment, final boolean previewMode) {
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
     * The 'previous' work directory is where the stored deployed applications being updated are
     * read. On a RuntimeException, both that directory and the request's work directory are
     * deleted before rethrowing. In preview mode the 'previous' directory is also deleted after
     * success; for a real task it is passed on to the task specification instead.
     */
    private TaskSpecification createTask(final Deployment deployment, final boolean previewMode) {
        final WorkDir workDirForExistingDeployment = workDirFactory.newWorkDir("previous");
        logger.trace("Got workdir [{}] for reading existing deployment", workDirForExistingDeployment);
        try {
            final MultiDeltaSpecification deltaSpecification = createDeltaSpecification(deployment, readExistingDeployedApplication(deployment, workDirForExistingDeployment));

            if (!previewMode) {
                // Referential integrity is checked only for real tasks, so a preview can be
                // produced for changes that task creation would refuse.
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
     * Only INITIAL and UPDATE are accepted here; undeployments go through createUndeploymentTask.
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
     * Looks at the main deployment and its required deployments and keeps only the UPDATE ones. It
     * reads each one's stored deployed application into the given work directory and indexes the
     * results by id. For a main UPDATE deployment with one INITIAL dependency, the map has one
     * entry. uniqueIndex throws if two deployments point at the same deployed application id.
     */
    private Map<String, DeployedApplication> readExistingDeployedApplication(Deployment deployment, WorkDir workDir) {
        return uniqueIndex(
                transform(
                        filter(concat(singleton(deployment), deployment.getRequiredDeployments()),
                                candidate -> candidate.isOfType(Deployment.DeploymentType.UPDATE)
                        ),
                        given0 -> {
                            return (DeployedApplication) repositoryService.read(((Deployment) given0).getDeployedApplication().getId(), workDir);
                        }),
                DeployedApplication::getId);
    }

    /**
     * UNDEPLOY permission is checked on the environment again for both preview and real tasks.
     * Dependency groups are filled in only when the deployed application asks to undeploy
     * dependencies and no groups were supplied, so groups already set by prepareUndeploy are kept.
     */
    private TaskSpecification createUndeploymentTask(final Deployment deployment, final boolean previewMode) {
        final DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        checkPermission(DeployitPermissions.UNDEPLOY, deployedApplication.getEnvironment().getId());
        if (deployedApplication.isUndeployDependencies() && deployment.getGroupedRequiredDeployments().isEmpty()) {
            applyUnDeployementGroups(deployedApplication, deployment);
        }
        final MultiDeltaSpecification deltaSpecification = deploymentService.prepareUndeploymentWithDependencies(deployment);
        if (!previewMode) {
            final ChangeSet changeSet = ChangeSetBuilder.determineChanges(deltaSpecification);
            // The container contributor adds to the change set before the integrity check, so its
            // changes are checked as well.
            new ContainersToEnvironmentContributor().contribute(deltaSpecification, changeSet, null);
            repositoryService.checkReferentialIntegrity(changeSet);
        }

        return deploymentService.getTaskFullSpecification(deltaSpecification, WorkdirHolder.get());
    }

    /**
     * Rejects the deployment if any item is neither Deployed nor EmbeddedDeployed, then returns
     * only the Deployed items as a set. Embedded deployeds pass the check but are left out.
     */
    private static Set<Deployed> getDeployeds(final Deployment deployment) {
        final Collection<ConfigurationItem> deployedEntities = deployment.getDeployeds();

        FluentIterable<ConfigurationItem> from = from(deployedEntities);

        checkArgument(from.allMatch(
                Predicates.<ConfigurationItem>or(instanceOf(Deployed.class), instanceOf(EmbeddedDeployed.class))),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items");
        return newHashSet(from.filter(Deployed.class));
    }


    /**
     * Validates all deployeds of the main and required deployments in one validator call. The
     * duplicate-name pass then runs on the main deployment and on each required deployment in
     * turn. Because of &&, once the flag is false, the remaining deployments are not passed to
     * updateWithValidatedDeployeds, so their lists are not replaced.
     */
    private boolean validateDeploymentWithValidator(final Deployment deployment) {
        ConfigurationItem deployedApplication = validateDeployedApplication(deployment.getDeployedApplication());

        // The validated CI is stored back on the deployment, so messages attached to it stay with
        // the deployment the caller gets back.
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
     * @return true if the deployment is valid, false otherwise
     */
    private boolean updateWithValidatedDeployeds(final Deployment deployment) {
        // Replaces the deployment's deployeds list with a new list that holds the same items in
        // the same order; some of them may now carry added messages.
        List<ConfigurationItem> validatedDeployeds = newArrayList();
        boolean deployedsValid = validateDeployeds(deployment.getDeployeds(), validatedDeployeds);
        deployment.setDeployeds(validatedDeployeds);
        return deployedsValid;
    }

    /**
     * Only the second and later items with an id already seen get a 'name' message, and every item
     * is still added to the output. For ids [x, y, x], the third item is flagged, the output holds
     * all three, and false is returned.
     */
    private boolean validateDeployeds(final List<ConfigurationItem> deployeds, final List<ConfigurationItem> validated) {
        boolean deployedsValid = true;
        final Set<String> ids = newHashSet();
        for (ConfigurationItem configurationItem : deployeds) {
            if (!ids.add(configurationItem.getId())) {
                ValidationMessage msg = new ValidationMessage(configurationItem.getId(),
                        "name",
                        String.format("The deployed [%s] must have a unique name within the container [%s]", configurationItem, ((EmbeddedDeployedContainer) configurationItem).getContainer())
                );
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
     * Validates the CI on its own, passing an empty list, and drops messages on the 'deployeds'
     * property. Problems in individual deployeds therefore do not mark the application itself
     * invalid. The remaining messages are appended to the CI, which is returned.
     */
    private ConfigurationItem validateDeployedApplication(ConfigurationItem deployedApplicationEntity) {
        // ignore the embedded deployeds at this stage.
        List<ValidationMessage> messages = validator.validate(deployedApplicationEntity, Collections.<String>emptyList());
        Iterable<ValidationMessage> filteredMessages = Iterables.filter(messages,
                message -> !"deployeds".equals(((ValidationMessage) message).getPropertyName())
        );
        if (Iterables.size(filteredMessages) > 0) {
            deployedApplicationEntity.get$validationMessages().addAll(Lists.newArrayList(filteredMessages));
        }
        return deployedApplicationEntity;
    }

    /**
     * Pairs a cached preview with the work directory it was built in. cleanUp, called from the
     * cache removal listener, deletes that directory, and finalize deletes it again when the
     * object is garbage collected.
     */
    private static class PreviewWithWorkdir<T extends AbstractDto> {

        private T preview;
        private WorkDir workDir;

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

        //make sure that the workdir is deleted if there is some good reason for this PreviewWithWorkdir to be GCd
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            workDir.delete();
        }
    }

    /**
     * Turns a task specification into a preview DTO tied to a work directory; the builder's
     * toString appears in the generation log lines.
     */
    private interface PreviewBuilder<T extends AbstractDto> {

        PreviewWithWorkdir<T> build(String deploymentId, WorkDir workDir, TaskSpecification taskSpecification);

    }

    /**
     * Wraps the specification's top block together with the deployment id; step lookups later cast
     * this block to Block.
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
     * Cache removal listener: on each eviction, expiry or invalidation it deletes the entry's work
     * directory. Notifications without a value are skipped.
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

}
