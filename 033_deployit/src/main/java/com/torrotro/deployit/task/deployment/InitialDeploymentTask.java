/*
 * Once the task is done, records the initial deployment in the repository, acting as the task's
 * owner. It converts the package and environment entities to objects, builds a Deployment from
 * them and saves it under the first free label. It then saves each mapping entity under the first
 * free id, attaches it to the deployment and writes the deployment back with its mappings and this
 * task's id. One converter context serves every conversion and is destroyed however the work ends.
 */
package com.torrotro.deployit.task.deployment;

import com.torrotro.deployit.Step;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.DeploymentPackage;
import com.torrotro.deployit.ci.Environment;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.plugin.PojoConverter;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.SecurityCallback;
import com.torrotro.deployit.security.SecurityTemplate;
import com.torrotro.deployit.security.UsernameAndPasswordCredentials;
import com.torrotro.deployit.service.deployment.DeploymentService;
import com.torrotro.deployit.task.Task;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A deployment task for doing an initial deployment. This task will create the resulting deployment once the task
 * state has changed to done.
 */
public class InitialDeploymentTask extends Task {

    /**
     * Entity of the package; converted and cast to DeploymentPackage after the task is done.
     */
    private final ConfigurationItemEntity sourceEntity;

    /**
     * Entity of the target; converted and cast to Environment.
     */
    private final ConfigurationItemEntity targetEntity;

    /**
     * Mapping entities to save; an entity's id is rewritten in place when its original id is
     * already taken.
     */
    private final Collection<ConfigurationItemEntity> mappingEntities;

    public InitialDeploymentTask(final ConfigurationItemEntity sourceEntity, final ConfigurationItemEntity targetEntity,
                                 final Collection<ConfigurationItemEntity> mappingEntities, final List<Step> steps, RepositoryService repositoryService, PojoConverter pojoConverter,
                                 PojoConverter.Context... pojoConverterContexts) {
        // repositoryService and pojoConverter, used below, are not declared here and come from
        // Task.
        super(steps, repositoryService, pojoConverter, pojoConverterContexts);
        this.sourceEntity = sourceEntity;
        this.targetEntity = targetEntity;
        this.mappingEntities = mappingEntities;
    }

    @Override
    public void doAfterTaskStateChangedToDone() {
        final UsernameAndPasswordCredentials owner = getOwnerCredentials();

        // All repository writes run under the owner's username and password; the callback's return
        // value is not used, so it returns null.
        SecurityTemplate.executeAs(owner.getUsername(), owner.getPassword(), new SecurityCallback<Object>() {

            @Override
            public Object doAs() {
                // The finally block releases this context even when a conversion or save throws.
                final PojoConverter.Context context = pojoConverter.getContext();
                try {
                    // Convert the entities to pojos
                    final DeploymentPackage pkg = (DeploymentPackage) context.toPojo(sourceEntity);
                    final Environment env = (Environment) context.toPojo(targetEntity);

                    // Create a new deployment for the package and environment and create unique label
                    final Deployment newDeployment = new Deployment(pkg, env);
                    final String baseDeploymentLabel = DeploymentService.generateDeploymentLabel(pkg, env);
                    // Save the resulting entity to the database
                    for (int labelIndex = 0;; labelIndex++) {
                        // Labels are tried as the base, then "base (1)", "base (2)" and so on; if
                        // "base" and "base (1)" exist, the deployment is saved as "base (2)".
                        if (labelIndex == 0) {
                            newDeployment.setLabel(baseDeploymentLabel);
                        } else {
                            newDeployment.setLabel(baseDeploymentLabel + " (" + labelIndex + ")");
                        }
                        try {
                            // Only ItemAlreadyExistsException leads to another try; any other
                            // exception leaves the method once the context is destroyed.
                            repositoryService.create(new ConfigurationItemEntity[] { context.toEntity(newDeployment) });
                        } catch (ItemAlreadyExistsException exc) {
                            continue;
                        }
                        logger.debug("Saved deployment with label " + newDeployment.getLabel());
                        break;
                    }

                    // Save each mapping under a unique id and add it to the deployment
                    for (ConfigurationItemEntity each : mappingEntities) {
                        // The original id is kept so each suffix replaces the last one: "m", "m
                        // (1)", "m (2)", never "m (1) (2)".
                        String mappingId = each.getId();
                        for (int suffix = 0;; suffix++) {
                            if (suffix != 0) {
                                each.setId(mappingId + " (" + suffix + ")");
                            }
                            try {
                                repositoryService.create(new ConfigurationItemEntity[] { each });
                            } catch (ItemAlreadyExistsException exc) {
                                continue;
                            }
                            logger.debug("Saved mapping with label " + each.getId());
                            // The mapping is converted only after its id is final, so the
                            // deployment refers to the id actually stored.
                            newDeployment.addMapping((Mapping) context.toPojo(each));
                            break;
                        }
                    }
                    // The deployment was first saved without mappings, so it is converted again
                    // and updated to store them along with the creating task's id.
                    RepositoryObjectEntity updatedNewDeploymentEntity = context.toEntity(newDeployment);
                    updatedNewDeploymentEntity.setCreatingTaskId(getId());
                    repositoryService.update(updatedNewDeploymentEntity);
                } finally {
                    context.destroy(); // Always destroy the context!
                }
                return null;
            }
        });
    }

    @Override
    public boolean isDeploymentTask() {
        // Always true: this is a deployment task.
        return true;
    }

    /**
     * Instance logger used only for the debug messages on saved labels and ids.
     */
    private Logger logger = LoggerFactory.getLogger(InitialDeploymentTask.class);
}
