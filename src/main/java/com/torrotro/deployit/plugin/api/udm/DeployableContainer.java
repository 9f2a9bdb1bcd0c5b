package com.torrotro.deployit.plugin.api.udm;

/** A deployable that specifies a container to create. */
public interface DeployableContainer extends Deployable {
}
