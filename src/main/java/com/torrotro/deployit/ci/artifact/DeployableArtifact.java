package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

/**
 * An artifact of a package, kept as a file or folder at its location on the server.
 */
public abstract class DeployableArtifact extends BaseConfigurationItem {

	@ConfigurationItemProperty(required = true, description = "Location of the artifact on the server")
	private String location;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
