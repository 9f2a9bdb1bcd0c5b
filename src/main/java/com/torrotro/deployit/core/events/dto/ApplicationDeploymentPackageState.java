package com.torrotro.deployit.core.events.dto;

/**
 * One deployed application and the state of its package, as the application status service finds it (the REST DTO's fields).
 */
public class ApplicationDeploymentPackageState extends com.torrotro.deployit.engine.api.dto.ApplicationDeploymentPackageState {

    public ApplicationDeploymentPackageState(String deployedAppId, String deployedAppName, String environmentId, String applicationName,
                                             String versionId, String versionName) {
        super(deployedAppId, deployedAppName, environmentId, applicationName, versionId, versionName);
    }
}
