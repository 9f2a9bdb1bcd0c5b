/*
 * Declares a folder artifact type for configuration files, with an optional target directory read
 * and written through a plain getter and setter.
 */
package com.torrotro.deployit.plugin.test.v3;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseDeployableFolderArtifact;

@Metadata(description = "Folder in the Application Version containing configuration files. Might contain sub folders")
public class ConfigurationFiles extends BaseDeployableFolderArtifact {
	
	/**
	 * Optional, so it may stay null when no value is configured.
	 */
	@Property(required = false)
	private String targetDirectory;
	
	public String getTargetDirectory() {
		return targetDirectory;
	}
	
	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}
}
