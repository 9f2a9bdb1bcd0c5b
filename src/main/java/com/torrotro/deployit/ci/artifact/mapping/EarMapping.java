package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ci.artifact.Ear;

import java.io.Serializable;

/** Maps an EAR to the middleware it is deployed to; a plugin's mapping names the middleware type. */
public abstract class EarMapping<T extends Serializable> extends DeployableArtifactMapping<Ear, T> {
}
