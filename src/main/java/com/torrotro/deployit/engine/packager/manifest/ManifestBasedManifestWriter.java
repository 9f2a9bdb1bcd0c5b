/*
 * Collects manifest content in a java.util.jar.Manifest. addHeader fills the main section, and
 * each add...Entry call adds a named section holding CI-Type plus the given values, with CI-
 * prefixed to each key. writeTo serializes the whole manifest.
 */
package com.torrotro.deployit.engine.packager.manifest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestBasedManifestWriter implements ManifestWriter, Serializable {
    static final String DEPLOYIT_PACKAGE_FORMAT_VERSION = "Deployit-Package-Format-Version";

    static final String CI_APPLICATION = "CI-Application";
    static final String CI_VERSION = "CI-Version";
    static final String CI_TYPE = "CI-Type";
    static final String CI_NAME = "CI-Name";

    private Manifest manifest = new Manifest();
    private String CI_PREFIX = "CI-";

    @Override
    public void addHeader(String application, String version) {
        Attributes mainAttributes = manifest.getMainAttributes();
        mainAttributes.putValue("Manifest-Version", "1.0");
        // The format version 1.3 is fixed; application and version come from the caller.
        mainAttributes.putValue(DEPLOYIT_PACKAGE_FORMAT_VERSION, "1.3");
        mainAttributes.putValue(CI_APPLICATION, application);
        mainAttributes.putValue(CI_VERSION, version);
    }

    @Override
    public void addResourceEntry(String entryName, String type, Map<String, String> values) {
        Attributes attributesCi = new Attributes();
        attributesCi.putValue(CI_TYPE, type);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Each key becomes CI-<key>, e.g. Name to CI-Name; the result must be a valid
            // attribute name (letters, digits, - and _, at most 70 characters) or Attributes.Name
            // throws IllegalArgumentException.
            attributesCi.putValue(CI_PREFIX + entry.getKey(), entry.getValue());
        }
        // A second entry with the same name replaces the first section.
        manifest.getEntries().put(entryName, attributesCi);
    }

    @Override
    public void addArtifactEntry(String entryName, String type, Map<String, String> values) {
        addArtifactEntry(entryName, type , values, null);
    }

    @Override
    public void addArtifactEntry(String entryName, String type, Map<String, String> values, String ciName) {
        Attributes attributesCi = new Attributes();
        attributesCi.putValue(CI_TYPE, type);
        if(ciName != null) {
            attributesCi.putValue(CI_NAME, ciName);
        }
        // Values are applied after ciName, so a Name key in values overwrites the CI-Name set
        // above.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            attributesCi.putValue(CI_PREFIX + entry.getKey(), entry.getValue());
        }
        manifest.getEntries().put(entryName, attributesCi);
    }

    @Override
    public <T extends OutputStream> T writeTo(T stream) throws IOException {
        // The stream is not closed here; it is returned so calls can be chained.
        manifest.write(stream);
        return stream;
    }
}
