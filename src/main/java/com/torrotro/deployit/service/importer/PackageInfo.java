/*
 * Carries an unpacked package's location and application name and version in package-private
 * fields that code in the same package sets directly. getApplicationId joins the applications root
 * node name and the name with "/"; a null name becomes the text "null" through string
 * concatenation.
 */
package com.torrotro.deployit.service.importer;

import com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot;

import java.io.File;

public class PackageInfo {
    String originalPackage;
    File explodedPackage;
    String applicationName;
    String applicationVersion;

    public String getOriginalPackage() {
        return originalPackage;
    }

    public File getExplodedPackage() {
        return explodedPackage;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationId() {
        return ConfigurationItemRoot.APPLICATIONS.getRootNodeName() + "/" + applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}
