/*
 * Immutable, read-only view of one deployed application and the package version it runs. The
 * constructor sets all six fields at once, and each getter returns one of them.
 */
package com.torrotro.deployit.engine.api.dto;

/**
 * One deployed application and the state of its package, as the application status listing
 * returns it.
 */
public class ApplicationDeploymentPackageState extends AbstractDto {

    /**
     * All fields are final and set only by the constructor, so an instance never changes after it
     * is built.
     */
    private final String deployedAppId;
    private final String deployedAppName;
    private final String environmentId;
    private final String applicationName;
    private final String versionId;
    private final String versionName;

    /**
     * All six arguments are Strings, so swapping two of them, such as versionId and versionName,
     * still compiles; keep the order of the parameters.
     */
    public ApplicationDeploymentPackageState(String deployedAppId, String deployedAppName, String environmentId, String applicationName,
                                             String versionId, String versionName) {
        this.deployedAppId = deployedAppId;
        this.deployedAppName = deployedAppName;
        this.environmentId = environmentId;
        this.applicationName = applicationName;
        this.versionId = versionId;
        this.versionName = versionName;
    }

    public String getDeployedAppId() {
        return deployedAppId;
    }

    public String getDeployedAppName() {
        return deployedAppName;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getVersionName() {
        return versionName;
    }
}
