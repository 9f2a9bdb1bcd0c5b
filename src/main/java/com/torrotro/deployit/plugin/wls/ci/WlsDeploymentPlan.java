/*
 * Deployable artifact type with no members of its own. The EAR and EJB JAR mappings hold one as
 * their deployment plan.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;

@ConfigurationItem(description = "Deployable Oracle Service bus Custumization File artifact.")
public class WlsDeploymentPlan extends NamedDeployableArtifact {
}
