package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItemProperty;

/**
 * An artifact deployed under a name of its own, such as an application archive.
 */
public abstract class NamedDeployableArtifact extends DeployableArtifact {

	@ConfigurationItemProperty(required = true, identifying = true, description = "Name of the artifact")
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
