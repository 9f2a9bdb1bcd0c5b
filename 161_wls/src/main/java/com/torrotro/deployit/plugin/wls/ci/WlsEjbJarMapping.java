/*
 * Maps an EJB JAR onto a WebLogic target and exposes, through WlsArtifactMapping, the same
 * WebLogic settings as the EAR mapping, except that it has no virtual host and no retire timeout
 * property. Each setting is a field marked as a Weblogic-category configuration property with
 * plain accessors. Defaults are CLASSIC strategy, unversioned and deployment order 100, and a null
 * stage mode is read as Stage.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.artifact.mapping.EjbJarMapping;

@ConfigurationItem(description = "A mapping of an EjbJar to a WebLogic target")
public class WlsEjbJarMapping extends EjbJarMapping<WlsTarget> implements WlsArtifactMapping {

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

    /**
     * Free text that the class only stores and returns, with no check against versionnedArtifact.
     */
    @ConfigurationItemProperty(category = "Weblogic")
    protected String version;

    @ConfigurationItemProperty(category = "Weblogic", description = "By default, new applications and modules are configured with a Deployment Order value of 100")
    protected int deploymentOrder = 100;

    /**
     * Sets no source or target. The WebLogic fields keep their initial values, and stageMode stays
     * null.
     */
    public WlsEjbJarMapping() {
    }

    /**
     * Delegates to the four-argument constructor with Stage and an empty staging directory. For
     * example, new WlsEjbJarMapping(jar, target) stores stageMode Stage and stagingDirectory ""
     * instead of leaving them null.
     */
    public WlsEjbJarMapping(EjbJar source, WlsTarget target) {
        this(source, target, WlsStageMode.Stage, "");
    }

    /**
     * Stores stageMode as given, and getStageMode still reports a null here as Stage.
     */
    public WlsEjbJarMapping(EjbJar source, WlsTarget target, WlsStageMode stageMode, String stagingDir) {
        super(source, target);
        this.stageMode = stageMode;
        this.stagingDirectory = stagingDir;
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

    /**
     * Returns the constant -1 because this class declares no retire timeout property. The value
     * equals the EAR mapping's default.
     */
    @Override
    public int getRetireTimeout() {
        return -1;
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

    public void setStagingDirectory(String stagingDirectory) {
        this.stagingDirectory = stagingDirectory;
    }

    public void setDeploymentPlan(WlsDeploymentPlan deploymentPlan) {
        this.deploymentPlan = deploymentPlan;
    }

    public void setDeploymentPlanStagingDirectory(String deploymentPlanStagingDirectory) {
        this.deploymentPlanStagingDirectory = deploymentPlanStagingDirectory;
    }

    @Override
    public int getDeploymentOrder() {
        return deploymentOrder;
    }

    public void setDeploymentOrder(int deploymentOrder) {
        this.deploymentOrder = deploymentOrder;
    }
}
