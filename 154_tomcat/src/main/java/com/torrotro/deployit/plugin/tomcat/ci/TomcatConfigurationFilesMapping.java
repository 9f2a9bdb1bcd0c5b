/*
 * Maps a ConfigurationFiles folder onto a TomcatServer, aiming it at the server's Tomcat lib
 * directory. The two-argument constructor passes that directory to FolderMapping, and postInit
 * sets it again from the target after the base initialisation, so a mapping built with the
 * no-argument constructor also ends up pointing there.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.ConfigurationFiles;
import com.torrotro.deployit.ci.artifact.mapping.FolderMapping;

@ConfigurationItem(description = "A mapping of Configuration Files  CI to a TomcatServer")
public class TomcatConfigurationFilesMapping extends FolderMapping<ConfigurationFiles, TomcatServer> {

    public TomcatConfigurationFilesMapping() {
    }

    public TomcatConfigurationFilesMapping(ConfigurationFiles configurationFiles, TomcatServer server) {
        super(configurationFiles, server, server.getTomcatLibDirectory());
    }


    @Override
    public void postInit(Deployment deployment) {
        super.postInit(deployment);
        
        setTargetDirectory(getTarget().getTomcatLibDirectory());
    }
}
