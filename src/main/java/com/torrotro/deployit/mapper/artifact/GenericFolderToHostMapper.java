/*
 * Specializes the folder-to-host mapper for generic folders, generic folder mappings and hosts,
 * passing the deployment change to the parent and adding nothing else.
 */
package com.torrotro.deployit.mapper.artifact;

import com.torrotro.deployit.Change;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.Host;
import com.torrotro.deployit.ci.artifact.GenericFolder;
import com.torrotro.deployit.ci.artifact.mapping.GenericFolderMapping;

public class GenericFolderToHostMapper extends FolderToHostMapper<GenericFolder, GenericFolderMapping, Host> {

    public GenericFolderToHostMapper(Change<Deployment> source) {
        super(source);
    }
}
