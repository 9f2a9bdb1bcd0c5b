/*
 * Deploys an application that is new to the environment and records it in the repository.
 * determineRepositoryChanges turns the specification into a ChangeSet that creates each delta's
 * deployed plus the deployed application. performPreFlightChecks hands that set to the
 * repository's referential integrity check, and doAfterTaskStateChangedToDone executes it. Both
 * run as the task owner through SecurityTemplate, and each rebuilds the set from the specification
 * rather than storing it.
 */
package com.torrotro.deployit.task.deployment;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.deployment.execution.DeploymentStep;
import com.torrotro.deployit.plugin.api.deployment.specification.Delta;
import com.torrotro.deployit.plugin.api.deployment.specification.DeltaSpecification;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.SecurityCallback;
import com.torrotro.deployit.security.SecurityTemplate;
import com.torrotro.deployit.task.DeploymentTask;

import java.util.List;

/**
 * This task represents the deployment of an application that did not previously exist in the
 * environment and the repository.
 */
public class InitialDeploymentTask extends DeploymentTask {
    /**
     * Source of both the deltas and the new deployed application; the change set is derived from
     * it on every call.
     */
    private DeltaSpecification specification;

    /**
     * @param specification the specification which causes creations
     * @param stepsToExecute the execution plan that this task will perform
     */
    public InitialDeploymentTask(DeltaSpecification specification, List<? extends DeploymentStep> stepsToExecute, RepositoryService repositoryService, WorkDir workingDir) {
        super(stepsToExecute, repositoryService, workingDir);
        this.specification = specification;
        // The task is initialised from the specification's deployed application.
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
        // The delta's operation is not read: every deployed is treated as a creation and is also
        // attached to the application, so the application CI refers to all of them.
        for (Delta delta : specification.getDeltas()) {
            Deployed newDeployed = delta.getDeployed();
            createCis.add(newDeployed);

            deployedApplication.addDeployed(newDeployed);
        }

        // The application goes last, after its deployeds are attached; with two deltas the set
        // creates three CIs, both deployeds and then the application.
        createCis.add(deployedApplication);

        ChangeSet changeSet = new ChangeSet();
        changeSet.setCreateCis(createCis);
        return changeSet;
    }

    @Override
    public DeploymentType getDeploymentType() {
        return DeploymentType.INITIAL;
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
}
