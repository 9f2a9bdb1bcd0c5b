package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkNotNull;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.api.DeploymentProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.Deployment;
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

import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class DeploymentResource extends AbstractSecuredResource implements DeploymentProxy {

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
    @Autowired
    private DtoWriter dtoConverter;
    @Autowired
    private ExecutionEngine engine;
    @Autowired
    private Validator validator;
    @Autowired
    private WorkDirFactory workDirFactory;

    /**
     * Preparation of an initial deployment.
     *
     * @param version id of {@link Version} to deploy.
     * @param environment id of {@link Environment} to deploy on.
     * @return a {@link Deployment} DTO containing a new {@link DeployedApplication} of the {@link Version} on the
     *         {@link Environment}.
     */

    @Override
    public Response prepareInitial(@QueryParam("version") String version, 
                                   @QueryParam("environment") String environment) {
        logger.trace("prepareInitial {}, {}", version, environment);
        checkPermission(Permission.DEPLOY_INITIAL, environment);
        checkNotNull(version, "version");
        checkNotNull(environment, "environment");

        ConfigurationItem item = repositoryService.read(version);
        ConfigurationItem environmentItem = repositoryService.read(environment);
        checkArgument(item instanceof Version, "%s is not a Version", version);
        checkArgument(environmentItem instanceof Environment, "%s is not an Environment", environment);
        
        return ResponseFactory.ok(createDeployment((Version) item, (Environment) environmentItem)).build();
    }

    /**
     * Preparation of an upgrade deployment. The returned {@link Deployment} contains the
     * {@link DeployedApplication} of the current running application and the {@link Deployed}s of the new
     * {@link Version}.
     *
     * @param version id of the {@link Version} to deploy.
     * @param deployApp id of the {@link DeployedApplication} to upgrade.
     * @return a {@link Deployment} DTO with the upgrade deployment preparation.
     */
    @Override
    public Response prepareUpgrade(@QueryParam("version") String version, 
                                   @QueryParam("deployedApplication") String deployApp) {
        logger.trace("prepareUpgrade {}, {}", version, deployApp);
        checkNotNull(version, "version");
        checkNotNull(deployApp, "deployedApplication");
      
        
        WorkDir currentApplicationWorkDir = workDirFactory.newWorkDir();
        WorkDir upgradeApplicationwWorkDir = workDirFactory.newWorkDir();
        try {
            
            ConfigurationItem depApp = repositoryService.read(deployApp, currentApplicationWorkDir);
            checkArgument(depApp instanceof DeployedApplication, "%s is not a DeployedApplication", deployApp);
            Environment environment = ((DeployedApplication) depApp).getEnvironment();
            checkPermission(Permission.DEPLOY_UPGRADE, environment.getId());
  
            ConfigurationItem item = repositoryService.read(version, upgradeApplicationwWorkDir);
            checkArgument(item instanceof Version, "%s is not a Version", version);
    
            ListMultimap<Boolean, ConfigurationItem> deployedsMMap = deployedService.generateUpgradedDeployeds(
                    (Version) item, (DeployedApplication) depApp);
    
            DeployedApplication deployedApp = (DeployedApplication) depApp;
            deployedApp.setDeployeds(Sets.<Deployed>newHashSet());
            deployedApp.setVersion((Version) item);
    
            Deployment deployment = new Deployment();
            deployment.setDeployedApplication(dtoWriter.write(deployedApp));
            deployment.setUpgrade(true);
            deployment.setDeployeds(dtoWriter.write(deployedsMMap));
    
            return ResponseFactory.ok(deployment).build();
        } finally {
            currentApplicationWorkDir.delete();
            upgradeApplicationwWorkDir.delete();
        }
    }

    /**
     * Preparation of an undeployment of an application.
     *
     * @param deployApp id of the {@link DeployedApplication} to undeploy.
     * @return a {@link com.torrotro.deployit.core.api.dto.Deployment} DTO with the undeployment preparation for a
     *         whole application.
     */
    @Override
    public Response prepareUndeployApplication(String deployApp) {
        logger.trace("prepareUndeployApplication {}", deployApp);
        checkNotNull(deployApp, "deployedApplication");
        ConfigurationItem depApp = repositoryService.read(deployApp);
        checkArgument(depApp instanceof DeployedApplication, "%s is not a DeployedApplication", deployApp);
        DeployedApplication deployedApplication = (DeployedApplication) depApp;
        checkPermission(Permission.UNDEPLOY, deployedApplication.getEnvironment().getId());

        return ResponseFactory.ok(createDeployment(deployedApplication)).build();
    }

    /**
     * Generate the list of {@link Deployed}s for all of the {@link Version}'s deployables on a specific
     * {@link Environment}. Sets the {@link Deployed}s in the {@link Deployment} DTO.
     *
     * @param deploymentDto DTO that contains the id of the {@link Version} and the {@link Environment}, used to
     *                      generate the {@link Deployed}s. {@link Deployment} contains the generated {@link List} of
     *                      {@link Deployed}s.
     * @return a DTO with the generated {@link List} of {@link Deployed}s.
     */
    @Override
    public Response generateAllDeployeds(Deployment deploymentDto) {
        logger.trace("generateAllDeployeds {}", deploymentDto);
        checkNotNull(deploymentDto, "deployment");
        checkPermission(Permission.DEPLOY_INITIAL, deploymentDto.getEnvironment());
        Version version = (Version) repositoryService.read(deploymentDto.getVersion());
        Environment env = (Environment) repositoryService.read(deploymentDto.getEnvironment());
        
        ListMultimap<Boolean, ConfigurationItem> generatedMap = deployedService.generateAllDeployeds(version, env);
        deploymentDto.addAll(dtoWriter.write(generatedMap));
        return ResponseFactory.ok(deploymentDto).build();
    }

    /**
     * Generate the list of {@link Deployed}s for a selected list of {@link Deployable}s of the {@link Version} on a
     * specific {@link Environment}. Sets the {@link Deployed}s in the {@link Deployment} DTO.
     *
     * @param deployables list of ids of {@link Deployable}s to generate the {@link Deployed}s for.
     * @param deploymentDto DTO that contains the id of the {@link Version} and the {@link Environment}, used to
     *            generates the {@link Deployed}s. {@link Deployment} contains the generated {@link List} of
     *            {@link Deployed}s.
     * @return a DTO with the generated {@link List} of {@link Deployed}s.
     */
    @Override
    public Response generateSelectedDeployeds(@QueryParam("deployables") List<String> deployables, Deployment deploymentDto) {
        logger.trace("generateSelectedDeployeds {}, {}", deployables, deploymentDto);
        checkNotNull(deploymentDto, "deployment");
        checkPermission(Permission.DEPLOY_INITIAL, deploymentDto.getEnvironment());
        checkArgument(deployables.size() > 0, "Should select at least one deployable to generate a deployed");
        Version version = (Version) repositoryService.read(deploymentDto.getVersion());
        ImmutableMap<String, Deployable> deployablesMap = Maps.uniqueIndex(version.getDeployables(), new Function<Deployable, String>() {
            @Override
            public String apply(Deployable deployable) {
                return deployable.getId(); 
            }
        });
        
        Environment env = (Environment) repositoryService.read(deploymentDto.getEnvironment());
        List<Deployable> selectedDeployables = Lists.newArrayList();
        for (String id : deployables) {
            checkArgument(deployablesMap.containsKey(id), "All sources should be from same package");
            selectedDeployables.add(deployablesMap.get(id));
        }
        ListMultimap<Boolean, ConfigurationItem> deployeds = deployedService.generateSelectedDeployeds(selectedDeployables, env);
        deploymentDto.addAll(dtoWriter.write(deployeds));
        return ResponseFactory.ok(deploymentDto).build();
    }

    /**
     * Creates a single {@link Deployed} on a target {@link Container} for a single {@link Deployable}
     *
     * @param deployable id of the deployable.
     * @param container id of the container.
     * @param deployedType the type of the {@link Deployed}.
     * @param deploymentDto DTO that contains the id of the {@link Environment}.
     *            {@link com.torrotro.deployit.core.api.dto.Deployment} contains the generated {@link List} of
     *            {@link Deployed}s.
     * @return a DTO with the generated {@link List} of {@link Deployed}s.
     */
    @Override
    public Response generateSingleDeployed(@QueryParam("deployable") String deployable, @QueryParam("container") String container,
            @QueryParam("deployedtype") String deployedType, Deployment deploymentDto) {
        
        logger.debug("Creating explicit deployed for [{}] and [{}]", deployable, container);
        checkNotNull(deploymentDto, "deployment");
        checkPermission(Permission.DEPLOY_INITIAL, deploymentDto.getEnvironment());
        checkNotNull(deployable, "deployable");
        checkNotNull(container, "container");
        ConfigurationItem item = repositoryService.read(deployable);
        checkArgument(item instanceof Deployable, "%s should be a Deployable.", deployable);
        ConfigurationItem container1 = repositoryService.read(container);
        checkArgument(container1 instanceof Container, "%s should be a Container.", container);
        Environment value = (Environment) repositoryService.read(deploymentDto.getEnvironment());
        
        ListMultimap<Boolean, ConfigurationItem> deployeds = deployedService.createSelectedDeployed(
                (Deployable) item, (Container) container1, deployedType, value);
        deploymentDto.addAll(dtoWriter.write(deployeds));
        return ResponseFactory.ok(deploymentDto).build();
    }

    /**
     * Validates a {@link Deployment} DTO, validating all of the {@link Deployed}s in it.
     *
     * @param deploymentDto DTO that contains the {@link DeployedApplication} and the {@link List} of {@link Deployed}s
     *                      to validate.
     * @return Response with the {@link Deployment} DTO, containing all of the validation messages of the
     *         {@link DeployedApplication} and all {@link Deployed}s.
     */
    @Override
    public Response validate(Deployment deploymentDto) {
        if (!validateDeploymentWithValidator(deploymentDto)) {
            return ResponseFactory.badRequest(deploymentDto).build();
        }
        return ResponseFactory.ok(deploymentDto).build();
    }

    /**
     *
     * Creates the deployment {@link Task} for a specific {@link Deployment} DTO, registers it
     * with the execution engine and returns the {@link Task} DTO.
     *
     * @param deploymentDto DTO that contains the {@link DeployedApplication} and the {@link List} of {@link Deployed}s
     *            to deploy.
     * 
     * @return Response containing the deployment {@link Task} DTO.
     */
    @Override
    public Response deploy(Deployment deploymentDto) {
        logger.trace("deploy {}", deploymentDto);
        checkNotNull(deploymentDto, "deployment");
        checkPermission(deploymentDto.isUpgrade() ? Permission.DEPLOY_UPGRADE : Permission.DEPLOY_INITIAL, deploymentDto.getEnvironment());
        Task task = createDeploymentTask(deploymentDto);
        engine.register(task);
        return ResponseFactory.ok(dtoConverter.fullTaskToDto(task)).build();
    }
 
    /**
     * Prepares the undeployment {@link Task} for a specific {@link DeployedApplication}.
     *
     * @param deployedApplicationId id of the {@link DeployedApplication} to undeploy.
     * @return the response containing the undeployment {@link Task} DTO.
     */
    @Override
    public Response undeploy(String deployedApplicationId) {
        WorkDir workDir = workDirFactory.newWorkDir();
        try {
            checkNotNull(deployedApplicationId, "deployedApplication");
            ConfigurationItem deployedApplication = repositoryService.read(deployedApplicationId, workDir);
            checkArgument(deployedApplication instanceof DeployedApplication, "%s is not a DeployedApplication", deployedApplicationId);
            checkPermission(Permission.UNDEPLOY, ((DeployedApplication) deployedApplication).getEnvironment().getId());
            Task task = deploymentService.prepareUndeployment((DeployedApplication) deployedApplication, workDir);
            engine.register(task);
            return ResponseFactory.ok(dtoConverter.fullTaskToDto(task)).build();
        } catch (RuntimeException e) {
            workDir.delete();
            throw e;
        }
    }

    /**
     *
     * Prepares a {@link Task} that undeploys a {@link DeployedApplication} DTO. The
     * {@link DeployedApplication}s {@link Deployed}s will be removed.
     *
     * @param deployment DTO that contains the {@link DeployedApplication} and the {@link List} of {@link Deployed}s
     *            to undeploy.
     * @return {@link Task} DTO containing the undeployment {@link Task}.
     */
    @Override
    public Response undeployApplication(Deployment deployment) {
        checkNotNull(deployment, "deployment");
        
        Environment env = (Environment) repositoryService.read(deployment.getEnvironment());
        checkPermission(Permission.UNDEPLOY, env.getId());
        
        WorkDir workDir = workDirFactory.newWorkDir();
        try {
            DeployedApplication deployedApplication = (DeployedApplication) dtoReader.read(deployment.getDeployedApplication(), workDir);
            Task task = deploymentService.prepareUndeployment(deployedApplication, workDir);
            String taskId = engine.register(task);
            logger.trace("Registered undeployment task {} for Deployed Application {}", taskId, deployment.getDeployedApplication().getId());
            return ResponseFactory.ok(dtoConverter.fullTaskToDto(task)).build();
        } catch (RuntimeException e) {
            workDir.delete();
            throw e;
        }
    }

    /**
     * Creates the deployment {@link Task} for the specific {@link DeployedApplication} containing all of the
     * {@link Deployed}s. The {@link List} of {@link Deployed}s are all converted to full-fledged
     * {@link Deployed}s.
     *
     * @param deployment {@link Deployment} DTO to create the deployment {@link Task} from.
     * @return the newly created {@link Task}.
     */
    private Task createDeploymentTask(Deployment deployment) {
        WorkDir workDir = workDirFactory.newWorkDir();
        try {
            DeployedApplication deployedApplication = (DeployedApplication) dtoReader.read(deployment.getDeployedApplication(), workDir);
            Task task;
            if (!deployment.isUpgrade()) {
                List<ConfigurationItem> depds = dtoReader.read(deployment.getDeployeds(), workDir);
                task = deploymentService.prepareInitialDeployment(deployedApplication, toDeployeds(depds), workDir);
            } else {
                WorkDir upgradeWorkDir = workDirFactory.newWorkDir();
                try {
                    List<ConfigurationItem> depds = dtoReader.read(deployment.getDeployeds(), workDir);
                    DeployedApplication currentApp = (DeployedApplication) repositoryService.read(deployment.getDeployedApplication().getId(), upgradeWorkDir);
                    task = deploymentService.prepareUpgradeDeployment(deployedApplication, currentApp, toDeployeds(depds), upgradeWorkDir, workDir);
                } catch (RuntimeException e) {
                    upgradeWorkDir.delete();
                    throw e;
                }
            }
            return task;
        } catch (RuntimeException e) {
            workDir.delete();
            throw e;
        }
    }

    private Collection<Deployed> toDeployeds(Collection<ConfigurationItem> deployables) {
        return Collections2.transform(deployables, new Function<ConfigurationItem, Deployed>() {
            @Override
            public Deployed apply(ConfigurationItem ci) {
                checkArgument(ci instanceof Deployed, "%s should be a Deployed", ci.getId());
                return (Deployed) ci;
            }
        });
    }
    
    private boolean validateDeploymentWithValidator(Deployment deployment) {
        ConfigurationItem deployedApp = dtoReader.read(deployment.getDeployedApplication());
        
        Iterable<ValidationMessage> messages = Iterables.filter(validator.validate(deployedApp, Collections.EMPTY_LIST), new Predicate<ValidationMessage>() {
            @Override
            public boolean apply(ValidationMessage pm) {
                // Messages for the "deployeds" property are filtered out here;
                // the deployeds are validated separately.
                return !"deployeds".equals(pm.getPropertyName());
            } 
        });
        
        if (Iterables.size(messages) > 0) {
            ConfigurationItemDto convertedItem = dtoWriter.write(deployedApp, messages);
            deployment.getDeployedApplication().setValidations(convertedItem.getValidations());
            return false;
        }
        
        return validateDeployedsWithValidator(deployment.getDeployeds());
    }
    
    private boolean validateDeployedsWithValidator(List<ConfigurationItemDto> deployeds) {
        boolean valid = true;
        List<ConfigurationItem> deployedCis = dtoReader.read(deployeds);
        
        for (int k = 0; k < deployeds.size(); k++) {
            ConfigurationItemDto cid = deployeds.get(k);
            ConfigurationItem ci = deployedCis.get(k);
            
            List<ValidationMessage> messages = validator.validate(ci, deployedCis);
            if (!messages.isEmpty()) {
                ConfigurationItemDto convertedItem = dtoWriter.write(ci, messages);
                cid.setValidations(convertedItem.getValidations());
                valid = false;
            }
        }
        return valid;
        
    }

    private Deployment createDeployment(Version version, Environment env) {
        DeployedApplication deployedApplication = (DeployedApplication) DescriptorRegistry.getDescriptor(Type.valueOf(DeployedApplication.class)).newInstance();
        deployedApplication.setVersion(version);
        deployedApplication.setEnvironment(env);
        IdGenerator.generateId(deployedApplication);
        return createDeployment(deployedApplication);
    }
    private Deployment createDeployment(DeployedApplication deployedApplication) {
        Deployment deployment = new Deployment();
        deployment.setDeployedApplication(dtoWriter.write(deployedApplication));
        return deployment;
    }

    private static final Logger logger = LoggerFactory.getLogger(DeploymentResource.class);
}
