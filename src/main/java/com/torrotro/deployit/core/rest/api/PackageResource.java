/*
 * Lists the importable package names and imports a package either from the importer's package
 * directory or from an uploaded stream. Both paths end in importFrom, which hands the file to the
 * importer and reads the created CI back from the repository by the id the importer returns. An
 * upload is first copied into the work directory that WorkDirTemplate.cleanOnFinally passes to its
 * lambda.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.dto.FileUpload;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.server.api.importer.ImportSource;
import com.torrotro.deployit.service.importer.ImporterService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The packages of the server's importable-packages directory, and their import (or that of an uploaded one): the importer
 * publishes the new CIs as a repository command, and the imported version is read back from the repository.
 */
@Controller
public class PackageResource implements PackageService {

    @Autowired
    private ImporterService importerService;
    @Autowired
    private RepositoryService repositoryService;

    @Override
    public List<String> list() {
        return importerService.listPackages();
    }

    @Override
    public ConfigurationItem importPackage(String file) {
        File dir = importerService.getImportablePackageDirectory();
        File pkg = new File(dir, file);
        // The name is resolved against the directory and rejected unless the file exists and its
        // normalized path stays under the directory; for example "../other.zip" normalizes to a
        // sibling of dir and gets the same NotFoundException as a missing file.
        if (!pkg.exists() || !pkg.toPath().normalize().startsWith(dir.toPath().normalize())) {
            throw new NotFoundException("No importable package [%s]", file);
        }
        return importFrom(pkg);
    }

    @Override
    @Workdir(prefix = "upload")
    public ConfigurationItem upload(String file, FileUpload form) {
        return WorkDirTemplate.cleanOnFinally(workDir -> {
            // Only the last path element of the client's file name is kept, so "a/b/app.dar" is
            // written as app.dar inside the work directory.
            File pkg = new File(workDir.getPath(), new File(file).getName());
            try {
                // REPLACE_EXISTING lets the copy overwrite a file of the same name in the work
                // directory; an IOException is rewrapped unchecked so it can leave the lambda.
                Files.copy(form.getFileData(), pkg.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return importFrom(pkg);
        });
    }

    private ConfigurationItem importFrom(File pkg) {
        // The import source's cleanUp does nothing, so the package file stays where it is after
        // the import.
        String id = importerService.importPackage(new ImportSource() {
            public File getFile() {
                return pkg;
            }

            public void cleanUp() {
            }
        });
        return repositoryService.read(id);
    }
}
