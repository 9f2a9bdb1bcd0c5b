package com.torrotro.deployit.service.importer.reader;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.server.api.importer.ImportingContext;
import com.torrotro.deployit.server.api.importer.PackageInfo;

import java.util.List;
import java.util.Map;

/** Reads the manifest of a package: its application and version, then the version's CIs one by one. */
public interface ManifestReader {
    void readPackageData(PackageInfo packageInfo, ImportingContext context);

    ManifestCiReader versionReader();

    /** One CI of the manifest: its type, name, file and properties by their name in the manifest. */
    interface ManifestCiReader {
        Type type();
        Type distributionType();
        String name();
        String file();
        boolean hasProperty(String name);
        List<String> allProperties();
        String propertyAsString(String name);
        String propertyAsCiRef(String name);
        List<String> propertyAsStringCollection(String name);
        List<String> propertyAsCiRefCollection(String name);
        Map<String, String> propertyAsMapStringString(String name);
        List<ManifestCiReader> propertyAsNestedCis(String name);
    }
}
