package com.torrotro.deployit.plugin.jbossas.ci;

/**
 * Per-mapping choice of hot deployment; mappings start with ENABLED unless set otherwise.
 */
public enum JBossasDeploymentStrategy {
    ENABLED_HOT_DEPLOYMENT_STRATEGY, // Hot deployment at this mapping is enabled (default)
    DISABLED_HOT_DEPLOYMENT_STRATEGY  // Hot deployment at this mapping is disabled
}
