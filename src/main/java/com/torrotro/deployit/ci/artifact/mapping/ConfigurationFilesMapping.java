/*
 * Maps a ConfigurationFiles folder onto a Host, into the target directory that FolderMapping
 * holds.
 */
package com.torrotro.deployit.ci.artifact.mapping;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;

@ConfigurationItem(description = "A mapping of a ConfigurationFiles CI to a Host")
public class ConfigurationFilesMapping extends FolderMapping<ConfigurationFiles, Host> {
}
