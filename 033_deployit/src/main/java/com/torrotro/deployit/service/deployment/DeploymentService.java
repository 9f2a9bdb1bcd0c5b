/*
 * Converts repository entities into domain objects through a per-call PojoConverter context and
 * asks the mapping generator for default mappings, which come back as entities split into valid
 * and invalid lists. The prepare methods build a planned Deployment from a package, an environment
 * and mapping entities. They resolve it into steps by passing a change plan through the loaded run
 * books, then wrap the steps in a task. The mapping methods destroy their context in a finally
 * block. The prepare methods destroy it only when step resolution fails; otherwise the still-open
 * context is handed to the task they return.
 */
package com.torrotro.deployit.service.deployment;

import com.google.common.collect.Lists;
import com.torrotro.deployit.ChangeResolution;
import com.torrotro.deployit.MappingInfo;
import com.torrotro.deployit.Mappings;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.RunBook;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.MiddlewareResource;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.exception.DeployitException;
import com.torrotro.deployit.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.PluginLoader;
import com.torrotro.deployit.plugin.PojoConverter;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.deployment.InitialDeploymentTask;
import com.torrotro.deployit.task.deployment.UndeploymentTask;
import com.torrotro.deployit.task.deployment.UpgradeDeploymentTask;
import com.torrotro.deployit.translation.DefaultChange;
import com.torrotro.deployit.translation.MappingGenerator;
import com.torrotro.deployit.translation.SimpleChangePlan;
import com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates mappings and prepares the tasks that deploy, upgrade and undeploy applications.
 */
@Component
public class DeploymentService {

    /**
     * Source of per-call conversion contexts, and also used directly for toEntity in
     * convertMappings and prepareUpgradeDeployment.
     */
    @Autowired
    private PojoConverter pojoConverter;

    /**
     * Produces the MappingInfo collections for initial and upgrade deployments; every result
     * passes through convertMappings.
     */
    @Autowired
    private MappingGenerator defaultMappingGenerator;

    /**
     * Supplies the run books that getSteps consults in turn.
     */
    @Autowired
    private PluginLoader pluginLoader;

    /**
     * Passed unchanged into each task built by the prepare methods.
     */
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Maps only a chosen subset of a package's members. A fresh package that copies just the
     * application of source receives the artifacts and resources in sources, and mappingType is
     * forwarded to the generator unchanged.
     */
    public Mappings generatePartialDefaultMappings(ConfigurationItemEntity source, List<ConfigurationItemEntity> sources, ConfigurationItemEntity target, String mappingType) {
        PojoConverter.Context pojoConverterContext = pojoConverter.getContext();
        try {
            // source must convert to a DeploymentPackage or the cast throws; only its application
            // is read, not its members.
            DeploymentPackage deploymentPackage = (DeploymentPackage) pojoConverterContext.toPojo(source);
            DeploymentPackage dummyDeploymentPackage = new DeploymentPackage();
            dummyDeploymentPackage.setApplication(deploymentPackage.getApplication());

            for (ConfigurationItemEntity each : sources) {
                Object pojo = pojoConverterContext.toPojo(each);
                if (pojo instanceof DeployableArtifact) {
                    dummyDeploymentPackage.addDeployableArtifact((DeployableArtifact) pojo);
                } else if (pojo instanceof MiddlewareResource) {
                    dummyDeploymentPackage.addMiddlewareResource((MiddlewareResource) pojo);
                } else {
                    // Any other kind of item in sources aborts the call, and the finally block
                    // still destroys the context.
                    throw new Checks.IncorrectArgumentException("{} is not a DeployableArtifact or a MiddlewareResource.", pojo);
                }
            }

            String targetType = target.getConfigurationItemTypeName();
            // The descriptor found by type name decides whether target is already an environment
            // or must be wrapped.
            ConfigurationItemDescriptor targetDescriptor = ConfigurationItemDescriptorRepositoryHolder.getDescriptor(targetType);
            Environment env;
            if (isAssignable(targetDescriptor, Environment.class)) {
                env = (Environment) pojoConverterContext.toPojo(target);
            } else {
                // A non-environment target is wrapped in a new Environment holding just that
                // member, so the generator always receives an Environment.
                env = new Environment();
                Serializable targetPojo = (Serializable) pojoConverterContext.toPojo(target);
                env.addMember(targetPojo);
            }

            return convertMappings(defaultMappingGenerator.generateMappingsForInitialDeployment(dummyDeploymentPackage,
                    env,
                    mappingType));

        } finally {
            // Runs on success and failure; the returned Mappings hold entities made by
            // pojoConverter itself, not by this context.
            pojoConverterContext.destroy();

        }
    }

    private boolean isAssignable(ConfigurationItemDescriptor desc, Class<?> clazz) {
        // True when the descriptor's class is clazz itself or any subtype of it.
        return clazz.isAssignableFrom(desc.getTypeClass());
    }

    public Mappings generateDefaultMappings(ConfigurationItemEntity source, ConfigurationItemEntity target) {
        PojoConverter.Context pojoConverterContext = pojoConverter.getContext();
        try {
            DeploymentPackage pkg = (DeploymentPackage) pojoConverterContext.toPojo(source);
            Environment env = (Environment) pojoConverterContext.toPojo(target);

            // Passes null as the mapping type, where generatePartialDefaultMappings passes the
            // caller's value.
            Collection<MappingInfo> mappings = defaultMappingGenerator.generateMappingsForInitialDeployment(pkg, env, null);

            return convertMappings(mappings);
        } finally {
            pojoConverterContext.destroy();
        }
    }

    /**
     * Generate mappings for upgrade deployment based on new source and current deployment.
     */
    public Mappings generateMappingsForUpgradeDeployment(ConfigurationItemEntity newSourceEntity, ConfigurationItemEntity deploymentEntity) {
        PojoConverter.Context pojoConverterContext = pojoConverter.getContext();
        try {
            Deployment deployment = (Deployment) pojoConverterContext.toPojo(deploymentEntity);
            DeploymentPackage newPackage = (DeploymentPackage) pojoConverterContext.toPojo(newSourceEntity);
            // The existing deployment and the new package are converted in the same context before
            // the generator compares them.
            Collection<MappingInfo> generatedMappingsForUpgrade = defaultMappingGenerator.generateMappingsForUpgradeDeployment(deployment, newPackage);
            return convertMappings(generatedMappingsForUpgrade);
        } finally {
            pojoConverterContext.destroy();
        }
    }


    /**
     * Sorts each mapping entity by its MappingInfo valid flag; an empty input yields Mappings with
     * two empty lists rather than null ones.
     */
    private Mappings convertMappings(Collection<MappingInfo> mappingsInfo) {
        Mappings mappings = new Mappings();
        List<ConfigurationItemEntity> validMappings = Lists.newArrayList();
        List<ConfigurationItemEntity> invalidMappings = Lists.newArrayList();

        for (MappingInfo mappingInfo : mappingsInfo) {
            ConfigurationItemEntity mappingEntity = pojoConverter.toEntity(mappingInfo.getMapping());
            if (mappingInfo.getValidMapping()) {
                validMappings.add(mappingEntity);
            } else {
                invalidMappings.add(mappingEntity);
            }
        }
        mappings.setValidMappings(validMappings);
        mappings.setInvalidMappings(invalidMappings);

        return mappings;
    }

    /**
     * Prepares the initial deployment; the deployment has a corresponding task and it will not exist in the repository
     * until the task is executed.
     */
    public Task prepareInitialDeployment(ConfigurationItemEntity sourceEntity, ConfigurationItemEntity targetEntity, Collection<ConfigurationItemEntity> mappingEntities) {
        PojoConverter.Context pojoConverterContext = pojoConverter.getContext();
        DeploymentPackage pkg = (DeploymentPackage) pojoConverterContext.toPojo(sourceEntity);
        Environment env = (Environment) pojoConverterContext.toPojo(targetEntity);

        // The planned deployment is not stored here; it only feeds step resolution, and the task
        // receives the original entities.
        Deployment newDeployment = new Deployment(pkg, env);
        // Label is the environment label plus the last path segment of the application label, as
        // built by generateDeploymentLabel.
        newDeployment.setLabel(generateDeploymentLabel(pkg, env));
        for (ConfigurationItemEntity each : mappingEntities) {
            String sourceId = (String) each.getValue("source");
            // Rewrites each caller-supplied entity's id in place as the target id plus the last
            // segment of the source id. For example, source "Apps/Shop/1.0/web" with target
            // "Infra/host1" gives "Infra/host1/web". A source id without "/" is used whole,
            // because lastIndexOf returns -1.
            String generatedId = (String) each.getValue("target") + "/" + sourceId.substring(sourceId.lastIndexOf("/") + 1);
            each.setId(generatedId);
            newDeployment.addMapping((Mapping) pojoConverterContext.toPojo(each));
        }
        List<Step> steps;
        try {
            // A null old side makes the change a pure addition.
            steps = getSteps(DefaultChange.<Deployment>with(null, newDeployment));
        } catch (DeploymentException e) {
            // On failure the context is released before rethrowing; on success it stays open and
            // the task built below takes ownership of it.
            pojoConverterContext.destroy();
            throw e;
        }
        InitialDeploymentTask initialDeploymentTask = new InitialDeploymentTask(sourceEntity, targetEntity, mappingEntities, steps, repositoryService, pojoConverter, pojoConverterContext);
        initialDeploymentTask.setLabel(String.format(Task.DEPLOYMENT_TASK_LABEL_FORMAT, pkg.getLabel(), pkg.getVersion(), env));

        return initialDeploymentTask;
    }

    public static String generateDeploymentLabel(DeploymentPackage pkg, Environment env) {
        String applicationId = pkg.getApplication().getLabel();
        // Example: application label "Apps/Shop" gives "Shop", and an environment labelled "Test"
        // yields "Test/Shop".
        String applicationName = applicationId.substring(applicationId.lastIndexOf("/") + 1);
        return env.getLabel() + "/" + applicationName;
    }

    /**
     * Prepares the upgrade deployment; the deployment has a corresponding task and it will not exist in the repository
     * until the task is executed.
     */
    public Task prepareUpgradeDeployment(ConfigurationItemEntity newSourceEntity, ConfigurationItemEntity existingDeploymentEntity, Collection<ConfigurationItemEntity> mappingEntities) {
        PojoConverter.Context repositoryContext = pojoConverter.getContext();
        DeploymentPackage newPkg = (DeploymentPackage) repositoryContext.toPojo(newSourceEntity);
        Deployment existingDeployment = (Deployment) repositoryContext.toPojo(existingDeploymentEntity);
        // The environment comes from the existing deployment, so the upgrade stays on the same
        // target and keeps the old label.
        Environment env = existingDeployment.getTarget();

        Deployment newDeployment = new Deployment(newPkg, env);
        newDeployment.setLabel(existingDeployment.getLabel());

        for (ConfigurationItemEntity each : mappingEntities) {
            String sourceId = (String) each.getValue("source");
            // Same id rule as prepareInitialDeployment, again mutating the caller's entities.
            String generatedId = (String) each.getValue("target") + "/" + sourceId.substring(sourceId.lastIndexOf("/") + 1);
            each.setId(generatedId);
        }

        // A second, separate context converts the mappings; both this one and repositoryContext
        // are handed to the task.
        PojoConverter.Context mappingsContext = pojoConverter.getContext();
        Collection<Mapping<?, ?>> mappings = mappingsContext.toPojo(mappingEntities);
        for (Mapping<?, ?> each : mappings) {
            newDeployment.addMapping(each);
        }

        // The planned deployment is turned into an entity with pojoConverter directly, not through
        // either context.
        ConfigurationItemEntity newDeploymentEntity = pojoConverter.toEntity(newDeployment);
        // NOTE: even though we are creating an UpgradeDeploymentTask we set the entity of the planned Deployment instead of the source entity.
        List<Step> steps;
        try {
            // Giving both sides makes the change a modification from the existing to the new
            // deployment.
            steps = getSteps(DefaultChange.<Deployment>with(existingDeployment, newDeployment));
        } catch (DeploymentException e) {
            // Both contexts must be destroyed here, since no task will take them over.
            repositoryContext.destroy();
            mappingsContext.destroy();
            throw e;
        }
        UpgradeDeploymentTask upgradeDeploymentTask = new UpgradeDeploymentTask(mappingEntities, newDeploymentEntity, steps, repositoryService, pojoConverter, repositoryContext, mappingsContext);
        // The old version is read from the existing deployment's source and the new version from
        // the new package.
        upgradeDeploymentTask.setLabel(String.format(Task.UPGRADE_TASK_LABEL_FORMAT, newPkg.getLabel(), existingDeployment.getSource().getVersion(), newPkg.getVersion(), env));

        return upgradeDeploymentTask;
    }

    public Task prepareRedeployment(ConfigurationItemEntity source, ConfigurationItemEntity target, Collection<ConfigurationItemEntity> mappingEntities) {
        return null;
    }

    /**
     * Each run book resolves the same plan in turn, and the steps of every resolution it returns
     * are added to that plan. A ResolutionException from any run book stops the loop, is logged
     * with its stack trace and is rethrown as DeploymentException carrying only its message.
     */
    protected List<Step> getSteps(DefaultChange<Deployment> change) {
        SimpleChangePlan plan = new SimpleChangePlan(change);
        Collection<RunBook> runBookCollection = pluginLoader.getRunBooks();
        try {
            for (RunBook runBook : runBookCollection) {
                Collection<ChangeResolution> resolutions = runBook.resolve(plan);
                for (ChangeResolution each : resolutions) {
                    plan.addSteps(each.getSteps());
                }
            }
        } catch (ResolutionException re) {
            logger.error("Failed to resolve all the mappings into steps.", re);
            throw new DeploymentException(re.getMessage());
        }
        return plan.getSteps();
    }

    /**
     * Prepares the undeployment; the deployment has a corresponding task and it will not exist in the repository until
     * it is executed.
     */
    public Task prepareUndeployment(ConfigurationItemEntity source) {
        PojoConverter.Context pojoConverterContext = pojoConverter.getContext();
        Deployment deployment = (Deployment) pojoConverterContext.toPojo(source);
        List<Step> steps;
        try {
            // A null new side makes the change a removal of the existing deployment.
            steps = getSteps(DefaultChange.<Deployment>with(deployment, null));
        } catch (DeploymentException e) {
            pojoConverterContext.destroy();
            throw e;
        }

        // The task receives the deployment object itself rather than its entity, together with the
        // still-open context.
        UndeploymentTask undeploymentTask = new UndeploymentTask(deployment, steps, repositoryService, pojoConverter, pojoConverterContext);
        undeploymentTask.setLabel(String.format(Task.UNDEPLOYMENT_TASK_LABEL_FORMAT, deployment.getSource().getLabel(), deployment.getSource().getVersion(), deployment.getTarget()));
        return undeploymentTask;
    }

    @HttpResponseCodeResult(statusCode = 400)
    public static class DeploymentException extends DeployitException {
        public DeploymentException(String s) {
            super(s);
        }
    }

    /**
     * Used only by getSteps to log resolution failures.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeploymentService.class);
}
