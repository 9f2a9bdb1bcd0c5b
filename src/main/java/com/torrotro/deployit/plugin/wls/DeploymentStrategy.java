package com.torrotro.deployit.plugin.wls;

/** How an application is redeployed: in place, stopped around the upgrade, or side by side with the retiring version. */
public enum DeploymentStrategy {
    CLASSIC, STOP_START, SIDE_BY_SIDE
}
