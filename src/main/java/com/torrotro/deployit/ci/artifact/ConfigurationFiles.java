/*
 * A folder artifact whose configuration files get their placeholders filled in on deployment.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "Folder in the Application Package containing configuration files, whose placeholders are filled in on deployment")
public class ConfigurationFiles extends Folder {
}
