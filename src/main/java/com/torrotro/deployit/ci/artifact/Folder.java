package com.torrotro.deployit.ci.artifact;

import java.io.File;
import java.util.Arrays;

/**
 * A folder artifact whose files are copied as they are, sub folders included.
 */
public abstract class Folder extends DeployableArtifact {

	/** The files and sub folders directly in the folder, by name; none when it cannot be read. */
	public File[] getFiles() {
		File[] files = new File(getLocation()).listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}
}
