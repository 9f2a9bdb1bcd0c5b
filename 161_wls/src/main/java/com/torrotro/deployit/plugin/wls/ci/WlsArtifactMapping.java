/*
 * Lets any WebLogic artifact mapping be handled through one type, whatever the artifact kind:
 * source, target, staging and plan settings, placeholder values, strategy, versioning, retire
 * timeout and deployment order. The EAR and EJB JAR mappings implement it, and the strategy is the
 * only property it also lets callers write.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;
import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.ci.mapping.KeyValuePair;

import java.util.List;

public interface WlsArtifactMapping {

    public NamedDeployableArtifact getSource();

    public WlsTarget getTarget();

    public WlsStageMode getStageMode();

    public String getStagingDirectory();

    public WlsDeploymentPlan getDeploymentPlan();

    public String getDeploymentPlanStagingDirectory();

    public List<KeyValuePair> getKeyValuePairs();

    public PlaceholderFormat getPlaceholderFormat();

    public WlsDeploymentStrategy getDeploymentStrategy();

    public void setDeploymentStrategy(WlsDeploymentStrategy deploymentStrategy);

    public String getVersion();

    public boolean isVersionnedArtifact();

    public int getRetireTimeout();
    
    public int getDeploymentOrder();
}
