/*
 * Once an upgrade task is done, replaces a deployment's mappings in the repository, acting as the
 * task's owner. It empties the mapping id set of the stored deployment and deletes the mappings
 * those ids named. It then saves each new mapping under the first free id, puts that id in the
 * held deployment entity's mapping set and saves that entity with this task's id.
 */
package com.torrotro.deployit.task.deployment;

import com.google.common.collect.Sets;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.plugin.PojoConverter;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.SecurityCallback;
import com.torrotro.deployit.security.SecurityTemplate;
import com.torrotro.deployit.security.UsernameAndPasswordCredentials;
import com.torrotro.deployit.task.Task;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A deployment task for doing an upgrade. This task will replace the mappings.
 */
public class UpgradeDeploymentTask extends Task {

    /**
     * New mapping entities; an entity's id is rewritten in place when its original id is taken.
     */
    private final Collection<ConfigurationItemEntity> mappingEntities;
    /**
     * Deployment as it should look after the upgrade; its id finds the stored deployment, and its
     * "mappings" set is edited before it is saved.
     */
    private final ConfigurationItemEntity newDeploymentEntity;

    public UpgradeDeploymentTask(final Collection<ConfigurationItemEntity> mappingEntities,
            final ConfigurationItemEntity newDeploymentEntity, final List<Step> steps,
            RepositoryService repositoryService, PojoConverter pojoConverter,
            PojoConverter.Context... pojoConverterContexts) {
        super(steps, repositoryService, pojoConverter, pojoConverterContexts);
        this.mappingEntities = mappingEntities;
        this.newDeploymentEntity = newDeploymentEntity;
    }

    @Override
    public void doAfterTaskStateChangedToDone() {
        final UsernameAndPasswordCredentials owner = getOwnerCredentials();

        SecurityTemplate.executeAs(owner.getUsername(), owner.getPassword(), new SecurityCallback<Object>() {

            @Override
            public Object doAs() {
                // The stored copy, not the held entity, tells which old mappings to remove.
                RepositoryObjectEntity existingDeployment = repositoryService.read(newDeploymentEntity.getId());
                Set<String> mappingIds = (Set<String>) existingDeployment.getValue("mappings");
                // Clear out existing mapping item-ids
                existingDeployment.addValue("mappings", Sets.newHashSet());
                repositoryService.update(existingDeployment);
                for (String each : mappingIds) {
                    repositoryService.delete(each);
                }
                // Save each mapping under a unique id and record that id on the new deployment
                for (ConfigurationItemEntity each : mappingEntities) {
                    String mappingId = each.getId();
                    // Ids are tried as the original, then "id (1)", "id (2)" and so on until
                    // create stops throwing ItemAlreadyExistsException; any other exception leaves
                    // the method.
                    for (int suffix = 0;; suffix++) {
                        if (suffix != 0) {
                            each.setId(mappingId + " (" + suffix + ")");
                        }
                        try {
                            repositoryService.create(new ConfigurationItemEntity[] { each });
                        } catch (ItemAlreadyExistsException exc) {
                            continue;
                        }

                        // Swaps the original id for the saved one; e.g. "m" saved as "m (1)"
                        // leaves "m (1)" in the set in place of "m".
                        Set<String> newMappingIds = (Set<String>) newDeploymentEntity.getValue("mappings");
                        newMappingIds.remove(mappingId);
                        newMappingIds.add(each.getId());
                        break;
                    }
                }
                newDeploymentEntity.setCreatingTaskId(getId());
                repositoryService.update(newDeploymentEntity);
                return null;
            }
        });
    }

    @Override
    public boolean isDeploymentTask() {
        return true;
    }
}
