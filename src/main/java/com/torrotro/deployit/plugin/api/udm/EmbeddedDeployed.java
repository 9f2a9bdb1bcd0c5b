package com.torrotro.deployit.plugin.api.udm;

/** A deployed nested in another deployed, its container; it can hold embedded deployeds in turn. */
public interface EmbeddedDeployed<D extends EmbeddedDeployable, C extends EmbeddedDeployedContainer> extends EmbeddedDeployedContainer<D, C> {
}
