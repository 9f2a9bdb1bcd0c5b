/*
 * Exposes deployment operations as a secured resource that walks a client from preparing a
 * Deployment to a registered task. The prepare methods read versions, environments or deployed
 * applications from the repository and build an initial, update or undeployment Deployment. The
 * generate methods add deployeds to it, and validate marks invalid items. taskPreview, stepPreview
 * and createTask then turn it into a task specification. Previews are cached by deployment id
 * together with the workdir they were built in. Any call that may change the deployment
 * invalidates that cache entry, and invalidation deletes the workdir.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.Callback;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.DeploymentService;
import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreview;
import com.torrotro.deployit.engine.spi.event.TaskCreatedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.engine.tasker.PreviewStepAdapter;
import com.torrotro.deployit.engine.tasker.Task;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.engine.tasker.TaskSpecification;
import com.torrotro.deployit.engine.tasker.TaskStep;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployed;
import com.torrotro.deployit.plugin.api.udm.EmbeddedDeployedContainer;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.DeployitPermissions;
import com.torrotro.deployit.service.deployment.ChangeSetBuilder;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.RollbackService;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.service.validation.Validator.ValidationsFailedException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Predicates.instanceOf;
import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.core.rest.api.DeploymentWriter.convertDeployeds;
import static com.torrotro.deployit.core.rest.api.DeploymentWriter.createDeployment;
import static com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.cleanOnException;
import static com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType.INITIAL;
import static com.torrotro.deployit.engine.api.dto.Deployment.DeploymentType.UPDATE;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_INITIAL;
import static com.torrotro.deployit.security.permission.DeployitPermissions.DEPLOY_UPGRADE;
import static com.torrotro.deployit.security.permission.DeployitPermissions.UNDEPLOY;
import static com.torrotro.deployit.server.api.util.IdGenerator.generateId;
import static java.lang.String.format;

@Controller
public class DeploymentResource extends AbstractSecuredResource implements DeploymentService {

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

    /**
     * Holds one preview per deployment id, expiring five minutes after the last read. Expiry,
     * explicit invalidation or replacement all notify PreviewCleaner, which deletes the preview's
     * workdir, so a workdir lives exactly as long as its cache entry.
     */
    private Cache<String, PreviewWithWorkdir> previewCache =
            CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).removalListener(new PreviewCleaner()).build();

    /**
     * Checks existence only: the deployed application id is derived from the environment's id and
     * the application's name, and the repository is asked whether that id exists. Both ids must
     * resolve to CIs of the expected types first.
     */
    public boolean isDeployed(String applicationId, String environmentId) {
        logger.trace("isDeployed {}, {}", applicationId, environmentId);

        Checks.checkNotNull(applicationId, "application");
        Checks.checkNotNull(environmentId, "environment");

        ConfigurationItem application = repositoryService.read(applicationId);
        ConfigurationItem environment = repositoryService.read(environmentId);

        Checks.checkArgument(application instanceof Application, "%s is not an udm.Application", applicationId);
        Checks.checkArgument(environment instanceof Environment, "%s is not an udm.Environment", environmentId);

        return repositoryService.exists(generateId(((Environment) environment).getId(), ((Application) application).getName()));
    }

    /**
     * Permission is checked against the raw environment id before anything is read, so a caller
     * without DEPLOY_INITIAL learns nothing about the CIs. The returned Deployment carries a
     * generated deployed application but no deployeds yet.
     */
    public Deployment prepareInitial(String versionId, String environmentId) {
        logger.trace("prepareInitial {}, {}", versionId, environmentId);

        checkPermission(DEPLOY_INITIAL, environmentId);

        Checks.checkNotNull(versionId, "version");
        Checks.checkNotNull(environmentId, "environment");

        ConfigurationItem version = repositoryService.read(versionId);
        ConfigurationItem environment = repositoryService.read(environmentId);

        Checks.checkArgument(version instanceof Version, "%s is not a Version", versionId);
        Checks.checkArgument(environment instanceof Environment, "%s is not an Environment", environmentId);

        Deployment deployment = createDeployment(deployedService.generateDeployedApplication((Version) version, (Environment) environment), INITIAL);
        return deployment;
    }

    public Deployment prepareUpdate(String newVersionId, String deployedApplicationId) {
        logger.trace("prepareUpgrade {}, {}", newVersionId, deployedApplicationId);

        Checks.checkNotNull(newVersionId, "version");
        Checks.checkNotNull(deployedApplicationId, "deployedApplication");

        // Two separate workdirs keep files read for the existing deployed application apart from
        // those of the new version. Both are deleted in the finally block whether or not
        // preparation succeeds.
        WorkDir existingWorkDir = workDirFactory.newWorkDir();
        WorkDir newWorkDir = workDirFactory.newWorkDir();

        try{
            ConfigurationItem deployedApplication = repositoryService.read(deployedApplicationId, existingWorkDir);
            Checks.checkArgument(deployedApplication instanceof DeployedApplication, "%s is not a DeployedApplication", deployedApplicationId);
            Environment env = ((DeployedApplication) deployedApplication).getEnvironment();
            // The permission check can only run after the read, because the environment is known
            // only from the stored deployed application.
            checkPermission(DEPLOY_UPGRADE, env.getId());

            ConfigurationItem newVersion = repositoryService.read(newVersionId, newWorkDir);
            Checks.checkArgument(newVersion instanceof Version, "%s is not a Version", newVersionId);

            // The deployeds come from mapping the new version onto the existing deployed
            // application, and they replace the deployed application's own deployeds in the
            // returned Deployment.
            ListMultimap<Boolean, ConfigurationItem> upgradedDeployeds = deployedService.generateUpgradedDeployeds((Version) newVersion, (DeployedApplication) deployedApplication);

            DeployedApplication deplApp = deployedService.generateUpdateDeployedApplication((DeployedApplication) deployedApplication, (Version) newVersion);
            logger.debug("Generated upgrade deployed application [{}] with version [{}] and env [{}]", deplApp, deplApp.getVersion(), deplApp.getEnvironment());
            logger.debug("Upgrade deployed application contains [{}] deployeds", deplApp.getDeployeds());

            Deployment deployment = createDeployment(deplApp, UPDATE);
            deployment.setDeployeds(convertDeployeds(upgradedDeployeds));
            return deployment;
        } finally {
            existingWorkDir.delete();
            newWorkDir.delete();
        }
    }

    /**
     * Reads the stored deployed application and wraps it as an UNDEPLOYMENT Deployment after
     * checking UNDEPLOY on its environment; no deployeds are computed here.
     */
    public Deployment prepareUndeploy(String deployedApplicationId) {
        logger.trace("prepareUndeployApplication {}", deployedApplicationId);

        Checks.checkNotNull(deployedApplicationId, "deployedApplication");

        ConfigurationItem application = repositoryService.read(deployedApplicationId);
        Checks.checkArgument(application instanceof DeployedApplication, "%s is not a DeployedApplication", deployedApplicationId);

        DeployedApplication deployedApplication = (DeployedApplication) application;

        checkPermission(DeployitPermissions.UNDEPLOY, deployedApplication.getEnvironment().getId());

        Deployment deployment = createDeployment(deployedApplication, DeploymentType.UNDEPLOYMENT);
        return deployment;
    }

    /**
     * Deployeds are collected by getDeployeds before the list is cleared, so the service sees the
     * client's current set. Afterwards the deployment holds only what the service returned for
     * that set.
     */
    public Deployment prepareAutoDeployeds(Deployment deployment) {
        logger.trace("updateDeployeds {}", deployment);

        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        Version version = deployedApplication.getVersion();
        Environment environment = deployedApplication.getEnvironment();

        ListMultimap<Boolean, ConfigurationItem> additionalDeployeds = deployedService.createDeployedsForNonExistingCombinations(version, environment, getDeployeds(deployment));

        deployment.getDeployeds().clear();
        deployment.addAll(convertDeployeds(additionalDeployeds));
        return deployment;
    }

    /**
     * Shared entry step of every generate method. Any cached preview for this deployment is
     * dropped first, because its deployeds are about to change. Permission is then checked
     * according to the deployment type.
     */
    private DeployedApplication preGenerateCheck(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        invalidatePreview(deployment);

        DeployedApplication deployedApplication = (DeployedApplication) deployment.getDeployedApplication();
        checkPermission(deployment);
        return deployedApplication;
    }

    /**
     * Adds, without clearing, every deployed the service generates for the version and
     * environment, so calling this twice can add the same combinations again.
     */
    public Deployment generateAllDeployeds(Deployment deployment) {
        logger.trace("generateAllDeployeds {}", deployment);

        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        Version version = deployedApplication.getVersion();
        Environment environment = deployedApplication.getEnvironment();

        ListMultimap<Boolean, ConfigurationItem> initialDeployeds = deployedService.generateAllDeployeds(version, environment);
        deployment.addAll(convertDeployeds(initialDeployeds));
        return deployment;
    }

    private void invalidatePreview(Deployment deployment) {
        if (deployment.getId() != null) {
            previewCache.invalidate(deployment.getId());
        }
    }

    public Deployment generateSelectedDeployeds(List<String> deployableIds, Deployment deployment) {
        logger.trace("generateSelectedDeployeds {}, {}", deployableIds, deployment);

        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        Version version = deployedApplication.getVersion();

        logger.debug("Generating deployeds from package [{}]", version);
        Environment environment = deployedApplication.getEnvironment();

        // An empty selection is rejected before any lookup. Maps.uniqueIndex throws if two
        // deployables in the version share an id.
        checkArgument(deployableIds.size() > 0, "Should select at least one deployable to generate a deployed");
        ImmutableMap<String, Deployable> map = Maps.uniqueIndex(version.getDeployables(), new Function<Deployable, String>() {
            @Override
            public String apply(Deployable input) {
                return input.getId();
            }
        });

        List<ConfigurationItem> deployableCIs = newArrayList();
        // Every requested id must belong to this version. For example, ids [a, b] where b is not
        // in the version fail on b, and nothing is generated.
        for (String id : deployableIds) {
            checkArgument(map.containsKey(id), "All sources should be from same package");
            deployableCIs.add(map.get(id));
        }

        ListMultimap<Boolean, ConfigurationItem> selectedDeployeds = deployedService.generateSelectedDeployeds(deployableCIs, version, environment);
        deployment.addAll(convertDeployeds(selectedDeployeds));
        return deployment;
    }

    /**
     * Deployable and container are matched by exact id within the deployment's version and
     * environment. Iterables.find throws NoSuchElementException when no element matches, before
     * the instanceof checks run.
     */
    public Deployment generateSingleDeployed(final String deployableId, final String containerId, Type deployedType, Deployment deployment) {
        logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);
        DeployedApplication deployedApplication = preGenerateCheck(deployment);
        Version version = deployedApplication.getVersion();
        Environment environment = deployedApplication.getEnvironment();

        checkNotNull(deployableId, "deployable");
        checkNotNull(containerId, "container");

        ConfigurationItem deployable = Iterables.find(version.getDeployables(), new Predicate<Deployable>() {
            @Override
            public boolean apply(Deployable input) {
                return input.getId().equals(deployableId);
            }
        });

        checkArgument(deployable instanceof Deployable, "%s should be a Deployable.", deployableId);

        ConfigurationItem container = Iterables.find(environment.getMembers(), new Predicate<Container>() {
            @Override
            public boolean apply(Container input) {
                return input.getId().equals(containerId);
            }
        });
        checkArgument(container instanceof Container, "%s should be a Container.", containerId);

        // The caller-supplied deployed type is passed through to the service as given. Its results
        // are added to the deployeds already present.
        ListMultimap<Boolean, ConfigurationItem> deployeds =
                deployedService.createSelectedDeployed((Deployable) deployable, (Container) container, deployedType, version, environment);
        deployment.addAll(convertDeployeds(deployeds));

        return deployment;
    }


    /**
     * Validation rewrites the deployment in place: the deployed application and any failing or
     * duplicate deployeds may be replaced by ValidatedConfigurationItem wrappers. The exception
     * then carries that rewritten deployment.
     */
    public Deployment validate(Deployment deployment) {
        invalidatePreview(deployment);

        if (!validateDeploymentWithValidator(deployment)) {
            throw new InvalidDeploymentException(deployment);
        }
        return deployment;
    }


    /**
     * The body runs through cleanOnException with the workdir it supplies. The preview built here
     * is cached together with that workdir.
     */
    @Workdir
    public TaskPreview taskPreview(final Deployment deployment) {
        return cleanOnException(new Callback<TaskPreview>() {
            @Override
            public TaskPreview doWithWorkdir(WorkDir workDir) {
                checkDeploymentInput(deployment);
                try{
                    // Invalidating first forces a new preview from the deployment as sent now,
                    // instead of returning one cached from an earlier state. The new entry
                    // replaces the old, and the old workdir is deleted.
                    invalidatePreview(deployment);
                    return getTaskPreview(deployment, workDir).preview;
                } catch (Exception e) {
                    throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
                }
            }
        });
    }

    @Workdir
    public StepState stepPreview(final Deployment deployment, @PathParam("stepNr") final int stepNr) {
        return cleanOnException(new Callback<StepState>() {
            @Override
            public StepState doWithWorkdir(WorkDir workDir) {
                checkDeploymentInput(deployment);
                PreviewWithWorkdir taskPreview;
                try {
                    // RuntimeExceptions pass through unchanged, and only checked ones, such as the
                    // ExecutionException from the cache, are wrapped.
                    taskPreview = getTaskPreview(deployment, workDir);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DeployitException(e, "Error getting task preview for deployment [%s]", deployment.getId());
                }

                // A cached preview keeps its own workdir, so the fresh one is not needed
                if(!taskPreview.workDir.getPath().equals(workDir.getPath())) {
                    workDir.delete();
                }

                List<StepState> steps = taskPreview.preview.getSteps();
                // The valid range is 1 to the step count. For three steps, stepNr 3 reads index 2,
                // while stepNr 0 or 4 is rejected.
                checkArgument(stepNr > 0 && stepNr <= steps.size(), "Not a valid step number [%s]", stepNr);
                StepState stepState = steps.get(stepNr - 1);

                // Callers holding TASK_PREVIEWSTEP get the step wrapped in PreviewStepAdapter.
                // This requires the cached steps to be TaskStep instances, or the cast fails.
                if (hasPermission(DeployitPermissions.TASK_PREVIEWSTEP)){
                    return new PreviewStepAdapter((TaskStep) stepState);
                } else {
                    return stepState;
                }
            }
        });
    }


    /**
     * Loads the preview through the cache, so the loader runs only when no entry exists for the
     * id. Guava wraps a checked exception thrown by the loader in ExecutionException.
     */
    private PreviewWithWorkdir getTaskPreview(final Deployment deployment, final WorkDir workDir) throws ExecutionException {
        final String id = deployment.getId();

        checkArgument(id != null, "Old-style client detected, deployment does not have an 'id' set. Please upgrade your client.");
        return previewCache.get(id, new Callable<PreviewWithWorkdir>() {
            @Override
            public PreviewWithWorkdir call() throws Exception {
                logger.info("Generating task preview for deployment [{}]", deployment.getId());
                // An invalid deployed application aborts preview generation. Invalid deployeds, by
                // contrast, are silently dropped so that a partial preview can still be shown.
                ConfigurationItem configurationItem = validateDeployedApplication(deployment.getDeployedApplication());
                if (configurationItem instanceof ValidatedConfigurationItem) {
                    throw new InvalidDeploymentException("The DeployedApplication contained validation errors, not generating a steps view.");
                }
                filterDeployedsWithValidationErrors(deployment);
                // Preview mode skips the referential integrity check that a real task would
                // perform.
                TaskSpecification taskSpecification = createDeploymentTask(deployment, true);
                logger.info("Done generating task preview for deployment [{}]", deployment.getId());
                TaskPreview preview = new TaskPreview(deployment.getId(), Lists.<StepState>newArrayList(taskSpecification.getSteps()));
                return new PreviewWithWorkdir(preview, workDir);
            }
        });
    }

    /**
     * Iterates over a copy because matching items are removed from the deployment's own collection
     * during the loop. The deployment passed in is changed, not a copy.
     */
    private void filterDeployedsWithValidationErrors(Deployment deployment) {
        for (ConfigurationItem configurationItem : Lists.newArrayList(deployment.getDeployeds())) {
            if (validator.validate(configurationItem).size() > 0) {
                logger.debug("ConfigurationItem [{} ({})] contained validation errors, not taking it into account for steps view.", configurationItem.getId(), configurationItem.getType());
                deployment.getDeployeds().remove(configurationItem);
            }
        }
    }

    @Workdir
    public String createTask(final Deployment deployment) {
        return cleanOnException(new Callback<String>() {
            @Override
            public String doWithWorkdir(WorkDir workDir) {
                // Permission is checked before validation, and the failure message is generic
                // because the wrapped items stay on the deployment object.
                checkDeploymentInput(deployment);
                if (!validateDeploymentWithValidator(deployment)) {
                    throw new InvalidDeploymentException("The deployment has validation errors.");
                }
                // A registered task makes any cached preview for this deployment obsolete, so the
                // entry and its workdir are discarded.
                invalidatePreview(deployment);
                logger.trace("Creating task for {}", deployment);
                TaskSpecification deploymentTask = createDeploymentTask(deployment, false);
                // The engine returns the task id. The same id is published in a TaskCreatedEvent
                // with the deployment type name and the deployed application id.
                String taskId = engine.register(deploymentTask);
                logger.debug("Registered {} task {} for Deployed Application {}", deployment.getDeploymentType(), taskId, deployment.getDeployedApplication().getId());
                EventBusHolder.publish(new TaskCreatedEvent(taskId, deployment.getDeploymentType().toString(), deployment.getDeployedApplication().getId()));
                return taskId;
            }
        });
    }

    private void checkDeploymentInput(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        checkPermission(deployment);
    }

    /**
     * Builds a rollback specification from the stored task and registers it as a new task. The
     * returned id is that of the new task, not the one passed in.
     */
    public String rollback(@PathParam("taskid") String taskid) {
        Task retrieve = engine.retrieve(taskid);
        TaskSpecification rollback = rollbackService.rollback(retrieve);
        return engine.register(rollback);
    }

    /**
     * The environment comes from the deployment as sent by the client. Any type other than the
     * three listed passes without a permission check.
     */
    private void checkPermission(Deployment deployment) {
        String environment = ((DeployedApplication) deployment.getDeployedApplication()).getEnvironment().getId();

        switch (deployment.getDeploymentType()) {
            case INITIAL:
                checkPermission(DEPLOY_INITIAL, environment);
                break;
            case UPDATE:
                checkPermission(DEPLOY_UPGRADE, environment);
                break;
            case UNDEPLOYMENT:
                checkPermission(UNDEPLOY, environment);
                break;
            default:
                break;
        }
    }

    /**
     * previewMode is passed to each builder, where it controls only whether referential integrity
     * is checked; the same specification is produced otherwise.
     */
    private TaskSpecification createDeploymentTask(Deployment deployment, boolean previewMode) {
        switch (deployment.getDeploymentType()) {
            case INITIAL:
                return createInitialDeploymentTask(deployment, previewMode);
            case UPDATE:
                return createUpdateTask(deployment, previewMode);
            case UNDEPLOYMENT:
                return createUndeploymentTask(deployment, previewMode);
            default:
                throw new IllegalArgumentException("Unknown deployment type: " + deployment.getDeploymentType());
        }
    }

    private TaskSpecification createInitialDeploymentTask(Deployment deployment, boolean previewMode) {
        // Adds the deployment's Deployed items to the deployed application object before building
        // the delta. This happens on the object held by the deployment, so the deployment itself
        // is modified.
        DeployedApplication deployedApp = (DeployedApplication) deployment.getDeployedApplication();
        deployedApp.addDeployeds(getDeployeds(deployment));

        DeltaSpecification deltaSpecification = deploymentService.prepareInitialDeployment(deployedApp);
        if (!previewMode) {
            repositoryService.checkReferentialIntegrity(ChangeSetBuilder.determineChanges(deltaSpecification));
        }
        // The task specification uses the workdir currently held by WorkdirHolder.
        return deploymentService.getTaskSpecification(deltaSpecification, WorkdirHolder.get());
    }

    private TaskSpecification createUpdateTask(Deployment deployment, boolean previewMode) {
        DeployedApplication deployedApp = (DeployedApplication) deployment.getDeployedApplication();
        deployedApp.addDeployeds(getDeployeds(deployment));
        // A separate workdir holds files of the stored deployment. On success it is handed to the
        // task specification along with the current one. On a RuntimeException both workdirs are
        // deleted before the exception is rethrown.
        WorkDir workDirForExistingDeployment = workDirFactory.newWorkDir();
        logger.trace("Got workdir [{}] for reading existing deployment", workDirForExistingDeployment);

        try{
            // Reads the stored deployed application under the same id to compare against, since
            // the client's copy already carries the new version and deployeds.
            DeployedApplication existingDeployedApplication = (DeployedApplication) repositoryService.read(deployment.getDeployedApplication().getId(), workDirForExistingDeployment);
            DeltaSpecification deltaSpecification = deploymentService.prepareUpgradeDeployment(deployedApp, existingDeployedApplication);
            if (!previewMode) {
                repositoryService.checkReferentialIntegrity(ChangeSetBuilder.determineChanges(deltaSpecification));
            }
            return deploymentService.getTaskSpecification(deltaSpecification, workDirForExistingDeployment, WorkdirHolder.get());
        } catch (RuntimeException e) {
            workDirForExistingDeployment.delete();
            WorkdirHolder.get().delete();
            throw e;
        }
    }

    private TaskSpecification createUndeploymentTask(Deployment deployment, boolean previewMode) {
        // Uses the stored deployed application, not the client's copy, so only the id from the
        // request matters. Permission is checked again against the stored environment.
        DeployedApplication deployedApplication = (DeployedApplication) repositoryService.read(deployment.getDeployedApplication().getId());

        checkPermission(UNDEPLOY, deployedApplication.getEnvironment().getId());

        DeltaSpecification deltaSpecification = deploymentService.prepareUndeployment(deployedApplication);
        if (!previewMode) {
            repositoryService.checkReferentialIntegrity(ChangeSetBuilder.determineChanges(deltaSpecification));
        }
        return deploymentService.getTaskSpecification(deltaSpecification, WorkdirHolder.get());
    }

    /**
     * Fails if any item is neither Deployed nor EmbeddedDeployed. It then returns only the
     * Deployed ones, so EmbeddedDeployed items pass the check but are not included. The HashSet
     * collapses items that are equal.
     */
    private static HashSet<Deployed> getDeployeds(Deployment deployment) {
        Collection<ConfigurationItem> deployedEntities = deployment.getDeployeds();

        FluentIterable<ConfigurationItem> from = FluentIterable.from(deployedEntities);
        checkArgument(from.allMatch(Predicates.<ConfigurationItem>or(instanceOf(Deployed.class), instanceOf(EmbeddedDeployed.class))),
                "The Deployment can only contain Deployed or EmbeddedDeployed configuration items");

        return Sets.newHashSet(from.filter(Deployed.class));
    }

    private boolean validateDeploymentWithValidator(Deployment deployment) {
        // The deployed application is replaced by a ValidatedConfigurationItem wrapper when it has
        // messages other than those on its deployeds, so validity is judged by type afterwards.
        deployment.setDeployedApplication(validateDeployedApplication(deployment.getDeployedApplication()));

        boolean deployedApplicationValid = !(deployment.getDeployedApplication() instanceof ValidatedConfigurationItem)
                    ;
        boolean deployedsValid = true;
        try {
            // Only the failure is recorded here. Messages from validateCis are not kept by this
            // method.
            validator.validateCis(deployment.getDeployeds());
        } catch (ValidationsFailedException ignored) {
            deployedsValid = false;
        }
        // validate unique names
        Set<String> ids = Sets.newHashSet();
        List<ConfigurationItem> validated = Lists.newArrayList();
        // The first item with a given id is kept as it is; every later item with that id is
        // wrapped and flagged. For ids [a, b, a], the third item gets a name message and
        // deployedsValid becomes false. An item that is already wrapped is reused, and its wrapped
        // CI is used for the message.
        for (ConfigurationItem configurationItem : deployment.getDeployeds()) {
            if (!ids.add(configurationItem.getId())) {
                ValidatedConfigurationItem vci;
                if (configurationItem instanceof ValidatedConfigurationItem) {
                    vci = (ValidatedConfigurationItem) configurationItem;
                    configurationItem = vci.getWrapped();
                } else {
                    vci = new ValidatedConfigurationItem(configurationItem);
                }
                vci.getValidations().add(new ValidationMessage(configurationItem.getId(), "name",
                        format("The deployed [%s] must have a unique name within the container [%s]",
                                configurationItem, ((EmbeddedDeployedContainer) configurationItem).getContainer())));
                validated.add(vci);
                deployedsValid = false;
            } else {
                validated.add(configurationItem);
            }
        }
        // Replaces the deployeds with the list built above, in the original order, so flagged
        // duplicates return to the client in place.
        deployment.setDeployeds(validated);
        return deployedsValid && deployedApplicationValid;
    }

    private ConfigurationItem validateDeployedApplication(ConfigurationItem deployedApplicationEntity) {
        // Deployeds are validated separately, so messages on the "deployeds" property are filtered
        // out here. The CI is wrapped only when some other message remains, and is otherwise
        // returned unchanged.
        List<ValidationMessage> messages = validator.validate(deployedApplicationEntity, Collections.EMPTY_LIST);
        Iterable<ValidationMessage> filteredMessages = Iterables.filter(messages, new Predicate<ValidationMessage>() {
            @Override
            public boolean apply(ValidationMessage input) {
                return !"deployeds".equals(input.getPropertyName());
            }
        });
        if (Iterables.size(filteredMessages) > 0) {
            ValidatedConfigurationItem validatedConfigurationItem = new ValidatedConfigurationItem(deployedApplicationEntity);
            validatedConfigurationItem.setValidations(Lists.newArrayList(filteredMessages));
            return validatedConfigurationItem;
        }
        return deployedApplicationEntity;
    }


    /**
     * Keeps a preview together with the workdir it was generated in, so that reusing the preview
     * keeps its files reachable. The workdir is deleted through cleanUp or when the object is
     * finalized.
     */
    private static class PreviewWithWorkdir {
        TaskPreview preview;
        WorkDir workDir;

        private PreviewWithWorkdir(TaskPreview preview, WorkDir workDir) {
            this.preview = preview;
            this.workDir = workDir;
        }

        void cleanUp() {
            workDir.delete();
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            workDir.delete();
        }
    }

    /**
     * Runs for every removal from previewCache, whether by expiry, invalidate or replacement, and
     * deletes the removed entry's workdir. A null value is skipped.
     */
    private static class PreviewCleaner implements RemovalListener<String, PreviewWithWorkdir> {
        @Override
        public void onRemoval(RemovalNotification<String, PreviewWithWorkdir> notification) {
            if (notification.getValue() != null) {
                logger.info("Cleaning up Preview [{}] with workDir [{}]", notification.getKey(), notification.getValue().workDir);
                notification.getValue().cleanUp();
            }
        }
    }

    /**
     * Marked to produce HTTP status 400. One constructor passes the deployment object to the
     * parent exception, the other a plain message.
     */
    @HttpResponseCodeResult(statusCode = 400)
    private class InvalidDeploymentException extends DeployitException {

        public InvalidDeploymentException(Deployment deployment) {
            super(deployment);
        }

        public InvalidDeploymentException(String message) {
            super(message);
        }
    }

    /**
     * Declared static so that the static nested PreviewCleaner can log through it too.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeploymentResource.class);

}
