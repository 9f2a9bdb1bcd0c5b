/*
 * Declares the WAR deployable artifact type, with "war" as its archive extension constant.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "Deployable WAR artifact.")
public class War extends NamedDeployableArtifact {

    public static final String ARCHIVE_EXTENSION = "war";
}
