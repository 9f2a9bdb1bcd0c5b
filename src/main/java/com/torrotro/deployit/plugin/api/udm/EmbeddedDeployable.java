package com.torrotro.deployit.plugin.api.udm;

/** A deployable nested in another deployable. */
public interface EmbeddedDeployable extends Deployable {
}
