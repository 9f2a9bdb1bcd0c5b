package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ci.artifact.War;

import java.io.Serializable;

/** Maps a WAR to the middleware it is deployed to; a plugin's mapping names the middleware type. */
public abstract class WarMapping<T extends Serializable> extends DeployableArtifactMapping<War, T> {
}
