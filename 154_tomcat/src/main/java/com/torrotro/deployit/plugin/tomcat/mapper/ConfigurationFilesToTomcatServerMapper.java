/*
 * Turns deployment changes for TomcatConfigurationFilesMapping into steps; all step generation
 * comes from FolderToHostMapper, typed for ConfigurationFiles sources and TomcatServer targets.
 */
package com.torrotro.deployit.plugin.tomcat.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;
import com.torrotro.deployit.mapper.artifact.FolderToHostMapper;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatConfigurationFilesMapping;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatServer;

public class ConfigurationFilesToTomcatServerMapper extends FolderToHostMapper<ConfigurationFiles, TomcatConfigurationFilesMapping, TomcatServer> {
    public ConfigurationFilesToTomcatServerMapper(Change<Deployment> change) {
        super(change);
    }
}
