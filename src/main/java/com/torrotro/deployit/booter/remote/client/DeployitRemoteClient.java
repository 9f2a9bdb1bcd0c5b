/*
 * Holds one PackageService proxy built from the communicator and decides on each call whether the
 * name is a local file to upload or a name for the server to import.
 */
package com.torrotro.deployit.booter.remote.client;

import com.torrotro.deployit.booter.remote.DeployitCommunicator;
import com.torrotro.deployit.core.api.dto.FileUpload;
import com.torrotro.deployit.engine.api.PackageService;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Imports a package: a file on this machine is uploaded, any other name is imported from the
 * server's importable packages.
 */
public class DeployitRemoteClient {
    private final PackageService packages;

    public DeployitRemoteClient(DeployitCommunicator communicator) {
        this.packages = communicator.proxy(PackageService.class);
    }

    public ConfigurationItem importPackage(String packageName) {
        File file = new File(packageName);
        // Directories, and paths that do not exist on this machine, are passed to the server as
        // names, for example app/1.0.
        if (!file.isFile()) {
            return packages.importPackage(packageName);
        }
        try (InputStream in = new FileInputStream(file)) {
            FileUpload upload = new FileUpload();
            upload.setFileData(in);
            // Only the file name is sent, so /tmp/app-1.0.dar uploads as app-1.0.dar. The stream
            // is closed after the call returns.
            return packages.upload(file.getName(), upload);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read package " + file, e);
        }
    }
}
