package com.torrotro.deployit.plugin.api.udm;

/** A deployed that embedded deployeds are deployed into. */
public interface EmbeddedDeployedContainer<D extends Deployable, C extends Container> extends Deployed<D, C>, Container {
}
