/*
 * Binds a ContextFiles folder to a TomcatServer, adding nothing to DeployableArtifactMapping.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.artifact.mapping.DeployableArtifactMapping;

@ConfigurationItem(description = "A mapping of a ContextFiles CI to a TomcatServer")
public class ContextFilesMapping extends DeployableArtifactMapping<ContextFiles, TomcatServer> {
}
