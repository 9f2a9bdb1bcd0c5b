/*
 * Maps an EAR onto a WebLogic target and supplies the WebLogic settings that WlsArtifactMapping
 * exposes, on top of the virtual host handled by the inherited EAR mapping. Each setting is a
 * field marked as a configuration property in the Weblogic category and is read and written
 * through plain accessors. Defaults come from the field initializers: CLASSIC strategy,
 * unversioned, retire timeout -1 and deployment order 100. The stage mode stays null until it is
 * set and is read back as Stage.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.mapping.EarMapping;

@ConfigurationItem(description = "A mapping of an EAR to a WebLogic target")
public class WlsEarMapping extends EarMapping<WlsTarget> implements WlsArtifactMapping {

    @ConfigurationItemProperty(category = "Weblogic")
    private WlsDeploymentStrategy deploymentStrategy = WlsDeploymentStrategy.CLASSIC;

    @ConfigurationItemProperty(category = "Weblogic", description = "Deployment staging mode (default is stage)")
    private WlsStageMode stageMode;

    @ConfigurationItemProperty(category = "Weblogic", description = "Remote directory where the archives (ear,jar,war) are copied before deploying")
    protected String stagingDirectory;

    @ConfigurationItemProperty(category = "Weblogic")
    private WlsDeploymentPlan deploymentPlan;

    @ConfigurationItemProperty(category = "Weblogic")
    protected String deploymentPlanStagingDirectory;

    @ConfigurationItemProperty(category = "Weblogic")
    protected boolean versionnedArtifact = false;

    @ConfigurationItemProperty(category = "Weblogic")
    protected String version;

    @ConfigurationItemProperty(category = "Weblogic", description = "Time (in seconds) Deployit waits before retiring an application that has been replaced with a newer version, default is -1")
    protected int retireTimeout = -1;

    @ConfigurationItemProperty(category = "Weblogic", description = "By default, new applications and modules are configured with a Deployment Order value of 100")
    protected int deploymentOrder = 100;

    /**
     * Sets no source, target or virtual host here, and every WebLogic field keeps its initial
     * value.
     */
    public WlsEarMapping() {
    }

    /**
     * Passes source, target and virtual host up and sets neither stage mode nor staging directory.
     * As a result stageMode stays null and reads as Stage, and stagingDirectory stays null.
     */
    public WlsEarMapping(Ear source, WlsTarget target, String virtualHost) {
        super(source, target, virtualHost);
    }

    /**
     * Works like the three-argument form but also records the stage mode and staging directory.
     * Passing null for stageMode still makes getStageMode return Stage.
     */
    public WlsEarMapping(Ear source, WlsTarget target, String virtualHost, WlsStageMode stageMode, String stagingDir) {
        super(source, target, virtualHost);
        this.stageMode = stageMode;
        this.stagingDirectory = stagingDir;
    }

    @Override
    public WlsStageMode getStageMode() {
        return (stageMode == null) ? WlsStageMode.Stage : stageMode;
    }

    public void setStageMode(WlsStageMode stageMode) {
        this.stageMode = stageMode;
    }

    @Override
    public String getStagingDirectory() {
        return stagingDirectory;
    }

    @Override
    public WlsDeploymentPlan getDeploymentPlan() {
        return deploymentPlan;
    }

    @Override
    public String getDeploymentPlanStagingDirectory() {
        return deploymentPlanStagingDirectory;
    }

    @Override
    public WlsDeploymentStrategy getDeploymentStrategy() {
        return deploymentStrategy;
    }

    @Override
    public void setDeploymentStrategy(WlsDeploymentStrategy deploymentStrategy) {
        this.deploymentStrategy = deploymentStrategy;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isVersionnedArtifact() {
        return versionnedArtifact;
    }

    public void setStagingDirectory(String stagingDirectory) {
        this.stagingDirectory = stagingDirectory;
    }

    public void setDeploymentPlan(WlsDeploymentPlan deploymentPlan) {
        this.deploymentPlan = deploymentPlan;
    }

    public void setDeploymentPlanStagingDirectory(String deploymentPlanStagingDirectory) {
        this.deploymentPlanStagingDirectory = deploymentPlanStagingDirectory;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionnedArtifact(boolean versionnedArtifact) {
        this.versionnedArtifact = versionnedArtifact;
    }

    @Override
    public int getRetireTimeout() {
        return retireTimeout;
    }

    public void setRetireTimeout(int retireTimeout) {
        this.retireTimeout = retireTimeout;
    }

    @Override
    public int getDeploymentOrder() {
        return deploymentOrder;
    }

    public void setDeploymentOrder(int deploymentOrder) {
        this.deploymentOrder = deploymentOrder;
    }
}
