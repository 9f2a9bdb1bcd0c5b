/*
 * Declares a folder artifact type for library files, adding nothing to Folder.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "Folder in the Application Package containing library files. Might contain sub folders")
public class Libraries extends Folder {
}
