/*
 * Folder type for Tomcat context files; it adds nothing to Folder.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.artifact.Folder;

@ConfigurationItem(description = "Folder in the Deployment Package containing Tomcat context files")
public class ContextFiles extends Folder {
}
