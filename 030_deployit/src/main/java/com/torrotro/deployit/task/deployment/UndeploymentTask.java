/*
 * Removes a deployed application and its deployeds from the repository. determineRepositoryChanges
 * builds a ChangeSet that holds only ids to delete. performPreFlightChecks passes that set to the
 * repository's referential integrity check, and doAfterTaskStateChangedToDone executes it. Both
 * run as the task owner via SecurityTemplate.
 */
package com.torrotro.deployit.task.deployment;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.SecurityCallback;
import com.torrotro.deployit.security.SecurityTemplate;
import com.torrotro.deployit.task.DeploymentTask;

import java.util.List;

/**
 * This task represents the removal of an application that is currently deployed in the environment.
 */
public class UndeploymentTask extends DeploymentTask {
    private DeltaSpecification specification;
    /**
     * The application being removed; the task is initialised from it, and its id is the first one
     * deleted.
     */
    private DeployedApplication existingDeployment;

    /**
     * @param specification the specification which causes destructions
     * @param existingDeployed the existing deployed application
     * @param stepsToExecute the execution plan that this task will perform
     */
    public UndeploymentTask(DeltaSpecification specification, DeployedApplication existingDeployed, List<? extends DeploymentStep> stepsToExecute, RepositoryService repositoryService, WorkDir workingDir) {
        super(stepsToExecute, repositoryService, workingDir);
        this.specification = specification;
        this.existingDeployment = existingDeployed;
        initFromDeployment(existingDeployed);
    }

    @Override
    public void performPreFlightChecks() {
        SecurityTemplate.executeAs(getOwnerCredentials(), new SecurityCallback<Object>() {
            @Override
            public Object doAs() {
                ChangeSet changeSet = determineRepositoryChanges();
                repositoryService.checkReferentialIntegrity(changeSet);
                return null;
            }
        });
    }

    /**
     * Nothing is created or updated here; ids are collected from the existing application and from
     * each delta's previous deployed, the objects that exist before the undeployment.
     */
    private ChangeSet determineRepositoryChanges() {
        List<String> deleteCiIds = Lists.newArrayList();

        // The application id goes first; with two deltas the list is [application id, first
        // previous id, second previous id].
        deleteCiIds.add(existingDeployment.getId());

        for (Delta delta : specification.getDeltas()) {
            // Only getPrevious is read, so each delta must carry a previous deployed, or getId
            // throws NullPointerException.
            deleteCiIds.add(delta.getPrevious().getId());
        }

        ChangeSet changeSet = new ChangeSet();
        changeSet.setDeleteCiIds(deleteCiIds);
        return changeSet;
    }

    @Override
    public DeploymentType getDeploymentType() {
        return DeploymentType.UNDEPLOY;
    }

    @Override
    public void doAfterTaskStateChangedToDone() {
        SecurityTemplate.executeAs(getOwnerCredentials(), new SecurityCallback<Object>() {
            @Override
            public Object doAs() {
                ChangeSet changeSet = determineRepositoryChanges();
                repositoryService.execute(changeSet);
                return null;
            }
        });
    }
}
