package com.torrotro.deployit.plugin.api.udm;

/** A deployed nested in another deployed, its container. */
public interface EmbeddedDeployed<D extends EmbeddedDeployable, C extends EmbeddedDeployedContainer> extends Deployed<D, C> {
}
