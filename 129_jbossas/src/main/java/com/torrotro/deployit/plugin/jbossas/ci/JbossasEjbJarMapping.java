/*
 * Maps an EJB JAR onto a JBoss server as a configuration item. It adds a deployment strategy
 * property that defaults to enabled hot deployment.
 */
package com.torrotro.deployit.plugin.jbossas.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.EjbJar;
import com.torrotro.deployit.ci.artifact.mapping.EjbJarMapping;

@ConfigurationItem(description = "A mapping of an EJB JAR to a JBoss server")
public class JbossasEjbJarMapping extends EjbJarMapping<JbossasServer> implements JbossasArtifactServerMapping {


    @ConfigurationItemProperty
    private JBossasDeploymentStrategy deploymentStrategy = JBossasDeploymentStrategy.ENABLED_HOT_DEPLOYMENT_STRATEGY;

    public JbossasEjbJarMapping() {
    }

    /**
     * Leaves the strategy at its field default. Unlike the EAR and WAR mappings, no constructor
     * here takes a strategy, so the setter is the only way to change it.
     */
    public JbossasEjbJarMapping(EjbJar source, JbossasServer target) {
        super(source, target);
    }

    public JBossasDeploymentStrategy getDeploymentStrategy() {
        return deploymentStrategy;
    }

    public void setDeploymentStrategy(JBossasDeploymentStrategy deploymentStrategy) {
        this.deploymentStrategy = deploymentStrategy;
    }
}
