/*
 * Upgrades an application already in the environment and brings the repository in line with the
 * result. determineRepositoryChanges sorts the specification's deltas by operation into creations,
 * updates and deletions. Along the way it attaches surviving deployeds to the new application and
 * detaches destroyed ones from the old one. performPreFlightChecks sends that ChangeSet to the
 * repository's referential integrity check, and doAfterTaskStateChangedToDone executes it, both as
 * the task owner through SecurityTemplate. Unlike the other two tasks, this one also passes a
 * rollback working directory to the superclass.
 */
package com.torrotro.deployit.task.deployment;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.SecurityCallback;
import com.torrotro.deployit.security.SecurityTemplate;
import com.torrotro.deployit.task.DeploymentTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This task represents the deployment of an application that already exists in the environment.
 */
public class UpgradeDeploymentTask extends DeploymentTask {
    private DeltaSpecification specification;
    /**
     * The application being replaced; destroyed deployeds are removed from its own collection so
     * it can be saved without them.
     */
    private DeployedApplication oldApp;

    /**
     * @param specification the specification which causes create/modify/destroy
     * @param oldApp the DeployedApplication that is being upgraded
     * @param stepsToExecute the execution plan that this task will perform
     * @param repositoryService the repository service
     * @param workingDir the working directory
     * @param rollbackWorkingDir the rollback working directory
     */
    public UpgradeDeploymentTask(DeltaSpecification specification, DeployedApplication oldApp, List<? extends DeploymentStep> stepsToExecute, RepositoryService repositoryService, WorkDir workingDir, WorkDir rollbackWorkingDir) {
        super(stepsToExecute, repositoryService, workingDir, rollbackWorkingDir);
        this.specification = specification;
        this.oldApp = oldApp;
        // The task is initialised from the new application in the specification, not from oldApp.
        initFromDeployment(specification.getDeployedApplication());
    }

    @Override
    public void performPreFlightChecks() {
        SecurityTemplate.executeAs(getOwnerCredentials(), new SecurityCallback<Object>() {
            @Override
            public Object doAs() {
                repositoryService.checkReferentialIntegrity(determineRepositoryChanges());
                return null;
            }
        });
    }

    private ChangeSet determineRepositoryChanges() {
        DeployedApplication deployedApplication = specification.getDeployedApplication();

        List<ConfigurationItem> createCis = Lists.newArrayList();
        List<ConfigurationItem> updateCis = Lists.newArrayList();
        List<String> deleteCiIds = Lists.newArrayList();

        // Trace with deltas CREATE a, MODIFY b, DESTROY c: creates [a], updates [b, oldApp] and
        // then the new application, and deletes [c's id]. Afterwards a and b are attached to the
        // new application.
        for (Delta delta : specification.getDeltas()) {
            switch (delta.getOperation()) {
                case CREATE:
                    createCis.add(delta.getDeployed());
                    deployedApplication.addDeployed(delta.getDeployed());
                    logger.info("The CI {} was {} in the repository", delta.getDeployed().getId(), delta.getOperation());
                    break;
                case DESTROY:
                    // Drops the previous deployed from oldApp's collection, then queues oldApp for
                    // update so it no longer refers to the deleted CI; oldApp joins the update
                    // list once per DESTROY delta.
                    oldApp.getDeployeds().remove(delta.getPrevious());
                    updateCis.add(oldApp);
                    deleteCiIds.add(delta.getPrevious().getId());
                    logger.info("The CI {} was {} in the repository", delta.getPrevious().getId(), delta.getOperation());
                    break;
                case MODIFY:
                // Unchanged deployeds are still updated and attached, so the new application
                // refers to every deployed that survives the upgrade, not only the changed ones.
                case NOOP:
                    updateCis.add(delta.getDeployed());
                    deployedApplication.addDeployed(delta.getDeployed());
                    logger.info("The CI {} was {} in the repository", delta.getDeployed().getId(), delta.getOperation());
                    break;
            }
        }

        // The new application goes into the update list, never the create list, and is added after
        // all its deployeds are attached.
        updateCis.add(deployedApplication);

        ChangeSet changeSet = new ChangeSet();
        changeSet.setDeleteCiIds(deleteCiIds);
        changeSet.setCreateCis(createCis);
        changeSet.setUpdateCis(updateCis);
        return changeSet;
    }

    @Override
    public DeploymentType getDeploymentType() {
        return DeploymentType.UPGRADE;
    }

    @Override
    public void doAfterTaskStateChangedToDone() {
        SecurityTemplate.executeAs(getOwnerCredentials(), new SecurityCallback<Object>() {
            @Override
            public Object doAs() {
                repositoryService.execute(determineRepositoryChanges());
                return null;
            }
        });
    }

    private static final Logger logger = LoggerFactory.getLogger(UpgradeDeploymentTask.class);
}
