/*
 * Serves deployment requests: generating mappings from a source to a target, preparing a
 * deployment task, and validating mappings. determineType classifies each request from the
 * configuration item types of source and target. That type decides which DeploymentService call is
 * made and, in createDeploymentTask, which permission is checked. prepare registers the built task
 * with the ExecutionEngine and returns its steps with the task id, while validate builds the task
 * only to check that it yields steps and then destroys it.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.torrotro.deployit.Mappings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.core.api.DeploymentProxy;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.core.api.dto.RepositoryObjects;
import com.torrotro.deployit.core.api.dto.Steps;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.service.validation.Validator.Validations;
import com.torrotro.deployit.task.ExecutionEngine;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskStep;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory.badRequest;
import static com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory.created;
import static com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory.noContent;
import static com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory.ok;
import static com.torrotro.deployit.core.rest.api.DeploymentResource.DeploymentType.INITIAL;
import static com.torrotro.deployit.core.rest.api.DeploymentResource.DeploymentType.UNDEPLOYMENT;
import static com.torrotro.deployit.core.rest.api.DeploymentResource.DeploymentType.UPGRADE;
import static com.torrotro.deployit.repository.JcrPathHelper.getParentId;
import static com.torrotro.deployit.security.permission.Permission.DEPLOY_INITIAL;
import static com.torrotro.deployit.security.permission.Permission.DEPLOY_UPGRADE;
import static com.torrotro.deployit.security.permission.Permission.UNDEPLOY;
import static com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder.getDescriptor;
import static javax.ws.rs.core.Response.Status.CREATED;

@SuppressWarnings("unused")
@Controller
public class DeploymentResource extends AbstractSecuredResource implements DeploymentProxy {

    @Override
    public Response generateMappings(String sourceId, String targetId) {
        ConfigurationItemEntity source = (ConfigurationItemEntity) repositoryService.readFully(sourceId);
        // A null targetId gives a null target, which determineType accepts only when the source is
        // a Deployment, meaning an undeployment.
        ConfigurationItemEntity target = targetId != null ? (ConfigurationItemEntity) repositoryService.readFully(targetId) : null;

        DeploymentType type = determineType(source, target);

        Mappings mappings = new Mappings();
        // Undeployment falls through with the empty Mappings created above; initial and upgrade
        // both answer 201 Created with the converted mappings.
        if (type == INITIAL) {
            logger.info("Initial deployment of {} to {}", sourceId, targetId);
            mappings = deploymentService.generateDefaultMappings(source, target);
            return ResponseFactory.status(CREATED).entity(dtoConverter.toDto(mappings)).build();
        } else if (type == UPGRADE) {
            logger.info("Upgrade deployment of {} to {}", sourceId, targetId);
            mappings = deploymentService.generateMappingsForUpgradeDeployment(source, target);
        } else if (type == UNDEPLOYMENT) {
            // return empty mappings
        } else {
            throw new Checks.IncorrectArgumentException("Can't generate mappings for deployment type %s", type);
        }
        return ResponseFactory.status(CREATED).entity(dtoConverter.toDto(mappings)).build();
    }

    @Override
    public Response generatePartialMappings(List<String> partialSourceIds, String targetId, String mappingType) {
        // An empty id list is rejected before any repository read.
        checkArgument(partialSourceIds.size() > 0, "Should have at least on source to generate mappings for.");
        String deploymentPackageId = null;
        List<ConfigurationItemEntity> sourceCIs = Lists.newArrayList();
        for (String id : partialSourceIds) {
            sourceCIs.add((ConfigurationItemEntity) repositoryService.readFully(id));
            // Every source must have the same parent id as the first one, and that shared parent
            // is then read as the deployment package.
            String thisDeploymentPackageId = getParentId(id);
            if (deploymentPackageId == null) {
                deploymentPackageId = thisDeploymentPackageId;
            } else {
                checkArgument(StringUtils.equals(deploymentPackageId, thisDeploymentPackageId), "All sources should be from same package");
            }
        }
        ConfigurationItemEntity deploymentPackage = (ConfigurationItemEntity) repositoryService.readFully(deploymentPackageId);
        ConfigurationItemEntity target = (ConfigurationItemEntity) repositoryService.readFully(targetId);
        // The type is decided from the first source only. Only INITIAL is allowed, so a target
        // that is itself a Deployment (UPGRADE) is rejected.
        DeploymentType type = determineType(sourceCIs.get(0), target);
        if (type == INITIAL) {
            return created(dtoConverter.toDto(deploymentService.generatePartialDefaultMappings(deploymentPackage, sourceCIs, target, mappingType))).build();
        } else {
            throw new Checks.IncorrectArgumentException("Target of partial mappings should be an environment or an environment member.");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Response prepare(String sourceId, String targetId, RepositoryObjects mappings) {
        Task deploymentTask = createDeploymentTask(sourceId, targetId, mappings);
        // Unlike validate, the task is kept: it is registered with the engine, and the returned id
        // is set on the steps DTO sent back.
        String taskId = engine.register(deploymentTask);
        Steps steps = dtoConverter.toDto(deploymentTask);
        steps.setTaskId(taskId);
        return ok(steps).build();
    }

    @Override
    public Response validate(String sourceId, String targetId, RepositoryObjects mappings) {
        // The validator runs before any repository read or permission check, so invalid mappings
        // get a 400 carrying the same mappings with their validation messages attached.
        boolean valid = validateMappingsWithValidator(mappings);
        if (!valid) {
            return badRequest(mappings).build();
        }

        // The task is built here only to check that it produces steps; the finally block destroys
        // it whether or not the check throws.
        Task task = createDeploymentTask(sourceId, targetId, mappings);
        try {
            final List<TaskStep> taskSteps = task.getSteps();
            if (taskSteps.isEmpty()) {
                // InvalidMappingsException is annotated with status code 406.
                throw new InvalidMappingsException("The mappings did not lead to any steps, no action will be taken.");
            }
        } finally {
            task.destroy();
        }
        return noContent().build();
    }

    /**
     * Reads source and target, classifies the deployment and checks the matching permission before
     * asking DeploymentService for the task. Mappings are converted from DTOs only for initial and
     * upgrade, because undeployment passes just the source.
     */
    private Task createDeploymentTask(String sourceId, String targetId, RepositoryObjects mappings) {
        ConfigurationItemEntity source = (ConfigurationItemEntity) repositoryService.readFully(sourceId);
        ConfigurationItemEntity target = targetId != null ? (ConfigurationItemEntity) repositoryService.readFully(targetId) : null;

        DeploymentType type = determineType(source, target);
        checkPermissions(source, target, type);

        Task deploymentTask = null;
        if (type == INITIAL) {
            Collection<ConfigurationItemEntity> mappingEntities = dtoConverter.fromDto(mappings);
            deploymentTask = deploymentService.prepareInitialDeployment(source, target, mappingEntities);
        } else if (type == UPGRADE) {
            Collection<ConfigurationItemEntity> mappingEntities = dtoConverter.fromDto(mappings);
            deploymentTask = deploymentService.prepareUpgradeDeployment(source, target, mappingEntities);
        } else if (type == UNDEPLOYMENT) {
            deploymentTask = deploymentService.prepareUndeployment(source);
        } else {
            throw new UnsupportedOperationException("type " + type + " is not supported yet.");
        }
        return deploymentTask;
    }

    /**
     * Each type checks a different id. INITIAL uses the target's own id. UPGRADE uses the value of
     * the target property of the Deployment given as target. UNDEPLOYMENT uses the target property
     * of the Deployment given as source.
     */
    private void checkPermissions(ConfigurationItemEntity source, ConfigurationItemEntity target, DeploymentType type) {
        switch (type) {
            case INITIAL:
                checkPermission(DEPLOY_INITIAL, newArrayList(target.getId()));
                break;
            case UPGRADE:
                checkPermission(DEPLOY_UPGRADE, newArrayList((String) target.getValue("target")));
                break;
            case UNDEPLOYMENT:
                checkPermission(UNDEPLOY, newArrayList((String) source.getValue("target")));
                break;
            default:
                throw new IllegalStateException("Cannot do deployment of unknown type.");
        }
    }

    private boolean validateMappingsWithValidator(RepositoryObjects mappings) {
        boolean allValid = true;
        // Every mapping is validated without stopping at the first failure, so each invalid
        // mapping DTO gets its own messages set in place.
        for (RepositoryObject mapping : mappings.getObjects()) {
            RepositoryObjectEntity mappingEntity = dtoConverter.fromDto(mapping);
            Validations validations = validator.validate(mappingEntity);
            if (validations.hasMessages()) {
                mapping.setValidations(dtoConverter.toDto(validations));
                allValid = false;
            }
        }
        return allValid;
    }

    /**
     * Order matters. A Deployment source with no target means UNDEPLOYMENT, and any other missing
     * target is an error. A target that is itself a Deployment means UPGRADE, and anything else is
     * INITIAL. For example, a Deployment source with a non-null target still goes on to the target
     * check.
     */
    private DeploymentType determineType(ConfigurationItemEntity source, ConfigurationItemEntity target) {
        String sourceType = source.getConfigurationItemTypeName();
        ConfigurationItemDescriptor sourceDescriptor = getDescriptor(sourceType);
        if (isAssignable(sourceDescriptor, Deployment.class) && target == null) {
            return UNDEPLOYMENT;
        }
        if (target == null) {
            throw new Checks.IncorrectArgumentException("A target should be given unless it is an undeployment.");
        }

        String targetType = target.getConfigurationItemTypeName();
        ConfigurationItemDescriptor targetDescriptor = getDescriptor(targetType);
        if (isAssignable(targetDescriptor, Deployment.class)) {
            return UPGRADE;
        }
        return INITIAL;
    }

    private boolean isAssignable(ConfigurationItemDescriptor desc, Class<?> clazz) {
        // True when the descriptor's type class is clazz itself or a subtype of it.
        return clazz.isAssignableFrom(desc.getTypeClass());
    }

    enum DeploymentType {
        INITIAL, UPGRADE, UNDEPLOYMENT
    }

    @HttpResponseCodeResult(statusCode = 400)
    public static class DeploymentException extends DeployitException {
        public DeploymentException(String messageTemplate, Object... params) {
            super(messageTemplate, params);
        }
    }

    /**
     * Inner, non-static class, so it is created from an instance of this resource, as validate
     * does.
     */
    @HttpResponseCodeResult(statusCode = 406)
    private class InvalidMappingsException extends DeployitException {
        public InvalidMappingsException(String s) {
            super(s);
        }
    }

    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private DeploymentService deploymentService;
    @Autowired
    private DtoConverter dtoConverter;
    @Autowired
    private ExecutionEngine engine;
    @Autowired
    private Validator validator;

    private static final Logger logger = LoggerFactory.getLogger(DeploymentResource.class);
}
