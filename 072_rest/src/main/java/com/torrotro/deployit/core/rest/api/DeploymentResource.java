/*
 * Serves deployment preparation, validation and execution over REST. Each operation reads
 * configuration items from the repository, checks the caller's permission against the target
 * environment, and converts between DTOs and domain objects through the injected reader and writer
 * beans. The prepare methods build a Deployment DTO, which is a deployed application plus its
 * deployeds. The generate methods fill that DTO, validate annotates it, and deploy turns it into a
 * Task registered with the execution engine. Undeployment follows the same path but starts from a
 * stored deployed application or a submitted Deployment, and per-request work directories are
 * deleted whenever task creation fails.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.DeploymentProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.Deployment;
import com.torrotro.deployit.core.api.dto.FullTaskInfo;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.util.IdGenerator;
import com.torrotro.deployit.service.deployment.DeployedService;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.Task;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Spring controller implementing the DeploymentProxy contract; it keeps no state between calls
 * beyond its injected collaborators.
 */
@Controller
public class DeploymentResource extends AbstractSecuredResource implements DeploymentProxy {

    private static final Logger logger = LoggerFactory.getLogger(DeploymentResource.class);

    /**
     * Source of every configuration item read here; the overload taking a WorkDir is used wherever
     * a task or an upgrade needs its own working area.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private DeploymentService deploymentService;
    @Autowired
    private DeployedService deployedService;
    @Autowired
    private ConfigurationItemDtoWriter dtoWriter;
    @Autowired
    private ConfigurationItemDtoReader dtoReader;
    /**
     * Distinct from dtoWriter: this converter only turns registered tasks into FullTaskInfo step
     * lists for the deploy and undeploy responses.
     */
    @Autowired
    private com.torrotro.deployit.core.rest.api.DtoWriter dtoConverter;
    @Autowired
    private ExecutionEngine engine;
    @Autowired
    private Validator validator;
    /**
     * Each request that builds a task or reads into an isolated area asks this factory for fresh
     * WorkDir instances, so no directory is shared between calls.
     */
    @Autowired
    private WorkDirFactory workDirFactory;

    /**
     * Prepares a new initial deployment of the version in the given environment.
     *
     * @param versionId the id of the version to deploy
     * @param environmentId id of the environment in which the version is deployed
     * @return the new deployment in terms of an configurationitem
     */
    @Override
    public Response prepareInitial(@QueryParam("version") String versionId, @QueryParam("environment") String environmentId) {
        logger.trace("prepareInitial {}, {}", versionId, environmentId);

        // The permission check runs before the null checks and is keyed on the environment id
        // exactly as received.
        checkPermission(Permission.DEPLOY_INITIAL, environmentId);

        Checks.checkNotNull(versionId, "version");
        Checks.checkNotNull(environmentId, "environment");

        ConfigurationItem version = repositoryService.read(versionId);
        ConfigurationItem environment = repositoryService.read(environmentId);

        // Both items are read before their types are checked; these checks are what make the casts
        // passed to createDeployment below sound.
        Checks.checkArgument(version instanceof Version, "%s is not a Version", versionId);
        Checks.checkArgument(environment instanceof Environment, "%s is not an Environment", environmentId);

        Deployment deployment = createDeployment((Version) version, (Environment) environment);

        return ResponseFactory.ok(deployment).build();
    }

    @Override
    public Response prepareUpgrade(@QueryParam("version") String newVersionId, @QueryParam("deployedApplication") String deployedApplicationId) {
        logger.trace("prepareUpgrade {}, {}", newVersionId, deployedApplicationId);

        Checks.checkNotNull(newVersionId, "version");
        Checks.checkNotNull(deployedApplicationId, "deployedApplication");

        // Two separate directories keep the stored application and the new version apart while
        // both are read.
        WorkDir existingWorkDir = workDirFactory.newWorkDir();
        WorkDir newWorkDir = workDirFactory.newWorkDir();
        // The finally block deletes both directories on success and on failure, because the
        // response carries only DTOs that are written before the return.
        try {
            ConfigurationItem deployedApplication = repositoryService.read(deployedApplicationId, existingWorkDir);
            Checks.checkArgument(deployedApplication instanceof DeployedApplication, "%s is not a DeployedApplication", deployedApplicationId);
            Environment env = ((DeployedApplication) deployedApplication).getEnvironment();
            // The upgrade permission can only be checked after the read, since the environment is
            // known only from the stored deployed application.
            checkPermission(Permission.DEPLOY_UPGRADE, env.getId());

            ConfigurationItem newVersion = repositoryService.read(newVersionId, newWorkDir);
            Checks.checkArgument(newVersion instanceof Version, "%s is not a Version", newVersionId);

            // The multimap is passed unchanged to the writer at the end; its Boolean keys are not
            // inspected here.
            ListMultimap<Boolean, ConfigurationItem> upgradedDeployeds = deployedService.generateUpgradedDeployeds((Version) newVersion, (DeployedApplication) deployedApplication);
            DeployedApplication deplApp = (DeployedApplication) deployedApplication;
            // The read object is modified in place: its deployeds are cleared and its version is
            // swapped, so the written DTO describes the target version. The proposed deployeds
            // travel separately in the Deployment.
            deplApp.setDeployeds(Sets.<Deployed>newHashSet());
            deplApp.setVersion((Version) newVersion);
            Deployment deployment = new Deployment();
            deployment.setDeployedApplication(dtoWriter.write(deplApp));
            // The upgrade flag later sends createDeploymentTask down the DEPLOY_UPGRADE branch,
            // which reads the stored application again by the same id.
            deployment.setUpgrade(true);
            deployment.setDeployeds(dtoWriter.write(upgradedDeployeds));

            return ResponseFactory.ok(deployment).build();
        } finally {
            existingWorkDir.delete();
            newWorkDir.delete();
        }
    }

    /**
     * Prepares an undeployment of the given deployedApplication
     *
     * @param deployedApplicationId id of the deployedApplication to undeploy
     * @return the undeployment in terms of a configuration item for the current context
     */
    @Override
    public Response prepareUndeployApplication(String deployedApplicationId) {
        logger.trace("prepareUndeployApplication {}", deployedApplicationId);

        Checks.checkNotNull(deployedApplicationId, "deployedApplication");
        // Unlike undeploy, this read uses no work directory, because only a DTO is produced here
        // and no task is built.
        ConfigurationItem application = repositoryService.read(deployedApplicationId);
        Checks.checkArgument(application instanceof DeployedApplication, "%s is not a DeployedApplication", deployedApplicationId);

        DeployedApplication deployedApplication = (DeployedApplication) application;
        // The undeploy permission is checked against the environment that owns the stored deployed
        // application, not against a client-supplied id.
        checkPermission(Permission.UNDEPLOY, deployedApplication.getEnvironment().getId());

        Deployment deployment = createDeployment(deployedApplication);

        return ResponseFactory.ok(deployment).build();
    }

    /**
     * Automatically creates all deployeds from the given Deployment
     *
     * @param deployment the deployment, should contain a version
     * @return the deployment with all deployeds from the given version
     */
    @Override
    public Response generateAllDeployeds(Deployment deployment) {
        logger.trace("generateAllDeployeds {}", deployment);

        Checks.checkNotNull(deployment, "deployment");
        // The permission check uses the environment id from the submitted DTO, before anything is
        // read.
        checkPermission(Permission.DEPLOY_INITIAL, deployment.getEnvironment());

        Version version = (Version) repositoryService.read(deployment.getVersion());
        Environment environment = (Environment) repositoryService.read(deployment.getEnvironment());
        ListMultimap<Boolean, ConfigurationItem> initialDeployeds = deployedService.generateAllDeployeds(version, environment);
        // Generated deployeds are appended to the submitted deployment, and that same object is
        // returned to the client.
        deployment.addAll(dtoWriter.write(initialDeployeds));

        return ResponseFactory.ok(deployment).build();
    }

    /**
     * Creates the deployed entities for the selected deployables of the deployment's version
     *
     * @param deployableIds list of deployable ids to deploy
     * @param deployment    the deployment
     * @return the deployment with all deployeds
     */
    public Response generateSelectedDeployeds(@QueryParam("deployables") List<String> deployableIds,
                                              Deployment deployment) {
        logger.trace("generateSelectedDeployeds {}, {}", deployableIds, deployment);

        Checks.checkNotNull(deployment, "deployment");
        // The initial-deploy permission also governs the selective generation, because it only
        // adds deployeds to a deployment that is not yet executed.
        checkPermission(Permission.DEPLOY_INITIAL, deployment.getEnvironment());

        // An empty selection is rejected here, so the deployed service never receives an empty
        // list from this method.
        Checks.checkArgument(deployableIds.size() > 0, "Should select at least one deployable to generate a deployed");

        Version version = (Version) repositoryService.read(deployment.getVersion());

        // The index maps deployable id to deployable for the deployment's version; Guava's
        // uniqueIndex throws if two deployables share an id.
        ImmutableMap<String, Deployable> map = Maps.uniqueIndex(version.getDeployables(), new Function<Deployable, String>() {
            @Override
            public String apply(Deployable input) {
                return input.getId();
            }
        });

        Environment environment = (Environment) repositoryService.read(deployment.getEnvironment());

        List<ConfigurationItem> deployableCIs = Lists.newArrayList();
        // Request order is kept, and duplicates are added again. For example, ids [v/A, other/C]
        // against a version holding v/A and v/B pass for v/A and then fail on other/C with the
        // same-package message.
        for (String id : deployableIds) {
            Checks.checkArgument(map.containsKey(id), "All sources should be from same package");
            deployableCIs.add(map.get(id));
        }

        ListMultimap<Boolean, ConfigurationItem> selectedDeployeds = deployedService.generateSelectedDeployeds(deployableCIs, environment);
        deployment.addAll(dtoWriter.write(selectedDeployeds));
        return ResponseFactory.ok(deployment).build();
    }

    /**
     * Creates the deployed entities for the selected deployable, containerId and deployedType
     *
     * @param deployableId the deployable to deploy
     * @param containerId the id of the container to deploy to
     * @param deployedType type of the deployed
     * @param deployment    the deployment
     * @return the deployment with all deployeds
     */
    @Override
    public Response generateSingleDeployed(@QueryParam("deployable") String deployableId,
                                           @QueryParam("container") String containerId,
                                           @QueryParam("deployedtype") String deployedType,
                                           Deployment deployment) {
        logger.debug("Creating explicit deployed for [{}] and [{}]", deployableId, containerId);

        // The deployment and the two ids are null-checked, but deployedType is passed to the
        // service exactly as given.
        Checks.checkNotNull(deployment, "deployment");
        checkPermission(Permission.DEPLOY_INITIAL, deployment.getEnvironment());

        Checks.checkNotNull(deployableId, "deployable");
        Checks.checkNotNull(containerId, "container");

        ConfigurationItem deployable = repositoryService.read(deployableId);
        // Both the deployable and the container are checked by runtime type before the casts in
        // the service call below.
        Checks.checkArgument(deployable instanceof Deployable, "%s should be a Deployable.", deployableId);
        ConfigurationItem container = repositoryService.read(containerId);
        Checks.checkArgument(container instanceof Container, "%s should be a Container.", containerId);

        Environment environment = (Environment) repositoryService.read(deployment.getEnvironment());
        // The environment from the submitted deployment is passed along, so the service can place
        // the new deployed in context.
        ListMultimap<Boolean, ConfigurationItem> deployeds = deployedService.createSelectedDeployed((Deployable) deployable, (Container) container, deployedType, environment);

        deployment.addAll(dtoWriter.write(deployeds));
        return ResponseFactory.ok(deployment).build();
    }

    /**
     * Validates the given deployment and returns it.
     *
     * @param deployment the given deployment to validate
     * @return the deployment with all validations
     */
    @Override
    public Response validate(Deployment deployment) {
        // A failed validation still returns the whole deployment, now carrying validation messages
        // on the failing DTOs, with a bad-request status instead of ok.
        if (!validateDeploymentWithValidator(deployment)) {
            return ResponseFactory.badRequest(deployment).build();
        }
        return ResponseFactory.ok(deployment).build();
    }

    /**
     * Starts the deployment task
     *
     * @param deployment the given deployment to deploy
     * @return the task that is registered to the {@link ExecutionEngine}
     */
    @Override
    public Response deploy(Deployment deployment) {
        logger.trace("deploy {}", deployment);

        Checks.checkNotNull(deployment, "deployment");
        // The permission check happens inside createDeploymentTask, after the DTO is read and the
        // environment is known.
        Task deploymentTask = createDeploymentTask(deployment);

        // The task is registered first and then converted, so the returned steps describe the task
        // the engine now holds.
        engine.register(deploymentTask);
        FullTaskInfo steps = dtoConverter.fullTaskToDto(deploymentTask);
        return ResponseFactory.ok(steps).build();
    }

    /**
     * Prepares the undeployment steps and registers the task with the execution engine
     *
     * @param deployedApplicationId id of the deployedApplication to undeploy
     * @return the task that is registered to the {@link ExecutionEngine}
     */
    @Override
    public Response undeploy(String deployedApplicationId) {
        // The work directory is created before the null check so that every RuntimeException
        // below, including a failed check, deletes it. On success it is handed to
        // prepareUndeployment and not deleted here.
        WorkDir undeploymentWorkDir = workDirFactory.newWorkDir();
        try {
            Checks.checkNotNull(deployedApplicationId, "deployedApplication");

            ConfigurationItem deployedApplication = repositoryService.read(deployedApplicationId, undeploymentWorkDir);
            Checks.checkArgument(deployedApplication instanceof DeployedApplication, "%s is not a DeployedApplication", deployedApplicationId);

            checkPermission(Permission.UNDEPLOY, ((DeployedApplication) deployedApplication).getEnvironment().getId());

            Task task = deploymentService.prepareUndeployment((DeployedApplication) deployedApplication, undeploymentWorkDir);
            engine.register(task);
            FullTaskInfo steps = dtoConverter.fullTaskToDto(task);

            return ResponseFactory.ok(steps).build();
        } catch (RuntimeException e) {
            undeploymentWorkDir.delete();
            throw e;
        }
    }

    /**
     * Undeploys the given deployment
     *
     * @param deployment the deployment to undeploy
     * @return the task that is registered to the {@link ExecutionEngine}
     */
    @Override
    public Response undeployApplication(Deployment deployment) {
        Checks.checkNotNull(deployment, "deployment");

        // The environment is resolved and the permission checked before any work directory exists,
        // so a failure here needs no cleanup.
        Environment environment = (Environment) repositoryService.read(deployment.getEnvironment());
        checkPermission(Permission.UNDEPLOY, environment.getId());

        WorkDir workDir = workDirFactory.newWorkDir();
        try {
            // Unlike undeploy, the application comes from the client's DTO, read into the work
            // directory, rather than from the repository.
            DeployedApplication deployedApplication = (DeployedApplication) dtoReader.read(deployment.getDeployedApplication(), workDir);

            Task task = deploymentService.prepareUndeployment(deployedApplication, workDir);
            // The returned task id is used only for the trace log; the response is built from the
            // task object itself.
            String taskId = engine.register(task);
            logger.trace("Registered undeployment task {} for Deployed Application {}", taskId, deployment.getDeployedApplication().getId());

            FullTaskInfo steps = dtoConverter.fullTaskToDto(task);
            return ResponseFactory.ok(steps).build();
        } catch (RuntimeException e) {
            workDir.delete();
            throw e;
        }
    }

    /**
     * Builds either an initial or an upgrade task from a submitted Deployment. Any
     * RuntimeException deletes the main work directory, and in the upgrade branch the inner catch
     * first deletes the second directory too, so both are removed on failure. On success both are
     * passed to the deployment service and kept.
     */
    private Task createDeploymentTask(Deployment deployment) {
        WorkDir workDir = workDirFactory.newWorkDir();
        Task deploymentTask = null;
        try {
            DeployedApplication deployedApp = (DeployedApplication) dtoReader.read(deployment.getDeployedApplication(), workDir);
            Checks.checkNotNull(deployedApp.getEnvironment(), "environment");
            // The required permission follows the upgrade flag: DEPLOY_UPGRADE for upgrades and
            // DEPLOY_INITIAL otherwise, always against the environment of the submitted
            // application.
            checkPermission(deployment.isUpgrade() ? Permission.DEPLOY_UPGRADE : Permission.DEPLOY_INITIAL, deployedApp.getEnvironment().getId());
            if (!deployment.isUpgrade()) {
                Collection<ConfigurationItem> deployedEntities = dtoReader.read(deployment.getDeployeds(), workDir);
                deploymentTask = deploymentService.prepareInitialDeployment(deployedApp, toDeployeds(deployedEntities), workDir);
            } else {
                WorkDir existingDeploymentWorkDir = workDirFactory.newWorkDir();
                try {
                    Collection<ConfigurationItem> deployedEntities = dtoReader.read(deployment.getDeployeds(), workDir);
                    // The stored application is read by the same id as the submitted DTO but into
                    // its own directory, so the service receives the old state and the new state
                    // side by side.
                    DeployedApplication existingDeployedApplication = (DeployedApplication) repositoryService.read(deployment.getDeployedApplication().getId(), existingDeploymentWorkDir);
                    deploymentTask = deploymentService.prepareUpgradeDeployment(deployedApp, existingDeployedApplication, toDeployeds(deployedEntities), existingDeploymentWorkDir, workDir);
                } catch (RuntimeException e) {
                    existingDeploymentWorkDir.delete();
                    throw e;
                }
            }
            return deploymentTask;
        } catch (RuntimeException e) {
            workDir.delete();
            throw e;
        }
    }

    /**
     * Guava's Collections2.transform returns a lazy view, so the Deployed check runs each time an
     * element is accessed by the deployment service, not when this method returns.
     */
    private Collection<Deployed> toDeployeds(Collection<ConfigurationItem> deployedEntities) {
        return Collections2.transform(deployedEntities, new Function<ConfigurationItem, Deployed>() {
            @Override
            public Deployed apply(ConfigurationItem input) {
                Checks.checkArgument(input instanceof Deployed, "%s should be a Deployed", input.getId());
                return (Deployed) input;
            }
        });
    }

    /**
     * First validates the deployed application alone with an empty context; only if it passes are
     * the deployeds validated, so a failing application leaves the deployeds without validation
     * messages.
     */
    private boolean validateDeploymentWithValidator(Deployment deployment) {
        ConfigurationItem deployedApplicationEntity = dtoReader.read(deployment.getDeployedApplication());
        List<ValidationMessage> messages = validator.validate(deployedApplicationEntity, Collections.<ConfigurationItem>emptyList());

        // messages about the deployeds are validated per deployed below
        Iterable<ValidationMessage> filteredMessages = Iterables.filter(messages, new Predicate<ValidationMessage>() {
            @Override
            public boolean apply(ValidationMessage input) {
                return !"deployeds".equals(input.getPropertyName());
            }
        });

        if (Iterables.size(filteredMessages) > 0) {
            // Only the validations from a freshly written DTO are copied onto the submitted DTO;
            // its other fields stay as the client sent them.
            deployment.getDeployedApplication().setValidations(dtoWriter.write(deployedApplicationEntity, filteredMessages).getValidations());
            return false;
        }
        return validateDeployedsWithValidator(deployment.getDeployeds());
    }

    /**
     * Pairs each DTO with the entity at the same index, so the reader must return entities in
     * input order and of equal size. Every deployed is validated against the whole list as
     * context, and the loop does not stop at the first failure, so all invalid deployeds get their
     * messages.
     */
    private boolean validateDeployedsWithValidator(List<ConfigurationItemDto> deployeds) {
        boolean allValid = true;
        List<ConfigurationItem> deployedEntitiesInCtx = dtoReader.read(deployeds);
        for (int i=0; i < deployeds.size(); i++) {
            ConfigurationItemDto deployed = deployeds.get(i);
            ConfigurationItem deployedEntity = deployedEntitiesInCtx.get(i);
            List<ValidationMessage> messages = validator.validate(deployedEntity, deployedEntitiesInCtx);
            if (!messages.isEmpty()) {
                deployed.setValidations(dtoWriter.write(deployedEntity, messages).getValidations());
                allValid = false;
            }
        }
        return allValid;
    }

    private Deployment createDeployment(Version version, Environment env) {
        // A new, empty DeployedApplication is created through the descriptor registry for its type
        // rather than by calling a constructor.
        DeployedApplication deployedApplication = (DeployedApplication) DescriptorRegistry.getDescriptor(Type.valueOf(DeployedApplication.class)).newInstance();
        deployedApplication.setVersion(version);
        deployedApplication.setEnvironment(env);

        // The id is generated only after the version and environment have been set on the new
        // instance.
        IdGenerator.generateId(deployedApplication);

        return createDeployment(deployedApplication);
    }

    /**
     * Shared by the initial and undeploy preparation; only the deployed application is filled, and
     * the deployeds are left to the generate methods.
     */
    private Deployment createDeployment(DeployedApplication deployedApplication) {
        Deployment deployment = new Deployment();
        deployment.setDeployedApplication(dtoWriter.write(deployedApplication));
        return deployment;
    }

}
