/*
 * Maps a Libraries folder onto a TomcatServer's Tomcat lib directory. The directory is given to
 * FolderMapping by the two-argument constructor and set again in postInit from the target, after
 * the base class has initialised, covering mappings made with the no-argument constructor.
 */
package com.torrotro.deployit.plugin.tomcat.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.Libraries;
import com.torrotro.deployit.ci.artifact.mapping.FolderMapping;

@ConfigurationItem(description = "A mapping of Librairies Files  CI to a TomcatServer")
public class TomcatLibrariesMapping extends FolderMapping<Libraries, TomcatServer> {

    public TomcatLibrariesMapping() {
    }

    public TomcatLibrariesMapping(Libraries libraries, TomcatServer server) {
        super(libraries, server, server.getTomcatLibDirectory());
    }


    @Override
    public void postInit(Deployment deployment) {
        super.postInit(deployment);
        
        setTargetDirectory(getTarget().getTomcatLibDirectory());
    }
}
