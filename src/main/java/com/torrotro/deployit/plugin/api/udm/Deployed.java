package com.torrotro.deployit.plugin.api.udm;

/** A deployable deployed to a container. */
public interface Deployed<D extends Deployable, C extends Container> extends EmbeddedDeployedContainer<D, C> {
}
