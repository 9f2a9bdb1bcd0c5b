/*
 * Maps a folder artifact onto a target by naming the directory on the target that the folder is
 * copied to. The directory is a required property: it is set by the three-argument constructor or
 * by setTargetDirectory.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.Folder;

import java.io.Serializable;

/**
 * Maps a folder onto a target, into a directory there.
 */
public abstract class FolderMapping<F extends Folder, T extends Serializable> extends DeployableArtifactMapping<F, T> {

	@ConfigurationItemProperty(required = true, description = "Directory on the target to copy the folder to")
	private String targetDirectory;

	public FolderMapping() {
	}

	/**
	 * Source and target go to the Mapping base; only the directory is kept here.
	 */
	public FolderMapping(F source, T target, String targetDirectory) {
		super(source, target);
		this.targetDirectory = targetDirectory;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}
}
