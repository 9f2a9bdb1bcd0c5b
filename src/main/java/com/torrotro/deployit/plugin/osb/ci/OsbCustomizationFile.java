/*
 * Deployable artifact type for an OSB customization file, with no members beyond its
 * named-artifact base.
 */
package com.torrotro.deployit.plugin.osb.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;

@ConfigurationItem(description = "Deployable Oracle Service bus Custumization File artifact.")
public class OsbCustomizationFile extends NamedDeployableArtifact {
}
