/*
 * Turns deployment changes for TomcatLibrariesMapping into steps; FolderToHostMapper does all the
 * work for Libraries sources on TomcatServer targets.
 */
package com.torrotro.deployit.plugin.tomcat.mapper;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.artifact.Libraries;
import com.torrotro.deployit.mapper.artifact.FolderToHostMapper;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatLibrariesMapping;
import com.torrotro.deployit.plugin.tomcat.ci.TomcatServer;

public class LibrariesToTomcatServerMapper extends FolderToHostMapper<Libraries, TomcatLibrariesMapping, TomcatServer> {
    public LibrariesToTomcatServerMapper(Change<Deployment> change) {
        super(change);
    }
}
