/*
 * Maps an EAR onto a JBoss server as a configuration item. It adds a deployment strategy property
 * that defaults to enabled hot deployment.
 */
package com.torrotro.deployit.plugin.jbossas.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.Ear;
import com.torrotro.deployit.ci.artifact.mapping.EarMapping;

@ConfigurationItem(description = "A mapping of an EAR to a JBoss server")
public class JbossasEarMapping extends EarMapping<JbossasServer> implements JbossasArtifactServerMapping {

    @ConfigurationItemProperty
    private JBossasDeploymentStrategy deploymentStrategy = JBossasDeploymentStrategy.ENABLED_HOT_DEPLOYMENT_STRATEGY;

    public JbossasEarMapping() {
    }

    public JbossasEarMapping(Ear source, JbossasServer target) {
        // Delegates with enabled hot deployment, the same value as the field default.
        this(source, target, JBossasDeploymentStrategy.ENABLED_HOT_DEPLOYMENT_STRATEGY);
    }

    public JbossasEarMapping(Ear source, JbossasServer target, JBossasDeploymentStrategy strategy) {
        // Passes an empty string to the superclass as its third argument. The given strategy is
        // then stored as passed, replacing the field default.
        super(source, target, "");
        this.deploymentStrategy = strategy;
     }

    public JBossasDeploymentStrategy getDeploymentStrategy() {
        return deploymentStrategy;
    }

    public void setDeploymentStrategy(JBossasDeploymentStrategy deploymentStrategy) {
        this.deploymentStrategy = deploymentStrategy;
    }
}
