/*
 * Declares the EAR deployable artifact type, with "ear" as its archive extension constant.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "Deployable EAR artifact.")
public class Ear extends NamedDeployableArtifact {

    public static final String ARCHIVE_EXTENSION = "ear";
}
