/*
 * Declares the EJB JAR deployable artifact type, with "jar" as its archive extension constant.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "Deployable EJB JAR artifact.")
public class EjbJar extends NamedDeployableArtifact {
    public static final String ARCHIVE_EXTENSION = "jar";
}
