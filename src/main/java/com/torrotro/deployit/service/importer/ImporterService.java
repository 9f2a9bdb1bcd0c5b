package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.server.api.importer.ImportSource;

import java.io.File;
import java.util.List;

/** Imports packages into the repository: from the server's importable-packages directory or an uploaded file. */
public interface ImporterService {
    File getImportablePackageDirectory();

    /** The names of the packages in the importable-packages directory, sorted. */
    List<String> listPackages();

    /** Imports the package and returns the id of its version. */
    String importPackage(ImportSource source);
}
