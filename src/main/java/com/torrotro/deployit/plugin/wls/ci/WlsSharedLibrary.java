/*
 * Deployable WebLogic shared library artifact that adds one required property, the archive type,
 * to the inherited named artifact.
 */
package com.torrotro.deployit.plugin.wls.ci;

import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.artifact.NamedDeployableArtifact;

/**
 * The description requires the library's name to match the name in its manifest, but this class
 * does not enforce that.
 */
@ConfigurationItem(description = "Deployable WebLogic shared library (Ear, War, Jar) artifact. "
        + "Note the name of the WlsSharedLibrary must be the same "
        + "as the Extention-Name specified in the MANIFEST.MF of "
        + "the library.")
public class WlsSharedLibrary extends NamedDeployableArtifact {

    @ConfigurationItemProperty(required = true, description = "The type of Weblogic shared library.")
    private SharedLibraryType sharedLibraryType;

    public static enum SharedLibraryType {
        JAR, WAR, EAR
    }

    public SharedLibraryType getSharedLibraryType() {
        return sharedLibraryType;
    }

    public void setSharedLibraryType(SharedLibraryType sharedLibraryType) {
        this.sharedLibraryType = sharedLibraryType;
    }
}
