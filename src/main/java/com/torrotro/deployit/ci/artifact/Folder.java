package com.torrotro.deployit.ci.artifact;

import java.io.File;

/**
 * A folder artifact whose files are copied as they are, sub folders included.
 */
public abstract class Folder extends DeployableArtifact {

	/** The files and sub folders directly in the folder; none when it cannot be read. */
	public File[] getFiles() {
		File[] files = new File(getLocation()).listFiles();
		return files == null ? new File[0] : files;
	}
}
