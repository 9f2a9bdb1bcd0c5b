/*
 * Deployable WebLogic library JAR artifact that adds only the archive extension constant "jar".
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;

@ConfigurationItem(description = "Deployable WebLogic library JAR artifact.")
public class WlsSharedLibraryJar extends NamedDeployableArtifact {

    public static final String ARCHIVE_EXTENSION = "jar";
}
