/*
 * Declares the shared view of a JBoss artifact-to-server mapping: its deployment strategy, target
 * server, key-value map and placeholder format.
 */
package com.torrotro.deployit.plugin.jbossas.ci;

import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;

import java.io.Serializable;
import java.util.Map;

public interface JbossasArtifactServerMapping extends Serializable {

    JBossasDeploymentStrategy getDeploymentStrategy();

    JbossasServer getTarget();
    Map<String, String> getKeyValueMap();
    PlaceholderFormat getPlaceholderFormat();
}
