/*
 * Declares a named deployable artifact type for SQL scripts, adding no members.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "SQL script instance")
public class SqlScript extends NamedDeployableArtifact {

}
