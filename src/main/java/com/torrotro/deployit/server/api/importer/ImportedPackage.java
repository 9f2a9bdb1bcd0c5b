/*
 * Carries what an importer read as one unit: an application and one of its versions. The
 * constructor links the two, and the deployables are read from the version on each call, so they
 * reflect its current set.
 */
package com.torrotro.deployit.server.api.importer;

import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Version;
import java.util.Set;

/**
 * A package read by an importer: the application and the version of it, with its deployables.
 */
public class ImportedPackage {
    private final Application application;
    private final Version version;

    public ImportedPackage(PackageInfo packageInfo, Application application, Version version) {
        this.application = application;
        this.version = version;
        // The passed-in version is modified, so after construction getVersion().getApplication()
        // is the application this package returns.
        version.setApplication(application);
    }

    public Application getApplication() {
        return application;
    }

    public Version getVersion() {
        return version;
    }

    public Set<Deployable> getDeployables() {
        return version.getDeployables();
    }
}
