package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.Map;

/**
 * Create and execute deployment tasks.
 */
public interface DeploymentTaskService {

    boolean isDeployed(String applicationId, String environmentId);

    /**
     * Takes a version id and an environment id, not the application's id.
     */
    Deployment prepareInitial(String versionId, String environmentId);

    /**
     * Takes a deployed application id together with the version to update to.
     */
    Deployment prepareUpdate(String deployedApplicationId, String version);

    /** Compute and add automatically Deployeds to a deployment.  */
    Deployment prepareAutoDeployeds(Deployment deployment);

    /** Create and store a ready-to-validate deployment task. */
    String createTask(Deployment deployment);

    /* Checks if the deployment task is valid. If it's not, the returned deployment will contain validation messages. */
    Deployment validate(Deployment deployment);

    /* Prepare the environment and execute the deployment task. */
    void startDeploymentTask(String deploymentId);

    /**
     * Takes the id of the deployed application to be removed.
     */
    Deployment prepareUndeploy(String deployedApplicationId);

    Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment);

    Deployment generateSingleDeployed(String sourceApplicationId, String deployedApplicationId, Type deploymentType, Deployment draftDeployment);

    TaskPreviewBlock taskPreviewBlock(Deployment deployment);

    StepState taskPreviewBlock(Deployment deployment, String taskPath, int preview);

    String rollback(String taskId);

    Map<String, String> effectiveDictionary(String dictionaryId, String environmentId, String username, String deploymentId);
}
