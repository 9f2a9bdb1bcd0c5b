package com.torrotro.deployit.plugin.wls;

/** How a domain deploys an artifact: one step per target, or one step for all the targets of a domain. */
public enum DeploymentMode {
    SINGLE_TARGET, MULTI_TARGET
}
