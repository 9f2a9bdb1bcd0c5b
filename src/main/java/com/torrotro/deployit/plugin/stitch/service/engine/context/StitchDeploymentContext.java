/*
 * Carries the deployed item and its application in three forms each (plain, previous and current)
 * as one read-only bundle handed to the engine as a DeploymentContext. All six references are
 * fixed by the constructor, and each getter returns its field unchanged.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.context;

import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;

public class StitchDeploymentContext implements DeploymentContext {

    /**
     * Every field is final, so a context never changes after construction and can be shared
     * between readers.
     */
    private final Deployed<?, ?> deployed;

    private final Deployed<?, ?> previousDeployed;

    private final Deployed<?, ?> currentDeployed;

    private final DeployedApplication deployedApplication;

    private final DeployedApplication previousDeployedApplication;

    private final DeployedApplication currentDeployedApplication;

    /**
     * Arguments are stored as given, without null checks, so any getter may return null. The three
     * Deployed and three DeployedApplication parameters share types, so a swapped argument order
     * still compiles.
     */
    public StitchDeploymentContext(final Deployed<?, ?> deployed, final Deployed<?, ?> previousDeployed,
                                   final Deployed<?, ?> currentDeployed, final DeployedApplication deployedApplication,
                                   final DeployedApplication previousDeployedApplication,
                                   final DeployedApplication currentDeployedApplication) {
        this.deployed = deployed;
        this.previousDeployed = previousDeployed;
        this.currentDeployed = currentDeployed;
        this.deployedApplication = deployedApplication;
        this.previousDeployedApplication = previousDeployedApplication;
        this.currentDeployedApplication = currentDeployedApplication;
    }

    public Deployed<?, ?> getDeployed() {
        return deployed;
    }

    @Override
    public Deployed<?, ?> getPreviousDeployed() {
        return previousDeployed;
    }

    @Override
    public Deployed<?, ?> getCurrentDeployed() {
        return currentDeployed;
    }

    public DeployedApplication getDeployedApplication() {
        return deployedApplication;
    }

    public DeployedApplication getPreviousDeployedApplication() {
        return previousDeployedApplication;
    }

    public DeployedApplication getCurrentDeployedApplication() {
        return currentDeployedApplication;
    }
}
