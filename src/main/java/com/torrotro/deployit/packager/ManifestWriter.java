package com.torrotro.deployit.packager;

import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;
import java.util.Map;

/**
 * Builds the manifest of a package in memory: the version first, then, within its properties, the CIs it
 * contains. {@link #toString()} gives the manifest text.
 */
public interface ManifestWriter {
    String getManifestFileName();

    ManifestCiWriter writeVersion(Type type, String versionName, String applicationName);

    /** Writes a CI into the property being written. */
    ManifestCiWriter writeCi(String name, Type type);

    /** Writes an artifact CI whose content is at the given path in the package. */
    ManifestCiWriter writeCi(String name, Type type, String file);

    void endManifest();

    /** Writes the properties of one CI; each property goes between property() and endProperty(). */
    interface ManifestCiWriter {
        void property(String name);

        void writeAsStringValue(String value);

        void writeStringCollectionProperty(List<String> values);

        void writeCiReferenceProperty(String ref);

        void writeCiReferenceCollectionProperty(List<String> refs);

        void writeMapStringStringProperty(Map<String, String> map);

        void endProperty();

        void endCi();
    }
}
