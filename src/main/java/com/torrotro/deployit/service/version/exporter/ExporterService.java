/*
 * Turns a version stored in the repository into a DAR package file inside the given work
 * directory, checking the id and the item's type before packaging.
 */
package com.torrotro.deployit.service.version.exporter;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.packager.DarPackager;
import com.torrotro.deployit.packager.writers.ManifestXmlWriter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Version;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExporterService {

    private final RepositoryService repositoryService;

    @Autowired
    public ExporterService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public LocalFile exportDar(String versionId, WorkDir workDir) {
        Preconditions.checkNotNull(versionId, "id of the version to be exported is null");

        ConfigurationItem ci = repositoryService.read(versionId, workDir);
        // The read item must be udm.Version or a subtype, otherwise an IllegalArgumentException
        // names its actual type; this check also protects the Version cast below.
        Preconditions.checkArgument(ci.getType().instanceOf(Type.valueOf(Version.class)), "Expected a subtype of udm.Version for exporting but got %s", ci.getType());
        File targetDir = new File(workDir.getPath());

        DarPackager darPackager = new DarPackager(new ManifestXmlWriter());
        // The package is built under the work directory's absolute path, and its file is wrapped
        // as a LocalFile for the caller.
        return (LocalFile) LocalFile.valueOf(darPackager.buildPackage((Version) ci, targetDir.getAbsolutePath()).getFile());
    }
}
