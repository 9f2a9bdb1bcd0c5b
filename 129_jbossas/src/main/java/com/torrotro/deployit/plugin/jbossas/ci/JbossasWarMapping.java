/*
 * Maps a WAR with a context root onto a JBoss server as a configuration item. It adds a deployment
 * strategy property that defaults to enabled hot deployment.
 */
package com.torrotro.deployit.plugin.jbossas.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.War;
import com.torrotro.deployit.ci.artifact.mapping.WarMapping;

@ConfigurationItem(description = "A mapping of a WAR to a JBoss server")
public class JbossasWarMapping extends WarMapping<JbossasServer> implements JbossasArtifactServerMapping {

    @ConfigurationItemProperty
    private JBossasDeploymentStrategy deploymentStrategy = JBossasDeploymentStrategy.ENABLED_HOT_DEPLOYMENT_STRATEGY;

    public JbossasWarMapping() {
    }

    public JbossasWarMapping(War source, JbossasServer target, String contextRoot) {
        // Delegates with enabled hot deployment, the same value as the field default.
        this(source, target, contextRoot, JBossasDeploymentStrategy.ENABLED_HOT_DEPLOYMENT_STRATEGY);
    }

    public JbossasWarMapping(War source, JbossasServer target, String contextRoot, JBossasDeploymentStrategy strategy) {
        // An empty string goes to the superclass ahead of the context root. The given strategy
        // then overwrites the field default.
        super(source, target, "", contextRoot);
        this.deploymentStrategy = strategy;
    }

    public JBossasDeploymentStrategy getDeploymentStrategy() {
        return deploymentStrategy;
    }

    public void setDeploymentStrategy(JBossasDeploymentStrategy deploymentStrategy) {
        this.deploymentStrategy = deploymentStrategy;
    }
}
