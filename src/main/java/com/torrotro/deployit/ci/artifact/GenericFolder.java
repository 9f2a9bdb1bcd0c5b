/*
 * Declares a folder artifact type for untyped files, adding nothing to Folder.
 */
package com.torrotro.deployit.ci.artifact;

import com.torrotro.deployit.ConfigurationItem;

@ConfigurationItem(description = "Folder in the Application Package containing non typed files. Might contain sub folders")
public class GenericFolder extends Folder {
}
