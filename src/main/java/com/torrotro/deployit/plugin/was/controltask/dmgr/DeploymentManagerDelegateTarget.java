/*
 * Enumerates the delegation targets: the deployment manager, its node agents, or both.
 */
package com.torrotro.deployit.plugin.was.controltask.dmgr;

public enum DeploymentManagerDelegateTarget {
    DEPLOYMENT_MANAGER_AND_NODE_AGENTS, DEPLOYMENT_MANAGER, NODE_AGENTS;
}
